/*
 * Keeps a single user face picture in a fixed file under the app's files directory. update
 * replaces the file from a stream, get decodes it to a Bitmap, and delete removes it. All three
 * find the file through getFile, which also creates the directory.
 */
package jp.co.quavovex.ticket.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import jp.co.quavovex.ticket.model.Ticket;

/**
 * 顔写真ファイル管理関連のロジックを集約したクラス。
 */
public final class FacePictureManager {
    /**
     * 顔写真画像ファイル保存先。
     */
    private static final String DIRECTORY_PATH = "/fp";

    /**
     * ファイル名。
     */
    private static final String FILE_NAME = "fp";

    /**
     * コンストラクタ。
     * 使用不可。
     */
    private FacePictureManager() {

    }

    /**
     * ユーザの顔写真を更新する。
     *
     * @param context     ApplicationContext。
     * @param inputStream ストリーム。
     * @return 更新できた場合、true。
     */
    public static boolean update(Context context, InputStream inputStream) {
        if (context == null || inputStream == null) {
            return false;
        }

        ReadableByteChannel channel = null;
        FileChannel out = null;
        try {
            // コンテンツが空の場合は早々に処理終了。
            if (inputStream.available() < 1) {
                return false;
            }

            // The content check above runs before any deletion, so an empty stream leaves an
            // existing picture in place.
            final File file = getFile(context);
            if (file.exists()) {
                // 顔写真削除に失敗した場合は、上書きしないように。
                if (!file.delete()) {
                    return false;
                }
            }

            file.createNewFile();

            // チャネルを通じてファイルを上書き。
            channel = Channels.newChannel(inputStream);
            out = new FileOutputStream(file).getChannel();
            // The copy starts at position 0 of the freshly created file, and its length is the
            // stream's available() value at this point.
            out.transferFrom(channel, 0, inputStream.available());

            return true;
        } catch (IOException e) {
            // 失敗時はfalseを返す。
        } finally {
            // This runs on every exit, including the successful return. Closing the channel made
            // by Channels.newChannel also closes the caller's input stream.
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

        // This line is reached only when an IOException interrupted file creation or the copy.
        return false;
    }

    /**
     * ユーザの顔写真を取得する。
     *
     * @param context ApplicationContext。
     * @param ticket  チケット。（未使用）
     * @return 顔写真画像。
     */
    public static Bitmap get(final Context context, final Ticket ticket) {
        // The ticket argument is not used. decodeFile returns null when the file is missing or
        // can't be decoded.
        return BitmapFactory.decodeFile(getFile(context).getAbsolutePath());
    }

    /**
     * ユーザの顔写真を削除する。
     *
     * @param context ApplicationContext。
     */
    public static void delete(final Context context) {
        final File file = getFile(context);
        // If immediate deletion fails, including when no file exists, deletion is scheduled for
        // JVM exit instead.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * 顔写真ファイルを返す。保存先ディレクトリが無ければ作成する。
     *
     * @param context ApplicationContext。
     * @return 顔写真ファイル。
     */
    private static File getFile(final Context context) {
        final File directory = new File(context.getFilesDir() + DIRECTORY_PATH);
        // mkdirs runs on every lookup, so the directory exists before update creates the file. It
        // has no effect if the directory is already there.
        directory.mkdirs();
        return new File(directory, FILE_NAME);
    }

}
