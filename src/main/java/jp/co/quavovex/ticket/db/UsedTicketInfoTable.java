/*
 * Records ticket consume and cancel events in used_ticket_info. insertOrUpdate turns a millisecond
 * time into seconds and either inserts a new record or fills in the consume or cancel time on the
 * ticket's record whose cancelled_at is 0. save, after the base save, notifies observers of
 * TicketTable's URI. getApiRequestData wraps every stored row in a Consume, and
 * updateWithResendIds deletes all rows except those for the given ticket ids.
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
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.model.UsedTicketInfo;

public class UsedTicketInfoTable extends AbstractTable<UsedTicketInfo> {

    // テーブル名
    public static final String TABLE_NAME = "used_ticket_info";

    // カラム名
    private static final String COL_TICKET_ID = "ticket_id";
    private static final String COL_CONSUMED_AT = "time";
    private static final String COL_CANCELLED_AT = "cancelled_at";
    private static final String COL_STATUS = "status";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";

    // 取得カラムID
    private static final int IDX_TICKET_ID = 2;
    private static final int IDX_CONSUMED_AT = 3;
    /**
     * Position 4 is status, which createModel does not read, so the numbering jumps from 3 to 5.
     */
    private static final int IDX_CANCELLED_AT = 5;

    private static final int FLAG_STATUS_NOT_SENT = 0;
    private static final int FLAG_STATUS_SENT = 1;

    public UsedTicketInfoTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below V4 gain the cancel time and location columns; newer ones are left
        // unchanged.
        if (oldVersion < VERSION_V4) {
            addColumn(db, COL_CANCELLED_AT, "INTEGER", null);
            addColumn(db, COL_LATITUDE, "REAL", 0);
            addColumn(db, COL_LONGITUDE, "REAL", 0);
        }
    }

    @Override
    public void save(Context context, List<UsedTicketInfo> models) {
        super.save(context, models);

        // The notification goes out only after the base save returns, on TicketTable's URI rather
        // than this table's.
        context.getContentResolver().notifyChange(new TicketTable().getUri(), null);
    }

    @Override
    protected ContentValues createContentValues(UsedTicketInfo model) {

        // Status, latitude and longitude are not written, so an insert leaves them at their column
        // defaults.
        ContentValues values = new ContentValues();

        values.put("item_id", model.getItemId());
        values.put(COL_TICKET_ID, model.getTicketId());
        values.put(COL_CONSUMED_AT, model.getConsumedAt());
        values.put(COL_CANCELLED_AT, model.getCancelledAt());

        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TICKET_ID, "TEXT");
        columns.put(COL_CONSUMED_AT, "INTEGER");
        columns.put(COL_STATUS, "INTEGER DEFAULT 0");
        columns.put(COL_CANCELLED_AT, "INTEGER");
        columns.put(COL_LATITUDE, "REAL");
        columns.put(COL_LONGITUDE, "REAL");
        return columns;
    }

    /**
     * Builds the model from id, ticket id and the two time columns; the location columns are not
     * read here.
     */
    @Override
    public UsedTicketInfo createModel(Cursor cursor) {
        return new UsedTicketInfo(
                cursor.getLong(IDX_ID),
                cursor.getString(IDX_TICKET_ID),
                cursor.getLong(IDX_CONSUMED_AT),
                cursor.getLong(IDX_CANCELLED_AT)
        );
    }

    /**
     * consumed true records a consume time and false a cancel time. Consume at t1 then cancel at
     * t2 inserts (ticket, t1, 0) and then sets cancelled_at to t2 on that row; a later consume
     * then finds no uncancelled record and inserts a new row.
     */
    public void insertOrUpdate(Context context, String ticketId, long consuemdAt, boolean consumed) {

        // ミリ秒で渡された時刻を秒に変換する
        if (consuemdAt > 0)
            consuemdAt /= 1000;

        UsedTicketInfo model = findUncancelled(context, ticketId);
        if (model == null) { // insert
            // The new record carries 0 for whichever time is not being recorded, which keeps a
            // consume-only row findable by findUncancelled.
            save(context, consumed ? new UsedTicketInfo(-1, ticketId, consuemdAt, 0)
                    : new UsedTicketInfo(-1, ticketId, 0, consuemdAt));
        } else { // update
            if (consumed)
                model.setConsumedAt(consuemdAt);
            else
                model.setCancelledAt(consuemdAt);
            update(context, model);
        }
    }

    /**
     * Writes only the two time columns on the row matching the model's item_id, and unlike save
     * sends no change notification.
     */
    public void update(Context context, UsedTicketInfo model) {
        ContentValues values = new ContentValues();
        values.put(COL_CONSUMED_AT, model.getConsumedAt());
        values.put(COL_CANCELLED_AT, model.getCancelledAt());

        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        db.update(TABLE_NAME, values, "item_id = ?", new String[] {model.getItemId()});
    }

    /**
     * Takes every stored row with no filter on status, so records sent before are included again
     * until deleted.
     */
    public List<Consume> getApiRequestData(final Context context) {

        // 取り出す
        List<UsedTicketInfo> infoList = get(context);

        // apiレスポンス用のオブジェクトを作成
        List<Consume> data = new ArrayList<>();
        for (UsedTicketInfo info : infoList)
            data.add(new Consume(info));

        return data;
    }

    /**
     * データベースに保存されているチケットの消費、キャンセルデータを取得する
     * @param context {@link Context} オブジェクト
     * @return リスト
     */
    public List<String> getUsedIds(Context context) {

        // A ticket with several records appears once per record, and a null result from get yields
        // an empty list.
        List<UsedTicketInfo> usedTickets = get(context);

        List<String> usedTicketsIds = new ArrayList<>();
        if (usedTickets != null) {
            for (UsedTicketInfo info : usedTickets) {
                usedTicketsIds.add(info.getTicketId());
            }
        }

        return usedTicketsIds;
    }

    /**
     * 必要なデータだけを取り残し、あとはすべて削除する
     * @param db {@link SQLiteDatabase} オブジェクト
     * @param resendIds 残すデータidたち
     */
    public void updateWithResendIds(SQLiteDatabase db, String[] resendIds) {
        String whereClause = null;
        String[] whereArgs = null;

        // With null or no ids the where clause stays null and the delete below removes every row.
        if (resendIds != null && resendIds.length > 0) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append(COL_TICKET_ID).append(" NOT IN (?");
            // One placeholder per id, so three ids give "ticket_id NOT IN (?, ?, ?)".
            for (int i = 1; i < resendIds.length; i++)
                whereBuilder.append(", ?");
            whereBuilder.append(")");
            whereClause = whereBuilder.toString();
            whereArgs = resendIds;
        }

        // 全て削除
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * 消費したチケットの記録を削除する
     *
     * @param ticketId 記録のアイテムid
     * @return 削除されなかった時に<code>false</code>
     */
    public boolean deleteIfExists(SQLiteDatabase db, String ticketId) {

        // The value is compared against item_id, not ticket_id; true means at least one row was
        // removed.
        return db.delete(TABLE_NAME, "item_id = ?", new String[] { ticketId }) > 0;
    }

    /**
     * キャンセルされていない消費記録を探す
     *
     * @param ticketId チケットid
     * @return 消費記録があればそれを、ない場合は<code>null</code>を返す
     */
    private UsedTicketInfo findUncancelled(Context context, String ticketId) {

        // The bound "0" meets an INTEGER column, which SQLite's affinity rules compare as numeric
        // 0; when several rows match, the first one in the returned list is used.
        List<UsedTicketInfo> res = get(context
                , COL_TICKET_ID + " = ? AND " + COL_CANCELLED_AT + " = ?"
                , new String[] {ticketId, "0"});

        // 1件読み取れればOK
        return res != null && res.size() > 0
                ? res.get(0)
                : null;
    }

    /**
     * Holds the per-record values sent to the API, copied from one stored record.
     */
    public class Consume {
        long tkid;
        long consumed_at;
        long cancelled_at;
        double latitude;
        double longitude;

        Consume(UsedTicketInfo info) {
            // The ticket id is parsed as a long, so a non-numeric id throws NumberFormatException
            // while the list is built.
            this.tkid = Long.valueOf(info.getTicketId());
            this.consumed_at = info.getConsumedAt();
            this.cancelled_at = info.getCancelledAt();
            this.latitude = info.getLatitude();
            this.longitude = info.getLongitude();
        }
    }
}
