/*
 * Feeds messages and new tokens straight to the messaging service and checks the notification it
 * posts, the intent a tap would start, and what it stores or sends to BackendServer. setUp starts
 * the server and creates a fresh service for each test. shownNotification reads the notification
 * posted with id 1 and no tag; both messages in the first test use that slot, so the later one
 * replaces the earlier and the test reads the latest.
 */
package jp.co.quavovex.ticket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.SplashActivity;
import jp.co.quavovex.ticket.activity.home.HomeTestSupport;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** Push notifications and the device token. */
@RunWith(RobolectricTestRunner.class)
public class CCFirebaseMessagingServiceTest {

    private static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";
    private static final String SENDER = "123456789012@fcm.googleapis.com";

    private Application app;
    private CCFirebaseMessagingService service;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate before any message is fed in.
        service = Robolectric.buildService(CCFirebaseMessagingService.class).create().get();
    }

    @Test
    public void dataMessageNotifiesAndOpensSplash() {
        String url = BackendServer.ORIGIN + "info/1";
        // A data-only message: the message key gives the text, and url and id reach the tap intent
        // as extras.
        service.onMessageReceived(new RemoteMessage.Builder(SENDER)
                .addData("message", "新しいお知らせがあります").addData("url", url).addData("id", "M1").build());

        Notification notification = shownNotification();
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新しいお知らせがあります", notification.extras.getString(Notification.EXTRA_TEXT));
        // The intent the notification's PendingIntent starts on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("M1", tap.getStringExtra("ARG_MESSAGEID"));
        assertEquals(url, tap.getStringExtra("ARG_URL"));
        // An immutable PendingIntent cannot have its intent filled in or changed when sent.
        assertTrue(notification.contentIntent.isImmutable());
        // This data message raises the unread count from 0 to 1.
        assertEquals(1, PreferenceHelper.getNewInfoCount(app));

        // a link flagged for the browser opens there, without the flag
        service.onMessageReceived(new RemoteMessage.Builder(SENDER)
                .addData("message", "外部").addData("url", url + "?_nb_=1").build());
        // The newer notification under id 1 opens the browser directly, with the _nb_ parameter
        // removed, instead of the splash screen.
        tap = shadowOf(shownNotification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(url, tap.getDataString());
    }

    @Test
    public void notificationMessageNotifiesAndOpensSplash() {
        // The gcm.n keys make RemoteMessage carry a notification payload, and its title and body
        // become the shown title and text.
        service.onMessageReceived(new RemoteMessage.Builder(SENDER)
                .addData("gcm.n.e", "1").addData("gcm.n.title", "お知らせ").addData("gcm.n.body", "本文").build());

        Notification notification = shownNotification();
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("お知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Unlike the data message, this one leaves the unread count at 0.
        assertEquals(0, PreferenceHelper.getNewInfoCount(app));
    }

    @Test
    public void newTokenIsSavedAndSentWithTheUser() {
        // no user yet: only saved
        service.onNewToken("fcm-token-1");
        // The token is stored even without a login.
        assertEquals("fcm-token-1", PreferenceHelper.getDeviceToken(app));
        // Gives a send time to happen; user01's device_id still null shows nothing was sent.
        TestSupport.settle(500);
        assertNull(BackendServer.state().users.get("user01").device_id);

        PreferenceHelper.saveUuid(app, UUID);
        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", PreferenceHelper.getDeviceToken(app));
        // Once a uuid is saved, a new token is both stored and sent, landing on user01's
        // device_id.
        TestSupport.await("the token sent", () -> "fcm-token-2".equals(BackendServer.state().users.get("user01").device_id));
    }

    @Test
    public void failedTokenFetchLeavesTheLoginCheckRunning() {
        // FirebaseApp comes up from the manifest's provider and the google-services strings
        TestSupport.installProviders();

        // no token stored: the fetch fails offline, and the home screen's contents load still checks the login
        HomeTestSupport.login(UUID);
        PreferenceHelper.saveDeviceToken(app, "");
        HomeTestSupport.start(null, true);
        // The contents flag shows the home load carried on past the failed token fetch.
        TestSupport.await("the contents", () -> PreferenceHelper.hasLoadedContents(app));
        TestSupport.settle(1000);
        // The failed fetch stored no token.
        assertEquals("", PreferenceHelper.getDeviceToken(app));
    }

    private Notification shownNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification posted with no tag and id 1; the assert turns an empty slot into a
        // clear failure.
        Notification notification = shadowOf(manager).getNotification(null, 1);
        assertNotNull(notification);
        return notification;
    }
}
