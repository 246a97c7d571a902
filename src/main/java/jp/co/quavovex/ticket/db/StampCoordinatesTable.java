/*
 * Stores stamp coordinates in app_stamp_coordinates, one row per point, with a stamp group id, x
 * and y as reals, and three integer timestamps. Saving replaces by group: saveWithRollback first
 * deletes every row whose group id appears in the incoming list, then lets the base class insert
 * the list, so the old points of those groups are removed before the new ones go in.
 * getByStampGroupId reads one group back.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.model.StampCoordinates;

public class StampCoordinatesTable extends AbstractTable<StampCoordinates> {

	public static final String TABLE_NAME = "app_stamp_coordinates";

	// columns
	private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
	private static final String COL_X = "x";
	private static final String COL_Y = "y";
	private static final String COL_CREATED_AT = "created_at";
	private static final String COL_UPDATED_AT = "updated_at";
	private static final String COL_DELETED_AT = "deleted_at";

	// index
	private static final int IDX_STAMP_GROUP_ID = 2;
	private static final int IDX_X = 3;
	private static final int IDX_Y = 4;
	private static final int IDX_CREATED_AT = 5;
	private static final int IDX_UPDATED_AT = 6;
	private static final int IDX_DELETED_AT = 7;

	public StampCoordinatesTable() {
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
	protected ContentValues createContentValues(StampCoordinates stampCoordinates) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", stampCoordinates.getItemId());
		contentValues.put(COL_STAMP_GROUP_ID, stampCoordinates.getStampGroupId());
		contentValues.put(COL_X, stampCoordinates.getX());
		contentValues.put(COL_Y, stampCoordinates.getY());
		contentValues.put(COL_CREATED_AT, stampCoordinates.getCreatedAt());
		contentValues.put(COL_UPDATED_AT, stampCoordinates.getUpdatedAt());
		contentValues.put(COL_DELETED_AT, stampCoordinates.getDeletedAt());
		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_STAMP_GROUP_ID, "INTEGER");
		columnInfo.put(COL_X, "REAL");
		columnInfo.put(COL_Y, "REAL");
		columnInfo.put(COL_CREATED_AT, "INTEGER");
		columnInfo.put(COL_UPDATED_AT, "INTEGER");
		columnInfo.put(COL_DELETED_AT, "INTEGER");
		return columnInfo;
	}

	@Override
	public StampCoordinates createModel(Cursor cursor) {

		return new StampCoordinates(cursor.getLong(IDX_ID),
			cursor.getLong(IDX_STAMP_GROUP_ID),
			cursor.getFloat(IDX_X),
			cursor.getFloat(IDX_Y),
			cursor.getLong(IDX_CREATED_AT),
			cursor.getLong(IDX_UPDATED_AT),
			cursor.getLong(IDX_DELETED_AT));
	}

	// 単一スタンプグループ取得
	public List<StampCoordinates> getByStampGroupId(Context context, String groupId) {
		// Returns the points of one group, passing the id as a bound selection argument rather
		// than building it into the string.
		return get(context, COL_STAMP_GROUP_ID + " = ?", new String[]{groupId});
	}

	/*
同じスタンプグループIDのデータを削除してから保存する
 */
	@Override
	public void saveWithRollback(Context context, SQLiteDatabase sqLiteDatabase, List<StampCoordinates> stampCoordinatesList) {

		// This must run before the insert. Run afterwards, it would delete the rows just saved,
		// since they carry the same group ids.
		deleteByStampGroupId(sqLiteDatabase, stampCoordinatesList);

		super.saveWithRollback(context, sqLiteDatabase, stampCoordinatesList);
	}

	/*
指定されたスタンプグループIDのデータを削除
 */
	private void deleteByStampGroupId(SQLiteDatabase sqLiteDatabase, List<StampCoordinates> stampCoordinatesList) {
		// Nothing is deleted for a null database, a null list or an empty list, so no empty IN ()
		// clause is ever built here.
		if (sqLiteDatabase == null || stampCoordinatesList == null || stampCoordinatesList.size() < 1) {
			return;
		}
		List<Long> list = new ArrayList<Long>();
		int size = stampCoordinatesList.size();
		for (int i = 0; i < size; i++) {
			list.add(stampCoordinatesList.get(i).getStampGroupId());
		}


		// Several points can share a group, so ids repeat in the list, and the duplicates do no
		// harm. For example, group ids 3, 3 and 5 give DELETE FROM app_stamp_coordinates WHERE
		// stamp_group_id IN (3, 3, 5);
		String sql = String.format("DELETE FROM %s WHERE %s IN (%s);", StampCoordinatesTable.TABLE_NAME, StampCoordinatesTable.COL_STAMP_GROUP_ID, TextUtils.join(", ", list));
		sqLiteDatabase.execSQL(sql);
	}

}
