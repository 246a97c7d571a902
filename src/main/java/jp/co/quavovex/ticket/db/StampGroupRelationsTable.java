/*
 * Stores links between a configuration and a stamp group in app_stamp_group_relations, with
 * integer ids and timestamps. Saving replaces by configuration: saveWithRollback deletes all rows
 * for every configuration id in the incoming list before the base class inserts the list.
 * getByConfigurationId reads one configuration's links. getNumByStampGroupId counts the links to a
 * group, and StampGroupsTable uses it after its own save to find groups that are no longer linked.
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
import jp.co.quavovex.ticket.model.StampGroupRelations;

public class StampGroupRelationsTable extends AbstractTable<StampGroupRelations> {

	public static final String TABLE_NAME = "app_stamp_group_relations";

	// columns
	private static final String COL_CONFIGURATION_ID = "configuration_id";
	private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
	private static final String COL_CREATED_AT = "created_at";
	private static final String COL_UPDATED_AT = "updated_at";
	private static final String COL_DELETED_AT = "deleted_at";

	// index
	private static final int IDX_CONFIGURATION_ID = 2;
	private static final int IDX_STAMP_GROUP_ID = 3;
	private static final int IDX_CREATED_AT = 4;
	private static final int IDX_UPDATED_AT = 5;
	private static final int IDX_DELETED_AT = 6;

	public StampGroupRelationsTable() {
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
	protected ContentValues createContentValues(StampGroupRelations stampGroupRelations) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", stampGroupRelations.getItemId());
		contentValues.put(COL_CONFIGURATION_ID, stampGroupRelations.getConfigurationId());
		contentValues.put(COL_STAMP_GROUP_ID, stampGroupRelations.getStampGroupId());
		contentValues.put(COL_CREATED_AT, stampGroupRelations.getCreatedAt());
		contentValues.put(COL_UPDATED_AT, stampGroupRelations.getUpdatedAt());
		contentValues.put(COL_DELETED_AT, stampGroupRelations.getDeletedAt());
		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_CONFIGURATION_ID, "INTEGER");
		columnInfo.put(COL_STAMP_GROUP_ID, "INTEGER");
		columnInfo.put(COL_CREATED_AT, "INTEGER");
		columnInfo.put(COL_UPDATED_AT, "INTEGER");
		columnInfo.put(COL_DELETED_AT, "INTEGER");
		return columnInfo;
	}

	@Override
	public StampGroupRelations createModel(Cursor cursor) {

		return new StampGroupRelations(cursor.getLong(IDX_ID),
			cursor.getLong(IDX_CONFIGURATION_ID),
			cursor.getLong(IDX_STAMP_GROUP_ID),
			cursor.getLong(IDX_CREATED_AT),
			cursor.getLong(IDX_UPDATED_AT),
			cursor.getLong(IDX_DELETED_AT));
	}

	// 単一設定取得
	public List<StampGroupRelations> getByConfigurationId(Context context, long configurationId) {
		// The long is turned into a string because Android selection arguments are strings. The
		// INTEGER affinity of the column lets SQLite compare text such as "7" as the number 7.
		return get(context, COL_CONFIGURATION_ID + " = ?", new String[]{String.valueOf(configurationId)});
	}

	/*
同じ設定IDのデータを削除してから保存する
 */
	@Override
	public void saveWithRollback(Context context, SQLiteDatabase sqLiteDatabase, List<StampGroupRelations> stampGroupRelationsList) {

		// This must come before the insert. Run afterwards, it would also remove the rows just
		// saved, because they share the same configuration ids.
		deleteByConfigurationId(sqLiteDatabase, stampGroupRelationsList);

		super.saveWithRollback(context, sqLiteDatabase, stampGroupRelationsList);
	}

	/*
スタンプグループIDに紐づく件数を取得
 */
	long getNumByStampGroupId(Context context, SQLiteDatabase database, String stampGroupId ) {

		// Counts matching rows with DatabaseUtils.queryNumEntries on the handle passed in, so a
		// call made during a save sees the rows already written through that handle. The method is
		// package-private, so StampGroupsTable can call it from the same package.
		String where = COL_STAMP_GROUP_ID + " = ?";

		return DatabaseUtils.queryNumEntries(database, TABLE_NAME, where, new String[]{stampGroupId});

	}

	/*
指定された設定IDのデータを削除
 */
	private void deleteByConfigurationId(SQLiteDatabase sqLiteDatabase, List<StampGroupRelations> stampGroupRelationsList) {

		// Returns without deleting when the handle is null or the list is null or empty.
		if (sqLiteDatabase == null || stampGroupRelationsList == null || stampGroupRelationsList.size() < 1) {
			return;
		}
		List<Long> list = new ArrayList<Long>();
		int size = stampGroupRelationsList.size();
		for (int i = 0; i < size; i++) {
			list.add(stampGroupRelationsList.get(i).getConfigurationId());
		}

		// Repeated configuration ids are joined as they are. For example, ids 4, 4 and 9 give
		// DELETE FROM app_stamp_group_relations WHERE configuration_id IN (4, 4, 9);
		String sql = String.format("DELETE FROM %s WHERE %s IN (%s);", StampGroupRelationsTable.TABLE_NAME, StampGroupRelationsTable.COL_CONFIGURATION_ID, TextUtils.join(", ", list));
		sqLiteDatabase.execSQL(sql);
	}

}
