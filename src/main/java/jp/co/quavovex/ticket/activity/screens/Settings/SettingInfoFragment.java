/*
 * Drives the settings menu: each tapped row either opens an external browser or opens a page
 * fragment in the parent's flSetting container, with its URL, title and flags in one shared
 * argument Bundle. The static checkInfo records which page was opened last (1 inbox, 2 mail
 * registration, 3 info, 4 question, 6 registered mail, 0 after popping back). setupUI also checks
 * for a pending mail session or launch URI and jumps straight to the mail page in that case.
 * setPosition opens the same pages from outside the screen and, for position 5, pops back.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.util.SharepreferencesBK;

public class SettingInfoFragment extends MainFragment {
    private static final String TAG = "SettingInfoFragment";
    ScrollView sv_menu;
    /**
     * Static and public, so it is shared by every instance and is also reset from
     * AppInfoFragment.goBack.
     */
    public static int checkInfo = 0;
    private SettingViewFragment_ settingViewFragment;
    private AppInfoFragment_ appInfoFragment;
    Intent browserIntent;
    /**
     * A single Bundle reused by every navigation. Each call overwrites only the keys it puts, so
     * keys such as firstRegister remain from earlier calls.
     */
    Bundle arguments = new Bundle();
    private String uuid;
    private SharepreferencesBK backmenu;

    public ScrollView getScrollView() {
        return this.sv_menu;
    }
    public  void setupUI(){
        backmenu= new SharepreferencesBK(homeActivity);
        checkSchemeData();
    }
    /**
     * A non-empty mail session takes priority over a launch URI. Example: with a session and uuid
     * "x", only TYPE=mail_changed and the "1" key are set before the page opens, with no new URL
     * or title. With a session and no uuid, the registration keys, the URL_MAIL page and
     * checkInfo=2 are used.
     */
    private void checkSchemeData() {
        if (!TextUtils.isEmpty(PreferenceHelper.getMailSession(getActivity()))) {
            uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
            arguments.putString("1", "1");
            if (uuid != null && !uuid.isEmpty()) {
                arguments.putString("TYPE", "mail_changed");
            } else {
                arguments.putString("TYPE", "register");
                checkInfo = 2;
                arguments.putString("firstRegister", "firstRegister");
                arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL);
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Mail));
            }
            intentview();
        } else if(TicketApplication.getInstance().getUri()!= null) {
            uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
            arguments.putString("1", "1");
            if (uuid == null || uuid.isEmpty()) {
                arguments.putString("TYPE", "register");
                checkInfo = 2;
                arguments.putString("firstRegister", "firstRegister");
                arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL);
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Mail));
                intentview();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // and return view

        settingViewFragment = new SettingViewFragment_();
        // Both fragment instances are created anew each time the view is created and are reused
        // for every navigation until the next onCreateView.
        appInfoFragment = new AppInfoFragment_();

        return inflater.inflate(R.layout.fragment_settings_info, container, false);
    }

    /**
     * Rows for external sites start an ACTION_VIEW intent; the inbox, mail and question rows open
     * the page fragment through intentview; and the info row swaps in appInfoFragment directly.
     * Any other id is ignored.
     */
    public void clickBox(View view) {
        switch (view.getId()) {
            case R.id.rl_baseballcap:

                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_BASE_BALL_CAP));
                startActivity(browserIntent);

                break;
            case R.id.rl_clubhawks:


                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_CLUBHAWKS));
                startActivity(browserIntent);
                break;
            case R.id.rl_inbox:

                checkInfo = 1;
                // Putting a null TYPE overwrites any type left in the shared Bundle by an earlier
                // mail or register navigation.
                arguments.putString("TYPE", null);
                arguments.putString("1", "1");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_box));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_INBOX);
                intentview();
                break;
            case R.id.rl_internet:


                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_INTERNET));
                startActivity(browserIntent);
                break;
            case R.id.rl_mail:
                uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
                arguments.putString("TYPE", "register");
                arguments.putString("1", "1");
                // A stored, non-empty uuid selects the registered-mail page (checkInfo 6). A null
                // or empty uuid selects first registration (checkInfo 2) and adds firstRegister.
                // In both cases TYPE is register.
                if (uuid != null && !uuid.isEmpty()) {
                    checkInfo = 6;
                    arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL_REGISTERED);
                    arguments.putString("title", getResources().getString(R.string.tv_menu_title_mail_registered));

                }else {
                    checkInfo = 2;
                    arguments.putString("firstRegister", "firstRegister");
                    arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL);
                    arguments.putString("title", getResources().getString(R.string.tv_menu_title_Mail));

                }
                intentview();

                break;
            case R.id.rl_info:
                checkInfo = 3;
                // Opens AppInfoFragment_ instead of the shared page fragment, so the info row
                // sends no arguments from this Bundle.
                getParentFragment().getChildFragmentManager().beginTransaction()
                        .replace(R.id.flSetting, appInfoFragment, "ApplicationInfo").addToBackStack(null).commit();

                break;
            case R.id.rl_question:

                checkInfo = 4;
                arguments.putString("TYPE", null);
                arguments.putString("1", "1");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Question));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_QUESTION);
                intentview();
                break;
            case R.id.rl_takapoint:

                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_TAKAPOINT));
                startActivity(browserIntent);
                break;

            case R.id.rl_tickets:

                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_TECKIT));
                startActivity(browserIntent);
                break;
            case R.id.rl_ydome:

                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_YDOME));
                startActivity(browserIntent);
                break;
            default:
                break;
        }
    }

    public void intentview() {

        // The same fragment instance receives the updated Bundle each time. The replace is added
        // to the parent's child back stack so that Back returns to this menu.
        settingViewFragment.setArguments(arguments);
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.flSetting, settingViewFragment, "settingView").addToBackStack(null).commit();

    }

    /**
     * Called with a page number: 1 to 4 and 6 open the matching page, 5 pops back, and any other
     * value does nothing.
     */
    public void setPosition(int position) {
        switch (position) {
            case 1:
                checkInfo = 1;
                // Here the "1" key is set to "2", whereas every path through clickBox and
                // checkSchemeData sets it to "1".
                arguments.putString("1", "2");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_box));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_INBOX);
                intentview();
                break;
            case 2:
                checkInfo = 2;
                arguments.putString("1", "2");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Mail));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL);
                intentview();
                break;
            case 3:
                checkInfo = 3;
                arguments.putString("1", "2");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Info));
                // Unlike the info row in clickBox, position 3 opens the shared page fragment with
                // URL_INFO instead of AppInfoFragment_.
                arguments.putString(Consts.KEY_INBOX, Consts.URL_INFO);
                intentview();

                break;
            case 4:

                checkInfo = 4;
                arguments.putString("1", "2");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_Question));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_QUESTION);
                intentview();
                break;

            case 6:

                checkInfo = 6;
                arguments.putString("1", "2");
                arguments.putString("TYPE", "register");
                arguments.putString("title", getResources().getString(R.string.tv_menu_title_mail_registered));
                arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL_REGISTERED);
                intentview();


                break;
            case 5:


                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                // Pops only when more than one entry is on the stack; only then are checkInfo and
                // the activity's countClick reset to 0.
                if(fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStack();
                    checkInfo = 0;
                    homeActivity.countClick=0;
                }

                break;
        }
    }
}
