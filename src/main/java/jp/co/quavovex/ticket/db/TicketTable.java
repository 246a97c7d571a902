/*
 * Stores Ticket models in the SQLite table app_tickets and reads them back. getColumnInfo declares
 * the columns in a fixed order, createContentValues turns a Ticket into a row, and createModel
 * reads a row back by column position, so all three must agree on that order. Queries run through
 * the inherited get helpers and the content resolver. Direct writes go through DBOpenHelper and
 * then notify observers of the view_ticket_list URI. A sync pass flags rows with is_delete,
 * upserts the incoming tickets, then deletes whatever stays flagged, while the bg_local columns
 * track which background images have been fetched.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.db.base.DBProvider;
import jp.co.quavovex.ticket.model.Ticket;

/**
 * TICKET INFO.
 */
public class TicketTable extends AbstractTable<Ticket> {

    /**
     * TABLE NAME.
     */
    public static final String TABLE_NAME = "app_tickets";

    /**
     * COLUMN.
     */
    private static final String COL_CID = "cid";
    /**
     * Column names are used both in getColumnInfo and in hand-built selection strings, so renaming
     * one here changes the schema and every query that uses it.
     */
    private static final String COL_TGUARD_ID = "tguard_id";
    private static final String COL_USER_NAME = "user_name";
    private static final String COL_OWNER_NAME = "owner_name";
    private static final String COL_SEAT = "seat";
    private static final String COL_GUIDANCE = "guidance";
    private static final String COL_STATUS = "status";
    private static final String COL_AUCTION_LEVEL = "auction_level";
    private static final String COL_BRANCH_NO = "branch_no";
    private static final String COL_ORDER_NO = "order_no";
    private static final String COL_KENRI_FLG = "kenri_flg";
    private static final String COL_CHECKS_APP_IMAGE = "checks_app_image";
    private static final String COL_DISTRIBUTION_ENABLED = "distribution_enabled";
    private static final String COL_DISTRIBUTION_EXPIRED_AT = "distribution_expired_at";
    private static final String COL_DISTRIBUTION_SESSION_ID = "distribution_session_id";
    private static final String COL_DISTRIBUTION_STATUS = "distribution_status";
    private static final String COL_DISTRIBUTION_TYPE = "distribution_type";
    private static final String COL_IS_SIMULTANEOUS_ENTERING = "distribution_simultaneous_entering";
    private static final String COL_BG_URL = "bg_url";
    /**
     * The two bg_local columns are never written by createContentValues, so a sync update keeps
     * the last fetched image state; only updateAsLatestBg sets them.
     */
    private static final String COL_BG_LOCAL_URL = "bg_local_url";
    private static final String COL_BG_UPDATED_AT = "bg_updated_at";
    private static final String COL_BG_LOCAL_UPDATED_AT = "bg_local_updated_at";
    private static final String COL_IS_NEW = "is_new";
    /**
     * is_delete is set to 1 by updateDeleteFlagOnByConcertId, reset to 0 by createContentValues
     * for every ticket that is saved again, and rows still at 1 are removed by deleteFlagged.
     */
    private static final String COL_IS_DELETE = "is_delete";
    private static final String COL_TRADE_SELECTED = "is_trade_selected";
    private static final String COL_APPLICANT_TGUARD_ID = "applicant_tguard_id";
    private static final String COL_IS_TICKET_APPLI_LOGIN = "is_ticket_appli_login";
    private static final String COL_IS_TRADING = "is_trading";
    private static final String COL_IS_TRADE_RETURN = "is_trade_return";
    private static final String COL_TRADE_GROUP_ID = "trade_group_id";
    private static final String COL_CONSUMED_AT = "consumed_at";
    private static final String COL_SEAT_TYPE = "seat_type";
    private static final String COL_SEAT_INFO = "seat_info";
    private static final String COL_SEAT_NO = "seat_no";
    private static final String COL_IS_ETICKET = "is_eticket";
    private static final String COL_TICKET_NO = "ticket_no";
    private static final String COL_TEL = "tel";
    private static final String COL_SEAT_INFO_TOP = "seat_info_top";
    private static final String COL_SEAT_INFO_BOTTOM = "seat_info_bottom";
    private static final String COL_SEAT_CODE = "seat_code";
    private static final String COL_IS_SPECIAL_TICKET = "is_special_ticket";
    private static final String COL_KOUNYUU_TICKET_NO = "kounyuu_ticket_no";
    private static final String COL_TICKET_RELATION_ID = "ticket_relation_id";
    private static final String COL_STAMP_NO = "stamp_no";

