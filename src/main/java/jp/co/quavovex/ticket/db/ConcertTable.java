/*
 * Maps Concert objects to and from rows of the app_concerts SQLite table on top of AbstractTable.
 * getColumnInfo defines the columns in order, createContentValues writes a Concert into them, and
 * createModel reads a row back by fixed positions, so these three and the IDX constants must
 * change together. saveBelongToTourIds syncs the concerts of some tours on a caller-supplied
 * database: it marks those tours' rows, then updates or inserts each received concert, which
 * clears the mark, and finally deletes what is still marked. The query methods read through the
 * content resolver or get(context), filtering by tour id and by dates in seconds.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.model.Concert;

/**
 ** 公演用Tableクラス
 */
public class ConcertTable extends AbstractTable<Concert> {

    // テーブル名
    public static final String TABLE_NAME = "app_concerts";

    /**
     * カラム名. item_id holds cid; the other columns are named after the JSON keys of Concert, in
     * the order of its constructor arguments. Date columns hold Unix seconds.
     */
    private static final String COL_TOUR_ID = "tour_id";
    private static final String COL_TYPE = "type";
    private static final String COL_START_DATE = "start_date";
    private static final String COL_END_DATE = "end_date";
    /**
     * op_time and st_time are TEXT, unlike the INTEGER date columns, so they keep whatever string
     * Concert holds.
     */
    private static final String COL_OP_TIME = "op_time";
    private static final String COL_ST_TIME = "st_time";
    private static final String COL_OFFLINE_START = "offline_start";
    private static final String COL_OFFLINE_END = "offline_end";
    private static final String COL_DETAIL_URL = "detail_url";
    private static final String COL_PLACE_NAME = "place_name";
    private static final String COL_SEAT_DISPLAY_DATE = "seat_display_date";
    private static final String COL_PRIVILEGE_NAME = "privilege_name";
    private static final String COL_PRIVILEGE_URL = "privilege_url";
    private static final String COL_IMAGE_URL = "image_url";
    private static final String COL_STAMP_CONTENTS_ID = "stamp_contents_id";
    /**
     * Stored as 1 or 0 from getIsNew and read back with getInt.
     */
    private static final String COL_IS_NEW = "is_new";
    private static final String COL_PASSCODE = "passcode";
    private static final String COL_IS_CONCERT_DATE_VISIBLE = "is_concert_date_visible";
    private static final String COL_IS_CONCERT_TIME_VISIBLE = "is_concert_time_visible";
    private static final String COL_IS_SEAT_VISIBLE = "is_seat_visible";
    private static final String COL_IS_TOUR_NAME_VISIBLE = "is_tour_name_visible";
    private static final String COL_IS_USER_NAME_VISIBLE = "is_user_name_visible";
    /**
     * updateReadFlag sets this to 1. An update in saveBelongToTourIds writes the received
     * concert's value over it, so a local read mark survives a sync only if the received Concert
     * carries it.
     */
    private static final String COL_IS_READ = "is_read";
    private static final String COL_LABEL_ARTIST = "label_artist";
    private static final String COL_LABEL_VENUE = "label_venue";
    private static final String COL_LABEL_CONCERT_DATE = "label_concert_date";
    private static final String COL_LABEL_OPEN = "label_open";
    private static final String COL_LABEL_START = "label_start";
    private static final String COL_LABEL_NAME = "label_name";
    private static final String COL_LABEL_SEAT = "label_seat";
    private static final String COL_LABEL_COLOR_CONCERT = "label_color_concert";
    private static final String COL_TEXT_COLOR_CONCERT = "text_color_concert";
    private static final String COL_LABEL_COLOR_TICKET = "label_color_ticket";
    private static final String COL_TEXT_COLOR_TICKET = "text_color_ticket";
    private static final String COL_PRIVILEGE_LABEL = "privilege_label";
    private static final String COL_IS_STAMPED_DATE_VISIBLE = "is_stamped_date_visible";
    private static final String COL_TEXT_COLOR_STAMP = "text_color_stamp";
    /**
     * INTEGER column, read back with getLong.
     */
    private static final String COL_CONFIGURATION_ID = "configuration_id";
    private static final String COL_TICKET_NAME = "ticket_name";
    private static final String COL_EXCHANGE_DATE_LABEL = "exchange_date_label";
    private static final String COL_EXCHANGE_DATE_TEXT = "exchange_date_text";
    private static final String COL_EXCHANGE_AREA_LABEL = "exchange_area_label";
    private static final String COL_EXCHANGE_AREA = "exchange_area";
    private static final String COL_MAIN_TICKET_CID = "main_ticket_cid";
    private static final String COL_MAIN_TICKET_SEAT_CODE = "main_ticket_seat_code";
    /**
     * Filled from getIsServerAuth and read back as a string.
     */
    private static final String COL_STAMP_LOGIC = "stamp_logic";
    /**
     * Mark used during saveBelongToTourIds, where 1 means the row was not in the latest response.
     * It has no IDX constant because createModel never reads it.
     */
    private static final String COL_IS_DELETE = "is_delete";

