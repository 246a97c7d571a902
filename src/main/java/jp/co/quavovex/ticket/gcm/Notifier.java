/*
 * Turns a received push Intent into one system notification whose tap target depends on its url
 * extra. A valid URL without the external-link flag opens SplashActivity with the URL and message
 * ID. A flagged URL opens a VIEW intent on the URL with the flag removed. Every other case opens
 * SplashActivity with only the message ID. The target is wrapped in a PendingIntent and posted
 * through a channel-based builder on Android 8 and later, or through NotificationCompat below
 * that.
 */
package jp.co.quavovex.ticket.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.SplashActivity;
import jp.co.quavovex.ticket.util.LinkUrlUtil;

/**
 * Intent から Notification を行う
 */
public final class Notifier {

    /**
     * Both branches use this fixed ID, so each new push replaces the notification already shown
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_URL = "url";
    private static final String ARG_MESSAGEID = "id";

    private Notifier() {
    }

    /**
     * Google Cloud Messaging で受け取った Intent を通知する
     *
     * @param context Context
     * @param intent  Intent
     */
    public static void notify(Context context, Intent intent) {
        String message = intent.getStringExtra(ARG_MESSAGE);
        String url = intent.getStringExtra(ARG_URL);
        String messageId = intent.getStringExtra(ARG_MESSAGEID);

        // メッセージをタップされた場合の遷移先をセット
        Intent nextIntent = null;
        // Both checks must pass. A null or empty url fails the first, and a string such as "abc"
        // fails URLUtil.isValidUrl; either way nextIntent stays null and the fallback below is
        // used.
        if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
            // urlが存在して URLテスト通過してたら
            if (!LinkUrlUtil.hasExternalLinkFlag(url)) {
                // アプリ内部リンク
                nextIntent = new Intent(context, SplashActivity.class);
                // These literal extra keys are what SplashActivity receives; they are separate
                // from the ARG_ constants used to read the incoming push.
                nextIntent.putExtra("ARG_URL", url);
                nextIntent.putExtra("ARG_MESSAGEID", messageId);
            } else {
                // 外部リンク
                try {
                    // If building the VIEW intent throws, nextIntent goes back to null so the
                    // fallback still gives the notification a target.
                    nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LinkUrlUtil.removeExternalLinkFlag(url)));
                } catch (Exception e) {
                    nextIntent = null;
                }
            }
        }
        // Reached for a missing or invalid URL and for a failed external link; the splash screen
        // then opens without a URL.
        if (nextIntent == null) {
            nextIntent = new Intent(context, SplashActivity.class);
            nextIntent.putExtra("ARG_MESSAGEID", messageId);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets this
        // push's extras. FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8 a notification must name a channel; the channel ID comes from string
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android8 以上
            String channelName = context.getResources().getString(R.string.app_name);
            String channelId = context.getResources().getString(R.string.default_notification_channel_id);
            int color = context.getColor(R.color.colorPrimary);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setContentTitle(channelName)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_push_notifcation)
                    .setColor(color)
                    .setChannelId(channelId)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(null, NOTIFICATION_ID, builder.build());

        } else { // Android8 未満
            // DEFAULT_ALL turns on the default sound, vibration and lights; no accent color is set
            // on this branch.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_push_notifcation)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
