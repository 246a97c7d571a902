/*
 * Base fragment for the screens hosted by MenuActivity. It keeps a reference to that activity from
 * attach to detach. Its helpers switch the activity's home tabs, forward to its scheme handling,
 * block or allow touches on its window, and show an offline alert with a reload button.
 */
package jp.co.quavovex.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.api.contents.ContentsApiResult;

public class MainFragment extends Fragment {

    public ContentsApiResult contentsApiResult;
    protected MenuActivity homeActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is a MenuActivity; the reference is nulled on detach.
        homeActivity = (MenuActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * gotoHome, gotoCalendar and disableMenu use homeActivity without a null check, so they are
     * valid only while attached.
     */
    protected void gotoHome() {
        homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
        // The page changes without animation, and only when it is not already the one shown.
        if (homeActivity.getVpHome().getCurrentItem() != 0) {
            homeActivity.getVpHome().setCurrentItem(0, false);
        }
    }


    protected void gotoTicket() {
        if (homeActivity != null) {
            homeActivity.checkSchemeData();
        }
    }

    protected void gotoCalendar() {
        homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
        if (homeActivity.getVpHome().getCurrentItem() != 1) {
            homeActivity.getVpHome().setCurrentItem(1, false);
        }
    }

    protected void disableMenu() {
        homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
        if (homeActivity.getVpHome().getCurrentItem() == 2) {
            // enableViewPager is static on HomeTabsLayout, so this affects every tabs layout; it
            // is turned off only when page 2 is current.
            homeActivity.getHomeTabsLayout().enableViewPager = false;
        }
    }

    protected void enableTouchEvent() {
        if (getActivity() != null) {
            // FLAG_NOT_TOUCHABLE blocks touches for the whole activity window until
            // enableTouchEvent clears it.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    protected void disableTouchEvent() {
        if (getActivity() != null) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * ネットワークエラー時のアラートダイアログを表示する
     */
    protected void showDialogOffline(DialogInterface.OnClickListener onClickListener) {
        if (homeActivity != null) {
            // The wrapper lets callers pass a null listener, in which case pressing the button
            // triggers nothing further.
            homeActivity.showDialog(
                    -1,
                    R.string.alert_message_network_error_confirm,
                    R.string.dialog_button_reload,
                    0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (onClickListener != null) {
                                onClickListener.onClick(dialog, id);
                            }
                        }
                    });

        }
    }
}
