/*
 * Refreshes stamp image files by calling StampImageManager.updateAll once for each start, on the
 * IntentService worker thread; start does nothing when SystemInfo reports the service as already
 * running.
 */
package jp.co.quavovex.ticket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.file.StampImageManager;

/**
 * スタンプ画像ダウンロードサービス
 *
 */
public class StampImageDownloadService extends IntentService {

    /** サービス名 */
    private static final String SERVICE_NAME = "StampImageDownloadService";

    /**
     * コンストラクタ
     */
    public StampImageDownloadService() {
        super(SERVICE_NAME);
    }

    /**
     * サービス動作開始
     * @param context コンテキスト
     */
    public static void start(Context context) {

        // The running check stops repeated start calls from queuing duplicate update passes while
        // one is still in progress.
        if (SystemInfo.isServiceRunning(context, StampImageDownloadService.class.getName())) {
            return;
        }
        Intent intent = new Intent(context, StampImageDownloadService.class);
        context.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // スタンプ画像のファイルペアを更新
        StampImageManager.updateAll(getApplicationContext());
    }


}
