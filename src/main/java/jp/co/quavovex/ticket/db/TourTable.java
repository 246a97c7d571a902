/*
 * Keeps the tour list in the SQLite table app_tours, building on AbstractTable for table creation,
 * queries and column helpers. saveAllTourList syncs the table to a fresh list: it marks every row
 * deleted, updates or inserts each incoming tour by item_id (which writes is_delete 0), then
 * deletes the rows still marked, so only tours in the new list remain. While saving, each tour
 * gets its position in list_index, which getRequestTours pages on, and each future tour gets
 * update_time stamped with the current Unix seconds, as updateToursUpdateTime also does for chosen
 * item ids. createModel reads columns by fixed position, so the IDX constants follow the order in
 * getColumnInfo behind two leading base columns.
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
import jp.co.quavovex.ticket.model.Tour;

/**
 ** ツアーリスト用Tableクラス
 */
public class TourTable extends AbstractTable<Tour> {

    // テーブル名
    public static final String TABLE_NAME = "app_tours";

    // カラム名
    private static final String COL_TITLE = "title";
    private static final String COL_ARTIST_ID = "artist_id";
    private static final String COL_ARTIST_NAME = "artist_name";
    private static final String COL_IS_DELETE = "is_delete";
    private static final String COL_IS_FUTURE = "is_future";
    private static final String COL_DISTRIBUTION_END = "distribution_end";
    private static final String COL_UPDATE_TIME = "update_time";
    /**
     * Holds the tour's zero-based position in the most recently saved list; getRequestTours
     * selects pages by this value.
     */
    public static final String COL_LIST_INDEX = "list_index";
    private static final String COL_OPPONENT_NAME = "opponent_name";
    private static final String COL_OPPONENT_ID = "opponent_id";

    // 取得カラムID
    private static final int IDX_TITLE = 2;
    private static final int IDX_ARTIST_ID = 3;
    private static final int IDX_ARTIST_NAME = 4;
    /**
     * Position 5 is is_delete, which createModel never reads, so the numbering jumps from 4 to 6.
     */
    private static final int IDX_IS_FUTURE = 6;
    private static final int IDX_DISTRIBUTION_END = 7;
    private static final int IDX_UPDATE_TIME = 8;
    private static final int IDX_LIST_INDEX = 9;
    private static final int IDX_OPPONENT_NAME = 10;
    private static final int IDX_OPPONENT_ID = 11;

    private static final int SEC_TO_MILLIS = 1000; // 秒からミリ秒へ変換するための定数

    public TourTable() {
        super(TABLE_NAME);
    }

    /**
     * Only the first branch whose bound exceeds oldVersion runs, so each branch must add
     * everything a newer schema needs by itself; the V5 to V7 branch drops and recreates the
     * table, discarding stored tours, and oldVersion at V7 or above changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < VERSION_V3)
            onCreate(db);
        else if (oldVersion < VERSION_V3_R7) {
            // Versions 3 to 8 gain all four columns plus opponent_id here, since they do not fall
            // through to the opponent_id step.
            addColumn(db, COL_IS_FUTURE, "INTEGER", 0);
            // New columns get a default so rows that already exist read as 0 rather than empty.
            addColumn(db, COL_DISTRIBUTION_END, "INTEGER", 0);
            addColumn(db, COL_UPDATE_TIME, "INTEGER", 0);
            addColumn(db, COL_LIST_INDEX, "INTEGER", 0);
            addColumn(db, COL_OPPONENT_ID, "TEXT", null);
        } else if (oldVersion < VERSION_V5) {
            addColumn(db, COL_OPPONENT_ID, "TEXT", null);
        } else if (oldVersion < VERSION_V7) {
            drop(db);
            onCreate(db);
        }
    }

    /**
     * is_delete is always written as 0, and this is how saveAllTourList clears the deletion mark
     * on every tour it writes.
     */
    @Override
    protected ContentValues createContentValues(Tour model) {
        ContentValues values = new ContentValues();

        values.put("item_id", model.getItemId());
        values.put(COL_TITLE, model.getTitle());
        values.put(COL_ARTIST_ID, model.getArtistId());
        values.put(COL_ARTIST_NAME, model.getArtistName());
        values.put(COL_IS_DELETE, 0);   //新規時は削除フラグを0にしておく
        values.put(COL_IS_FUTURE, model.getIsFuture());
        values.put(COL_DISTRIBUTION_END, model.getDistributionEnd());

        // When update_time is 0 the key is left out, so an update keeps the stored value and an
        // insert falls back to the column default; a non-future tour that was stamped earlier
        // keeps that stamp across saves.
        if (model.getUpdateTime() > 0)
            // セットされているときだけ設定
            values.put(COL_UPDATE_TIME, model.getUpdateTime());

        values.put(COL_LIST_INDEX, model.getListIndex());
        values.put(COL_OPPONENT_NAME, model.getOpponentName());
        values.put(COL_OPPONENT_ID, model.getmOpponentId());

        return values;
    }

