/*
 * Drives the ticket screen end to end under Robolectric: each test edits the backend's JSON state,
 * runs the home screen's contents sync through sync(), opens an order's tickets at a chosen page
 * with open(), then acts on the current page and checks local tables, backend state, dialogs and
 * started intents. sync() must come before open(), because open() reads the concert row that the
 * sync saved and launches from the home activity that sync() keeps. touch() builds every gesture
 * from coordinate arrays. press() delivers all pointers at once for the on-device stamp check, and
 * samples() sends move samples and a lift for the server check.
 */
package jp.co.quavovex.ticket.activity.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import jp.co.quavovex.ticket.ContentReloadFlag;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.home.HomeTestSupport;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.activity.menu.MenuScreen;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.activity.web.DistributionActivity;
import jp.co.quavovex.ticket.activity.web.PrivilegeActivity;
import jp.co.quavovex.ticket.activity.web.TicketDetailActivity;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.loader.FacePictureLoader;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.UsedTicketInfo;
import jp.co.quavovex.ticket.service.SendLogsApiService;
import jp.co.quavovex.ticket.service.StampImageDownloadService;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;
import stub.backend.BackendState;

/** The ticket screen on rows the contents sync saved from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {

    /** Stamp group 11 (C1001), as data.json holds it. */
    private static final float[][] GROUP_11 = {{120, 80}, {320, 120}, {260, 340}, {90, 280}};
    /** A press that fits both StampCheck's shape 1 (the device's pre-filter) and stamp group 12 (C2001). */
    private static final float[][] GROUP_12_PRESS = {{216, 129}, {443, 79}, {129, 382}, {414, 397}};

    /**
     * Reassigned by sync() when it logs a different user in, so later table reads use the
     * application that the login returned.
     */
    private Application app;
    /**
     * Kept so that finishHome() can tear the home screen down; null means no home screen is
     * running.
     */
    private ActivityController<HomeActivity> homeController;
    /**
     * The activity that open() launches the ticket screen from, so nextStarted(home, ...) finds
     * the intent there.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        // Started before anything reads BackendServer.state(), which every test edits before its
        // first sync.
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    /** The home screen's loads in flight end with it, not in the next sync or test. */
    @After
    public void finishHome() {
        // The null check lets finishHome() run safely both from sync() and after a test that never
        // synced.
        if (homeController != null) {
            // Nulling the controller afterwards keeps the @After call from destroying the same
            // activity twice when sync() already did.
            homeController.pause().stop().destroy();
            homeController = null;
        }
    }

    @Test
    public void pagesShowEachTicketOfTheOrderInTokyoTime() {
        // Ticket indices 0, 1 and 2 of ORD-1001 map to items 500001, 500002 and 500003, so index 1
        // opens 500002.
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 1);

        ViewPager pager = activity.findViewById(R.id.view_pager_ticket);
        assertEquals(3, pager.getAdapter().getCount());
        // The start index sticks: with 3 tickets and index 1, the pager rests on the second page
        // and the indicator reads "2枚目/3枚", which is 1-based.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2枚目/3枚", text(activity.findViewById(R.id.txt_indicator)));
        // Month and day are worked out in Asia/Tokyo from the concert's epoch-second start date,
        // so the assertions hold whatever the test machine's zone is.
        ZonedDateTime day = Instant.ofEpochSecond(activity.getConcert().getStartDate()).atZone(ZoneId.of("Asia/Tokyo"));
        assertEquals("レッドフォックス", text(pageView(activity, R.id.txt_opponent_name)));
        assertEquals(String.valueOf(day.getMonthValue()), text(pageView(activity, R.id.txt_month)));
        assertEquals(String.valueOf(day.getDayOfMonth()), text(pageView(activity, R.id.txt_day)));
        assertEquals("18:00", text(pageView(activity, R.id.txt_time)));
        assertEquals("中央スタジアム", text(pageView(activity, R.id.txt_place)));
        assertEquals("1塁側", text(pageView(activity, R.id.txt_seat_info_top)));
        assertEquals("A-2", text(pageView(activity, R.id.txt_seat_info_bottom)));
        assertEquals("ゲート2からご入場ください。", text(pageView(activity, R.id.txt_info2)));

        // the detail nav button
        activity.findViewById(R.id.nav_bar_right_button_forward).performClick();
        // The detail URL gains the current page's ticket id, which is 500002 at index 1.
        Intent detail = HomeTestSupport.nextStarted(activity, TicketDetailActivity.class.getName());
        assertEquals(activity.getConcert().getDetailUrl() + "&tkid=500002", detail.getStringExtra("ARG_URL"));

        // a start index past the last ticket closes the screen in onCreate
        TicketActivity.startWithIndex(home, activity.getConcert().getRecordId(), "ORD-1001", 3);
        assertTrue(Robolectric.buildActivity(TicketActivity.class, HomeTestSupport.nextStarted(home, TicketActivity.class.getName()))
                .create().get().isFinishing());
    }

    @Test
    public void touchingTheStampGroupMarksTheTicketUsedAndMovesOn() {
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);
        // The second sync is what uploads the view rows recorded by opening the screen, so the
        // await below waits for that table to empty before the stamp adds new logs.
        sync("user01"); // the home screen's sync sends the opening's view logs
        TestSupport.await("view logs sent", () -> new ViewedTicketInfoTable().getApiRequestData(app).isEmpty());

        // GROUP_11 matches stamp group 11 of C1001, so the press is judged on the device with no
        // server call.
        press(pageView(activity, R.id.ticket_page_main), GROUP_11);

        Ticket ticket = new TicketTable().getByItemId(app, "500001");
        assertTrue(ticket.isStamped());
        assertTrue(ticket.getConsumedAt() > 0);
        assertTrue(usedInfo("500001").getConsumedAt() > 0);
        // After a stamp on page 0, the pager moves on to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager_ticket)).getCurrentItem());
        // The stamp reschedules the log-sending alarm to be due now. logsSendingDue() checks this.
        assertTrue(logsSendingDue());

        // the privilege button sends the logs, then opens the privilege page
        button(activity, "特典").performClick();
        // The privilege page opens only after the log send, so the test waits for a started
        // activity instead of reading it at once.
        TestSupport.await("privilege page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getConcert().getPrivilegeUrl(), HomeTestSupport.nextStarted(activity, PrivilegeActivity.class.getName()).getStringExtra("ARG_URL"));
        // The backend records the use asynchronously; consumption_status 1 on 500001 shows the
        // stamp's log reached it.
        TestSupport.await("use logged", () -> BackendServer.state().tickets.get("500001").has("consumption_status"));
        assertEquals(1, BackendServer.state().tickets.get("500001").get("consumption_status").getAsInt());
    }

    @Test
    public void outsideTheOfflineWindowATouchStampsNothing() {
        // Offline start and end hours of 25 and 30 are set so that the test's current hour cannot
        // fall between them.
        JsonObject concert = BackendServer.state().concerts.get("C1001");
        concert.addProperty("offline_start_hour", 25);
        concert.addProperty("offline_end_hour", 30);
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);

        press(pageView(activity, R.id.ticket_page_main), GROUP_11);

        assertFalse(new TicketTable().getByItemId(app, "500001").isStamped());
        // Outside that window the passcode button is disabled too, so neither route can stamp.
        assertFalse(activity.findViewById(R.id.btn_unlock).isEnabled());
    }

    @Test
    public void passcodeTogglesTheStampAndWithTheSuffixShowsTheQrCode() {
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);

        // Passcode trace: "1234" stamps 500001, "0000" gives the mismatch alert, "1234" plus the
        // QR suffix shows the QR code, and "1234" again unstamps and sets the cancelled time.
        passcode(activity, "1234");
        assertTrue(new TicketTable().getByItemId(app, "500001").isStamped());
        passcode(activity, "0000");
        assertEquals(app.getString(R.string.alert_consumption_passcode_mismatch), message(ShadowAlertDialog.getLatestAlertDialog()));
        passcode(activity, "1234" + app.getString(R.string.qr_passcode_suffix));
        assertEquals(View.VISIBLE, pageView(activity, R.id.layout_qr_code).getVisibility());
        assertNotNull(((ImageView) pageView(activity, R.id.img_qr_code)).getDrawable());
        passcode(activity, "1234");
        assertFalse(new TicketTable().getByItemId(app, "500001").isStamped());
        assertTrue(usedInfo("500001").getCancelledAt() > 0);
    }

    @Test
    public void serverCheckedStampAppliesTheServersNumberAndThePasscodeUnstamps() {
        sync("user01");
        // C2001's tickets are checked by the server, so its stamps go over the network and the
        // awaits below are needed.
        TicketActivity activity = open("C2001", "ORD-2001", 0);
        View stampView = pageView(activity, R.id.ticket_page_main);

        // GROUP_12_PRESS passes the device pre-filter, so the samples go on to the server check,
        // which stamps group 12.
        samples(stampView, GROUP_12_PRESS);
        TestSupport.await("stamp check", () -> new TicketTable().getByItemId(app, "500011").isStamped());
        // The stamp number and page turn can land after the stamp flag, so a settle comes before
        // they are read.
        TestSupport.settle(500);
        assertEquals("1", new TicketTable().getByItemId(app, "500011").getStampNo());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager_ticket)).getCurrentItem());

        // back on the stamped page, the group passcode asks the server, which unstamps (opcode 0)
        ((ViewPager) activity.findViewById(R.id.view_pager_ticket)).setCurrentItem(0);
        passcode(activity, "5678");
        TestSupport.await("unstamp", () -> !new TicketTable().getByItemId(app, "500011").isStamped());
        assertEquals(0, BackendServer.state().tickets.get("500011").get("consumption_status").getAsInt());

        // passcode + the offline suffix stamps on the device without the server
        passcode(activity, "5678" + app.getString(R.string.offline_passcode_suffix));
        assertTrue(new TicketTable().getByItemId(app, "500011").isStamped());
        assertTrue(usedInfo("500011").getConsumedAt() > 0);
        // The offline suffix stamps only locally: the device marks 500011 used while the backend
        // still holds consumption_status 0.
        assertEquals(0, BackendServer.state().tickets.get("500011").get("consumption_status").getAsInt());
    }

    @Test
    public void serverCheckedStampFailures() {
        sync("user01");
        // stamped elsewhere meanwhile: 851 asks to reload
        BackendServer.state().tickets.get("500011").addProperty("consumption_status", 1);
        TicketActivity activity = open("C2001", "ORD-2001", 0);
        samples(pageView(activity, R.id.ticket_page_main), GROUP_12_PRESS);
        TestSupport.await("851 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("すでに押印されています"));
        // The refusal also sets the content reload flag so that the home screen reloads its
        // contents.
        assertTrue(ContentReloadFlag.contentReloadFlag);
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // the server no longer knows the uuid: logged out
        ShadowAlertDialog.reset();
        activity = open("C2001", "ORD-2001", 1);
        // The backend uuid changes only after the screen opens, so only the stamp check meets the
        // unknown uuid.
        BackendServer.state().users.get("user01").uuid = "unknown";
        samples(pageView(activity, R.id.ticket_page_main), GROUP_12_PRESS);
        TestSupport.await("logout dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.dialog_message_loggedout), message(ShadowAlertDialog.getLatestAlertDialog()));
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Answering the logout dialog also clears the stored uuid.
        assertTrue(TextUtils.isEmpty(PreferenceHelper.getUuid(app)));
    }

    @Test
    public void missingStampDataIsReloadedFromStampInfo() {
        sync("user01");
        // With stamp relations empty, opening the screen asks to reload ticket information.
        new StampRelationsTable().truncate(app);
        // Clearing the recorded services makes getNextStartedService() below return the service
        // that this reload starts.
        shadowOf(app).clearStartedServices();
        TicketActivity activity = open("C1001", "ORD-1001", 0);

        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_message_ticket_information), message(reload));
        TestSupport.press(reload, DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("stamp info", () -> activity.isStampInitialized());
        // the order's three tickets have their stamp relations again
        assertEquals(3, new StampRelationsTable().get(app).stream().mapToLong(r -> r.getTkid()).distinct().count());
        assertEquals(StampImageDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void distributeByMailThenCancel() {
        // A package for a mail app is installed so that the share dialog's email option has
        // something to open.
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).installPackage(gmail);
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);

        pageView(activity, R.id.txt_distributing).performClick();
        TestSupport.settle(100);
        // The share dialog is looked up by the tag AbstractBaseActivity's class name, the tag it
        // is added under.
        ShareDialogFragment share = (ShareDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AbstractBaseActivity.class.getName());
        share.getDialog().findViewById(R.id.txt_share_email).performClick();
        TestSupport.await("distribution", activity::isFinishing);
        Intent mail = HomeTestSupport.nextStarted(activity, Intent.ACTION_SENDTO);
        // The session id is read from the backend's ticket after the distribution, and the mail
        // text must contain it as a session_id parameter.
        String session = BackendServer.state().tickets.get("500001").get("ticket_distributions_sessionId").getAsString();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("session_id=" + session));
        // The result asks the caller to reload, which is why the test syncs again before
        // reopening.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("reload", false));

        // after the reload the page shows the distribution, which can be cancelled
        sync("user01");
        activity = open("C1001", "ORD-1001", 0);
        assertEquals(View.VISIBLE, pageView(activity, R.id.layout_distribution).getVisibility());
        pageView(activity, R.id.txt_cancel_distribute).performClick();
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("cancel", activity::isFinishing);
        // A cancel sets the backend's distribution status on 500001 back to 0.
        assertEquals(0, BackendServer.state().tickets.get("500001").get("ticket_distributions_status").getAsInt());
    }

    @Test
    public void receivedTicketIsReturned() {
        // The JsonObject is the backend's live entry, so the final assertion reads the state that
        // the return changed.
        JsonObject ticket = BackendServer.state().tickets.get("500002");
        ticket.addProperty("receiver", "user02");
        ticket.addProperty("ticket_distributions_status", 2);
        // Handing 500002 to user02 with distribution status 2 makes it a received ticket in
        // user02's contents.
        sync("user02");
        // For user02 the order holds only the received ticket, so index 0 opens 500002.
        TicketActivity activity = open("C1001", "ORD-1001", 0);

        button(activity, "返却").performClick();
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("return", activity::isFinishing);
        assertFalse(ticket.has("receiver"));
    }

    @Test
    public void distributionPageHookDistributesAndReturnsTheResult() {
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);
        // The "送る" button opens the distribution web page, and its intent is replayed below into a
        // real DistributionActivity.
        button(activity, "送る").performClick();
        Intent request = HomeTestSupport.nextStarted(activity, DistributionActivity.class.getName());
        ActivityController<DistributionActivity> controller = Robolectric.buildActivity(DistributionActivity.class, request).setup();
        DistributionActivity page = controller.get();
        WebView webView = TestSupport.webViews(page.getWindow().getDecorView()).get(0);
        // The URL hook is only called after the page has loaded its distribute content.
        TestSupport.await("distribution page", () -> String.valueOf(TestSupport.webContent(webView)).contains("distribution_page/distribute"));

        String uuid = PreferenceHelper.getUuid(app);
        // The page's WebViewClient gets the app-scheme URL that the distribute link leads to,
        // carrying the ticket id and the logged-in uuid.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "hawksticketapp://distribution_page/distribute?tkid=500001&uuid=" + uuid);
        // The pause and resume happen while the distribute call is in flight; the assertions show
        // its result still finishes the page.
        controller.pause().resume(); // left while the call runs: its result still comes
        TestSupport.await("distribute", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("C1001", shadowOf(page).getResultIntent().getStringExtra("RESULT_CID"));
        String message = shadowOf(page).getResultIntent().getStringExtra("RESULT_MESSAGE");
        assertTrue(message.contains("session_id="));

        // back on the ticket screen the share chooser opens with the message; a choice ends the screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        // The shared text begins with the page's result message, and choosing a share target ends
        // the ticket screen.
        assertTrue(HomeTestSupport.nextStarted(activity, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).startsWith(message));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facePictureCodeDecidesTheLabelAndTheAlerts() {
        // Auction level 300 on 500001 makes page 0 show the face block with the downloaded
        // picture, while page 1's ticket keeps level 200 and the default picture.
        BackendServer.state().tickets.get("500001").addProperty("auction_level", 300);
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 0);
        ImageView face = (ImageView) pageView(activity, R.id.ticket_user_image);
        assertEquals(View.VISIBLE, pageView(activity, R.id.ticket_face_base).getVisibility());
        assertEquals(160, face.getDrawable().getIntrinsicHeight()); // the stand-in's 120x160 picture
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ViewPager) activity.findViewById(R.id.view_pager_ticket)).setCurrentItem(1); // auction level 200
        // The heights are compared because the default drawable and the downloaded picture differ
        // in intrinsic height.
        assertEquals(app.getDrawable(R.drawable.user_default).getIntrinsicHeight(),
                ((ImageView) pageView(activity, R.id.ticket_user_image)).getDrawable().getIntrinsicHeight());

        // no code stored yet: reload, which fetches 851 (not registered)
        BackendState.User user = BackendServer.state().users.get("user01");
        user.face_image = false;
        user.face_code = 851;
        // A face picture status of 0 stands for no stored code, so opening the screen asks to
        // reload it first.
        PreferenceHelper.saveFacePictureStatus(app, 0);
        activity = open("C1001", "ORD-1001", 0);
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_reload), message(reload));
        TestSupport.press(reload, DialogInterface.BUTTON_POSITIVE);
        // The await ends once a dialog other than the reload one appears, which is the alert for
        // the fetched code.
        TestSupport.await("the face picture code", () -> ShadowAlertDialog.getLatestAlertDialog() != reload);
        assertEquals(app.getString(R.string.ticket_page_label_face_not_registered), text(pageView(activity, R.id.ticket_emtg_label)));
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Agreeing to that alert opens the face upload link in a browser view intent.
        assertEquals(app.getString(R.string.link_face_upload), HomeTestSupport.nextStarted(activity, Intent.ACTION_VIEW).getDataString());
        // shown once per order and code
        ShadowAlertDialog.reset();
        // A second open of the same order with the same code shows no alert, since the shadow was
        // reset and nothing new appeared.
        open("C1001", "ORD-1001", 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 855, as HomeActivity's face picture loader stores it
        user.face_code = 855;
        // The loader runs synchronously here to store code 855 just as HomeActivity's loader
        // would, without starting the home screen again.
        new FacePictureLoader(app).loadInBackground();
        activity = open("C1001", "ORD-1001", 0);
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.url_mypage_home), HomeTestSupport.nextStarted(activity, DefaultWebActivity.class.getName()).getStringExtra("ARG_URL"));
    }

    @Test
    public void tradingPreparationIsApprovedAndHomeReloads() {
        // is_trade_selected 1 on 500002, the ticket at index 1, makes opening that page ask for
        // trading approval.
        BackendServer.state().tickets.get("500002").addProperty("is_trade_selected", 1);
        sync("user01");
        TicketActivity activity = open("C1001", "ORD-1001", 1);

        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("approval", activity::isFinishing);
        assertEquals(1, BackendServer.state().tickets.get("500002").get("is_trading").getAsInt());
        HomeTestSupport.nextStarted(activity, HomeActivity.class.getName());
        // Approval finishes the screen, starts HomeActivity, and sets the reload flag so that the
        // home contents refresh.
        assertTrue(ContentReloadFlag.contentReloadFlag);
    }

    @Test
    public void homeTabTicketLinkOpensThePageOfThatTicket() {
        // two orders at C1001: 500003 is the first ticket of ORD-1002
        BackendServer.state().tickets.get("500003").addProperty("order_no", "ORD-1002");
        BackendServer.state().tickets.get("500003").addProperty("branch_no", 1);
        sync("user01");
        MenuActivity menu = MenuScreen.start();
        WebView web = MenuScreen.web(menu, 0);

        for (String tkid : new String[]{"500001", "500002", "500003"}) {
            // Each link carries the concert id and ticket id after a dot, and the opened screen
            // must show that exact ticket as current.
            assertTrue(MenuScreen.open(web, "hawksticketapp://ticket/C1001." + tkid));
            TicketActivity activity = show(HomeTestSupport.nextStarted(menu, TicketActivity.class.getName()));
            assertFalse(activity.isFinishing());
            assertEquals(tkid, activity.getCurrentTicket().getItemId());
        }
    }

    // ---- helpers ----

    /** The user logged in (as LoginActivity leaves it: uuid, tguard id) and HomeActivity's contents sync done. */
    private void sync(String user) {
        BackendState.User u = BackendServer.state().users.get(user);
        // A new login happens only when the stored uuid differs, so consecutive syncs for the same
        // user keep the session.
        if (!u.uuid.equals(PreferenceHelper.getUuid(app))) {
            app = HomeTestSupport.login(u.uuid);
            PreferenceHelper.saveTguardId(app, u.tguard_id);
        }
        // The previous home screen is destroyed first so that its loads cannot run into this sync.
        finishHome();
        homeController = HomeTestSupport.start(null, false);
        home = homeController.get();
        // The sync counts as done once loader 0 has gone and a face picture status other than 0
        // has been stored.
        TestSupport.await("contents sync", () -> home.getSupportLoaderManager().getLoader(0) == null
                && PreferenceHelper.getFacePictureStatus(app) != 0);
        // the laid-out list's end loads the next tours: that load ends too
        TestSupport.settle(500);
        TestSupport.await("next tours", () -> home.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> LoaderManager.getInstance(f).hasRunningLoaders()));
        // Dialogs from the sync are cleared so that the test's first getLatestAlertDialog() sees
        // only the ticket screen's own.
        ShadowAlertDialog.reset();
    }

    /** Opens the order's tickets from the home screen at the given page. */
    private TicketActivity open(String cid, String orderNo, int index) {
        Concert concert = new ConcertTable().getByItemId(app, cid);
        // The intent is taken from home's started activities and built into a real TicketActivity
        // by show().
        TicketActivity.startWithIndex(home, concert.getRecordId(), orderNo, index);
        return show(HomeTestSupport.nextStarted(home, TicketActivity.class.getName()));
    }

    private static TicketActivity show(Intent intent) {
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
        TestSupport.settle(1500); // the pager turns to the start page after a second
        // Robolectric draws no frames: end the pager's scroll as the next frame would
        ((ViewPager) activity.findViewById(R.id.view_pager_ticket)).computeScroll();
        return activity;
    }

    private static View pageView(TicketActivity activity, int id) {
        // Views are found in the current page's fragment, not the activity, because every page
        // inflates the same ids.
        return activity.getCurrentPage().getView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View button(Activity activity, String label) {
        // Buttons are found by label across the whole window, which covers views outside the
        // current page.
        return TestSupport.viewWithText(activity.getWindow().getDecorView(), label);
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" and not an exception, so the
        // comparisons simply fail.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** SendLogsApiService's alarm is set to go off now (HomeActivity set it five minutes ahead). */
    private boolean logsSendingDue() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only an alarm whose pending intent targets SendLogsApiService and whose trigger time
            // is not after now counts as due.
            if (SendLogsApiService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                    && alarm.triggerAtTime <= System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private UsedTicketInfo usedInfo(String tkid) {
        for (UsedTicketInfo info : new UsedTicketInfoTable().get(app)) {
            if (tkid.equals(info.getTicketId())) {
                return info;
            }
        }
        // fail() throws, so the return below is there only because Java requires one.
        fail("no used_ticket_info row for " + tkid);
        return null;
    }

    /** Enters the passcode in the dialog of btn_unlock. */
    private static void passcode(TicketActivity activity, String code) {
        activity.findViewById(R.id.btn_unlock).performClick();
        // The dialog is found by its class name as tag, the tag the unlock button shows it under.
        PasscodeDialogFragment dialog = (PasscodeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PasscodeDialogFragment.class.getName());
        ((EditText) dialog.getView().findViewById(R.id.edittext_passcode)).setText(code);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        // The settle lets the passcode's result, such as a stamp, alert or QR code, take effect
        // before the test reads it.
        TestSupport.settle(200);
    }

    /** A finger down, then all the points at once, as a stamp is pressed; then the stamp animation. */
    private static void press(View stampView, float[][] points) {
        touch(stampView, MotionEvent.ACTION_DOWN, new float[][]{points[0]});
        // The pointer index goes into the action: with 4 points, 3 << ACTION_POINTER_INDEX_SHIFT
        // marks the fourth pointer as the one landing while all 4 are reported.
        touch(stampView, MotionEvent.ACTION_POINTER_DOWN | ((points.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), points);
        // The one-second settle covers the stamp animation before the page turn and table writes
        // are checked.
        TestSupport.settle(1000);
    }

    /** Three four-pointer move samples, then the lift that sends them to the server check. */
    private static void samples(View stampView, float[][] points) {
        touch(stampView, MotionEvent.ACTION_DOWN, new float[][]{points[0]});
        // Three move events each carry all pointers, the samples the server check receives.
        for (int i = 0; i < 3; i++) {
            touch(stampView, MotionEvent.ACTION_MOVE, points);
        }
        // The lift sends the gathered samples to the server; ACTION_UP carries only the first
        // pointer.
        touch(stampView, MotionEvent.ACTION_UP, new float[][]{points[0]});
    }

    private static void touch(View view, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match the array index, so the ids in a four-point event are 0 to 3.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0, with x and
        // y precision 1, so each event depends only on the action and the coordinates.
        MotionEvent event = MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch has returned, and it is not touched
        // again.
        event.recycle();
    }
}
