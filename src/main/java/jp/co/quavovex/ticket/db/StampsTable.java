/*
 * Stores stamp rows in the app_stamps SQLite table and tracks which downloaded stamp images are
 * out of date. Saving goes through the base class's saveWithRollback, then prunes rows whose stamp
 * has no row in the relations table, using the same database handle. getBgUpdateRequired selects
 * rows whose server image timestamp or URL differs from the local copy. updateAsLatestStampImage
 * copies the server values into the local columns after a download, which drops that row out of
 * the selection.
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
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.model.StampGroups;
import jp.co.quavovex.ticket.model.StampRelations;
import jp.co.quavovex.ticket.model.Stamps;

public class StampsTable extends AbstractTable<Stamps> {

    public static final String TABLE_NAME = "app_stamps";

    private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
    private static final String COL_STAMP_IMAGE_URL = "stamp_image_url";
    private static final String COL_LOCAL_STAMP_IMAGE_URL = "local_stamp_image_url";
    private static final String COL_STAMP_IMAGE_UPDATED_AT = "stamp_image_updated_at";
    private static final String COL_LOCAL_STAMP_IMAGE_UPDATED_AT = "local_stamp_image_updated_at";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";

    /**
     * The fixed indexes 2 to 9 follow the insertion order of getColumnInfo, after the base _id and
     * item_id columns, so reordering or inserting a column there shifts what createModel reads.
     */
    private static final int IDX_STAMP_GROUP_ID = 2;
    private static final int IDX_STAMP_IMAGE_URL = 3;
    private static final int IDX_LOCAL_STAMP_IMAGE_URL = 4;
    private static final int IDX_STAMP_IMAGE_UPDATED_AT = 5;
    private static final int IDX_LOCAL_STAMP_IMAGE_UPDATED_AT = 6;
    private static final int IDX_CREATED_AT = 7;
    private static final int IDX_UPDATED_AT = 8;
    private static final int IDX_DELETED_AT = 9;

    /**
     * コンストラクタ
     */
    public StampsTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades starting below VERSION_V4 run onCreate; upgrades from VERSION_V4 or later leave
        // this table untouched here.
        if (oldVersion < VERSION_V4) {
            onCreate(db);
        }
    }

    @Override
    protected ContentValues createContentValues(Stamps model) {
        ContentValues values = new ContentValues();
        // The two local image columns are never put, so a row inserted from these values gets
        // their defaults ('' and 0) and is then picked up by getBgUpdateRequired until its image
        // is recorded as downloaded.
        values.put("item_id", model.getItemId());
        values.put(COL_STAMP_GROUP_ID, model.getStampGroupId());
        values.put(COL_STAMP_IMAGE_URL, model.getStampImageUrl());
        values.put(COL_STAMP_IMAGE_UPDATED_AT, model.getStampImageUpdatedAt());
        values.put(COL_CREATED_AT, model.getCreatedAt());
        values.put(COL_UPDATED_AT, model.getUpdatedAt());
        values.put(COL_DELETED_AT, model.getDeletedAt());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(COL_STAMP_GROUP_ID, "INTEGER");
        map.put(COL_STAMP_IMAGE_URL, "TEXT");
        // These defaults are the "nothing downloaded yet" values that the comparisons in
        // getBgUpdateRequired rely on.
        map.put(COL_LOCAL_STAMP_IMAGE_URL, "TEXT DEFAULT ''");
        map.put(COL_STAMP_IMAGE_UPDATED_AT, "INTEGER");
        map.put(COL_LOCAL_STAMP_IMAGE_UPDATED_AT, "INTEGER DEFAULT 0");
        map.put(COL_CREATED_AT, "INTEGER");
        map.put(COL_UPDATED_AT, "INTEGER");
        map.put(COL_DELETED_AT, "INTEGER");
        return map;
    }

    @Override
    public Stamps createModel(Cursor cursor) {
        return new Stamps(
                cursor.getLong(IDX_ID),
                cursor.getString(IDX_ITEM_ID),
                cursor.getInt(IDX_STAMP_GROUP_ID),
                cursor.getString(IDX_STAMP_IMAGE_URL),
                cursor.getString(IDX_LOCAL_STAMP_IMAGE_URL),
                cursor.getLong(IDX_STAMP_IMAGE_UPDATED_AT),
                cursor.getLong(IDX_LOCAL_STAMP_IMAGE_UPDATED_AT),
                cursor.getLong(IDX_CREATED_AT),
                cursor.getLong(IDX_UPDATED_AT),
                cursor.getLong(IDX_DELETED_AT)
                );
    }

    /**
     *
     * @param context
     * @return イメージの更新が必要なデータ
     */
    public List<Stamps> getBgUpdateRequired(Context context) {
        // A row is selected when, for example, the server time is 200 and the local time is 100,
        // or when the URLs differ. With a NULL server URL, the != test yields NULL in SQLite, so
        // only the timestamp branch can select that row.
        StringBuilder conditions = new StringBuilder();
        // 最新の更新日時がDLしているイメージの更新日時より新しい場合
        conditions.append(COL_STAMP_IMAGE_UPDATED_AT);
        conditions.append(" > ");
        conditions.append(COL_LOCAL_STAMP_IMAGE_UPDATED_AT);
        conditions.append(" OR ");
        // 最新のイメージURLと現在DLしているイメージのURLが一致していない場合
        conditions.append(COL_STAMP_IMAGE_URL);
        conditions.append(" != ");
        conditions.append(COL_LOCAL_STAMP_IMAGE_URL);
        return get(context, conditions.toString(), null);
    }

    /**
     * DLしているイメージを最新のイメージとして取り扱う
     * @param context
     * @param stamps
     */
    public void updateAsLatestStampImage(final Context context, final Stamps stamps) {
        // Copies the server URL and timestamp into the local columns, so both conditions in
        // getBgUpdateRequired become false for this row.
        ContentValues values = new ContentValues();
        values.put(COL_LOCAL_STAMP_IMAGE_URL, stamps.getStampImageUrl());
        values.put(COL_LOCAL_STAMP_IMAGE_UPDATED_AT, stamps.getStampImageUpdatedAt());
        DBOpenHelper
                .getInstance(context)
                .getWritableDatabase()
                .update(TABLE_NAME, values, "item_id = ?", new String[]{stamps.getItemId()});
    }

    public List<Stamps> getByStampId(Context context, StampRelations stampRelations) {
        // item_id is compared with the relation's stamp id, so item_id holds the stamp id for
        // these rows.
        return get(context, "item_id = ?",
                new String[]{String.valueOf(stampRelations.getStampId())});
    }
    public List<Stamps> getByStampGroupId(Context context, StampGroups stampGroups) {
        return get(context, COL_STAMP_GROUP_ID + " = ?",
                new String[]{stampGroups.getStampGroupId()});
    }

    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db,
                                    List<Stamps> models) {
        // The prune runs after the save and on the same db handle, so stamps saved without a
        // relation are removed in the same pass.
        super.saveWithRollback(context, db, models);

        deleteNoRelations(context, db);
    }

    /**
     * リレーションテーブルに存在しないスタンプを削除.
     *
     * @param context
     *          コンテキスト
     * @param db
     *          DB
     */
    private void deleteNoRelations(Context context, SQLiteDatabase db) {

        // Reads every stamp row and counts its relations one stamp at a time, so the cost grows
        // with the table size.
        List<Stamps> stampsList = get(context);
        StampRelationsTable table = new StampRelationsTable();
        List<Long> idList = new ArrayList<>();
        for (Stamps model : stampsList) {
            long num = table.getNumByStampId(context, db, model.getStampId());
            if (num == 0) {
                idList.add(model.getRecordId());
            }
        }

        // The ids are numeric record ids joined with commas; when none are orphaned, the list is
        // empty and SQLite's empty IN list matches no rows.
        db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, "_id", TextUtils.join(", ", idList)));
    }

}
