/*
 * Sends used-ticket and viewed-ticket logs to the server on a repeating five-minute alarm. start
 * schedules an RTC_WAKEUP alarm that fires this IntentService, and stop cancels it. Each run reads
 * pending rows from both tables, sends them together through SendLogsApi inside one database
 * transaction, and writes back the ids to resend. The alarm is cancelled when no uuid is saved or
 * when a run ends with nothing left to send; a run while offline keeps it.
 */
package jp.co.quavovex.ticket.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.List;

import jp.co.quavovex.ticket.api.sendlogs.SendLogsApi;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApiResult;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * 使用済チケット通知サービス
 *
 */
public class SendLogsApiService extends IntentService {

    /** サービス名 */
    private static final String SERVICE_NAME = "SendLogsApiService";

    /** 実行間隔 */
    private static final long INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * コンストラクタ
     */
    public SendLogsApiService() {
        super(SERVICE_NAME);
    }

    /**
     * サービス動作開始
     * @param context コンテキスト
     */
    public static void start(Context context, boolean now) {

        // Example: with now true the first run is due at the current time; with now false it is
        // due 300000 ms later, and runs then repeat every 300000 ms.
        long timing = System.currentTimeMillis();

        if (!now) {
            timing += INTERVAL_MILLIS;
        }
        PendingIntent pendingIntent = createPendingIntent(context);

        getAlarmManager(context)
                .setRepeating(AlarmManager.RTC_WAKEUP, timing, INTERVAL_MILLIS, pendingIntent);
    }

    /**
     * サービス動作停止
     * @param context コンテキスト
     */
    public static void stop(Context context) {

        // Cancelling works because createPendingIntent builds the same service intent with request
        // code 0 that start registered.
        getAlarmManager(context)
                .cancel(createPendingIntent(context));

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = getApplicationContext();

        // ユーザID未設定の場合はなにもせずにサービス終了
        String uuid = PreferenceHelper.getUuid(context);
        // Without a uuid nothing can be sent, so the alarm is cancelled rather than left firing.
        if (TextUtils.isEmpty(uuid)) {
            stop(context);
            return;
        }

        // ネットワークに未接続の場合は何もしない
        if (!SystemInfo.isConnectInternet(context)) {
            // The alarm is kept here, so the next tick retries once a connection is back.
            return;
        }

        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        // Reading the rows and writing the resend ids share one transaction, so the updates are
        // committed only after a successful API call.
        db.beginTransaction();

        // サービス停止フラグ
        boolean isNoUsed = true;

        try {
            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
            List consumed = usedTicketInfoTable.getApiRequestData(context);
            List viewed = viewedTicketInfoTable.getApiRequestData(context);

            // APIリクエスト用のデータが存在する場合
            if ((consumed != null && consumed.size() > 0) ||
                (viewed != null && viewed.size() > 0)) {

                // API実行
                SendLogsApiResult result = new SendLogsApi(uuid, consumed, viewed).request(context);

                // A null result counts as a failure.
                boolean success = result != null && result.getStatus();

                if (success) {
                    // トランザクション成功を設定
                    usedTicketInfoTable.updateWithResendIds(db, result.getFailedConsumedIds());
                    viewedTicketInfoTable.updateWithResendIds(db, result.getFailedViewedIds());

                    // Without this call, the endTransaction in finally rolls back every change
                    // made in this run.
                    db.setTransactionSuccessful();
                }

                // 失敗時またはリトライ対象IDが残っていたらサービスを継続する
                if (!success || result.hasResendId()) {
                    // Short-circuit evaluation calls hasResendId only when success is true, so
                    // result is never null there; a failure or remaining ids keep the alarm
                    // running.
                    isNoUsed = false;
                }
            }

        } finally {
            // Runs even if the API call or a table call throws, so the transaction is always
            // closed.
            db.endTransaction();
        }

        // API実行するものが無い場合はサービス停止
        if (isNoUsed) {
            // Reached when both lists were empty, or when the send succeeded with no ids left to
            // resend.
            stop(context);
        }
    }

    /**
     * AlarmManagerを取得
     * @param context コンテキスト
     * @return Alarmマネージャー
     */
    private static AlarmManager getAlarmManager(Context context) {

        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    }

    /**
     * PendingIntent生成
     * @param context コンテキスト
     * @return PendingIntent
     */
    private static PendingIntent createPendingIntent(Context context) {

        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this service and request
        // code, and FLAG_IMMUTABLE satisfies the mutability requirement of API 31 and up.
        return PendingIntent.getService(context, 0, new Intent(context, SendLogsApiService.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }
}