    /**
     * 取得カラムID. Each index is the position in getColumnInfo plus 2 (_id and item_id come first).
     */
    private static final int IDX_TOUR_ID = 2;
    /**
     * Moving a column in getColumnInfo shifts the index of every column after it by one.
     */
    private static final int IDX_TYPE = 3;
    private static final int IDX_START_DATE = 4;
    private static final int IDX_END_DATE = 5;
    private static final int IDX_OP_TIME = 6;
    private static final int IDX_ST_TIME = 7;
    private static final int IDX_OFFLINE_START = 8;
    private static final int IDX_OFFLINE_END = 9;
    private static final int IDX_DETAIL_URL = 10;
    private static final int IDX_PLACE_NAME = 11;
    private static final int IDX_SEAT_DISPLAY_DATE = 12;
    private static final int IDX_PRIVILEGE_NAME = 13;
    private static final int IDX_PRIVILEGE_URL = 14;
    private static final int IDX_IMAGE_URL = 15;
    private static final int IDX_STAMP_CONTENTS_ID = 16;
    private static final int IDX_IS_NEW = 17;
    private static final int IDX_PASSCODE = 18;
    private static final int IDX_IS_CONCERT_DATE_VISIBLE = 19;
    private static final int IDX_IS_CONCERT_TIME_VISIBLE = 20;
    private static final int IDX_IS_SEAT_VISIBLE = 21;
    private static final int IDX_IS_TOUR_NAME_VISIBLE = 22;
    private static final int IDX_IS_USER_NAME_VISIBLE = 23;
    private static final int IDX_IS_READ = 24;
    private static final int IDX_LABEL_ARTIST = 25;
    private static final int IDX_LABEL_VENUE = 26;
    private static final int IDX_LABEL_CONCERT_DATE = 27;
    private static final int IDX_LABEL_OPEN = 28;
    private static final int IDX_LABEL_START = 29;
    private static final int IDX_LABEL_NAME = 30;
    private static final int IDX_LABEL_SEAT = 31;
    private static final int IDX_LABEL_COLOR_CONCERT = 32;
    private static final int IDX_TEXT_COLOR_CONCERT = 33;
    private static final int IDX_LABEL_COLOR_TICKET = 34;
    private static final int IDX_TEXT_COLOR_TICKET = 35;
    private static final int IDX_PRIVILEGE_LABEL = 36;
    private static final int IDX_IS_STAMPED_DATE_VISIBLE = 37;
    private static final int IDX_TEXT_COLOR_STAMP = 38;
    private static final int IDX_CONFIGURATION_ID = 39;
    private static final int IDX_TICKET_NAME = 40;
    private static final int IDX_EXCHANGE_DATE_LABEL = 41;
    private static final int IDX_EXCHANGE_DATE_TEXT = 42;
    private static final int IDX_EXCHANGE_AREA_LABEL = 43;
    private static final int IDX_EXCHANGE_AREA = 44;
    private static final int IDX_MAIN_TICKET_CID = 45;
    private static final int IDX_MAIN_TICKET_SEAT_CODE = 46;
    /**
     * Example: stamp_logic is at position 45 in getColumnInfo, so its index is 45 + 2 = 47.
     * is_delete follows at 48 and has no constant.
     */
    private static final int IDX_STAMP_LOGIC = 47;

