/*
 * Handles Firebase Cloud Messaging callbacks: a new device token is stored at once, and is sent to
 * the server through UpdateFCMDeviceTokenTask only when a uuid is already saved. An incoming
 * message with a notification payload is shown with its own title and body. A data-only message
 * goes to SetDataType3, which picks the tap target from the "message", "url" and "id" entries, and
 * then a new-info count of 1 is saved. Every notify call here uses NOTIFICATION_ID with no tag, so
 * each new notification replaces the one before it. On API 26 and up the code uses
 * Notification.Builder with the channel id from resources; below that it uses
 * NotificationCompat.Builder.
 */
package jp.co.quavovex.ticket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.SplashActivity;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class CCFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Keys into RemoteMessage.getData(); a missing key gives null, which each reader below keeps
     * as null.
     */
    private static final String ARG_MESSAGEID = "id";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_URL = "url";

    /**
     * One fixed id shared by every posted notification, so only the latest one stays in the
     * notification bar.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The token is saved before any check, so it is kept even when it cannot be sent yet for lack
     * of a uuid.
     */
    @Override
    public void onNewToken(final String token) {

        Context context = getApplicationContext();

        //トークンの保存
        PreferenceHelper.saveDeviceToken(context,token);

        // Stays null unless both uuid and token are non-empty, and a null task skips the post
        // below.
        UpdateFCMDeviceTokenTask updateTask = null;
        //UUIDが保存されている場合はトークンを即時送信する
        String uuid = PreferenceHelper.getUuid(context);
        if (!TextUtils.isEmpty(uuid)) {
            if (!TextUtils.isEmpty(token)) {
                // The overrides only call the base hooks, which are empty, so a success or failure
                // has no further effect here.
                updateTask = new UpdateFCMDeviceTokenTask(token, uuid, context) {
                    @Override
                    protected void onSuccess() {
                        super.onSuccess();
                    }

                    @Override
                    protected void onFailure() {
                        super.onFailure();
                    }
                };
            }
        }

        if (updateTask != null) {
            final UpdateFCMDeviceTokenTask finalUpdateTask = updateTask;
            // The task is started from the main looper through the application's handler, because
            // AsyncTask.execute has to be called on the UI thread and this callback does not run
            // there.
            TicketApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // API実行
                    finalUpdateTask.execute();
                }
            });
        }
    }

    /**
     * The presence of a notification payload picks the branch; a message that has both a
     * notification and data takes the notification branch and does not touch the new-info count.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getNotification() != null) {
                SetNotificationType(remoteMessage);
            } else {
                // The count is saved only after SetDataType3 returns normally; if it throws, the
                // catch below skips the save.
                SetDataType3(remoteMessage);

                //新着情報の存在通知を記録しておく
                PreferenceHelper.saveNewInfoCount(getApplicationContext(), 1);
            }
        } catch (Exception e) {
            // Any exception ends handling with no log and no retry.
            return;
        }
    }

    /**
     * Pre-API-26 path for notification payloads: title and body are copied as sent, and a tap
     * opens SplashActivity with no extras.
     */
    void SetNotificationType(RemoteMessage remoteMessage)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SetNotificationTypeOreoHigher2(remoteMessage);
            return;
        }
        // 通知バーに通知するための Notification クラスの生成
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext());
        n.setSmallIcon(R.drawable.ic_push_notifcation);
        n.setContentTitle(remoteMessage.getNotification().getTitle());
        n.setContentText(remoteMessage.getNotification().getBody());
        n.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        n.setAutoCancel(true);

        Intent intent = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every SplashActivity PendingIntent in this
        // class share one slot, whose extras are replaced by the latest notification.
        // FLAG_IMMUTABLE is set because API 31 and up require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        n.setContentIntent(pendingIntent);
        // Notification の生成
        Notification notification = n.build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The annotation only informs lint, so the runtime check below still guards callers.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void SetNotificationTypeOreoHigher2(RemoteMessage remoteMessage){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();
        String channel = getString(R.string.default_notification_channel_id);

        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), channel)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_push_notifcation)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setChannelId(channel)
                .setAutoCancel(true);

        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A null tag with NOTIFICATION_ID matches the key used by
        // NotificationManagerCompat.notify(id, …), so both paths replace the same entry.
        notificationManager.notify(null, NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Data-payload variant that uses the app name as title and the "message" entry as text, which
     * may be null; API 26 and up go to SetDataTypeOreoHigher2.
     */
    void SetDataType(RemoteMessage remoteMessage)
    {
        String message = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SetDataTypeOreoHigher2(remoteMessage);
            return;
        }
        Map<String, String> map = remoteMessage.getData();
        if (map.get(ARG_MESSAGE) != null) {
            message = map.get(ARG_MESSAGE);
        }

        // 通知バーに通知するための Notification クラスの生成
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext());
        n.setSmallIcon(R.drawable.ic_push_notifcation);

        //通知の色
        n.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        n.setContentTitle(getString(R.string.app_name));
        n.setContentText(message);
        n.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        n.setAutoCancel(true);

        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        n.setContentIntent(pendingIntent);
        // Notification の生成
        Notification notification = n.build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
        nm.notify(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void SetDataTypeOreoHigher2(RemoteMessage remoteMessage){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Map<String, String> map = remoteMessage.getData();
        String title = getString(R.string.app_name);
        // The empty string is always overwritten; an absent "message" leaves the text null, not
        // empty.
        String message = "";
        if (map.get(ARG_MESSAGE) != null) {
            message = map.get(ARG_MESSAGE);
        }else{
            message = null;
        }

        String channel = getString(R.string.default_notification_channel_id);

        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), channel)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_push_notifcation)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setChannelId(channel)
                .setAutoCancel(true);

        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(null, NOTIFICATION_ID, notificationBuilder.build());
    }
    /**
     * Builds the tap intent from the data payload, then posts it with the builder that fits the
     * API level.
     */
    void SetDataType3(RemoteMessage remoteMessage) {
        Context mContext = getApplicationContext();
        Map<String, String> map = remoteMessage.getData();
        String message;
        if (map.get(ARG_MESSAGE) != null) {
            message = map.get(ARG_MESSAGE);
        }else{
            message = null;
        }

        String url;

        if (map.get(ARG_URL) != null) {
            url = map.get(ARG_URL);
        }else{
            url = null;
        }

        String messageid;
        if (map.get(ARG_MESSAGEID) != null) {
            messageid = map.get(ARG_MESSAGEID);
        }else{
            messageid = null;
        }

        // Example: a valid url without the external flag opens SplashActivity with ARG_URL and
        // ARG_MESSAGEID extras; with the flag, the url returned by
        // LinkUrlUtil.removeExternalLinkFlag is opened through ACTION_VIEW; an empty or invalid
        // url falls through to the default below.
        Intent intent = null;
        if(!TextUtils.isEmpty(url)
                &&URLUtil.isValidUrl(url)){
            if (!LinkUrlUtil.hasExternalLinkFlag(url)) {
                intent = new Intent(mContext, SplashActivity.class);
                intent.putExtra("ARG_URL",url);
                intent.putExtra("ARG_MESSAGEID", messageid);
            }else{
                try {
                    // A throw from flag removal or parsing leaves intent null, so the
                    // SplashActivity fallback is used instead.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LinkUrlUtil.removeExternalLinkFlag(url)));
                }catch (Exception e){
                    intent = null;
                }
            }
        }
        // Fallback for a missing, invalid or failed url; only the message id is passed, and it may
        // be null.
        if(intent == null){
            intent = new Intent(mContext, SplashActivity.class);
            intent.putExtra("ARG_MESSAGEID", messageid);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String title = mContext.getResources().getString(R.string.app_name);
            String channel = mContext.getResources().getString(R.string.default_notification_channel_id);
            // Context.getColor needs API 23, which this branch already guarantees.
            int color = mContext.getColor(R.color.colorPrimary);
            Notification.Builder notificationBuilder = new Notification.Builder(mContext, channel)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_push_notifcation)
                    .setColor(color)
                    .setChannelId(channel)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(null, NOTIFICATION_ID, notificationBuilder.build());
        } else {
            // No channel is set here; DEFAULT_ALL supplies the sound, vibration and lights that
            // the API 26+ builder leaves to the channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_push_notifcation)
                    .setContentTitle(mContext.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL) // 通知時のデフォルト設定を使用
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
