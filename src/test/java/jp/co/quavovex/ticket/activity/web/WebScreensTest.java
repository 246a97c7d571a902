/*
 * Covers screens built on the shared web activity: the URL viewers, the information screen's
 * unread count, the QR ticket's keep-screen-on flag, device change, and the support menu's links
 * and logout. BackendServer is started before each test, and screens are opened through the shared
 * open helper or built directly from an intent. Each test then reads what the web view was asked
 * to load or calls the client's callbacks itself. Tests that stop the server start it again in
 * finally, so later tests find it running even after a failure.
 */
package jp.co.quavovex.ticket.activity.web;

import static jp.co.quavovex.ticket.activity.web.AbstractBaseWebActivityTest.ORIGIN;
import static jp.co.quavovex.ticket.activity.web.AbstractBaseWebActivityTest.client;
import static jp.co.quavovex.ticket.activity.web.AbstractBaseWebActivityTest.message;
import static jp.co.quavovex.ticket.activity.web.AbstractBaseWebActivityTest.open;
import static jp.co.quavovex.ticket.activity.web.AbstractBaseWebActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.VersionActivity;
import jp.co.quavovex.ticket.activity.stampcheck.StampCheckActivity;
import jp.co.quavovex.ticket.api.devicechange.DeviceChangePageApi;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** Device change, logout, version, URL viewers and ticket receive. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Saved as the login uuid in the logout tests; the 801 case below expects user01 in the
     * backend state to answer that logout.
     */
    private static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    private static String loaded(Activity activity) {
        // The URL last passed to loadUrl, or null if the screen never loaded that way.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void urlViewersLoadTheirPages() {
        String feed = ORIGIN + "appli/hawks_native/feed/";
        assertEquals(feed, loaded(open(c -> DefaultWebActivity.start(c, feed))));
        // This viewer takes a path relative to ORIGIN and prefixes it.
        assertEquals(ORIGIN + "appli/hawks_native/info/", loaded(open(c -> DefaultTguardWebActivity.start(c, "appli/hawks_native/info/"))));
        // The receive screen builds its URL from the uuid it is given.
        assertEquals(ORIGIN + "web/ticket_receive/" + UUID, loaded(open(c -> TicketReceiveWebActivity.start(c, UUID))));
        String detail = app.getString(R.string.url_ticket_web) + "500001";
        // The detail and privilege screens load the URL they are given; the extra flag and code do
        // not change it.
        assertEquals(detail, loaded(open(c -> TicketDetailActivity.start(c, detail, true))));
        assertEquals(feed, loaded(open(c -> PrivilegeActivity.start(c, feed, "C1001"))));
    }

    @Test
    public void informationResetsTheNewInfoCountAfterASuccessfulLoad() {
        // A count of 3, so the test can see it kept after a failed load and cleared after a good
        // one.
        PreferenceHelper.saveNewInfoCount(app, 3);
        Activity info = Robolectric.buildActivity(InformationActivity.class, new Intent(app, InformationActivity.class)).setup().get();
        String url = ORIGIN + "web/information";
        assertEquals(url, loaded(info));

        // An error reported before the finish marks this load as failed, so the finish shows the
        // network alert and the count stays.
        client(info).onReceivedError(webView(info), -2, "unreachable", url);
        client(info).onPageFinished(webView(info), url);
        assertEquals(app.getString(R.string.alert_message_network_error), message(TestSupport.awaitDialog()));
        assertEquals(3, PreferenceHelper.getNewInfoCount(app));

        // The reload clears the failed state; its clean finish resets the count to 0.
        info.findViewById(R.id.toolbar_reload).performClick();
        client(info).onPageFinished(webView(info), url);
        assertEquals(0, PreferenceHelper.getNewInfoCount(app));
    }

    @Test
    public void qrTicketKeepsTheScreenOnForBacklightPages() {
        VersionActivity caller = Robolectric.buildActivity(VersionActivity.class).setup().get();
        QrTicketActivity.start(caller, "500001");
        // Built through a controller from the intent start sent, so the test can pause and resume
        // it.
        ActivityController<QrTicketActivity> controller =
                Robolectric.buildActivity(QrTicketActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        QrTicketActivity qr = controller.get();
        // The ticket number becomes the last path segment; this first page carries no backlight
        // flag.
        assertEquals(ORIGIN + "web/qr_ticket/500001", loaded(qr));
        assertFalse(keepsScreenOn(qr));

        String backlight = ORIGIN + "web/qr_ticket/500001?_backlight_=1";
        // A finished page whose URL has _backlight_=1 turns the keep-screen-on flag on.
        client(qr).onPageFinished(webView(qr), backlight);
        assertTrue(keepsScreenOn(qr));
        controller.pause();
        // Pausing clears the flag.
        assertFalse(keepsScreenOn(qr));
        // Resume decides from the web view's current URL, so the backlight URL is put into the
        // history before resuming.
        shadowOf(webView(qr)).pushEntryToHistory(backlight);
        controller.resume();
        assertTrue(keepsScreenOn(qr));
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Masks the window flags down to FLAG_KEEP_SCREEN_ON alone.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void deviceChangeShowsItsPageAndClosesOnCompletion() {
        DeviceChangeActivity change = open(c -> DeviceChangeActivity.start(c, "TG00000842", DeviceChangePageApi.Type.LOGIN_LIMIT));
        ShadowWebView shadow = shadowOf(webView(change));
        // The page HTML comes from a backend request and reaches the web view through
        // loadDataWithBaseURL, not loadUrl, so the test waits for it.
        TestSupport.await("the device-change page", () -> shadow.getLastLoadDataWithBaseURL() != null);
        // The base URL ends with the page type; LOGIN_LIMIT gives login_limit.
        assertEquals(ORIGIN + "web/device_change/login_limit", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("SMS認証で本人確認を行います。"));
        assertFalse(change.findViewById(R.id.toolbar_reload).isEnabled());

        // Links under the device change path stay in the web view; the SMS-auth completion hook is
        // intercepted and finishes the screen.
        assertFalse(client(change).shouldOverrideUrlLoading(webView(change), ORIGIN + "web/device_change/help"));
        assertTrue(client(change).shouldOverrideUrlLoading(webView(change), app.getString(R.string.url_fook_sms_auth_complete)));
        assertTrue(change.isFinishing());
    }

    @Test
    public void deviceChangeWithoutAPageAlertsAndCloses() {
        // With the server down the page request fails, so the screen has nothing to show.
        BackendServer.stop();
        try {
            DeviceChangeActivity change = open(c -> DeviceChangeActivity.start(c, "TG00000844", DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT));
            AlertDialog alert = TestSupport.awaitDialog();
            assertEquals(app.getString(R.string.alert_message_network_error), message(alert));
            TestSupport.press(alert, DialogInterface.BUTTON_POSITIVE);
            assertTrue(change.isFinishing());
        } finally {
            BackendServer.start();
        }
    }

    private SupportActivity support() {
        // Built directly from its own intent; each call gives a new support screen.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, new Intent(app, SupportActivity.class)).setup().get();
        assertEquals(ORIGIN + "web/support", loaded(support));
        return support;
    }

    @Test
    public void supportOpensStampCheckAndTheVersionScreen() {
        SupportActivity support = support();
        // The stamp check link is intercepted and starts StampCheckActivity instead of loading.
        assertTrue(client(support).shouldOverrideUrlLoading(webView(support), ORIGIN + "web/support/stamp_check"));
        assertEquals(StampCheckActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());

        assertTrue(client(support).shouldOverrideUrlLoading(webView(support), ORIGIN + "web/support/version"));
        // The version link starts VersionActivity, created here so its shown texts can be read.
        Activity version = TestSupport.startNext(support);
        assertTrue(version instanceof VersionActivity);
        List<String> texts = TestSupport.visibleTexts(version.getWindow().getDecorView());
        // Passing texts.toString() as the message prints every visible text when the check fails.
        assertTrue(texts.toString(), texts.contains("Version 2.6.2"));
        assertTrue(texts.toString(), texts.contains("Apache-HttpComponents") && texts.contains("Gson") && texts.contains("ZXing"));
        // At least one shown text includes the Apache license wording.
        assertTrue(texts.stream().anyMatch(t -> t.contains("Licensed under the Apache License")));
    }

    @Test
    public void logoutAfterTheConfirmDropsTheLogin() {
        PreferenceHelper.saveUuid(app, UUID);
        SupportActivity support = support();
        // Logout first asks for confirmation; only the positive button sends the request.
        assertTrue(client(support).shouldOverrideUrlLoading(webView(support), ORIGIN + "web/support/logout"));
        AlertDialog confirm = TestSupport.awaitDialog();
        assertEquals(app.getString(R.string.dialog_message_logout_confirm), message(confirm));
        TestSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The request runs in the background; finishing marks success, after which the uuid reads
        // as empty.
        TestSupport.await("logout", support::isFinishing);
        assertEquals("", PreferenceHelper.getUuid(app));
    }

    @Test
    public void logoutFailuresKeepTheLogin() {
        PreferenceHelper.saveUuid(app, UUID);
        SupportActivity support = support();
        // Stopped after the screen has loaded, so only the logout request fails.
        BackendServer.stop();
        try {
            assertTrue(client(support).shouldOverrideUrlLoading(webView(support), ORIGIN + "web/support/logout"));
            TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
            AlertDialog alert = TestSupport.awaitDialog();
            // A failed connection gives the timeout alert, not a server message.
            assertEquals(app.getString(R.string.alert_message_logout_timeout), message(alert));
            TestSupport.press(alert, DialogInterface.BUTTON_POSITIVE);
            // After the alert, the progress overlay shown during the request has been removed.
            assertTrue(touchable(support));
        } finally {
            BackendServer.start();
        }
        // 801: the server's message, the login stays
        BackendServer.state().users.get("user01").failure_code = 801;
        // With the server back and user01 set to fail with 801, the request gets an error reply
        // instead of a failed connection.
        assertTrue(client(support).shouldOverrideUrlLoading(webView(support), ORIGIN + "web/support/logout"));
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        // The server's message is shown as given, the uuid is kept and the screen stays open.
        assertEquals("しばらくしてから再度お試しください。", message(TestSupport.awaitDialog()));
        assertEquals(UUID, PreferenceHelper.getUuid(app));
        assertFalse(support.isFinishing());
        assertTrue(touchable(support));
    }

    /** The progress overlay is off: the window takes touches again. */
    private static boolean touchable(SupportActivity support) {
        // Checks only the FLAG_NOT_TOUCHABLE bit; other window flags do not matter here.
        return (support.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }
}
