/*
 * Logs ticket views in view_ticket_info, one row per saved record holding the ticket id and view
 * time. save notifies observers of TicketTable's URI after the base save, getApiRequestData wraps
 * every row in a Viewed, updateWithResendIds deletes all rows except those for given ticket ids,
 * and deleteIfExists removes one record by item_id using the shared DBOpenHelper database.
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
import jp.co.quavovex.ticket.model.ViewedTicketInfo;

/**
 ** チケットの閲覧履歴をとるテーブル
 */
public class ViewedTicketInfoTable extends AbstractTable<ViewedTicketInfo> {

	// テーブル名
	public static final String TABLE_NAME = "view_ticket_info";

	// カラム名
	private static final String COL_TICKET_ID = "ticket_id";
	private static final String COL_TIME = "time";
	private static final String COL_STATUS = "status";

	// 取得カラムID
	private static final int IDX_TICKET_ID = 2;
	/**
	 * Position 4 is status, which createModel never reads.
	 */
	private static final int IDX_TIME = 3;

	private static final int FLAG_STATUS_NOT_SENT = 0;
	private static final int FLAG_STATUS_SENT = 1;

	public ViewedTicketInfoTable() {
		super(TABLE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases below V3 are touched, by running onCreate; newer versions keep the table
		// as is.
		if (oldVersion < VERSION_V3)
			onCreate(db);
	}

	@Override
	public void save(Context context, List<ViewedTicketInfo> models)
	{
		super.save(context, models);

		// Sent after the base save, on TicketTable's URI rather than this table's.
		context.getContentResolver().notifyChange(new TicketTable().getUri(), null);
	}

	@Override
	protected ContentValues createContentValues(ViewedTicketInfo model) {

		// Status is not written, so an inserted row takes its default 0.
		ContentValues values = new ContentValues();

		values.put("item_id", model.getItemId());
		values.put(COL_TICKET_ID, model.getTicketId());
		values.put(COL_TIME, model.getTime());

		return values;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {
		LinkedHashMap<String, String> columns = new LinkedHashMap<>();
		columns.put(COL_TICKET_ID, "TEXT");
		columns.put(COL_TIME, "INTEGER");
		columns.put(COL_STATUS, "INTEGER DEFAULT 0");
		return columns;
	}

	@Override
	public ViewedTicketInfo createModel(Cursor cursor) {
		return new ViewedTicketInfo(
				cursor.getLong(IDX_ID),
				cursor.getString(IDX_TICKET_ID),
				cursor.getLong(IDX_TIME)
		);
	}

	public class Viewed {
		long tkid;
		long viewed_at;
		Viewed(ViewedTicketInfo info) {
			// The ticket id is parsed as a long, so a non-numeric id throws NumberFormatException.
			this.tkid = Long.valueOf(info.getTicketId());
			this.viewed_at = info.getTime();
		}
	}

	public List<Viewed> getApiRequestData(final Context context) {

		// 取り出す
		List<ViewedTicketInfo> infoList = get(context);

		// apiレスポンス用のオブジェクトを作成
		List<Viewed> data = new ArrayList<>();
		// Every stored row is included, whatever its status.
		for (ViewedTicketInfo info : infoList)
			data.add(new Viewed(info));

		return data;
	}

    /**
     * データベースに保存されているチケットの閲覧データを取得する
     * @param context {@link Context} オブジェクト
     * @return リスト
     */
    public List<String> getUsedIds(Context context) {

        // Returns one ticket id per view record, so repeated views repeat the id; a null result
        // gives an empty list.
        List<ViewedTicketInfo> viewedTickets = get(context);

        List<String> viewedTicketIds = new ArrayList<>();
        if (viewedTickets != null) {
            for (ViewedTicketInfo info : viewedTickets) {
                viewedTicketIds.add(info.getTicketId());
            }
        }

        return viewedTicketIds;
    }

    /**
     * 必要なデータだけを取り残し、あとはすべて削除する
     * @param db {@link SQLiteDatabase} オブジェクト
     * @param resendIds 残すデータidたち
     */
    public void updateWithResendIds(SQLiteDatabase db, String[] resendIds) {
        String whereClause = null;
        String[] whereArgs = null;

        // Null or empty ids leave the where clause null, so the delete removes every row.
        if (resendIds != null && resendIds.length > 0) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append(COL_TICKET_ID).append(" NOT IN (?");
            // One placeholder per id, so two ids give "ticket_id NOT IN (?, ?)".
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
     * 閲覧したチケットの記録を削除する
     *
     * @param itemId 記録のアイテムid
     * @return 削除されなかった時に<code>false</code>
     */
    public boolean deleteIfExists(Context context, String itemId) {

		// Opens the writable database itself through DBOpenHelper, unlike the other delete
		// methods, which take it from the caller.
		SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();

        int result = db.delete(
                TABLE_NAME,
                "item_id = ?",
                new String[] { itemId }
        );

        return result > 0;
    }
}
