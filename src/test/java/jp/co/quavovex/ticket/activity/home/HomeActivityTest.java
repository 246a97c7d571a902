/*
 * Exercises HomeActivity under Robolectric against the local BackendServer. It covers the first
 * start and its contents sync, failed syncs with and without usable stored data, an expired login,
 * and deep links including ticket reception. It also covers the distribution result with its share
 * chooser, the nav bar, back, and denied permissions. Before each test, setUp empties the database
 * and logs in user01; after it, tearDown starts the backend again, since some tests stop it to
 * cause network errors. Tests wait on PreferenceHelper.hasLoadedContents as the sign of a finished
 * sync, then check dialogs, started intents, database tables and the backend's state.
 */
package jp.co.quavovex.ticket.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.ixvabex.bootstrap.sns.ShareChooserDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.LoginActivity;
import jp.co.quavovex.ticket.activity.home.tickets.TicketListFragment;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.activity.web.DistributionActivity;
import jp.co.quavovex.ticket.activity.web.InformationActivity;
import jp.co.quavovex.ticket.activity.web.SupportActivity;
import jp.co.quavovex.ticket.activity.web.TicketReceiveWebActivity;
import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.base.DBProvider;
import jp.co.quavovex.ticket.service.ImageDownloadService;
import jp.co.quavovex.ticket.service.StampImageDownloadService;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** HomeActivity's start, contents sync and its failures, deep links, share and nav bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The application that login returns, used for string resources, preferences and tables.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = HomeTestSupport.login(HomeTestSupport.UUID);
    }

    @After
    public void tearDown() {
        // Some tests stop the backend to force network errors, so it is started again here and a
        // stopped server does not carry into the next test.
        BackendServer.start();
    }

    /**
     * Returns only once the contents load has set its flag, so the tables and the lists are filled
     * by then.
     */
    private HomeActivity startLoaded(Uri uri) {
        HomeActivity home = HomeTestSupport.start(uri, false).get();
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        return home;
    }

    /** A shown dialog other than the previous one, checked for its message. */
    private AlertDialog awaitDialog(AlertDialog previous, int message) {
        // The dialog must be a different one from previous and also showing, so a test can wait
        // for a new dialog while an old one is still the latest. The message check then fails the
        // test if some other dialog came up.
        TestSupport.await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static boolean hasNegative(AlertDialog dialog) {
        // A visible negative button means the dialog offers another choice besides its positive
        // one.
        return dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
    }

    private static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> cls, int requestCode) {
        // Waits until an activity of this class is started for a result, then checks the request
        // code it was started with.
        ShadowActivity.IntentForResult started = HomeTestSupport.nextStartedForResult(activity, cls);
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void startChecksLoginSyncsContentsAndShowsThreeTabs() {
        // needCheckLogin is true here, so the start also goes through the login check.
        HomeActivity home = HomeTestSupport.start(null, true).get();
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        // Gives the work that follows the loaded flag time to finish before its effects are
        // checked.
        TestSupport.settle(1000);

        // The device token stored at login has reached the backend as user01's device_id.
        assertEquals("token-test", BackendServer.state().users.get("user01").device_id);
        assertEquals(2, new ArtistTable().get(app).size());
        assertEquals(4, new TourTable().get(app).size());
        // Three of the four stored tours are in the future.
        assertEquals(3, new TourTable().getFutureTours(app).size());
        assertNotNull(new ConcertTable().getByItemId(app, "C3001"));
        assertEquals(3, new TicketTable().getByCid(app, "C1001").size());
        assertEquals(3, new StampsTable().get(app).size());
        // The ticket list view's URI must have been notified, so anything observing that list
        // reloads.
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(DBProvider.getUri("view_ticket_list"))));
        Set<String> services = new HashSet<String>();
        // Takes every started service off the queue; the set ignores repeats, and containsAll
        // still passes if other services were also started.
        for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService()) {
            services.add(s.getComponent().getClassName());
        }
        assertTrue(services.containsAll(Arrays.asList(ImageDownloadService.class.getName(),
                StampImageDownloadService.class.getName())));

        // the tab strip shows the pager's titles, opens on Top, and a tab tap switches the page
        View tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(Arrays.asList("マイリスト", "トップ", "マイチケット"), TestSupport.visibleTexts(tabs));
        // The pager opens on index 1, the middle tab, Top.
        assertEquals(1, pager.getCurrentItem());
        TestSupport.viewWithText(tabs, "マイチケット").performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void failedSyncOffersRetryUnlessTheStoredConcertsAreUsableOffline() {
        BackendServer.stop();
        HomeTestSupport.start(null, false);
        // With the backend down, the network error dialog offers retry together with a negative
        // choice.
        AlertDialog retry = awaitDialog(null, R.string.alert_message_network_error);
        assertTrue(hasNegative(retry));
        BackendServer.start();
        // The backend is started before retry is pressed, so the second attempt can succeed.
        TestSupport.press(retry, DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("contents after retry", () -> PreferenceHelper.hasLoadedContents(app));
        TestSupport.settle(1000);

        // C1001 is inside its offline window now: a failed load leaves the stored list in use
        BackendServer.stop();
        HomeActivity offline = HomeTestSupport.start(null, false).get();
        TestSupport.settle(2000);
        // The latest dialog is the earlier retry dialog, which is now closed; that it is not
        // showing means no new error dialog came up, while the ticket list still shows the stored
        // concert.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotNull(TestSupport.viewWithText(HomeTestSupport.list(
                HomeTestSupport.fragment(offline, TicketListFragment.class)), "公式戦 ホームゲーム"));

        // while a forced reload is pending, retry is the only choice
        PreferenceHelper.setRequiredForceReload(app, true);
        HomeTestSupport.start(null, false);
        // Passing retry as previous makes the test wait for the new dialog rather than match the
        // old one.
        assertFalse(hasNegative(awaitDialog(retry, R.string.alert_message_network_error)));
    }

    @Test
    public void expiredLoginLogsOut() {
        // A uuid other than user01's gets the logged-out dialog from the start's login check.
        HomeTestSupport.login("6f1c2a00-0000-4000-8000-0000000000ff");
        HomeActivity home = HomeTestSupport.start(null, true).get();
        TestSupport.press(awaitDialog(null, R.string.dialog_message_loggedout), DialogInterface.BUTTON_POSITIVE);
        HomeTestSupport.nextStarted(home, LoginActivity.class.getName());
        assertTrue(home.isFinishing());
        // The stored uuid is cleared, so the next start would need a new login.
        assertTrue(TextUtils.isEmpty(PreferenceHelper.getUuid(app)));
    }

    private void assertTicketOpened(Activity home, String cid, String orderNo) {
        // TicketActivity must be started with request code 258, with the concert's local record
        // id, not its item id, in ARG_CONCERT_ID.
        Intent ticket = awaitStarted(home, TicketActivity.class, 258).intent;
        assertEquals(new ConcertTable().getByItemId(app, cid).getRecordId(), ticket.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals(orderNo, ticket.getStringExtra("ARG_ORDER_NO"));
    }

    @Test
    public void deepLinksOpenTheLinkedOrTheReceivedTicketAfterTheLoad() throws Exception {
        // The ticket deep link is given at start, and the ticket opens only after startLoaded's
        // contents load.
        assertTicketOpened(startLoaded(Uri.parse("hawksticketapp://ticket/C1001")), "C1001", "ORD-1001");

        // user02's ticket 500013 is being sent; the reception link takes it, reloads and opens it
        JsonObject sent = BackendServer.state().tickets.get("500013");
        sent.addProperty("ticket_distributions_status", 1);
        sent.addProperty("ticket_distributions_sessionId", "S13");
        // The backend's JSON is changed before the start, so this start's sync brings down the
        // pending reception.
        ActivityController<HomeActivity> controller = HomeTestSupport.start(null, false);
        HomeActivity home = controller.get();
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        TestSupport.viewWithText(HomeTestSupport.list(HomeTestSupport.fragment(home, TicketListFragment.class)), "チケットを受け取る").performClick();
        // Robolectric does not launch started activities, so the recorded intent is used to build
        // and set up the page.
        Activity page = Robolectric.buildActivity(TicketReceiveWebActivity.class,
                HomeTestSupport.nextStarted(home, TicketReceiveWebActivity.class.getName())).setup().get();
        WebView webView = TestSupport.webViews(page.getWindow().getDecorView()).get(0);
        String link = "hawksticketapp://distribution/receive?session_id=S13";
        // the stand-in's page the web view loaded lists the link
        assertTrue(new String(new URL(TestSupport.webContent(webView)).openStream().readAllBytes(), "UTF-8").contains(link));
        // true means the web view client takes the custom-scheme link itself instead of loading
        // it, and handling it finishes the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertTrue(page.isFinishing());
        // the link goes to the home screen already open, brought to front through onNewIntent
        Intent back = HomeTestSupport.nextStarted(page, HomeActivity.class.getName());
        // Because of the singleTask launch mode, the intent reaches the home screen already open
        // through onNewIntent, so the test delivers it with newIntent between pause and resume.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        controller.pause().newIntent(back).resume();
        assertTicketOpened(home, "C2001", "ORD-2002");
        // The backend records user01 as the receiver, and the reload stores three C2001 tickets.
        assertEquals("user01", sent.get("receiver").getAsString());
        assertEquals(3, new TicketTable().getByCid(app, "C2001").size());
    }

    @Test
    public void distributionResultForcesAReloadThenOffersTheShareChooser() {
        ActivityController<HomeActivity> controller = HomeTestSupport.start(null, false);
        HomeActivity home = controller.get();
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        // Calls the list's cell callback directly instead of tapping the button;
        // DistributionActivity must be started with request code 257.
        HomeTestSupport.fragment(home, TicketListFragment.class).onCellDistributeButtonClick("C1001", "ORD-1001");
        ShadowActivity.IntentForResult request = awaitStarted(home, DistributionActivity.class, 257);

        // Paused first, as when a started activity's result comes back; the result alone sets the
        // force-reload flag before any resume.
        controller.pause();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_CID", "C1001").putExtra("RESULT_MESSAGE", "チケットが届きました。"));
        assertTrue(PreferenceHelper.isRequiredForceReload(app));
        // Resuming runs the forced reload, which clears the flag, and the share chooser then shows
        // under the base activity's tag.
        controller.resume();
        TestSupport.await("share chooser", () -> home.getSupportFragmentManager()
                .findFragmentByTag(AbstractBaseActivity.class.getName()) instanceof ShareChooserDialogFragment);
        assertFalse(PreferenceHelper.isRequiredForceReload(app));
        TestSupport.await("its dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.share_dialog_title), shadowOf(chooser).getTitle().toString());
        TestSupport.press(chooser, DialogInterface.BUTTON_POSITIVE);
        Intent send = HomeTestSupport.nextStarted(home, Intent.ACTION_SEND);
        // The share text begins with the message the distribution result passed back.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("チケットが届きました。"));
    }

    @Test
    public void navBarOpensInformationAndSupportAndBackAsksBeforeFinishing() {
        // The unread count is stored before the start, so the badge shows it as "2".
        PreferenceHelper.saveNewInfoCount(app, 2);
        HomeActivity home = startLoaded(null);
        TextView badge = home.findViewById(R.id.nav_bar_badge_newinfo);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        home.findViewById(R.id.nav_bar_button_info).performClick();
        // 0x0102 is 258, the same request code the ticket screen is started with.
        awaitStarted(home, InformationActivity.class, 0x0102);
        home.findViewById(R.id.nav_bar_Image_button).performClick();
        awaitStarted(home, SupportActivity.class, 0x0102);

        // Back does not finish the activity at once; it finishes only after the confirm dialog is
        // accepted.
        home.onBackPressed();
        AlertDialog confirm = awaitDialog(null, R.string.dialog_title_finish);
        assertFalse(home.isFinishing());
        TestSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void deniedPermissionLeadsToTheSettingsDialog() {
        // With both permissions denied, the start has to request them again.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        HomeActivity home = HomeTestSupport.start(null, false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS),
                Arrays.asList(request.requestedPermissions));
        // The first permission granted and the second denied is enough to bring up the settings
        // dialog.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = awaitDialog(null, R.string.dialog_title_finish_insufficient_privileges);
        // The dialog has no negative button, so the only way on is the app's settings screen.
        assertFalse(hasNegative(settings));
        TestSupport.press(settings, DialogInterface.BUTTON_POSITIVE);
        HomeTestSupport.nextStarted(home, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertTrue(home.isFinishing());
        // The activity finishes before any contents load has happened.
        assertFalse(PreferenceHelper.hasLoadedContents(app));
    }
}