    /**
     * COLUMN IDX.
     */
    private static final int IDX_CID = 2;
    /**
     * Each index equals the column's position in getColumnInfo plus two, because positions 0 and 1
     * are read as IDX_ID and IDX_ITEM_ID. For example, cid is entry 0 of the map and sits at index
     * 2. A column added to getColumnInfo must be appended at the end with the next free index
     * here.
     */
    private static final int IDX_TGUARD_ID = 3;
    private static final int IDX_USER_NAME = 4;
    private static final int IDX_OWNER_NAME = 5;
    private static final int IDX_SEAT = 6;
    private static final int IDX_GUIDANCE = 7;
    private static final int IDX_STATUS = 8;
    private static final int IDX_AUCTION_LEVEL = 9;
    private static final int IDX_BRANCH_NO = 10;
    private static final int IDX_ORDER_NO = 11;
    private static final int IDX_KENRI_FLAG = 12;
    private static final int IDX_CHECKS_APP_IMAGE = 13;
    private static final int IDX_DISTRIBUTION_ENABLED = 14;
    private static final int IDX_DISTRIBUTION_EXPIRED_AT = 15;
    private static final int IDX_DISTRIBUTION_SESSION_ID = 16;
    private static final int IDX_DISTRIBUTION_STATUS = 17;
    private static final int IDX_DISTRIBUTION_TYPE = 18;
    private static final int IDX_IS_SIMULTANEOUS_ENTERING = 19;
    private static final int IDX_BG_URL = 20;
    private static final int IDX_BG_LOCAL_URL = 21;
    private static final int IDX_BG_UPDATED_AT = 22;
    private static final int IDX_BG_LOCAL_UPDATED_AT = 23;
    private static final int IDX_IS_NEW = 24;
    /**
     * Index 25 is skipped because is_delete sits at that position and createModel does not read
     * it.
     */
    private static final int IDX_TRADE_SELECTED = 26;
    private static final int IDX_APPLICANT_TGUARD_ID = 27;
    private static final int IDX_IS_TICKET_APPLI_LOGIN = 28;
    private static final int IDX_IS_TRADING = 29;
    private static final int IDX_IS_TRADE_RETURN = 30;
    private static final int IDX_TRADE_GROUP_ID = 31;
    private static final int IDX_CONSUMED_AT = 32;
    private static final int IDX_SEAT_TYPE = 33;
    private static final int IDX_SEAT_INFO = 34;
    private static final int IDX_SEAT_NO = 35;
    private static final int IDX_IS_ETICKET = 36;
    private static final int IDX_TICKET_NO = 37;
    private static final int IDX_TEL = 38;
    private static final int IDX_SEAT_INFO_TOP = 39;
    private static final int IDX_SEAT_INFO_BOTTOM = 40;
    private static final int IDX_SEAT_CODE = 41;
    private static final int IDX_IS_SPECIAL_TICKET = 42;
    private static final int IDX_KOUNYUU_TICKET_NO = 43;
    private static final int IDX_TICKET_RELATION_ID = 44;
    private static final int IDX_STAMP_NO = 45;

    /**
     * NOTIFICATION URL.
     */
    private final Uri mNotificationUri = DBProvider.getUri("view_ticket_list");

