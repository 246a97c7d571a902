/*
 * Keeps downloaded stamp images under ticket/stamps, one file per stamp id. updateAll gets the
 * stamps from StampsTable.getBgUpdateRequired and passes each to update, which overwrites the file
 * and then records the stamp as latest. get decodes a stored file, and deleteAll clears the
 * directory through BaseImageManager.
 */
package jp.co.quavovex.ticket.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.List;

import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.model.Stamps;

/**
 * スタンプ画像ファイルに関する処理を集約したクラス。
 */
public final class StampImageManager extends BaseImageManager {
    /**
     * スタンプ画像保存先。
     */
    private static final String DIRECTORY_PATH = "/ticket/stamps";

    private static final String TAG = "StampImageManager";

    /**
     * 全スタンプの画像を更新する。
     * この処理ではアップデートが必要なファイルのアップデートのみを行う。
     * つまり、表示対象でないスタンプの画像ファイルを削除したり、
     * ファイルごみを削除したりする作業はこのメソッドのスコープ外。
     *
     * @param context ApplicationContext。
     */
    public static void updateAll(final Context context) {
        StampsTable table = new StampsTable();
        List<Stamps> stamps = table.getBgUpdateRequired(context);
        // The loop stops at the first stamp whose update hit an IO error, so later stamps in the
        // list wait for the next call.
        for (Stamps s : stamps) {
            if (!update(context, s)) {
                return;
            }
        }
    }

    /**
     * 指定のスタンプの画像を取得する。
     *
     * @param context ApplicationContext。
     * @param stamps  画像を取得したいスタンプ。
     * @return スタンプ画像。
     */
    public static Bitmap get(final Context context, final Stamps stamps) {
        // Returns null when no file exists for this stamp id or the file can't be decoded.
        return BitmapFactory.decodeFile(getFilePath(context, stamps));
    }

    /**
     * スタンプ画像を全て削除する。
     *
     * @param context ApplicationContext。
     */
    public static void deleteAll(final Context context) {
        // This resolves to the two-argument deleteAll inherited from BaseImageManager, not to this
        // method.
        StampImageManager.deleteAll(context, DIRECTORY_PATH);
    }

    /**
     * 指定のスタンプ用画像ファイルを更新する。
     *
     * @param context ApplicationContext。
     * @param stamps  アップデートするスタンプ。
     * @return 処理を継続してよい場合、true。IO異常発生時、false。
     */
    private static boolean update(final Context context, final Stamps stamps) {
        ReadableByteChannel channel = null;
        FileChannel out = null;
        try {
            // Only a URL that URLUtil accepts is downloaded. Any other value skips straight to
            // recording the stamp as latest.
            if (URLUtil.isValidUrl(stamps.getStampImageUrl())) {
                final InputStream inputStream = StampImageManager.getContent(stamps.getStampImageUrl());

                // _stampImageUrl属性に空文字ではく、アクセス不可能なパスが登録されている可能性もあるため
                // コンテントの有無も条件に加える必要あり。
                if (inputStream != null && inputStream.available() > 0) {
                    final File file = new File(getFilePath(context, stamps));

                    // Any existing image is deleted and an empty file is created, so the copy
                    // writes from position 0.
                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();

                    // チャネルを通じてファイルを上書き。
                    channel = Channels.newChannel(inputStream);
                    out = new FileOutputStream(file).getChannel();
                    // The stream's available() value is used as the number of bytes to copy.
                    out.transferFrom(channel, 0, inputStream.available());
                }
            }

            // URLが無効な場合やコンテントが無い場合も、最新のスタンプ画像として記録する。
            new StampsTable().updateAsLatestStampImage(context, stamps);

            // Unlike TicketImageManager, the stamp is recorded as latest in all three cases: an
            // invalid URL, an empty response, or a completed write.
            return true;
        } catch (IOException e) {
            // 失敗時はfalseを返す。
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This line is reached only when an IOException skipped the return above, which makes
        // updateAll stop.
        return false;
    }

    /**
     *
     * @param context ApplicationContext。
     * @param stamps  対象のスタンプ。
     * @return 画像ファイルのパス。
     */
    private static String getFilePath(final Context context, final Stamps stamps) {
        final File directory = getDirectory(context, DIRECTORY_PATH);
        directory.mkdirs();
        // The file name is the stamp id as text; for example, id 42 gives <files
        // dir>/ticket/stamps/42.
        return new File(directory, String.valueOf(stamps.getStampId())).getAbsolutePath();
    }
}
