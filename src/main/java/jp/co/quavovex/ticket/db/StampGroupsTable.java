/*
 * Stores stamp groups in app_stamp_groups, each with a real threshold, a text passcode and
 * timestamps. getByConfigurationId turns a list of relation rows into the groups they point to by
 * matching item_id. Saving inserts through the base class and then prunes, deleting every group
 * row that no row in StampGroupRelationsTable links to. For that reason the relations must be
 * saved first, or newly saved groups are removed straight away.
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
import jp.co.quavovex.ticket.model.StampGroupRelations;
import jp.co.quavovex.ticket.model.StampGroups;

public class StampGroupsTable extends AbstractTable<StampGroups> {

	public static final String TABLE_NAME = "app_stamp_groups";

	// columns
	private static final String COL_THRESHOLD = "threshold";
	private static final String COL_PASSCODE = "passcode";
	private static final String COL_CREATED_AT = "created_at";
	private static final String COL_UPDATED_AT = "updated_at";
	private static final String COL_DELETED_AT = "deleted_at";

	// index
	private static final int IDX_THRESHOLD = 2;
	private static final int IDX_PASSCODE = 3;
	private static final int IDX_CREATED_AT = 4;
	private static final int IDX_UPDATED_AT = 5;
	private static final int IDX_DELETED_AT = 6;

	public StampGroupsTable() {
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
	protected ContentValues createContentValues(StampGroups stampGroups) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", stampGroups.getItemId());
		contentValues.put(COL_THRESHOLD, stampGroups.getThreshold());
		contentValues.put(COL_PASSCODE, stampGroups.getPasscode());
		contentValues.put(COL_CREATED_AT, stampGroups.getCreatedAt());
		contentValues.put(COL_UPDATED_AT, stampGroups.getUpdatedAt());
		contentValues.put(COL_DELETED_AT, stampGroups.getDeletedAt());
		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_THRESHOLD, "REAL");
		columnInfo.put(COL_PASSCODE, "TEXT");
		columnInfo.put(COL_CREATED_AT, "INTEGER");
		columnInfo.put(COL_UPDATED_AT, "INTEGER");
		columnInfo.put(COL_DELETED_AT, "INTEGER");
		return columnInfo;
	}

	@Override
	public StampGroups createModel(Cursor cursor) {

		return new StampGroups(cursor.getLong(IDX_ID),
			cursor.getString(IDX_ITEM_ID),
			cursor.getFloat(IDX_THRESHOLD),
			cursor.getString(IDX_PASSCODE),
			cursor.getLong(IDX_CREATED_AT),
			cursor.getLong(IDX_UPDATED_AT),
			cursor.getLong(IDX_DELETED_AT));
	}

	/**
	 * This returns null for a null list. For an empty list, stampGroupIds stays "" and the query becomes
	 * "item_id IN ()".
	 */
	public List<StampGroups> getByConfigurationId(Context context, List<StampGroupRelations> stampGroupRelationsList) {
		if (stampGroupRelationsList == null) {
			return null;
		}

		// スタンプグループIDのカンマ区切りの用意
		String stampGroupIds = "";
		int size = stampGroupRelationsList.size();
		// Builds a comma list with no trailing comma by adding a comma after every entry except
		// the last. For example, stamp group ids 3 and 8 give "3,8" and the selection item_id IN
		// (3,8).
		for (int i = 0; i < size; ++i) {
			stampGroupIds += stampGroupRelationsList.get(i).getStampGroupId();
			stampGroupIds += (i < size - 1 ? "," : "");
		}

		// テーブルの検索にかける
		return get(context, String.format("item_id IN (%s)", stampGroupIds), null);
	}

	/*
保存後、関係データを持たないスタンプグループを削除
 */
	@Override
	public void saveWithRollback(Context context, SQLiteDatabase sqLiteDatabase, List<StampGroups> stampGroups) {

		// Insert first, then prune. Pruning before the insert would not touch the groups being
		// saved, while pruning after it removes any just-saved group that has no relation.
		super.saveWithRollback(context, sqLiteDatabase, stampGroups);

		deleteNoRelations(context, sqLiteDatabase);
	}

	/*
関係データを持たないスタンプグループを削除
 */
	private void deleteNoRelations(Context context, SQLiteDatabase sqLiteDatabase) {
		// Reads every stored group, then counts the relations of each one on the same database
		// handle. A count of 0 adds that group's record id to the delete list.
		List<StampGroups> stampGroupsList = get(context);
		StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
		List<Long> list = new ArrayList<Long>();
		for (StampGroups s : stampGroupsList) {
			long count = stampGroupRelationsTable.getNumByStampGroupId(context, sqLiteDatabase, s.getStampGroupId());
			if (count == 0) {
				list.add(s.getRecordId());
			}
		}

		// Deletes by the local _id column using the record ids collected above, not by item_id.
		// For example, unlinked rows with _id 2 and 5 give DELETE FROM app_stamp_groups WHERE _id
		// IN (2, 5);
		String sql = String.format("DELETE FROM %s WHERE %s IN (%s);", StampGroupsTable.TABLE_NAME, "_id", TextUtils.join(", ", list));
		sqLiteDatabase.execSQL(sql);
	}


}
