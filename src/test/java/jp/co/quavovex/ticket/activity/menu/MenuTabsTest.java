/*
 * Exercises MenuActivity through MenuScreen's helpers with user01 signed in: Back from a settings
 * sub-screen, the tab titles' layout at xxhdpi, and the tabs with no active network. Back is
 * checked one step at a time: from the sub-screen to the settings front screen, from the settings
 * tab to the first tab, then finishing. Offline, the Home web view gets the bundled local page,
 * and the settings and calendar pages raise a reload dialog whose positive button leads back.
 */
package jp.co.quavovex.ticket.activity.menu;

import static jp.co.quavovex.ticket.activity.menu.MenuScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingInfoFragment;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingViewFragment;

/** The main screen's tab bar and Back key, and the tabs offline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class MenuTabsTest {

    /**
     * The bundled asset page that the tabs load in place of remote content when there is no
     * network.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/index.html";

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Sign-in is written before each test calls start(), so every tab loads as logged in.
        signIn();
    }

    @Test
    public void backClosesTheSubScreenThenReturnsToTheFirstTabThenFinishes() {
        MenuActivity activity = start();
        tapTab(activity, 3);
        tap(activity.findViewById(R.id.rl_inbox));
        // Tapping the inbox row pushes a SettingViewFragment as the last child of the settings
        // container.
        assertTrue(screen(activity, 3) instanceof SettingViewFragment);

        back(activity);
        assertTrue(screen(activity, 3) instanceof SettingInfoFragment);
        assertEquals(3, activity.getVpHome().getCurrentItem());
        // With no sub-screen left, Back on a tab other than the first moves the pager to tab 0
        // instead of finishing.
        back(activity);
        assertEquals(0, activity.getVpHome().getCurrentItem());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void tabTitlesHaveRoomUnderTheIcons() {
        MenuActivity activity = start();
        TextView title = (TextView) ((ViewGroup) activity.getHomeTabsLayout().getChildAt(0)).getChildAt(1);
        assertEquals("ホーム", title.getText().toString());
        // The title must be at least one line tall at xxhdpi, or it is clipped under the icon; the
        // failure message gives the height in px.
        assertTrue(title.getHeight() + " px", title.getHeight() >= title.getLineHeight());
    }

    @Test
    public void offlineTabsShowTheLocalPageAndOfferAReload() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; it must be set before start() so
        // that the first loads already take the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MenuActivity activity = start();
        assertEquals(LOCAL_PAGE, shadowOf(web(activity, 0)).getLastLoadedUrl());

        // a settings page asks to reload and closes
        tapTab(activity, 3);
        tap(activity.findViewById(R.id.rl_inbox));
        AlertDialog dialog = TestSupport.awaitDialog();
        assertEquals(activity.getString(R.string.alert_message_network_error_confirm), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog closes the page and leaves the settings front screen on top.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen(activity, 3) instanceof SettingInfoFragment);

        // a calendar page that fails shows the local page; reload while still offline goes to the Home tab's
        tapTab(activity, 1);
        WebView calendar = web(activity, 1);
        // Simulates the page failing with an error code, the path a real offline request would
        // take.
        shadowOf(calendar).getWebViewClient().onReceivedError(calendar, -2, "offline", "");
        assertEquals(LOCAL_PAGE, shadowOf(calendar).getLastLoadedUrl());
        // The reload still finds no network, so it moves to the Home tab instead of retrying the
        // calendar page.
        tap(TestSupport.awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, activity.getVpHome().getCurrentItem());
    }
}
