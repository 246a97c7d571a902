package jp.co.quavovex.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.ixvabex.bootstrap.utils.SystemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.activity.menu.MenuActivity_;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.v1.RHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpResponse;
import jp.co.quavovex.ticket.widget.HomeTabsLayout;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String USER01_UUID = "6f1c2a00-0000-4000-8000-000000000001";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Comes after startBackend in every test, so DBOpenHelper.getInstance, from the test or
        // from the app, opens a new, empty database rather than the previous test's.
        TestSupport.freshDatabase();
    }

    /**
     * The intent a home-screen launcher sends; startApp resolves it, and the first test asserts
     * that it lands on SplashActivity.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The main screen the splash starts once it has done its checks. */
    private static MenuActivity awaitMainScreen(Activity splash) {
        // peekNextStartedActivity leaves the intent in place, so startNext can still take it with
        // getNextStartedActivity on the next line.
        TestSupport.await("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity next = TestSupport.startNext(splash);
        // Besides the class, the splash must be finishing, so it hands over to the main screen
        // instead of staying below it.
        assertTrue(next instanceof MenuActivity_);
        assertTrue(splash.isFinishing());
        return (MenuActivity) next;
    }

    @Test
    public void launcherOpensMainScreenWithTabsAndTopPage() {
        Activity splash = TestSupport.startApp(launcher());
        assertTrue(splash instanceof SplashActivity);
        // The notification channel already exists once the splash has started, so creating it is
        // part of launch and not of the main screen.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));

        MenuActivity menu = awaitMainScreen(splash);
        HomeTabsLayout tabs = menu.getHomeTabsLayout();
        // visibleTexts reads labels in view order, so this checks both the four tab names and
        // their order.
        assertEquals(Arrays.asList("ホーム", "カレンダー", "マイチケット", "設定"), TestSupport.visibleTexts(tabs));
        WebView home = menu.getHomeAdapter().getItem(0).getView().findViewById(R.id.wv_home);
        // The home page arrives through loadDataWithBaseURL after background work, so the wait
        // watches the last data load, not a loaded URL.
        TestSupport.await("the top page", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(home).getLastLoadDataWithBaseURL();
        assertEquals(Consts.BASE_URL_, page.baseUrl);
        assertTrue(page.data, page.data.contains("<title>ホーム</title>"));

        // Clicking the third and fourth tab children moves the view pager to items 2 and 3: child
        // index and page index match.
        tabs.getChildAt(2).performClick();
        assertEquals(2, menu.getVpHome().getCurrentItem());
        tabs.getChildAt(3).performClick();
        assertEquals(3, menu.getVpHome().getCurrentItem());
    }

    @Test
    public void leavingDuringTheVersionCheckGoesOnOnReturn() {
        Activity splash = TestSupport.startApp(launcher());
        // Pausing and resuming right after launch mimics leaving and coming back while the version
        // check may still be running; the test passes only if the splash still reaches the main
        // screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        awaitMainScreen(splash);
    }

    @Test
    public void versionCheckForcesOrOffersTheUpdate() {
        JsonObject policy = BackendServer.state().data.getAsJsonObject("version");

        // "2": only the update button, which opens the store and closes the app
        policy.addProperty("min", "9.0.0");
        Activity splash = TestSupport.startApp(launcher());
        AlertDialog forced = TestSupport.awaitDialog();
        // The forced case hides the negative button, so there is no way to go on without updating.
        assertTrue(forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        TestSupport.press(forced, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity takes the store intent off the queue, so it is not mistaken for
        // the next screen later.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.url_googleplay), store.getDataString());
        assertTrue(splash.isFinishing());

        // "1": the update is offered; cancel goes on to the main screen
        policy.addProperty("min", "2.0.0");
        policy.addProperty("latest", "9.0.0");
        // A second splash is built; the first one is already finishing after the forced update.
        splash = TestSupport.startApp(launcher());
        TestSupport.press(TestSupport.awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        awaitMainScreen(splash);
    }

    @Test
    public void versionCheckGivesUpOnAServerThatNeverAnswers() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the socket listens but nothing ever
        // reads from it, so the client connects and then waits for a reply until its read timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DocRHttpRequest request = new DocRHttpRequest(app, "http://127.0.0.1:" + silent.getLocalPort() + "/", null, null, "v", "1.0.0");
            RHttpRequest http = new RHttpRequest();
            // The request runs on its own thread so that the test can bound the wait with
            // Future.get instead of blocking forever.
            Future<DocRHttpResponse> response = Executors.newSingleThreadExecutor().submit(
                    () -> http.RHttpRequestExecute(request, RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_GET));
            // The limit is the client timeout plus ten seconds of margin; get throws
            // TimeoutException if the client never gives up, and a null result is what the
            // timed-out request returns here.
            assertNull(response.get(CommonHttpClient.TIMEOUT_MILLIS + 10000, TimeUnit.MILLISECONDS));
            // The status field tells a socket timeout apart from other failures, which a null
            // result alone does not.
            assertEquals(RHttpRequest.REQUEST_STATUS_SOCKET_TIMEOUT, http.mnRequestStatus);
        }
    }

    @Test
    public void notLoggedInWithOldConcertsDropsLoginDataAndAsksToLogInAgain() {
        // A concert row holding only an item_id, plus a stored TGuard id and no saved uuid, make
        // up old data left without a login.
        ContentValues row = new ContentValues();
        row.put("item_id", "C9001");
        DBOpenHelper.getInstance(app).getWritableDatabase().insert(ConcertTable.TABLE_NAME, null, row);
        PreferenceHelper.saveTguardId(app, "TG00000001");

        Activity splash = TestSupport.startApp(launcher());
        AlertDialog alert = TestSupport.awaitDialog();
        assertEquals("再度ログインしてください。", shadowOf(alert).getMessage().toString());
        // Both the table and the id are already cleared while the alert is showing, before any
        // button is pressed.
        assertTrue(new ConcertTable().get(app).isEmpty());
        assertEquals("", PreferenceHelper.getTguardId(app));
        // Confirming the alert lets the splash go on to the main screen.
        TestSupport.press(alert, AlertDialog.BUTTON_POSITIVE);
        awaitMainScreen(splash);
    }

    @Test
    public void loginCheckKeepsRetriesOrDropsTheLogin() throws Exception {
        // a known uuid: the check sends the device and app version, and the login stays
        PreferenceHelper.saveUuid(app, USER01_UUID);
        PreferenceHelper.saveDeviceToken(app, "fcm-token-1");
        awaitMainScreen(TestSupport.startApp(launcher()));
        assertEquals("fcm-token-1", BackendServer.state().users.get("user01").device_id);
        assertEquals(SystemInfo.getAppVersion(app), BackendServer.state().users.get("user01").app_version);
        assertEquals(USER01_UUID, PreferenceHelper.getUuid(app));

        // 801 (as 811, 812): the retry dialog runs the check again
        BackendServer.state().users.get("user01").failure_code = 801;
        Activity splash = TestSupport.startApp(launcher());
        AlertDialog retry = TestSupport.awaitDialog();
        assertEquals("しばらくしてから再度お試しください。", shadowOf(retry).getMessage().toString());
        // Cleared before pressing retry, so the second check gets a normal answer and the splash
        // can go on.
        BackendServer.state().users.get("user01").failure_code = 0;
        TestSupport.press(retry, AlertDialog.BUTTON_POSITIVE);
        awaitMainScreen(splash);
        // The failed first attempt did not drop the login: the uuid is unchanged.
        assertEquals(USER01_UUID, PreferenceHelper.getUuid(app));

        // an unknown uuid (813, as 804-813): the login is dropped
        PreferenceHelper.saveUuid(app, "6f1c2a00-0000-4000-8000-00000000dead");
        awaitMainScreen(TestSupport.startApp(launcher()));
        // A dropped login leaves the uuid as an empty string, and the main screen still opens.
        assertEquals("", PreferenceHelper.getUuid(app));
    }
}