    public ConcertTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older concert rows are dropped and the table is recreated empty, as for the tickets.
        if (oldVersion < VERSION_V9) {
            // Drop then create must run in this order. Rows stored before VERSION_V9 are lost, and
            // upgrades from VERSION_V9 or later leave the table untouched, so a new column needs
            // its own branch here.
            drop(db);
            onCreate(db);
        }
    }

    @Override
    protected ContentValues createContentValues(Concert model) {
        ContentValues values = new ContentValues();

        // item_id is the key that saveBelongToTourIds and updateReadFlag match on; _id is not
        // written here.
        values.put("item_id", model.getItemId());
        values.put(COL_TOUR_ID, model.getTourId());
        values.put(COL_TYPE, model.getType());
        values.put(COL_START_DATE, model.getStartDate());
        values.put(COL_END_DATE, model.getEndDate());
        values.put(COL_OP_TIME, model.getOpTime());
        values.put(COL_ST_TIME, model.getStTime());
        values.put(COL_OFFLINE_START, model.getOfflineStart());
        values.put(COL_OFFLINE_END, model.getOfflineEnd());
        values.put(COL_DETAIL_URL, model.getDetailUrl());
        values.put(COL_PLACE_NAME, model.getPlaceName());
        values.put(COL_SEAT_DISPLAY_DATE, model.getSeatDisplayDate());
        values.put(COL_PRIVILEGE_NAME, model.getPrivilegeName());
        values.put(COL_PRIVILEGE_URL, model.getPrivilegeUrl());
        values.put(COL_IMAGE_URL, model.getImageUrl());
        values.put(COL_STAMP_CONTENTS_ID, model.getStampContentId());
        // The boolean is turned into 1 or 0 for the INTEGER column.
        values.put(COL_IS_NEW, model.getIsNew() ? 1 : 0);
        values.put(COL_PASSCODE, model.getPasscode());
        values.put(COL_IS_CONCERT_DATE_VISIBLE, model.getConcertDateVisible());
        values.put(COL_IS_CONCERT_TIME_VISIBLE, model.getConcertTimeVisible());
        values.put(COL_IS_SEAT_VISIBLE, model.getSeatVisible());
        values.put(COL_IS_TOUR_NAME_VISIBLE, model.getTourNameVisible());
        values.put(COL_IS_USER_NAME_VISIBLE, model.getUserNameVisible());
        values.put(COL_IS_READ, model.getIsRead() ? 1 : 0);
        values.put(COL_LABEL_ARTIST, model.getLabelArtist());
        values.put(COL_LABEL_VENUE, model.getLabelVenue());
        values.put(COL_LABEL_CONCERT_DATE, model.getLabelConcertDate());
        values.put(COL_LABEL_OPEN, model.getLabelOpen());
        values.put(COL_LABEL_START, model.getLabelStart());
        values.put(COL_LABEL_NAME, model.getLabelName());
        values.put(COL_LABEL_SEAT, model.getLabelSeat());
        values.put(COL_LABEL_COLOR_CONCERT, model.getLabelColorConcert());
        values.put(COL_TEXT_COLOR_CONCERT, model.getTextColorConcert());
        values.put(COL_LABEL_COLOR_TICKET, model.getLabelColorTicket());
        values.put(COL_TEXT_COLOR_TICKET, model.getTextColorTicket());
        values.put(COL_PRIVILEGE_LABEL, model.getPrivilegeLabel());
        values.put(COL_IS_STAMPED_DATE_VISIBLE, model.getIsStampedDateVisible());
        values.put(COL_TEXT_COLOR_STAMP, model.getTextColorStamp());
        values.put(COL_CONFIGURATION_ID, model.getConfigurationId());
        values.put(COL_TICKET_NAME, model.getTicketName());
        values.put(COL_EXCHANGE_DATE_LABEL, model.getExchangeDateLabel());
        values.put(COL_EXCHANGE_DATE_TEXT, model.getExchangeDateText());
        values.put(COL_EXCHANGE_AREA_LABEL, model.getExchangeAreaLabel());
        values.put(COL_EXCHANGE_AREA, model.getExchangeArea());
        values.put(COL_MAIN_TICKET_CID, model.getMainTicketCid());
        values.put(COL_MAIN_TICKET_SEAT_CODE, model.getMainTicketSeatCode());
        values.put(COL_STAMP_LOGIC, model.getIsServerAuth());
        // Writing 0 here also clears the mark that updateDeleteFlagOnByTourId set on an updated
        // row, which is what keeps received concerts from being deleted.
        values.put(COL_IS_DELETE, 0);   //新規時は削除フラグを0にしておく

        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // LinkedHashMap keeps insertion order, and that order is the table's column order that the
        // IDX constants depend on.
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TOUR_ID, "TEXT");
        columns.put(COL_TYPE, "TEXT");
        // Dates are INTEGER seconds, matching getLong in createModel and the numeric comparisons
        // in the queries.
        columns.put(COL_START_DATE, "INTEGER");
        columns.put(COL_END_DATE, "INTEGER");
        columns.put(COL_OP_TIME, "TEXT");
        columns.put(COL_ST_TIME, "TEXT");
        columns.put(COL_OFFLINE_START, "INTEGER");
        columns.put(COL_OFFLINE_END, "INTEGER");
        columns.put(COL_DETAIL_URL, "TEXT");
        columns.put(COL_PLACE_NAME, "TEXT");
        columns.put(COL_SEAT_DISPLAY_DATE, "INTEGER");
        columns.put(COL_PRIVILEGE_NAME, "TEXT");
        columns.put(COL_PRIVILEGE_URL, "TEXT");
        columns.put(COL_IMAGE_URL, "TEXT");
        columns.put(COL_STAMP_CONTENTS_ID, "TEXT");
        columns.put(COL_IS_NEW, "INTEGER");
        columns.put(COL_PASSCODE, "TEXT");
        columns.put(COL_IS_CONCERT_DATE_VISIBLE, "INTEGER");
        columns.put(COL_IS_CONCERT_TIME_VISIBLE, "INTEGER");
        columns.put(COL_IS_SEAT_VISIBLE, "INTEGER");
        columns.put(COL_IS_TOUR_NAME_VISIBLE, "INTEGER");
        columns.put(COL_IS_USER_NAME_VISIBLE, "INTEGER");
        columns.put(COL_IS_READ, "INTEGER");
        columns.put(COL_LABEL_ARTIST, "TEXT");
        columns.put(COL_LABEL_VENUE, "TEXT");
        columns.put(COL_LABEL_CONCERT_DATE, "TEXT");
        columns.put(COL_LABEL_OPEN, "TEXT");
        columns.put(COL_LABEL_START, "TEXT");
        columns.put(COL_LABEL_NAME, "TEXT");
        columns.put(COL_LABEL_SEAT, "TEXT");
        columns.put(COL_LABEL_COLOR_CONCERT, "TEXT");
        columns.put(COL_TEXT_COLOR_CONCERT, "TEXT");
        columns.put(COL_LABEL_COLOR_TICKET, "TEXT");
        columns.put(COL_TEXT_COLOR_TICKET, "TEXT");
        columns.put(COL_PRIVILEGE_LABEL, "TEXT");
        columns.put(COL_IS_STAMPED_DATE_VISIBLE, "INTEGER");
        columns.put(COL_TEXT_COLOR_STAMP, "TEXT");
        columns.put(COL_CONFIGURATION_ID, "INTEGER");
        columns.put(COL_TICKET_NAME, "TEXT");
        columns.put(COL_EXCHANGE_DATE_LABEL, "TEXT");
        columns.put(COL_EXCHANGE_DATE_TEXT, "TEXT");
        columns.put(COL_EXCHANGE_AREA_LABEL, "TEXT");
        columns.put(COL_EXCHANGE_AREA, "TEXT");
        columns.put(COL_MAIN_TICKET_CID, "TEXT");
        columns.put(COL_MAIN_TICKET_SEAT_CODE, "TEXT");
        columns.put(COL_STAMP_LOGIC, "TEXT");
        // A row inserted without is_delete gets 0, so deleteFlagged leaves it alone unless it is
        // marked later.
        columns.put(COL_IS_DELETE, "INTEGER DEFAULT 0");
        return columns;
    }

    @Override
    public Concert createModel(Cursor cursor) {
        // Arguments follow the order of Concert's constructor, each read at its IDX position;
        // IDX_ID and IDX_ITEM_ID come from AbstractTable.
        return new Concert(
                cursor.getLong(IDX_ID),
                cursor.getString(IDX_ITEM_ID),
                cursor.getString(IDX_TOUR_ID),
                cursor.getString(IDX_TYPE),
                cursor.getLong(IDX_START_DATE),
                cursor.getLong(IDX_END_DATE),
                cursor.getString(IDX_OP_TIME),
                cursor.getString(IDX_ST_TIME),
                cursor.getLong(IDX_OFFLINE_START),
                cursor.getLong(IDX_OFFLINE_END),
                cursor.getString(IDX_DETAIL_URL),
                cursor.getString(IDX_PLACE_NAME),
                cursor.getLong(IDX_SEAT_DISPLAY_DATE),
                cursor.getString(IDX_PRIVILEGE_NAME),
                cursor.getString(IDX_PRIVILEGE_URL),
                cursor.getString(IDX_IMAGE_URL),
                cursor.getString(IDX_STAMP_CONTENTS_ID),
                cursor.getInt(IDX_IS_NEW),
                cursor.getString(IDX_PASSCODE),
                cursor.getInt(IDX_IS_CONCERT_DATE_VISIBLE),
                cursor.getInt(IDX_IS_CONCERT_TIME_VISIBLE),
                cursor.getInt(IDX_IS_SEAT_VISIBLE),
                cursor.getInt(IDX_IS_TOUR_NAME_VISIBLE),
                cursor.getInt(IDX_IS_USER_NAME_VISIBLE),
                cursor.getInt(IDX_IS_READ),
                cursor.getString(IDX_LABEL_ARTIST),
                cursor.getString(IDX_LABEL_VENUE),
                cursor.getString(IDX_LABEL_CONCERT_DATE),
                cursor.getString(IDX_LABEL_OPEN),
                cursor.getString(IDX_LABEL_START),
                cursor.getString(IDX_LABEL_NAME),
                cursor.getString(IDX_LABEL_SEAT),
                cursor.getString(IDX_LABEL_COLOR_CONCERT),
                cursor.getString(IDX_TEXT_COLOR_CONCERT),
                cursor.getString(IDX_LABEL_COLOR_TICKET),
                cursor.getString(IDX_TEXT_COLOR_TICKET),
                cursor.getString(IDX_PRIVILEGE_LABEL),
                cursor.getInt(IDX_IS_STAMPED_DATE_VISIBLE),
                cursor.getString(IDX_TEXT_COLOR_STAMP),
                cursor.getLong(IDX_CONFIGURATION_ID),
                cursor.getString(IDX_TICKET_NAME),
                cursor.getString(IDX_EXCHANGE_DATE_LABEL),
                cursor.getString(IDX_EXCHANGE_DATE_TEXT),
                cursor.getString(IDX_EXCHANGE_AREA_LABEL),
                cursor.getString(IDX_EXCHANGE_AREA),
                cursor.getString(IDX_MAIN_TICKET_CID),
                cursor.getString(IDX_MAIN_TICKET_SEAT_CODE),
                cursor.getString(IDX_STAMP_LOGIC));
    }

    /**
     * ツアーに属する公演の新規登録・更新・削除. Runs inside the caller's transaction.
     * 更新件数が0の場合はINSERT IGNOREとする
     *
     * @param concerts レスポンスにより取得された公演リスト
     * @param tourIds  対象ツアーID
     */
    public void saveBelongToTourIds(Context context, SQLiteDatabase db, List<Concert> concerts, List<String> tourIds) {
        // A null list changes nothing, not even the delete marks.
        if (concerts == null)
            return;

        // 該当ツアーの公演の削除フラグをオンに
        updateDeleteFlagOnByTourId(db, tourIds);

        // Update first, and insert only when no row matched. Example: with tourIds [T] whose
        // stored concerts are A and C, and a response of A and B, both A and C are marked, A is
        // updated and unmarked, B is inserted unmarked, and C is deleted. A tour listed in tourIds
        // with no concerts in the response loses all its rows.
        for (Concert concert : concerts) {
            // The same values serve the update and the fallback insert, so an inserted row looks
            // just like an updated one. CONFLICT_IGNORE skips an insert that would break a
            // constraint instead of failing.
            ContentValues values = createContentValues(concert);
            // 更新する
            if (db.update(TABLE_NAME, values, "item_id = ?", new String[]{values.getAsString("item_id")}) < 1) {
                // または挿入する
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        // 削除フラグがオンのものは全て削除する
        deleteFlagged(db);
    }

    /**
     * 指定ツアーの公演IDリストを取得する. Reads through the provider on the caller's thread, so it
     * sees the rows of a transaction still open there.
     */
    public List<String> getRequestedConsertIds(Context context, List<String> tourIds) {
        List<String> ids = new ArrayList<>();
        // Null or empty tourIds return an empty list without running a query.
        if (tourIds == null || tourIds.size() < 1)
            return ids;

        // Only item_id is projected, so column 0 is the id; the tour ids fill the IN placeholders
        // in order.
        Cursor cursor = context.getContentResolver().query(getUri(), new String[]{"item_id"},
                inTourIds(tourIds), tourIds.toArray(new String[tourIds.size()]), null);
        // A null cursor yields the empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            } finally {
                // Closed in finally so that an exception while reading does not leave the cursor
                // open.
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * 現在オフライン表示できる公演があるかどうか
     */
    public boolean hasOfflineItemNow(Context context) {
        // Goes through every stored concert and stops at the first one that canShowOfflineNow
        // reports as showable.
        for (Concert concert : get(context)) {
            if (concert.canShowOfflineNow())
                return true;
        }
        return false;
    }

    /**
     * 指定ツアーの公演のうち、本日以降で直近の公演日（秒）を取得する
     *
     * @param todaySec 本日0時（秒）
     * @return 直近の公演日（秒）、ない場合は0
     */
    public long getImmediateConcertDaySeconds(Context context, long todaySec, List<String> tourIds) {
        // No tours means no concert, and that is reported as 0, the same as when nothing is found.
        if (tourIds == null || tourIds.size() < 1)
            return 0;

        List<String> args = new ArrayList<>(tourIds);
        // todaySec comes after the tour ids because its placeholder comes last in the selection:
        // tours [T1, T2] give args [T1, T2, todaySec].
        args.add(String.valueOf(todaySec));
        // Concerts that ended before today are excluded; one that spans today is kept even if it
        // started earlier.
        List<Concert> concerts = get(context, inTourIds(tourIds) + " AND " + COL_END_DATE + " >= ?",
                args.toArray(new String[args.size()]));

        long res = 0;
        if (concerts != null) {
            for (Concert concert : concerts) {
                // A concert already running counts as today.
                long day = Math.max(concert.getStartDate(), todaySec);
                // A res of 0 means nothing has been found yet, so the first day is taken and later
                // ones replace it only if they are earlier. Example: with todaySec 1000 and
                // concerts starting at 900 and 5000, the days are 1000 and 5000, so 1000 is
                // returned.
                if (res == 0 || day < res)
                    res = day;
            }
        }
        return res;
    }

    /**
     * 指定ツアーの、指定日（秒）に開催中の公演を取得する
     */
    public List<Concert> getByTourIdAndDay(Context context, String tourId, long daySec) {
        // BETWEEN includes both ends, so a concert whose start_date or end_date equals daySec
        // matches. The day is bound as text, and SQLite gives it the INTEGER columns' affinity, so
        // the comparison is numeric.
        return get(context
                , COL_TOUR_ID + " = ? AND ? BETWEEN " + COL_START_DATE + " AND " + COL_END_DATE
                , new String[]{tourId, String.valueOf(daySec)});
    }

    /**
     * 公演を既読にする
     */
    public void updateReadFlag(Context context, Concert concert) {
        // A null concert changes nothing.
        if (concert == null)
            return;

        ContentValues values = new ContentValues();
        values.put(COL_IS_READ, 1);
        // Matches by item_id; if no row has that id, nothing changes.
        context.getContentResolver().update(getUri(), values, "item_id = ?", new String[]{concert.getItemId()});
    }

    /**
     * 該当ツアーの公演のis_deleteをon
     */
    private void updateDeleteFlagOnByTourId(SQLiteDatabase db, List<String> tourIds) {
        // Without tour ids nothing is marked, so the deleteFlagged call that follows finds no
        // newly marked rows.
        if (tourIds == null || tourIds.size() < 1)
            return;

        ContentValues values = new ContentValues();
        values.put(COL_IS_DELETE, 1);
        db.update(TABLE_NAME, values, inTourIds(tourIds), tourIds.toArray(new String[tourIds.size()]));
    }

    private void deleteFlagged(SQLiteDatabase db) {
        // The condition is the mark alone, so marked rows of every tour are deleted, not only
        // those of the tours just marked.
        db.delete(TABLE_NAME, COL_IS_DELETE + " = 1", null);
    }

    /**
     * "tour_id IN (?, ?, ...)" with one placeholder per id.
     */
    private static String inTourIds(List<String> tourIds) {
        // One placeholder per id, comma-separated: three ids give "tour_id IN (?, ?, ?)", filled
        // in order by the ids passed as selection args. All three callers return early on a null
        // or empty list.
        StringBuilder builder = new StringBuilder(COL_TOUR_ID).append(" IN (");
        for (int i = 0; i < tourIds.size(); i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.append(")").toString();
    }
}
