/*
 * Builds the ticket list for one tour. A single grouped SQLite query joins concerts to their
 * tickets and reduces each group's ticket flags to counts and 0/1 values. Each result row is then
 * copied, by column index, into a TicketListRowData. An optional date limits the rows to concerts
 * whose start-to-end range contains that day.
 */
package jp.co.quavovex.ticket.db.ticketlist;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.DateUtil;

/**
 * チケットデータを取得するヘルパークラス。
 */
public final class TicketsHelper {
    /**
     * Static.
     */
    private TicketsHelper() {

    }

    /**
     * 指定のツアーIDの出品データを取得する。
     *
     * @param context ApplicationContext。
     * @param tourId  ツアーID。
     * @param date    日付。（ミリ秒）
     * @return 出品された商品一覧。
     */
    public static List<TicketListRowData> getRowsByTourId(final Context context, final String tourId, final long date) {
        // The value -1 means no date filter. The same check decides both the extra WHERE clause
        // and the argument array below, so the two stay in step.
        long sec = -1L;
        // パラメーターで日付が指定された場合AND条件を追加。
        if (date != -1L) {
            // The date columns are compared in seconds, so the adjusted millisecond value is
            // divided by 1000; for example 1,500,000,000,000 becomes 1,500,000,000.
            sec = DateUtil.zeroAdjust(date) / 1000L;
        }
        // Rows are grouped by ticket cid and order number, so each list row is one order and the
        // SUM/MAX columns combine that group's tickets. The sort puts earlier end dates first. On
        // equal end dates, single-day events (start equals end) come before multi-day ones, then
        // rows sort by st_time and cid.
        Cursor mCursor = DBOpenHelper.getInstance(context).getReadableDatabase().queryWithFactory(null
                , false
                , "app_concerts AS c LEFT JOIN app_tickets AS t ON (c.item_id = t.cid)"
                , new String[]{
                "c._id AS id"
                , "c.item_id AS cid"
                , "t.order_no AS order_no"
                , "c.image_url AS thumbnaail_url"
                , "c.start_date AS start_date"
                , "c.end_date AS end_date"
                , "c.place_name AS place"
                , "SUM (t.kenri_flg = 1 AND t.distribution_status <> 1) AS ticket_count"
                // 一覧表示時の「分配可」条件。
                , "MAX ((t.distribution_status <> 2 OR t.kenri_flg <> 1) AND t.distribution_enabled AND t.auction_level < 500) AS can_distribute"
                , "SUM (t.distribution_status = 1) AS distributings_count"
                , "MAX (t.is_new) AS is_new"
                , "MAX (t.status) AS is_consumed"
                , "c.type AS ticket_type"
        }
                , "c.tour_id = ?" + (sec != -1L ? " AND (? BETWEEN c.start_date AND c.end_date)" : ""), (sec != -1L ? new String[]{tourId, String.valueOf(sec)} : new String[]{tourId})
                , "t.cid, t.order_no"
                , null
                , "c.end_date, CASE WHEN c.start_date = c.end_date THEN 1 ELSE 2 END, c.st_time, t.cid"
                , null);

        //　シリアルに取り出したデータを、DB一覧表示項目をまとめたDTOクラスに格納する。
        final List<TicketListRowData> list = new ArrayList<TicketListRowData>();
        // A null cursor or an empty result yields an empty list, not null.
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    // Values are read by position, so the projection order must match these
                    // indices. Most aggregated flags become true only when equal to 1, but
                    // distributings_count counts as distributing for any value above zero.
                    list.add(new TicketListRowData(mCursor.getLong(0)
                            , mCursor.getString(1)
                            , mCursor.getString(2)
                            , mCursor.getString(3)
                            , mCursor.getLong(4)
                            , mCursor.getLong(5)
                            , mCursor.getString(6)
                            , mCursor.getInt(7)
                            , mCursor.getInt(8) == 1
                            , mCursor.getInt(9) > 0
                            , mCursor.getInt(10) == 1
                            , mCursor.getInt(11) == 1
                            , mCursor.getInt(12) == 1));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }

        return list;
    }
}
