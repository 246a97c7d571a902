/*
 * Shows application information: it fills a version label and turns row taps into either an in-app
 * page or an external browser view. onCreateView prepares a reusable SettingViewFragment_ and an
 * argument Bundle that carries the title, and setupUI expects tv_version to be bound before it
 * runs. Tapping a page row adds a URL to that Bundle, and intentview swaps the page into the
 * parent's flSetting container on the back stack. goBack pops that stack and resets the shared
 * navigation flags.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.SharepreferencesBK;

public class AppInfoFragment extends MainFragment {

    private static final String TAG = "SettingInfoFragment";
    public static int checkInfo = 0;
    ScrollView sv_menu;
    TextView tv_version;
    private String uuid;
    Intent browserIntent;
    Bundle arguments;
    private SettingViewFragment_ settingViewFragment;
    private SharepreferencesBK backmenu;

    public ScrollView getScrollView() {
        return this.sv_menu;
    }
    public  void setupUI(){
        // Needs homeActivity to be set and tv_version to be bound first. The label shows the
        // version string returned by SystemInfo.
        backmenu= new SharepreferencesBK(homeActivity);

        String version =  SystemInfo.getAppVersion(homeActivity);
        tv_version.setText(version);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingViewFragment = new SettingViewFragment_();
        arguments = new Bundle();
        // The title is put only once, here. Later clicks add keys to this same Bundle, so the
        // title and any keys from earlier clicks carry over to each page that is opened.
        arguments.putString("title",getResources().getString(R.string.tv_menu_title_Info));

        // Sets a flag on the hosting activity each time the view is created; goBack sets it to 1.
        homeActivity.checkSettingBack=2;

        // and return view
        return inflater.inflate(R.layout.fragment_app_info, container, false);
    }

    /**
     * The guide, terms and law rows open the in-app page with their URL under Consts.KEY_INBOX.
     * The personal and policy rows start an ACTION_VIEW intent, so their URL opens outside the
     * app. Any other id does nothing.
     */
    public void clickBox(View view) {
        switch (view.getId()) {
            case R.id.rl_user_guide:
                arguments.putString("1", "1");
                arguments.putString(Consts.KEY_INBOX,Consts.URL_INFO_USER_GUIDE);
                intentview();

                break;
            case R.id.rl_term:
                arguments.putString("1", "1");
                arguments.putString(Consts.KEY_INBOX,Consts.URL_INFO_TERM);
                intentview();
                break;
            case R.id.rl_persional:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_INFO_PERSIONAL));
                startActivity(browserIntent);
                break;
            case R.id.rl_law:
                arguments.putString("1", "1");
                arguments.putString(Consts.KEY_INBOX,Consts.URL_INFO_LAW);
                intentview();
                break;
            case R.id.rl_policy:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.URL_INFO_POLICY));
                startActivity(browserIntent);
                break;
            default:
                break;
        }
    }



    public void intentview() {

        // Marks the page as opened from this screen before the Bundle is handed to the page
        // fragment.
        if (arguments != null)
            arguments.putBoolean("from_app_info", true);
        settingViewFragment.setArguments(arguments);
        // Uses the parent fragment's child manager, so this fragment must be nested in a parent
        // that owns flSetting. Adding to the back stack lets Back return here.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.flSetting, settingViewFragment, "settingView").addToBackStack(null).commit();

    }

    public void goBack() {


        FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
        // With one entry or none, nothing is popped and both flags keep their values. The pop
        // resets the static checkInfo of SettingInfoFragment, not this class's own field.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            homeActivity.checkSettingBack=1;
            SettingInfoFragment.checkInfo = 0;
        }
    }
}
