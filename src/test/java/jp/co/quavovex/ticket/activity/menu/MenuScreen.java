package jp.co.quavovex.ticket.activity.menu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingViewFragment;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.widget.HomeTabsLayout;

/**
 * The main screen (MenuActivity_) for the tab tests: started as Splash leaves it, with user01 of the
 * backend stand-in signed in or not; its tabs' front screens and web views. Use with
 * {@code @Config(shadows = PostRecordingWebView.class)}.
 */
public final class MenuScreen {

    /**
     * user01's uuid, tguard id and token, as the login check returns them.
     */
    public static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";
    public static final String TGUARD_ID = "TG00000001";
    public static final String TOKEN = "tok-user01";
    public static final String DEVICE_TOKEN = "device-token-1";

    private MenuScreen() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores user01's login as the login and its login check leave it. */
    public static void signIn() {
        PreferenceHelper.saveUuid(app(), UUID);
        PreferenceHelper.saveTguardId(app(), TGUARD_ID);
        PreferenceHelper.saveToken(app(), TOKEN);
    }

    /** Starts MenuActivity_ as Splash does (its version check done, a device token stored) and lets the tabs load. */
    public static MenuActivity start() {
        // Stores what Splash would have stored before it starts this screen.
        PreferenceHelper.saveSplashStarted(app(), true);
        PreferenceHelper.saveDeviceToken(app(), DEVICE_TOKEN);
        // a new process: the screens' static state and the database helper (kept in a static) start over
        MenuActivity.checkSettingBack = 0;
        MenuActivity.checkTicketBack = 0;
        HomeTabsLayout.enableViewPager = true;
        // A static list that would otherwise carry entries over from the last test.
        SettingViewFragment.listURL.clear();
        TestSupport.freshDatabase();
        // MenuActivity_ is the class the app starts, not MenuActivity.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        // Lets the tabs' first page loads run.
        TestSupport.settle(1000);
        return activity;
    }

    /** The screen in front on the tab: the last child of its container (the Home tab is its own screen). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T screen(MenuActivity activity, int tab) {
        Fragment container = activity.getHomeAdapter().getItem(tab);
        // The Home tab's item is the screen itself, not a container.
        if (tab == 0) {
            return (T) container;
        }
        List<Fragment> children = container.getChildFragmentManager().getFragments();
        // The child added last is the one in front. An empty container throws.
        return (T) children.get(children.size() - 1);
    }

    /** The web view of the tab's front screen. */
    public static WebView web(MenuActivity activity, int tab) {
        // The first web view found in the screen's views.
        return TestSupport.webViews(screen(activity, tab).requireView()).get(0);
    }

    /** Taps the tab in the bottom bar. */
    public static void tapTab(MenuActivity activity, int tab) {
        tap(activity.getHomeTabsLayout().getChildAt(tab));
    }

    /** Taps the view and lets the main thread run what the tap started. */
    public static void tap(View view) {
        view.performClick();
        // Runs what the click posted to the main thread, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Back on the main screen. */
    public static void back(MenuActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the URL through the web view's client as a link tap would; true when the app took it over. */
    public static boolean open(WebView webView, String url) {
        // The client's answer is kept before idling runs what the hook posted.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Waits for the web view to POST to the URL and gives the form data. */
    public static String awaitPost(WebView webView, String url) {
        // Only the URL is compared. A second post to the same URL would match the old one at once
        // unless forgetPost is called first.
        TestSupport.await("a POST to " + url, () -> url.equals(PostRecordingWebView.of(webView).lastPostUrl));
        return PostRecordingWebView.of(webView).lastPostData;
    }

    /** Forgets the web view's last POST, so a repeat to the same URL can be awaited. */
    public static void forgetPost(WebView webView) {
        // Only the URL is cleared; the data stays until the next post replaces it.
        PostRecordingWebView.of(webView).lastPostUrl = null;
    }
}
