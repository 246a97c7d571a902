package jp.co.quavovex.ticket.activity.menu;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.screens.Profile.MyTicketFragment;
import jp.co.quavovex.ticket.activity.screens.Profile.MyTicketFragment_;

/**
 * My-ticket tab: holds MyTicketFragment_ as the root of its child back stack; sub-screens are
 * pushed into flProfile above it.
 */
public class ProfileFragment extends Fragment {

    /**
     * Null until onCreate; after recreation it is whatever fragment was restored into
     * flProfileRoot.
     */
    private MyTicketFragment mMyTicketFragment;

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored child fragments come back with the saved state, so the root is added only once.
        if (savedInstanceState == null) {
            // The root transaction goes onto the back stack too, so popping that entry removes the
            // root itself.
            mMyTicketFragment = MyTicketFragment_.builder().build();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flProfileRoot, mMyTicketFragment)
                    .addToBackStack(null).commit();
        } else {
            // Null when nothing was restored into flProfileRoot.
            mMyTicketFragment = (MyTicketFragment) getChildFragmentManager().findFragmentById(R.id.flProfileRoot);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_container, container, false);
    }

    /**
     * Returns null when called before onCreate.
     */
    public MyTicketFragment getMyTicketFragment() {
        return mMyTicketFragment;
    }
}
