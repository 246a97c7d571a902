/*
 * Drives deep links through the app's splash into MenuActivity, then checks which tab the pager
 * shows and what the link leaves in preferences, the database and the backend state. Each test
 * opens a VIEW intent and waits for the splash to queue its next activity, then starts that
 * activity as the main screen. Login is set up by writing a uuid and a device token to
 * preferences. The distribution test chains two users: the first asks the backend to share a
 * ticket, and the second opens the link taken from the share message.
 */
package jp.co.quavovex.ticket.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.SplashActivity;
import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** Deep links: a VIEW intent for hawksticketapp://… goes through the splash to the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * User01 sends the ticket in the distribution test, and USER02_UUID is the receiver whose
     * login is swapped in before the link is opened.
     */
    private static final String USER01_UUID = "6f1c2a00-0000-4000-8000-000000000001";
    private static final String USER02_UUID = "6f1c2a00-0000-4000-8000-000000000002";

    /**
     * Robolectric's application context, used for both the preferences and the database helper.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.freshDatabase();
    }

    private Activity openLink(String link) {
        // setPackage keeps the VIEW intent inside this app, so no other handler of the scheme can
        // receive it.
        Activity splash = TestSupport.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName()));
        assertTrue(splash instanceof SplashActivity);
        return splash;
    }

    private static MenuActivity awaitMainScreen(Activity splash) {
        // The splash starts the main screen asynchronously, so this waits until an intent is
        // queued; startNext then launches it, and the cast fails if the result is not a
        // MenuActivity.
        TestSupport.await("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return (MenuActivity) TestSupport.startNext(splash);
    }

    private void logIn(String uuid) {
        PreferenceHelper.saveUuid(app, uuid);
        PreferenceHelper.saveDeviceToken(app, "fcm-token");
    }

    /**
     * Counts the table's rows whose item_id matches, e.g. 0 for ticket 500001 before it is
     * received and 1 after.
     */
    private long rows(String table, String itemId) {
        return DatabaseUtils.queryNumEntries(DBOpenHelper.getInstance(app).getReadableDatabase(), table,
                "item_id = ?", new String[]{itemId});
    }

    @Test
    public void linksOpenTheirTabs() {
        // not logged in: the settings tab, marked to go on to registration
        MenuActivity menu = awaitMainScreen(openLink("hawksticketapp://ticket/C1001.500001"));
        // Pager index 3 is the settings tab, 2 is My ticket and 0 is Home, as the assertions in
        // these tests use them.
        assertEquals(3, menu.getVpHome().getCurrentItem());
        assertTrue(TicketApplication.getInstance().isFromHome());

        // logged in: a ticket link opens My ticket
        logIn(USER01_UUID);
        menu = awaitMainScreen(openLink("hawksticketapp://ticket/C1001.500001"));
        assertEquals(2, menu.getVpHome().getCurrentItem());

        // a mail change link keeps its session and opens the settings tab
        Activity splash = openLink("hawksticketapp://change_mail_address/MS0001");
        assertEquals("MS0001", PreferenceHelper.getMailSession(app));
        assertEquals(3, awaitMainScreen(splash).getVpHome().getCurrentItem());
    }

    @Test
    public void distributionLinkReceivesTheTicketAndReloadsContents() {
        // user01 sends ticket 500001; the message holds the link user02 taps
        logIn(USER01_UUID);
        String message = new DistributeApi(DistributeApi.Type.DISTRIBUTE, "tkid=500001").request(app).getShareMessage();
        // Keeps everything from the scheme to the end of the message; if the scheme were absent,
        // indexOf would give -1 and substring would throw.
        String link = message.substring(message.indexOf("hawksticketapp://"));
        // Overwriting the uuid switches the login to user02, so the receiver opens the link, not
        // the sender.
        logIn(USER02_UUID);

        MenuActivity menu = awaitMainScreen(openLink(link));
        assertEquals(2, menu.getVpHome().getCurrentItem());
        // Reception writes the ticket asynchronously, so the wait ends only once exactly one row
        // with item_id 500001 exists.
        TestSupport.await("the received ticket in the DB", () -> rows(TicketTable.TABLE_NAME, "500001") == 1);
        assertEquals("user02", BackendServer.state().tickets.get("500001").get("receiver").getAsString());
        assertEquals("500001", TicketApplication.getInstance().getTicketId());
        // One concert row for C1001 shows the contents were reloaded along with the ticket.
        assertEquals(1, rows(ConcertTable.TABLE_NAME, "C1001"));
        // the contents reload leaves the Home tab's top page load alone
        WebView home = ((HomeFragment) menu.getHomeAdapter().getItem(0)).wv_home;
        TestSupport.await("the top page", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
    }
}
