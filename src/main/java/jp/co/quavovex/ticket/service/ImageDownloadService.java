/*
 * Refreshes ticket image files by calling TicketImageManager.updateAll once for each start, on the
 * IntentService worker thread.
 */
package jp.co.quavovex.ticket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.file.TicketImageManager;

/**
 * イメージダウンロードサービス
 *
 */
public class ImageDownloadService extends IntentService {

    /** サービス名 */
    private static final String SERVICE_NAME = "ImageDownloadService";

    /**
     * コンストラクタ
     */
    public ImageDownloadService() {
        super(SERVICE_NAME);
    }

    /**
     * サービス動作開始
     * @param context コンテキスト
     */
    public static void start(Context context) {

        // Skips starting when SystemInfo already reports this service as running, so overlapping
        // start calls do not queue extra update runs.
        if (SystemInfo.isServiceRunning(context, ImageDownloadService.class.getName())) {
            return;
        }
        Intent intent = new Intent(context, ImageDownloadService.class);
        context.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 画像のファイルペアを更新
        TicketImageManager.updateAll(getApplicationContext());
    }


}
