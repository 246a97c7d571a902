/*
 * Covers the Settings tab (pager index 3) with user01 signed in. Each row either pushes a
 * SettingViewFragment that POSTs the uuid to its page, or hands a URL to the browser. App info is
 * a second level whose rows push their own pages, and Back or the page's back button returns one
 * level at a time. The last two tests cover the delete_account link, which clears the login and
 * reloads the tabs, and a stored mail session, which opens the mail change page at start and is
 * then cleared.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import static jp.co.quavovex.ticket.activity.menu.MenuScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** The Settings tab, its web pages and App info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class SettingInfoFragmentTest {

    /**
     * Set by each test's start() and read by openRow.
     */
    private MenuActivity activity;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        signIn();
    }

    @Test
    public void rowsOpenTheirPagesWithTheUuidOrTheBrowser() {
        activity = start();
        tapTab(activity, 3);
        assertEquals("uuid=" + UUID, openRow(R.id.rl_inbox, Consts.URL_INBOX));
        back(activity);
        assertEquals("uuid=" + UUID, openRow(R.id.rl_mail, Consts.URL_MAIL_REGISTERED));
        back(activity);
        assertEquals("uuid=" + UUID, openRow(R.id.rl_question, Consts.URL_QUESTION));
        back(activity);
        // Opening and closing three rows leaves the settings front screen on top again.
        assertTrue(screen(activity, 3) instanceof SettingInfoFragment);

        tap(activity.findViewById(R.id.rl_ydome));
        // The ydome row starts a VIEW intent for its URL instead of pushing an in-app page.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Consts.URL_YDOME, browser.getDataString());
    }

    @Test
    public void appInfoShowsTheVersionAndOpensItsPages() {
        activity = start();
        tapTab(activity, 3);
        tap(activity.findViewById(R.id.rl_info));
        assertTrue(screen(activity, 3) instanceof AppInfoFragment);
        assertEquals("2.6.2", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        assertEquals("uuid=" + UUID, openRow(R.id.rl_term, Consts.URL_INFO_TERM));
        // btnPrev closes the term page like Back does, returning to App info.
        tap(screen(activity, 3).requireView().findViewById(R.id.btnPrev));
        assertTrue(screen(activity, 3) instanceof AppInfoFragment);
        assertEquals("uuid=" + UUID, openRow(R.id.rl_law, Consts.URL_INFO_LAW));
        back(activity);
        assertTrue(screen(activity, 3) instanceof AppInfoFragment);

        // The policy row opens the browser, so no screen is pushed and the next Back leaves App
        // info itself.
        tap(activity.findViewById(R.id.rl_policy));
        assertEquals(Consts.URL_INFO_POLICY, shadowOf(activity).getNextStartedActivity().getDataString());
        back(activity);
        assertTrue(screen(activity, 3) instanceof SettingInfoFragment);
    }

    @Test
    public void deleteAccountDropsTheLoginAndReturnsHome() {
        activity = start();
        tapTab(activity, 3);
        // The delete link is run from the web view of an open settings page.
        openRow(R.id.rl_inbox, Consts.URL_INBOX);

        assertTrue(open(web(activity, 3), "hawksticketapp://delete_account"));
        assertEquals("", PreferenceHelper.getUuid(app()));
        assertEquals(Consts.EMTG_API_MYTICKET_LOGIN, shadowOf(web(activity, 2)).getLastLoadedUrl());
        assertEquals(Consts.HOME_URL, shadowOf(web(activity, 0)).getLastLoadedUrl());
        // The return to tab 0 is delayed; advancing the main looper's clock by 7 seconds runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, activity.getVpHome().getCurrentItem());
    }

    @Test
    public void pendingMailSessionOpensTheMailChangePage() {
        PreferenceHelper.saveMailSession(app(), "SESSION9");
        activity = start();
        // A stored mail session makes start() go straight to the settings tab.
        assertEquals(3, activity.getVpHome().getCurrentItem());
        assertEquals("uuid=" + UUID + "&session=SESSION9", awaitPost(web(activity, 3), Consts.URL_MAIL_REGISTERED));
        // The session is cleared after it is sent, so it is used only once.
        assertEquals("", PreferenceHelper.getMailSession(app()));
    }

    /** Taps the row and gives what its page POSTs to the URL. */
    private String openRow(int row, String url) {
        // The row opens its page as the front screen of tab 3, whose web view is then awaited.
        tap(activity.findViewById(row));
        assertTrue(screen(activity, 3) instanceof SettingViewFragment);
        return awaitPost(web(activity, 3), url);
    }
}
