/*
 * Keeps downloaded ticket background images under ticket/bg, one file per item id. updateAll gets
 * the tickets from TicketTable.getBgUpdateRequired and passes each to update. update downloads the
 * image, overwrites the file and then marks the ticket's background as latest. get decodes a
 * stored file, and deleteAll clears the directory. The item-id file names are the same kind of
 * name that BaseImageManager.deleteWaste compares against TicketTable's id list.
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

import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.model.Ticket;

/**
 * チケット背景画像ファイルに関する処理を集約したクラス。
 */
public final class TicketImageManager extends BaseImageManager {
    /**
     * チケット用背景保存先。
     */
    private static final String DIRECTORY_PATH = "/ticket/bg";

    /**
     * 全チケットの画像を更新する。
     * この処理ではアップデートが必要なファイルのアップデートのみを行う。
     * つまり、表示対象でないチケットの画像ファイルを削除したり、
     * ファイルごみを削除したりする作業はこのメソッドのスコープ外。
     *
     * @param context ApplicationContext。
     */
    public static void updateAll(final Context context) {
        TicketTable table = new TicketTable();
        List<Ticket> tickets = table.getBgUpdateRequired(context);
        // The loop ends at the first ticket whose update returns false, which happens only after
        // an IOException. The remaining tickets are left for a later call.
        for (Ticket t : tickets) {
            if (!update(context, t)) {
                return;
            }
        }
    }

    /**
     * 引数として渡されたチケットの背景画像ファイルを更新する。
     *
     * @param context ApplicationContext。
     * @param ticket  対象のチケット。
     * @return 更新/アップデートが必要なかった/ダウンロード済みの画像を利用する場合、true。処理を中断する必要があったfalse。
     */
    public static boolean update(final Context context, final Ticket ticket) {
        // A ticket that reports no background update needed returns true with no network or file
        // work, so updateAll moves on to the next one.
        if (!ticket.needBgUpdate()) {
            return true;
        }

        ReadableByteChannel channel = null;
        FileChannel out = null;
        try {
            if (URLUtil.isValidUrl(ticket.getBgUrl())) {
                final InputStream inputStream = getContent(ticket.getBgUrl());

                // _imageUrl属性に空文字ではく、アクセス不可能なパスが登録されている可能性もあるため
                // コンテントの有無も条件に加える必要あり。
                if (inputStream != null && inputStream.available() > 0) {
                    final File file = new File(getFilePath(context, ticket));

                    // Any previous image is deleted and an empty file is created, so the copy into
                    // position 0 replaces it.
                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();

                    // チャネルを通じてファイルを上書き。
                    channel = Channels.newChannel(inputStream);
                    out = new FileOutputStream(file).getChannel();
                    // The copy length is the stream's available() count.
                    out.transferFrom(channel, 0, inputStream.available());

                    // 書き込み完了時に最新の背景として記録する。
                    new TicketTable().updateAsLatestBg(context, ticket);
                }

                // With a valid URL but null or empty content, this still returns true.
                // updateAsLatestBg is not called, so the ticket's recorded background state is
                // left unchanged.
                return true;
            } else {
                // URLが無効な場合は最新の背景として記録のみ行う。
                new TicketTable().updateAsLatestBg(context, ticket);
                return true;
            }
        } catch (IOException e) {
            // 失敗時はfalseを返す。
        } finally {
            // Both channels are closed on every exit, and closing the channel also closes the
            // downloaded stream.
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

        // Only an IOException reaches this line, and updateAll then stops.
        return false;
    }

    /**
     * 指定のチケットの背景を取得する。
     *
     * @param context ApplicationContext。
     * @param ticket  背景画像を取得したいチケット。
     * @return 背景画像。
     */
    public static Bitmap get(final Context context, final Ticket ticket) {
        // Returns null when no file exists for this item id or the file can't be decoded.
        return BitmapFactory.decodeFile(getFilePath(context, ticket));
    }

    /**
     * 引数として渡されたチケットの、チケットID付きファイル名を生成して返す。
     *
     * @param context ApplicationContext。
     * @param ticket  チケット情報を保持しているクラス。
     * @return チケットIDを付けた、そのユーザのそのチケット専用スペシャルファイル名。
     */
    private static String getFilePath(final Context context, final Ticket ticket) {
        final File directory = getDirectory(context, DIRECTORY_PATH);
        directory.mkdirs();
        // The file name is the item id; for example, item id T1 gives <files dir>/ticket/bg/T1.
        return new File(directory, ticket.getItemId()).getAbsolutePath();
    }

    /**
     * チケット画像を全て削除する。
     *
     * @param context ApplicationContext。
     */
    public static void deleteAll(final Context context) {
        // Calls the inherited two-argument deleteAll with this class's directory.
        TicketImageManager.deleteAll(context, DIRECTORY_PATH);
    }
}
