/*
 * Shared file helpers for the image managers. They resolve a directory under the app's internal
 * files directory and can delete all of its files, or keep only the files named after item ids
 * still returned by TicketTable. They also download an image over HTTP into a buffered stream.
 */
package jp.co.quavovex.ticket.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.db.TicketTable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 画像ファイル管理関連のロジックを集約したクラス。
 */
class BaseImageManager {
    /**
     * 画像ダウンロード時のタイムアウト時間。（ミリ秒。）
     */
    private static final int TIMEOUT_MILLIS = 20 * 1000;

    /**
     * 指定の画像ファイル保存先ディレクトリのファイルごみを削除する。
     *
     * @param context      ApplicationContext。
     * @param directoryPath ファイルが格納されているディレクトリのパス。
     */
    public static void deleteWaste(final Context context, final String directoryPath) {
        final File directory = getDirectory(context, directoryPath);

        // There is nothing to clean if the directory was never created, and listFiles on a missing
        // directory would return null.
        if (!directory.exists()) {
            return;
        }

        // ファイル名にチケットIDを組み込んでいるので使用されていないチケットIDのファイルを探す。
        List<String> existingIds = new TicketTable().getItemIdsByImageExisting(context);
        // A null id list is treated as empty, which makes every file in the directory count as
        // waste.
        if (existingIds == null) {
            existingIds = new ArrayList<String>();
        }

        for (File file : directory.listFiles()) {
            // Whole file names are compared with the ids; for example, a file named A100 is kept
            // only if A100 is in the list.
            if (!existingIds.contains(file.getName())) {
                file.delete();
            }
        }
    }

    /**
     * 指定のチケット用画像ファイル保存先ディレクトリのファイルを全て削除する。
     *
     * @param context      ApplicationContext。
     * @param directoryPath ファイルが格納されているディレクトリのパス。
     */
    protected static void deleteAll(final Context context, final String directoryPath) {
        final File directory = getDirectory(context, directoryPath);
        if (directory.exists()) {
            for (File file : directory.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * ネットワーク上のリソースより画像ファイルを読み込む。
     *
     * @param imageUrl 画像取得元URL。
     * @return 画像コンテントが取得可能なInputStream。
     * @throws IOException IO異常発生時。
     */
    protected static InputStream getContent(final String imageUrl) throws IOException {
        // Each call creates a new client and sets both the connection timeout and the socket read
        // timeout to 20 seconds.
        HttpClient hc = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(hc.getParams(), TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(hc.getParams(), TIMEOUT_MILLIS);

        HttpGet httpGet = new HttpGet(imageUrl);
        HttpResponse res = hc.execute(httpGet);
        HttpEntity entity = res.getEntity();

        // BufferedHttpEntity reads a non-repeatable or unknown-length body into memory before the
        // stream is returned.
        return new BufferedHttpEntity(entity).getContent();
    }

    /**
     * @param context       ApplicationContext。
     * @param directoryPath ファイルが格納されているディレクトリのパス。
     * @return 指定のディレクトリ。
     */
    protected static File getDirectory(final Context context, final String directoryPath) {
        // This is plain string concatenation, so directoryPath must begin with a separator; for
        // example, "/ticket/bg" gives <files dir>/ticket/bg.
        return new File(context.getFilesDir() + directoryPath);
    }

}
