/*
 * Checks behaviour shared by the web screens, shown on DefaultWebActivity with BackendServer
 * started before each test: toolbar state from the page history, the URL hooks in the web view's
 * client, the offline alert and the image upload hook. Each test opens a screen through open,
 * which runs the screen's start method from a created caller and then creates the activity it
 * started. The client's callbacks are then called by hand through Robolectric shadows instead of
 * loading real pages. ORIGIN and the package-private static helpers are reused by WebScreensTest.
 */
package jp.co.quavovex.ticket.activity.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.function.Consumer;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.VersionActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;
import stub.backend.BackendState;

/** What every web screen does (shown on DefaultWebActivity). */
@RunWith(RobolectricTestRunner.class)
public class AbstractBaseWebActivityTest {

    static final String ORIGIN = BackendServer.ORIGIN;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /** Runs a screen's start(...) from a shown screen and gives the screen it started, created. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Consumer<AbstractBaseActivity> start) {
        // A VersionActivity serves only as a created AbstractBaseActivity for the start method to
        // launch from.
        VersionActivity caller = Robolectric.buildActivity(VersionActivity.class).setup().get();
        start.accept(caller);
        // The cast is unchecked: T is whatever the caller assigns to, so asking for the wrong
        // screen type fails with a ClassCastException at the call site.
        return (T) TestSupport.startNext(caller);
    }

    static CustomWebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static WebViewClient client(Activity activity) {
        // The client the screen set on its web view, so tests can call shouldOverrideUrlLoading
        // and the page callbacks directly.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void toolbarFollowsTheHistoryAndReloads() {
        DefaultWebActivity web = open(c -> DefaultWebActivity.start(c, ORIGIN + "appli/hawks_native/feed/"));
        CustomWebView view = webView(web);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(ORIGIN + "appli/hawks_native/feed/", shadow.getLastLoadedUrl());

        shadow.pushEntryToHistory(ORIGIN + "appli/hawks_native/feed/");
        shadow.pushEntryToHistory(ORIGIN + "appli/hawks_native/feed/1");
        // The toolbar reads the history when a page finishes, so each history change is followed
        // by an onPageFinished call; at the second of two entries, back is possible and forward is
        // not.
        client(web).onPageFinished(view, ORIGIN + "appli/hawks_native/feed/1");
        assertTrue(web.findViewById(R.id.toolbar_back).isEnabled());
        assertFalse(web.findViewById(R.id.toolbar_forward).isEnabled());

        web.findViewById(R.id.toolbar_back).performClick();
        assertEquals(ORIGIN + "appli/hawks_native/feed/", view.getUrl());
        // One step back from the second of two entries: forward is now possible and back is not.
        client(web).onPageFinished(view, view.getUrl());
        assertFalse(web.findViewById(R.id.toolbar_back).isEnabled());
        assertTrue(web.findViewById(R.id.toolbar_forward).isEnabled());

        web.findViewById(R.id.toolbar_reload).performClick();
        // One click, one reload on the web view.
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void hooksOfLinks() {
        DefaultWebActivity web = open(c -> DefaultWebActivity.start(c, ORIGIN + "appli/hawks_native/"));
        CustomWebView view = webView(web);
        WebViewClient client = client(web);
        // An own-origin link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, ORIGIN + "appli/hawks_native/feed/"));

        // _nb_=1: the browser, without the flag, after a confirm
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/news/?_nb_=1"));
        // The flagged link starts nothing until the confirm dialog's positive button is pressed.
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the URL with the _nb_ parameter removed.
        assertEquals("https://www.example.com/news/", browser.getDataString());

        // the movie prefix: a video intent
        assertTrue(client.shouldOverrideUrlLoading(view, ORIGIN + "movie/clip.mp4"));
        Intent video = shadowOf(web).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        // The video intent keeps the full URL and sets only a video MIME type, so the system picks
        // the player.
        assertEquals(ORIGIN + "movie/clip.mp4", video.getDataString());

        // the landscape-zoom pattern: the sensor decides the orientation
        client.onPageStarted(view, ORIGIN + "appli/hawks_native/seat/?_zoom_=1", null);
        // The orientation hook runs on page start rather than on a link, so the test calls
        // onPageStarted directly.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, web.getRequestedOrientation());

        // the logged-out URL: an alert, then the login is dropped and the screen closes
        PreferenceHelper.saveUuid(app, "6f1c2a00-0000-4000-8000-000000000001");
        // With a login saved just before, the logged-out URL is intercepted and answered with an
        // alert.
        assertTrue(client.shouldOverrideUrlLoading(view, ORIGIN + "web/login_required?from=mypage"));
        AlertDialog dialog = TestSupport.awaitDialog();
        assertEquals(app.getString(R.string.dialog_message_loggedout), message(dialog));
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // After the positive button the saved uuid reads as empty and the screen is finishing.
        assertEquals("", PreferenceHelper.getUuid(app));
        assertTrue(web.isFinishing());
    }

    @Test
    public void offlineShowsTheNetworkAlert() {
        DefaultWebActivity web = open(c -> DefaultWebActivity.start(c, ORIGIN + "appli/hawks_native/"));
        // With no active network for the rest of this test, the second screen opened below also
        // starts offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, even an own-origin link is intercepted and answered with the network alert.
        assertTrue(client(web).shouldOverrideUrlLoading(webView(web), ORIGIN + "appli/hawks_native/feed/"));
        AlertDialog alert = TestSupport.awaitDialog();
        assertEquals(app.getString(R.string.alert_message_network_error), message(alert));
        TestSupport.press(alert, DialogInterface.BUTTON_POSITIVE);
        web.findViewById(R.id.toolbar_reload).performClick();
        alert = TestSupport.awaitDialog();
        assertEquals(app.getString(R.string.alert_message_network_error), message(alert));
        TestSupport.press(alert, DialogInterface.BUTTON_POSITIVE);
        // Neither the link nor the reload button reached the web view's reload while offline.
        assertEquals(0, shadowOf(webView(web)).getReloadInvocations());

        // a web screen opened offline loads nothing and closes with the alert
        DefaultWebActivity offline = open(c -> DefaultWebActivity.start(c, ORIGIN + "appli/hawks_native/"));
        // The screen opened offline never calls loadUrl, so the last loaded URL stays null.
        assertEquals(null, shadowOf(webView(offline)).getLastLoadedUrl());
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void imageUploadHookPostsThePickedImageThenReloads() throws Exception {
        // user02's uuid goes into the upload API URL, and its facePicture receives the posted
        // bytes.
        BackendState.User user = BackendServer.state().users.get("user02");
        DefaultWebActivity web = open(c -> DefaultWebActivity.start(c, ORIGIN + "appli/hawks_native/mypage/"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};

        upload(web, ORIGIN + "api/face_upload?uuid=" + user.uuid, picked, image);
        // The post runs in the background, so the test waits for the reload that follows a
        // successful upload.
        TestSupport.await("the reload after the upload", () -> shadowOf(webView(web)).getReloadInvocations() == 1);
        // The server stored exactly the bytes read from the picked content.
        assertArrayEquals(image, user.facePicture);

        // the server refuses (no such user): its message shows and nothing reloads
        upload(web, ORIGIN + "api/face_upload?uuid=nobody", picked, image);
        // For an unknown uuid the server's own message is shown as given.
        assertEquals("ログインしてください。", message(TestSupport.awaitDialog()));
        // Still one reload: the refused upload does not reload.
        assertEquals(1, shadowOf(webView(web)).getReloadInvocations());
    }

    /** Follows the page's upload link and picks the image in the gallery. */
    private static void upload(Activity web, String api, Uri picked, byte[] image) throws Exception {
        // Encoding keeps the API URL's own query separators inside the hook's url parameter.
        String hook = "hawksticketapp://upload_image?url=" + URLEncoder.encode(api, "UTF-8");
        assertTrue(client(web).shouldOverrideUrlLoading(webView(web), hook));
        // The hook first starts the gallery for a result; the upload waits for that result.
        Intent gallery = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The shadow resolver serves these bytes when the screen opens the picked URI.
        shadowOf(web.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // Delivers the gallery result with the picked URI as its data, which sets off the upload.
        shadowOf(web).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }
}