    /**
     * CONSTRUCT.
     */
    public TicketTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database older than VERSION_V9 loses all ticket rows: the table is dropped and
        // recreated with the current columns. Upgrades from V9 or later leave the table untouched.
        if (oldVersion < VERSION_V9) {
            drop(db);
            onCreate(db);
        }
    }

    /**
     * 引数に指定されたserializable内の情報を、種類に応じた適切なの型でputしたContextValuesを生成して返す。
     *
     * @param  model Ticket model
     * @return       COL名 ⇔ VALUE 情報が格納されたContentValues
     */
    @Override
    public ContentValues createContentValues(Ticket model) {
        // Builds a full row for both update and insert in saveBelongToConcertIds. Every column
        // except the two bg_local columns is written, so on insert those take their defaults of ''
        // and 0.
        ContentValues cv = new ContentValues();

        // item_id is written under a literal name because it is not one of this class's column
        // constants; the update and delete helpers match rows on the same literal.
        cv.put("item_id", model.getItemId());
        cv.put(COL_CID, model.getCId());
        cv.put(COL_TGUARD_ID, model.getTguardId());
        cv.put(COL_USER_NAME, model.getUserName());
        cv.put(COL_OWNER_NAME, model.getOwnerName());
        cv.put(COL_SEAT, model.getSeat());
        cv.put(COL_GUIDANCE, model.getGuidance());
        cv.put(COL_STATUS, model.getStatus());
        cv.put(COL_AUCTION_LEVEL, model.getAuctionLevel());
        cv.put(COL_BRANCH_NO, model.getBranchNo());
        cv.put(COL_ORDER_NO, model.getOrderNo());
        cv.put(COL_KENRI_FLG, model.getKenriFlag());
        cv.put(COL_CHECKS_APP_IMAGE, model.getChecksAppImage());
        cv.put(COL_DISTRIBUTION_ENABLED, model.getDistributionEnabled());
        cv.put(COL_DISTRIBUTION_EXPIRED_AT, model.getDistributionExpiredAt());
        cv.put(COL_DISTRIBUTION_SESSION_ID, model.getDistributionSessionId());
        cv.put(COL_DISTRIBUTION_STATUS, model.getDistributionStatus());
        cv.put(COL_DISTRIBUTION_TYPE, model.getDistributionType());
        cv.put(COL_IS_SIMULTANEOUS_ENTERING, model.getSimultaneousEntering());
        // Only the server-side image URL and timestamp are copied; comparing them with the local
        // pair is what getBgUpdateRequired uses to find stale images.
        cv.put(COL_BG_URL, model.getBgUrl());
        cv.put(COL_BG_UPDATED_AT, model.getBgUpdatedAt());
        cv.put(COL_IS_NEW, model.getIsNew());
        // Writing 0 here is what keeps a re-sent ticket alive after updateDeleteFlagOnByConcertId
        // has flagged its concert's rows.
        cv.put(COL_IS_DELETE, 0);
        cv.put(COL_TRADE_SELECTED,model.getTradeSelected());
        cv.put(COL_APPLICANT_TGUARD_ID,model.getApplicantTGuardId());
        cv.put(COL_IS_TICKET_APPLI_LOGIN,model.getTicketAppliLogin());
        cv.put(COL_IS_TRADING,model.getTrading());
        cv.put(COL_IS_TRADE_RETURN, model.getTradeReturn());
        cv.put(COL_TRADE_GROUP_ID, model.getTradeGroupId());
        cv.put(COL_CONSUMED_AT, model.getConsumedAt());
        cv.put(COL_SEAT_TYPE, model.getSeatType());
        cv.put(COL_SEAT_INFO, model.getSeatInfo());
        cv.put(COL_SEAT_NO, model.getSeatno());
        cv.put(COL_IS_ETICKET, model.getIsETicket());
        // The ticket number is widened to long before it is stored in the INTEGER column.
        cv.put(COL_TICKET_NO, (long) model.getTicketNo());
        cv.put(COL_TEL, model.getTel());
        cv.put(COL_SEAT_INFO_TOP, model.getSeatInfoTop());
        cv.put(COL_SEAT_INFO_BOTTOM, model.getSeatInfoBottom());
        cv.put(COL_SEAT_CODE, model.getSeatCode());
        cv.put(COL_IS_SPECIAL_TICKET, model.isSpecialTicket());
        cv.put(COL_KOUNYUU_TICKET_NO, model.getKounyuuTicketNo());
        cv.put(COL_TICKET_RELATION_ID, model.getTicketRelationId());
        cv.put(COL_STAMP_NO, model.getStampNo());

        return cv;
    }

    /**
     * Create新Talbe時のcolumn指定に使用されるMap返却。
     *
     * @return COL名 ⇔ COL型 情報が格納されたMap
     */
    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // A LinkedHashMap keeps insertion order, and that order fixes the cursor positions the IDX
        // constants rely on; reordering entries would make createModel read the wrong columns.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        map.put(COL_CID, "TEXT");
        map.put(COL_TGUARD_ID, "TEXT");
        map.put(COL_USER_NAME, "TEXT");
        map.put(COL_OWNER_NAME, "TEXT");
        map.put(COL_SEAT, "TEXT");
        map.put(COL_GUIDANCE, "TEXT");
        map.put(COL_STATUS, "INTEGER");
        map.put(COL_AUCTION_LEVEL, "INTEGER");
        map.put(COL_BRANCH_NO, "INTEGER");
        map.put(COL_ORDER_NO, "TEXT");
        map.put(COL_KENRI_FLG, "INTEGER");
        map.put(COL_CHECKS_APP_IMAGE, "INTEGER");
        map.put(COL_DISTRIBUTION_ENABLED, "INTEGER");
        map.put(COL_DISTRIBUTION_EXPIRED_AT, "INTEGER");
        map.put(COL_DISTRIBUTION_SESSION_ID, "TEXT");
        map.put(COL_DISTRIBUTION_STATUS, "INTEGER");
        map.put(COL_DISTRIBUTION_TYPE, "INTEGER");
        map.put(COL_IS_SIMULTANEOUS_ENTERING, "INTEGER");
        // These DEFAULT clauses apply only when an insert omits the column, as happens with the
        // bg_local columns.
        map.put(COL_BG_URL, "TEXT DEFAULT ''");
        map.put(COL_BG_LOCAL_URL, "TEXT DEFAULT ''");
        map.put(COL_BG_UPDATED_AT, "INTEGER DEFAULT 0");
        map.put(COL_BG_LOCAL_UPDATED_AT, "INTEGER DEFAULT 0");
        map.put(COL_IS_NEW, "INTEGER DEFAULT 1");
        map.put(COL_IS_DELETE, "INTEGER DEFAULT 0");
        map.put(COL_TRADE_SELECTED, "INTEGER");
        map.put(COL_APPLICANT_TGUARD_ID, "TEXT");
        map.put(COL_IS_TICKET_APPLI_LOGIN, "INTEGER");
        map.put(COL_IS_TRADING, "INTEGER");
        map.put(COL_IS_TRADE_RETURN, "INTEGER");
        map.put(COL_TRADE_GROUP_ID, "INTEGER");
        map.put(COL_CONSUMED_AT, "INTEGER DEFAULT 0");
        map.put(COL_SEAT_TYPE, "TEXT");
        map.put(COL_SEAT_INFO, "TEXT");
        map.put(COL_SEAT_NO, "TEXT");
        map.put(COL_IS_ETICKET, "INTEGER DEFAULT 0");
        map.put(COL_TICKET_NO, "INTEGER");
        map.put(COL_TEL, "INTEGER");
        map.put(COL_SEAT_INFO_TOP, "TEXT DEFAULT ''");
        map.put(COL_SEAT_INFO_BOTTOM, "TEXT DEFAULT ''");
        map.put(COL_SEAT_CODE, "TEXT DEFAULT ''");
        map.put(COL_IS_SPECIAL_TICKET, "INTEGER DEFAULT 0");
        map.put(COL_KOUNYUU_TICKET_NO, "TEXT DEFAULT ''");
        map.put(COL_TICKET_RELATION_ID, "TEXT DEFAULT ''");
        map.put(COL_STAMP_NO, "TEXT DEFAULT ''");

        return map;
    }

    /**
     * 引数に指定されたCursorから各カラムの情報を取得し、Modelを生成して返す。
     *
     * @param  cursor cursor
     * @return        ModelのInstance
     */
    @Override
    public Ticket createModel(Cursor cursor) {

        // Reads each value by fixed position rather than by column name, so it depends on the
        // cursor returning every column in getColumnInfo order. The argument order must match the
        // Ticket constructor, and is_delete at index 25 is not passed.
        return new Ticket(
                cursor.getLong(IDX_ID),      // Ticket._ID,
                cursor.getString(IDX_ITEM_ID),    // Ticket.ITEM_ID,
                cursor.getString(IDX_CID),    // Ticket.CID,
                cursor.getString(IDX_TGUARD_ID),    // Ticket.TGUARD_ID,
                cursor.getString(IDX_USER_NAME),    // Ticket.USER_NAME
                cursor.getString(IDX_OWNER_NAME),    // Ticket.OWNER_NAME,
                cursor.getString(IDX_SEAT),    // Ticket.SEAT,
                cursor.getString(IDX_GUIDANCE),    // Ticket.GUIDANCE,
                cursor.getInt(IDX_STATUS),       // Ticket.STATUS,
                cursor.getInt(IDX_AUCTION_LEVEL),       // Ticket.AUCTION_LEVEL,
                cursor.getInt(IDX_BRANCH_NO),      // Ticket.BRANCH_NO,
                cursor.getString(IDX_ORDER_NO),   // Ticket.ORDER_NO,
                cursor.getInt(IDX_KENRI_FLAG),      // Ticket.KENRI_FLAG,
                cursor.getInt(IDX_CHECKS_APP_IMAGE),      // Ticket.CHECKS_APP_IMAGE,
                cursor.getInt(IDX_DISTRIBUTION_ENABLED),      // Ticket.DISTRIBUTION_ENABLED,
                cursor.getLong(IDX_DISTRIBUTION_EXPIRED_AT),     // Ticket.DISTRIBUTION_EXPIRED_AT,
                cursor.getString(IDX_DISTRIBUTION_SESSION_ID),   // Ticket.DISTRIBUTION_SESSION_ID,
                cursor.getInt(IDX_DISTRIBUTION_STATUS),      // Ticket.DISTRIBUTION_STATUS,
                cursor.getInt(IDX_DISTRIBUTION_TYPE),      // Ticket.DISTRIBUTION_TYPE,
                cursor.getInt(IDX_IS_SIMULTANEOUS_ENTERING),      // Ticket.SIMULTANEOUS_ENTERING,
                cursor.getString(IDX_BG_URL),	// Ticket.BG_URL
                cursor.getString(IDX_BG_LOCAL_URL),	// Ticket.BG_LOCAL_URL
                cursor.getLong(IDX_BG_UPDATED_AT),		// Ticket.BG_UPDATED_AT,
                cursor.getLong(IDX_BG_LOCAL_UPDATED_AT),		// Ticket.BG_LOCAL_UPDATED_AT,
                cursor.getInt(IDX_IS_NEW), 		// Ticket.IS_NEW
                cursor.getInt(IDX_TRADE_SELECTED),      // Ticket.TRADE_SELECTED,
                cursor.getString(IDX_APPLICANT_TGUARD_ID),   // Ticket.APPLICANT_TGUARD_ID,
                cursor.getInt(IDX_IS_TICKET_APPLI_LOGIN),      // Ticket.TICKET_APPLI_LOGIN,
                cursor.getInt(IDX_IS_TRADING),      // Ticket.TRADING,
                cursor.getInt(IDX_IS_TRADE_RETURN),       // Ticket.TRADE_RETURN,
                cursor.getInt(IDX_TRADE_GROUP_ID),      // Ticket.TRADE_GROUP_ID,
                cursor.getLong(IDX_CONSUMED_AT),     // Ticket.CONSUMED_AT
                cursor.getString(IDX_SEAT_TYPE),   // Ticket.SEAT_TYPE
                cursor.getString(IDX_SEAT_INFO),   // Ticket.SEAT_INFO
                cursor.getString(IDX_SEAT_NO),   // Ticket.SEAT_NO
                cursor.getInt(IDX_IS_ETICKET),      // Ticket.IS_ETICKET
                cursor.getInt(IDX_TICKET_NO),      // Ticket.TICKET_NO
                cursor.getString(IDX_TEL),   // Ticket.TEL
                cursor.getString(IDX_SEAT_INFO_TOP),   // Ticket.SEAT_INFO_TOP
                cursor.getString(IDX_SEAT_INFO_BOTTOM),   // Ticket.SEAT_INFO_BOTTOM
                cursor.getString(IDX_SEAT_CODE),   // Ticket.SEAT_CODE
                cursor.getInt(IDX_IS_SPECIAL_TICKET),   // Ticket.IS_SPECIAL_TICKET
                cursor.getString(IDX_KOUNYUU_TICKET_NO),   // Ticket.KOUNYUU_TICKET_NO
                cursor.getString(IDX_TICKET_RELATION_ID),   // Ticket.TICKET_RELATION_ID
                cursor.getString(IDX_STAMP_NO)   // Ticket.STAMP_NO
        );
    }

    /* その他ようマネージッド */
    /**
     * マネージッド：　自分（ログイン者）が保有するチケット一覧を取得(tGuard ID　を使わない場合)。
     *
     * @param context context
     * @param cId cId
     * @return 取得したリスト
     */
    public List<Ticket> getByCid(Context context, String cId) {
        // Uses a bound parameter, so the cid value is not pasted into the SQL text.
        return get(context, COL_CID + " = ?", new String[] { cId });
    }

    /**
     * マネージッド：　一注文に関連する保持者を特定してチケットを取得。
     *
     * @param context context
     * @param cId cId
     * @param orderNo orderNo
     * @return 取得したリスト
     */
    public List<Ticket> getByCidAndOrderNo(Context context, String cId, String orderNo) {
        // Matches both cid and order_no, and passes branch_no as an extra argument to the
        // inherited get.
        return get(context, COL_CID + " = ? AND "
                + COL_ORDER_NO + " = ?", new String[] { cId, orderNo }, COL_BRANCH_NO);
    }

    /**
     * マネージッド：　公演に関連する保持者を特定してチケットを取得.
     *
     * @param context context
     * @param branchNo branchNo
     * @return 取得したリスト
     */
    public List<Ticket> getByBranchNo(Context context, String branchNo) {
        // branch_no is an INTEGER column while the argument is a String. SQLite applies the
        // column's integer affinity to the bound text, so "5" matches a stored 5.
        return get(context, COL_BRANCH_NO + " = ?", new String[] { branchNo });
    }

    /**
     * メイン券を取得（チケットリレーションID）.
     *
     * @param context context
     * @param relationId relationId
     * @return 取得したリスト
     */
    public List<Ticket> getTicketsByTicketRelationId(Context context, String relationId) {
        // Main tickets are rows with is_special_ticket = 0 and the given relation id; special
        // tickets are excluded.
        return get(context, COL_TICKET_RELATION_ID  + " = ? AND " + COL_IS_SPECIAL_TICKET + " = 0", new String[] { relationId });
    }

    /**
     * The counterpart of the method above: it returns the rows flagged is_special_ticket = 1 for
     * the relation id.
     */
    public List<Ticket> getSubTicketsByTicketRelationId(Context context, String relationId) {
        return get(context, COL_TICKET_RELATION_ID  + " = ? AND " + COL_IS_SPECIAL_TICKET + " = 1", new String[] { relationId });
    }

    /**
     * 譲渡中のメイン券かどうかチェック（チケットリレーションID、配布ステータス 1）.
     *
     * @param context context
     * @param relationId relationId
     * @return 譲渡中の場合 true
     */
    public boolean hasDistributingTicketByTicketRelationId(Context context, String relationId) {

        // Queries through the content resolver with a null projection, since only the row count is
        // needed.
        String[] selectionArgs = new String[] { relationId };
        final Cursor cursor = context.getContentResolver().query(this.getUri(), null,

                COL_TICKET_RELATION_ID  + " = ? AND " + COL_IS_SPECIAL_TICKET + " = 0 AND " + COL_DISTRIBUTION_STATUS + " = 1",
                selectionArgs, null);
        try {
            // A null cursor counts as no match, so the result is false. The finally block closes
            // the cursor even when getCount throws.
            return (cursor != null && cursor.getCount() != 0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * 入場済のサブ券がどのか（チケットリレーションID、消し込みステータス 1）.
     *
     * @param context context
     * @param relationId relationId
     * @return 入場済の場合 true
     */
    public boolean hasStampedSubTicketByTicketRelationId(Context context, String relationId) {

        // Same pattern as the distributing check, but for special tickets whose status is 1, the
        // value updateConsumptionStatus writes when a ticket is stamped.
        String[] selectionArgs = new String[] { relationId };
        final Cursor cursor = context.getContentResolver().query(this.getUri(), null,

                COL_TICKET_RELATION_ID  + " = ? AND " + COL_IS_SPECIAL_TICKET + " = 1 AND " + COL_STATUS + " = 1",
                selectionArgs, null);
        try {
            // Returns true when at least one matching special ticket exists; a null cursor gives
            // false.
            return (cursor != null && cursor.getCount() != 0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * チケットのBGアップデートが必要なリストを取得.
     * ※ブランクURLの場合も毎回実施される。
     * @param context context
     * @return 取得したリスト
     */
    public List<Ticket> getBgUpdateRequired(Context context){
        // Compares columns with each other, so no arguments are bound. Example: bg_updated_at 200
        // and bg_local_updated_at 100 selects the row; after updateAsLatestBg copies 200 and the
        // URL across, both tests fail and the row drops out. Under SQL rules a comparison with
        // NULL is not true, so a row is selected only when one of the two tests is plainly true.
        return get(context,COL_BG_UPDATED_AT + " > " + COL_BG_LOCAL_UPDATED_AT + " OR " + COL_BG_URL + " != " + COL_BG_LOCAL_URL ,null);
    }

    /**
     * ローカルに画像が存在するチケット一覧のItemIdsを取得.
     * @param context context
     * @return 取得したリスト
     */
    public List<String> getItemIdsByImageExisting(Context context) {
        // Reads the database directly instead of through the content resolver used by the get
        // helpers.
        DBOpenHelper helper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // The first argument true makes the query DISTINCT over the three selected columns. Only
        // rows whose server URL already equals the local URL count as having the image on disk.
        Cursor cursor = db.query(
                true,
                TABLE_NAME,
                new String[]{"item_id", COL_BG_URL, COL_BG_LOCAL_URL},
                "LENGTH(IFNULL(item_id, 0)) > 0 AND " + COL_BG_URL + " == " + COL_BG_LOCAL_URL,
                null, null, null, null, null);

        // A null cursor and a cursor with no rows both fall through to the null return.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final List<String> itemIds = new ArrayList<>();
                    do {
                        itemIds.add(cursor.getString(0));

                    } while (cursor.moveToNext());

                    return itemIds;
                }
            } finally {
                cursor.close();
            }
        }
        // Callers get null rather than an empty list when nothing matches, so they must check for
        // null before iterating.
        return null;
    }

    /**
     * チケットBGの更新を完了設定
     *
     * @param context context
     * @param ticket ticket
     */
    public void updateAsLatestBg(Context context, Ticket ticket){
        // Marks the background as fetched by copying the server URL and timestamp into the local
        // columns, which removes the row from getBgUpdateRequired.
        ContentValues values = new ContentValues();
        values.put(COL_BG_LOCAL_UPDATED_AT , ticket.getBgUpdatedAt());
        values.put(COL_BG_LOCAL_URL, ticket.getBgUrl());

        final DBOpenHelper helper = DBOpenHelper.getInstance(context);
        // Writes straight to the database, bypassing the content resolver, so the explicit
        // notifyChange below is the only thing that tells list observers about the change.
        helper.getWritableDatabase().update(TABLE_NAME, values, "item_id = ?",
                new String[]{ticket.getItemId()});

        // Observers of view_ticket_list are notified even when no row matched the item_id.
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**
     * 消し込み、消し込み解除情報の更新
     *
     * @param context context
     */
    public void updateConsumptionStatus(Context context, Ticket ticket){
        ContentValues values = new ContentValues();
        // status is stored as 1 for stamped and 0 otherwise. hasStampedSubTicketByTicketRelationId
        // reads that same value back.
        values.put(COL_STATUS , (ticket.isStamped()) ? 1 : 0);
        values.put(COL_CONSUMED_AT, ticket.getConsumedAt());

        final DBOpenHelper helper = DBOpenHelper.getInstance(context);
        helper.getWritableDatabase().update(TABLE_NAME, values,
                "item_id = ?", new String[]{ticket.getItemId()});

        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**
     * 消し込み、消し込み解除情報の更新.
     * スタンプ番号も上書きする.
     *
     * @param context context
     */
    public void updateConsumptionStatus2(Context context, Ticket ticket){
        ContentValues values = new ContentValues();
        values.put(COL_STATUS , (ticket.isStamped()) ? 1 : 0);
        values.put(COL_CONSUMED_AT, ticket.getConsumedAt());
        // Besides the status and consumed time written by updateConsumptionStatus, this variant
        // also overwrites stamp_no from the ticket, including when it holds null.
        values.put(COL_STAMP_NO, ticket.getStampNo());

        final DBOpenHelper helper = DBOpenHelper.getInstance(context);
        helper.getWritableDatabase().update(TABLE_NAME, values,
                "item_id = ?", new String[]{ticket.getItemId()});

        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**
     * NewFlagOffへの更新.
     * @param context context
     */
    public void updateNewFlagOff(Context context, String itemId){
        final SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_IS_NEW, 0);

        // The update runs inside a transaction that is marked successful and then committed in the
        // finally block. If the update throws, endTransaction rolls it back.
        db.beginTransaction();
        try {
            final int count = db.update(TABLE_NAME, values, "item_id = ?", new String[]{itemId});
            db.setTransactionSuccessful();
            // Observers are notified only when a row with that item_id existed, so an unknown id
            // produces no change notification.
            if (count > 0)
                context.getContentResolver().notifyChange(mNotificationUri, null);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * ConcertとBelongTo関係のチケットデータを保存
     * UPDATE発行、更新件数が0の場合、INSERT INGNOREを入れる
     *
     * @param context context
     * @param db db
     * @param tickets tickets
     * @param cids cids
     * @param isForCalendarSync isForCalendarSync
     */
    public void saveBelongToConcertIds(Context context, SQLiteDatabase db, List<Ticket> tickets, List<String> cids, boolean isForCalendarSync) {
        // A null list returns at once without flagging or deleting anything. An empty list, by
        // contrast, goes on to flag and then delete every row of the given cids.
        if (tickets == null) return;

        // 該当するticketsのis_deleteをon
        updateDeleteFlagOnByConcertId(db, cids);

        // Example: cids [A], stored rows 1 and 2 under A, incoming tickets 1 and 3. Row 1 is
        // updated, row 3 is inserted and row 2 stays flagged, so it is deleted. No transaction is
        // opened and no change is notified here; the caller owns the passed database.
        if (tickets.size() > 0) {
            // contentValuesリストを作成
            List<ContentValues> valuesList = new ArrayList<>();
            for (Ticket ticket : tickets) {
                ContentValues values = createContentValues(ticket);
                // Outside calendar sync, saved tickets are marked as not new. During calendar sync
                // the model's own is_new value is kept.
                if (!isForCalendarSync)
                    values.put(COL_IS_NEW, 0);

                valuesList.add(values);
            }

            // 更新件数が０の場合に、INSERT IGNOREとする
            for (ContentValues values : valuesList) {
                // The update is tried first so an existing row keeps its bg_local columns and _id.
                // The item_id read back from the values becomes the only match key.
                int updatedCount = db.update(TABLE_NAME, values, "item_id = ?", new String[]{values.getAsString("item_id")});

                // An insert is made only when no row was updated. CONFLICT_IGNORE drops the insert
                // silently if it breaks a table constraint.
                if (updatedCount < 1)
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        // 該当Ticketデータの削除
        deleteFlagged(db);
    }

    /**
     * 該当するticketsのis_deleteをon
     *
     * @param db SQLiteDatabase
     */
    private void updateDeleteFlagOnByConcertId(SQLiteDatabase db, List<String> cidsStr) {
        // Returning early on null or empty input is required, because trimming the trailing " OR "
        // from an empty builder would ask for a negative substring end and throw.
        if (cidsStr == null || cidsStr.size() < 1)
            return;

        ContentValues values = new ContentValues();
        values.put(COL_IS_DELETE, 1);

        StringBuilder whereCond = new StringBuilder();
        for (String cid : cidsStr) {
            // Each cid is quoted and escaped with sqlEscapeString before being joined with OR,
            // since this where clause binds no arguments.
            whereCond.append(COL_CID).append(" = ").append(DatabaseUtils.sqlEscapeString(cid)).append(" OR ");
        }

        int condStrSizeForOrDdelete = 4;
        // Cuts off the four characters of the last " OR ". Example: cids [A, B] give "cid = 'A' OR
        // cid = 'B' OR ", which is trimmed to "cid = 'A' OR cid = 'B'".
        whereCond = new StringBuilder(whereCond.substring(0, whereCond.length() - condStrSizeForOrDdelete));

        // Passing null arguments is correct here because the cid values are already inlined into
        // the clause.
        db.update(TABLE_NAME, values, whereCond.toString(), null);
    }

    private void deleteFlagged(SQLiteDatabase db) {
        // Deletes every flagged row in the whole table, not only the rows of the cids just synced.
        db.delete(TABLE_NAME, COL_IS_DELETE + " = 1", null);
    }

}
