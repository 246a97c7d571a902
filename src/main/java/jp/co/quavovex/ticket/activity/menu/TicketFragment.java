package jp.co.quavovex.ticket.activity.menu;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.screens.Ticket.CalendarFragment_;

/**
 * Calendar tab: holds CalendarFragment_ as the root of its child back stack.
 */
public class TicketFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored child fragments come back with the saved state, so the root is added only once.
        if (savedInstanceState == null) {
            // The root is added with its own back stack entry, so popping that entry removes it
            // and leaves flTicketRoot empty.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flTicketRoot, CalendarFragment_.builder().build())
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain flTicketRoot for the root fragment to be placed.
        return inflater.inflate(R.layout.fragment_ticket_container, container, false);
    }
}