    /**
     * LinkedHashMap keeps insertion order, which fixes the created column order and with it the
     * IDX positions used by createModel.
     */
    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TITLE, "TEXT");
        columns.put(COL_ARTIST_ID, "TEXT");
        columns.put(COL_ARTIST_NAME, "TEXT");
        columns.put(COL_IS_DELETE, "INTEGER DEFAULT 0");
        columns.put(COL_IS_FUTURE, "INTEGER DEFAULT 0");
        columns.put(COL_DISTRIBUTION_END, "INTEGER DEFAULT 0");
        columns.put(COL_UPDATE_TIME, "INTEGER DEFAULT 0");
        columns.put(COL_LIST_INDEX, "INTEGER DEFAULT 0");
        columns.put(COL_OPPONENT_NAME, "TEXT");
        columns.put(COL_OPPONENT_ID, "TEXT");
        return columns;
    }

    /**
     * Builds a Tour from one row, reading each column at its fixed IDX position.
     */
    @Override
    public Tour createModel(Cursor cursor) {
        return new Tour(
            cursor.getLong(IDX_ID),
            cursor.getString(IDX_ITEM_ID),
            cursor.getString(IDX_TITLE),
            cursor.getString(IDX_ARTIST_ID),
            cursor.getString(IDX_ARTIST_NAME),
            cursor.getInt(IDX_IS_FUTURE),
            cursor.getLong(IDX_DISTRIBUTION_END),
            cursor.getLong(IDX_UPDATE_TIME),
            cursor.getInt(IDX_LIST_INDEX),
                cursor.getString(IDX_OPPONENT_NAME),
                cursor.getString(IDX_OPPONENT_ID));
    }

    /** ToursTableのメイン機能
     * ツアーリストの新規登録・更新・削除
     * @param tours レスポンスにより取得されたツアーリスト
     */
    public void saveAllTourList(Context context, SQLiteDatabase db, List<Tour> tours) {

        // A null list returns before any change, while an empty list still runs the mark and
        // delete steps and so empties the table.
        if (tours == null)
            return;

        // 削除フラグをオンに
        updateDeleteFlagOn(db);

        // データがあるときだけ処理する
        if (tours.size() > 0) {
            // 今何秒か取得
            long unixTimeSec = System.currentTimeMillis() / SEC_TO_MILLIS;

            // モデルを確定させる
            List<ContentValues> values = new ArrayList<>();
            int listIndex = 0;
            for (Tour tour : tours) {
                // Positions follow the response order starting at 0, so three tours get list_index
                // 0, 1 and 2.
                tour.setListIndex(listIndex++);
                // Future tours are re-stamped with the current time on every save; other tours
                // keep whatever update_time the row already has.
                if (tour.isFuture()) {
                    // このツアーにおけるunix時間秒を取得し、現在unixtimeで更新する
                    tour.setUpdateTime(unixTimeSec);
                }
                // All values are built before any write; the second loop updates by item_id and
                // inserts only when no row matched, with CONFLICT_IGNORE so a constraint clash
                // skips the row instead of throwing. If the same item_id appears twice, the later
                // entry updates the row written by the earlier one, so its fields and list_index
                // win.
                values.add(createContentValues(tour));
            }

            // 更新（失敗した場合は挿入） 削除フラグは全部1になって、今回更新されたものだけ0になる
            // 更新結果をもとに新たにデータを挿入する
            for (ContentValues cv : values) {
                // 更新する
                if (db.update(TABLE_NAME, cv, "item_id = ?", new String[]{(String) cv.get("item_id")}) < 1) {
                    // または挿入する
                    db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }

        // 削除フラグがオンのものは全て削除する
        deleteFlagged(db);
    }

    /**
     * from is inclusive and to is exclusive, because BETWEEN includes both ends and the upper
     * bound is to - 1; from 0 and to 20 select list_index 0 to 19, and to at or below from selects
     * nothing.
     */
    public List<Tour> getRequestTours(Context context, int from, int to) {
        return get(context
                , COL_LIST_INDEX + " BETWEEN ? AND ?"
                , new String[]{Integer.toString(from), Integer.toString(to - 1)});
    }

    /**
     * 未来フラグを使用し、すべてのツアーを取ってくる
     *
     * @return リストが空じゃなければ有効なリストのほうがデータとして利用できる
     */
    public List<Tour> getFutureTours(Context context) {
        // Selects every tour whose is_future column is 1, regardless of list position.
        return get(context, COL_IS_FUTURE + " = 1", null);
    }

    /**
     * 引数に入ってきたツアーidをもとに、そのツアーのupdate_timeを、現在unixtime秒に設定する
     *
     * @param itemIds ユーザーが見たチケットが入っているツアー
     */
    public void updateToursUpdateTime(Context context, SQLiteDatabase db, List<String> itemIds) {

        // Returning on an empty list also guarantees the builder below has at least one clause for
        // the trailing " OR " to be cut from.
        if (itemIds == null || itemIds.size() < 1)
            return;

        StringBuilder selectionBuilder = new StringBuilder();
        for (int i = 0; i < itemIds.size(); i++) {
            // Each id adds "item_id = ? OR "; the four-character trailing " OR " is cut
            // afterwards, so two ids give "item_id = ? OR item_id = ?".
            selectionBuilder.append("item_id").append(" = ?").append(" OR ");
        }
        // The ids bind to the placeholders one to one in list order.
        String[] selectionArgs = itemIds.toArray(new String[itemIds.size()]);
        // 長さが0のケースは上でリターンしているのでないはず...
        String selectionCol =
            selectionBuilder.toString().substring(0, selectionBuilder.length() - 4);

        // 今何秒か取得
        long unixTimeSec = System.currentTimeMillis() / SEC_TO_MILLIS;

        ContentValues values = new ContentValues();
        // Every matching row gets the same current Unix seconds; ids with no row change nothing.
        values.put(COL_UPDATE_TIME, unixTimeSec);
        db.update(
            TABLE_NAME, values, selectionCol, selectionArgs
        );
    }

    /**
     * Marks every row; this must run before the upserts so that only rows missing from the new
     * list stay marked.
     */
    private void updateDeleteFlagOn(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COL_IS_DELETE, 1);
        db.update(TABLE_NAME, values, null, null);
    }

    private void deleteFlagged(SQLiteDatabase db) {
        // Removes the rows the current save did not write, that is tours absent from the new list.
        db.delete(TABLE_NAME, COL_IS_DELETE + " = 1", null);
    }

    /**
     * Matches the title exactly, so tours sharing a title are all returned.
     */
    public List<Tour> getToursByTITLe(Context context, String title) {
        return get(context
            , COL_TITLE + " = ?"
            , new String[]{title});
    }
}
