/*
 * Tests the Home tab web view of MenuActivity and the URL hooks its links trigger: custom-scheme
 * links that store a uuid and post to the register pages, base-origin links that post the uuid,
 * links sent to the browser, and the today's-ticket link that switches tabs. It also tests back
 * and a tab tap from a page below the top. PostRecordingWebView is installed as a shadow, so the
 * body of each post can be awaited and compared as a string. setUp starts the backend, signs in,
 * starts the activity and waits until the Home web view has loaded its top page through
 * loadDataWithBaseURL, so every test starts from that page.
 */
package jp.co.quavovex.ticket.activity.menu;

import static jp.co.quavovex.ticket.activity.menu.MenuScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** The Home tab's top page and its URL hooks (its ticket links: TicketActivityTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class HomeFragmentTest {

    private MenuActivity activity;
    private WebView home;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        signIn();
        activity = start();
        home = web(activity, 0);
        TestSupport.await("the top page", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
    }

    @Test
    public void registrationHooksSaveTheUuidAndPostToTheRegisterPages() {
        // Each register and takeover post begins with this version parameter.
        String version = "v=2.6.2";
        assertTrue(open(home, "hawksticketapp://regist/NEW-UUID"));
        assertEquals("NEW-UUID", PreferenceHelper.getUuid(app()));
        // The new uuid from the link's path is stored and posted with the device token.
        assertEquals(version + "&uuid=NEW-UUID&device_id=" + DEVICE_TOKEN,
                awaitPost(home, Consts.BASE_URL_ + Consts.REGISTER_URL));

        assertTrue(open(home, "hawksticketapp://data_takeover/" + UUID));
        assertEquals(UUID, PreferenceHelper.getUuid(app()));
        assertEquals(version + "&uuid=" + UUID + "&device_id=" + DEVICE_TOKEN + "&update=1",
                awaitPost(home, Consts.BASE_URL_ + Consts.DATA_TAKEOVER_URL));
        // without a path the stored uuid stays
        assertTrue(open(home, "hawksticketapp://regist"));
        // A link with no path posts an empty uuid.
        assertEquals(version + "&uuid=&device_id=" + DEVICE_TOKEN, awaitPost(home, Consts.BASE_URL_ + Consts.REGISTER_URL));
        assertEquals(UUID, PreferenceHelper.getUuid(app()));

        assertTrue(open(home, "hawksticketapp://passcode/SESSION1/4321"));
        // The passcode post orders its parameters differently, with the version last.
        assertEquals("device_id=" + DEVICE_TOKEN + "&passcode=4321&session=SESSION1&" + version,
                awaitPost(home, Consts.BASE_URL_ + Consts.PROVISIONAL_URL));
    }

    @Test
    public void postLinksOfTheBaseOriginPostTheUuidAndNbLinksOpenTheBrowser() {
        // A base-origin URL with _post_=1 is posted with the stored uuid as its body.
        String feed = Consts.BASE_URL_ + "feed/?_post_=1";
        assertTrue(open(home, feed));
        assertEquals("uuid=" + UUID, awaitPost(home, feed));

        assertTrue(open(home, "https://www.example.com/news/?_nb_=1"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the URL without the _nb_ parameter.
        assertEquals("https://www.example.com/news/", browser.getDataString());
    }

    @Test
    public void todaysTicketOpensMyTicketWithTheDate() {
        assertTrue(open(home, "hawksticketapp://todaysticket?performdate=20300101"));
        // The link switches to index 2, and that tab's web view receives the post carrying the
        // date.
        assertEquals(2, activity.getVpHome().getCurrentItem());
        assertEquals("performdate=20300101&emtgid=" + TGUARD_ID + "&mail=" + TOKEN,
                awaitPost(web(activity, 2), Consts.PIA_QR_TODAY_TICKET));
    }

    @Test
    public void backAndTabTapFromAPageBelowTheTopGetTheHomeUrl() {
        View backMark = activity.findViewById(R.id.imgPrevHome);
        String feed = Consts.BASE_URL_ + "feed/?_post_=1";
        open(home, feed);
        // The web view loads no real page, so onPageFinished is called directly; a page other than
        // the top makes the back mark visible.
        shadowOf(home).getWebViewClient().onPageFinished(home, feed);
        assertEquals(View.VISIBLE, backMark.getVisibility());
        // Back from a lower page reloads the home URL and hides the mark instead of finishing the
        // activity.
        activity.onBackPressed();
        assertEquals(Consts.HOME_URL, shadowOf(home).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, backMark.getVisibility());
        assertFalse(activity.isFinishing());

        shadowOf(home).getWebViewClient().onPageFinished(home, feed);
        assertEquals(View.VISIBLE, backMark.getVisibility());
        // A tap on the Home tab while on a lower page also returns to the home URL.
        tapTab(activity, 0);
        assertEquals(Consts.HOME_URL, shadowOf(home).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, backMark.getVisibility());
    }
}
