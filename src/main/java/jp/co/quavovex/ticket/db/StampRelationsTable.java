/*
 * Stores links between a tkid and a stamp id in app_stamp_relations, with integer timestamps.
 * Saving replaces by tkid: saveWithRollback removes every row for each tkid in the incoming list,
 * then lets the base class insert the list. getByTkid reads one tkid's rows, and getNumByStampId
 * counts the rows that point at a given stamp.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.model.StampRelations;

public class StampRelationsTable extends AbstractTable<StampRelations> {

	public static final String TABLE_NAME = "app_stamp_relations";

	// columns
	private static final String COL_TKID = "tkid";
	private static final String COL_STAMP_ID = "stamp_id";
	private static final String COL_CREATED_AT = "created_at";
	private static final String COL_UPDATED_AT = "updated_at";
	private static final String COL_DELETED_AT = "deleted_at";

	// index
	private static final int IDX_TKID = 2;
	private static final int IDX_STAMP_ID = 3;
	private static final int IDX_CREATED_AT = 4;
	private static final int IDX_UPDATED_AT = 5;
	private static final int IDX_DELETED_AT = 6;

	public StampRelationsTable() {
		super(TABLE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// バージョン10未満からの更新時はテーブルを作成する。
		if(oldVersion < VERSION_V4) {
			onCreate(database);
		}
	}

	@Override
	protected ContentValues createContentValues(StampRelations stampRelations) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", stampRelations.getItemId());
		contentValues.put(COL_TKID, stampRelations.getTkid());
		contentValues.put(COL_STAMP_ID, stampRelations.getStampId());
		contentValues.put(COL_CREATED_AT, stampRelations.getCreatedAt());
		contentValues.put(COL_UPDATED_AT, stampRelations.getUpdatedAt());
		contentValues.put(COL_DELETED_AT, stampRelations.getDeletedAt());
		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_TKID, "INTEGER");
		columnInfo.put(COL_STAMP_ID, "INTEGER");
		columnInfo.put(COL_CREATED_AT, "INTEGER");
		columnInfo.put(COL_UPDATED_AT, "INTEGER");
		columnInfo.put(COL_DELETED_AT, "INTEGER");
		return columnInfo;
	}

	@Override
	public StampRelations createModel(Cursor cursor) {

		return new StampRelations(cursor.getLong(IDX_ID),
			cursor.getLong(IDX_TKID),
			cursor.getLong(IDX_STAMP_ID),
			cursor.getLong(IDX_CREATED_AT),
			cursor.getLong(IDX_UPDATED_AT),
			cursor.getLong(IDX_DELETED_AT));
	}

	// 単一TKID関係取得
	public List<StampRelations> getByTkid(Context context, String tkid) {
		// The tkid is passed as a bound string argument. Against the INTEGER column, SQLite
		// converts numeric text such as "15" to a number before comparing.
		return get(context, COL_TKID + " = ?", new String[]{tkid});
	}

	/*
同じTKIDのデータを削除してから保存する
 */
	@Override
	public void saveWithRollback(Context context, SQLiteDatabase sqLiteDatabase, List<StampRelations> stampRelationsList) {

		// Running it before the insert makes the save a replace for each tkid.
		deleteByTkid(sqLiteDatabase, stampRelationsList);

		super.saveWithRollback(context, sqLiteDatabase, stampRelationsList);
	}

	/*
スタンプIDに紐づく件数を取得
 */
	long getNumByStampId(Context context, SQLiteDatabase database, String stampId ) {

		// Counts on the handle passed in. The method is package-private, so only classes in this
		// package can call it.
		String where = COL_STAMP_ID + " = ?";

		return DatabaseUtils.queryNumEntries(database, TABLE_NAME, where, new String[]{stampId});

	}

	/*
指定されたTKIDのデータを削除
 */
	private void deleteByTkid(SQLiteDatabase sqLiteDatabase, List<StampRelations> stampRelationsList) {

		// A null handle or a null or empty list deletes nothing, so no IN () clause is built.
		if (sqLiteDatabase == null || stampRelationsList == null || stampRelationsList.size() < 1) {
			return;
		}
		List<Long> list = new ArrayList<Long>();
		int size = stampRelationsList.size();
		for (int i = 0; i < size; i++) {
			list.add(stampRelationsList.get(i).getTkid());
		}

		// Repeated tkids are kept and do no harm. For example, tkids 10, 10 and 11 give DELETE
		// FROM app_stamp_relations WHERE tkid IN (10, 10, 11); which removes all stored rows of
		// both tkids.
		String sql = String.format("DELETE FROM %s WHERE %s IN (%s);", StampRelationsTable.TABLE_NAME, StampRelationsTable.COL_TKID, TextUtils.join(", ", list));
		sqLiteDatabase.execSQL(sql);
	}

}
