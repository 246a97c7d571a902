/*
 * Generic base for one SQLite table of models of type D. Subclasses supply their extra columns,
 * the model-to-row mapping and the row-to-model mapping, and the base builds the schema and does
 * the writes and reads. Every table gets an autoincrement _id and a unique, non-null item_id ahead
 * of the subclass columns. Writes go straight to the shared DBOpenHelper database and then notify
 * observers on the table's provider URI. Reads go through the ContentResolver to DBProvider with
 * that same URI, so a table name must also be mapped in DBProvider or reads throw SQLException.
 */
package jp.co.quavovex.ticket.db.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.model.AbstractModel;

public abstract class AbstractTable<D extends AbstractModel> {

    /**
     * AUTOINCREMENT is what makes SQLite keep the sqlite_sequence row that truncate resets.
     */
    private static final String COLUMNINFO_ID = "INTEGER PRIMARY KEY AUTOINCREMENT";
    protected static final String COLUMNINFO_INTEGER = "INTEGER";
    protected static final String COLUMNINFO_TEXT = "TEXT";
    protected static final String COLUMNINFO_REAL = "REAL";
    /**
     * Because item_id is unique, a CONFLICT_REPLACE insert with an item_id already stored replaces
     * that row instead of adding a duplicate.
     */
    private static final String COLUMNINFO_ITEM_ID = "TEXT UNIQUE NOT NULL";
    private static final String FORMAT_SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s (%s);";
    /**
     * Each column definition ends with a comma, and onCreate strips the last one.
     */
    private static final String FORMAT_SQL_CREATE_COLUMN = "%s %s,";
    private static final String FORMAT_QUERY_RESET_AI = "update sqlite_sequence set seq=0 where name='%s'";
    private static final String FORMAT_DROP_TABLE = "drop table %s";
    /**
     * The default is quoted as a text literal, so a default of 0 gives default '0', and a null
     * default becomes the text 'null' through String.valueOf.
     */
    private static final String FORMAT_ADD_NEW_COLUMN = "alter table %s add %s %s default '%s'";

    protected static final String COL_ID = "_id";
    protected static final String COL_ITEM_ID = "item_id";
    /**
     * These indexes follow onCreate's column order, with _id first and item_id second. They hold
     * only for cursors that select all columns, as get and getOne do with a null projection.
     */
    protected static final int IDX_ID = 0;
    protected static final int IDX_ITEM_ID = 1;

    /**
     * Schema version numbers that upgrade code compares with the old version. VERSION_V9 equals
     * DBOpenHelper's DB_VERSION of 15.
     */
    protected final static int VERSION_V3 = 3;
    protected final static int VERSION_V3_R2 = 4;
    protected final static int VERSION_V3_R3 = 5;
    protected final static int VERSION_V3_R4 = 6;
    protected final static int VERSION_V3_R5 = 7;
    protected final static int VERSION_V3_R6 = 8;
    protected final static int VERSION_V3_R7 = 9;
    protected final static int VERSION_V4 = 10;
    protected final static int VERSION_V5 = 11;
    protected final static int VERSION_V6 = 12;
    protected final static int VERSION_V7 = 13;
    protected final static int VERSION_V8 = 14;
    protected final static int VERSION_V9 = 15;

    private final String mTableName;

    protected AbstractTable(final String tableName) {
        mTableName = tableName;
    }

    /**
     * Maps subclass column names to SQL types. Insertion order fixes their order after item_id in
     * CREATE TABLE, and so their cursor positions.
     */
    public abstract LinkedHashMap<String, String> getColumnInfo();

    protected abstract ContentValues createContentValues(final D pData);

    protected abstract D createModel(final Cursor pCursor);

    /**
     * Example: for a table t with columns {name: TEXT}, the loop builds "_id INTEGER PRIMARY KEY
     * AUTOINCREMENT,item_id TEXT UNIQUE NOT NULL,name TEXT,". Dropping the last comma gives CREATE
     * TABLE IF NOT EXISTS t (...). Because of IF NOT EXISTS, an existing table is left as it is.
     */
    public void onCreate(final SQLiteDatabase pSQLiteDatabase) {
        LinkedHashMap<String, String> lColumnInfo = getColumnInfo();
        StringBuilder lBuffer = new StringBuilder();
        lBuffer.append(String.format(FORMAT_SQL_CREATE_COLUMN, COL_ID, COLUMNINFO_ID));
        lBuffer.append(String.format(FORMAT_SQL_CREATE_COLUMN, COL_ITEM_ID, COLUMNINFO_ITEM_ID));
        for (Map.Entry<String, String> lEntry : lColumnInfo.entrySet()) {
            lBuffer.append(String.format(FORMAT_SQL_CREATE_COLUMN, lEntry.getKey(), lEntry.getValue()));
        }
        // The buffer always holds at least the _id and item_id entries, so a trailing comma is
        // always there to remove.
        lBuffer.deleteCharAt(lBuffer.length() - 1);
        pSQLiteDatabase.execSQL(String.format(FORMAT_SQL_CREATE, mTableName, lBuffer.toString()));
    }

    /**
     * Does nothing by default. Subclasses can override it to migrate, comparing pOldVersion with
     * the VERSION_ constants and using addColumn or drop.
     */
    public void onUpgrade(final SQLiteDatabase pSQLiteDatabase,
                                 final int pOldVersion,
                                 final int pNewVersion) {

    }

    /**
     * Wraps the item in a list so it takes the same transactional path as a batch.
     */
    public void save(final Context pContext, final D pData) {
        List<D> lData = new ArrayList<>();
        lData.add(pData);
        save(pContext, lData);
    }

    public void save(final Context pContext, final List<D> pData) {
        // A null or empty list writes nothing and sends no notification.
        if (pData == null || pData.size() < 1) {
            return;
        }

        // All rows are mapped before the database is opened, so an exception from
        // createContentValues leaves the database untouched.
        List<ContentValues> lContentValues = new ArrayList<>();
        for (D lData : pData) {
            lContentValues.add(createContentValues(lData));
        }

        DBOpenHelper lOpenHelper = DBOpenHelper.getInstance(pContext);
        SQLiteDatabase lSQLiteDatabase = lOpenHelper.getWritableDatabase();
        // One transaction covers the batch. If an insert throws, endTransaction runs without
        // setTransactionSuccessful and every row rolls back.
        lSQLiteDatabase.beginTransaction();

        int lInsertedCount = 0;
        try {
            for (ContentValues lItem : lContentValues) {
                long lInsertId = lSQLiteDatabase.insertWithOnConflict(mTableName, null, lItem, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure rather than throwing, so a failed row
                // is not counted while the others still commit.
                if (lInsertId > 0) {
                    lInsertedCount++;
                }
            }
            lSQLiteDatabase.setTransactionSuccessful();
            // Observers are told only if at least one row was written. This happens before
            // endTransaction, so the notification is sent before the commit.
            if (lInsertedCount > 0) {
                pContext.getContentResolver().notifyChange(getUri(), null);
            }
        } finally {
            lSQLiteDatabase.endTransaction();
        }
    }

    /**
     * Inserts through a database handle the caller owns, with no transaction, no count and no
     * notification. The rows therefore commit or roll back with whatever transaction the caller
     * has open.
     */
    public void saveWithRollback(final Context pContext,
                                 final SQLiteDatabase pSQLiteDatabase,
                                 final List<D> pData) {

        if (pData == null || pData.size() < 1) {
            return;
        }

        List<ContentValues> lContentValues = new ArrayList<>();
        for (D lData : pData) {
            lContentValues.add(createContentValues(lData));
        }

        for (ContentValues lItem : lContentValues) {
            pSQLiteDatabase.insertWithOnConflict(mTableName, null, lItem, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes all rows. Only if something was deleted does it set the AUTOINCREMENT counter to 0,
     * so the next _id is 1, and then notify observers.
     */
    public void truncate(final Context pContext) {
        DBOpenHelper lOpenHelper = DBOpenHelper.getInstance(pContext);
        SQLiteDatabase lSQLiteDatabase = lOpenHelper.getWritableDatabase();
        int lDeletedCount = lSQLiteDatabase.delete(mTableName, null, null);
        if (lDeletedCount > 0) {
            lSQLiteDatabase.execSQL(String.format(FORMAT_QUERY_RESET_AI, mTableName));
            pContext.getContentResolver().notifyChange(getUri(), null);
        }
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows.
     */
    public List<D> get(final Context pContext) {
        Cursor lCursor = pContext.getContentResolver().query(getUri(), null, null, null, null);
        List<D> lItems = new ArrayList<>();
        if (lCursor != null) {
            try {
                if (lCursor.moveToFirst()) {
                    do {
                        lItems.add(createModel(lCursor));
                    } while (lCursor.moveToNext());
                }
            } finally {
                lCursor.close();
            }
        }
        return lItems;
    }

    /**
     * Looks up by the local _id, binding it as a string argument.
     */
    public D get(final Context pContext, final long pId) {
        String lWhere = COL_ID + " = ?";
        String[] lWhereArgs = { String.valueOf(pId) };
        return getOne(pContext, lWhere, lWhereArgs);
    }

    /**
     * item_id is unique, so at most one row matches; the result is null when none does.
     */
    public D getByItemId(final Context pContext, final String pItemId) {
        String lWhere = COL_ITEM_ID + " = ?";
        String[] lWhereArgs = { pItemId };
        return getOne(pContext, lWhere, lWhereArgs);
    }

    public List<D> get(final Context pContext,
                       final String pSelection,
                       final String[] pSelectionArgs) {

        return get(pContext, pSelection, pSelectionArgs, null);
    }

    /**
     * Unlike get(Context), this returns null when the provider gives no cursor. A cursor with no
     * rows gives an empty list.
     */
    public List<D> get(final Context pContext,
                       final String pSelection,
                       final String[] pSelectionArgs,
                       final String pSortOrder) {

        Cursor lCursor = pContext.getContentResolver().query(getUri(), null, pSelection, pSelectionArgs, pSortOrder);
        if (lCursor != null) {
            try {
                List<D> lItems = new ArrayList<>();
                if (lCursor.moveToFirst()) {
                    do {
                        lItems.add(createModel(lCursor));
                    } while (lCursor.moveToNext());
                }
                // Models are built while the cursor is still open; the finally block closes it
                // after the list is complete.
                return lItems;
            } finally {
                lCursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first matching row's model, or null if nothing matches. No sort order is passed,
     * so with several matches the row returned is not fixed.
     */
    public D getOne(final Context pContext, final String pSelection, final String[] pSelectionArgs) {
        Cursor lCursor = pContext.getContentResolver().query(getUri(), null, pSelection, pSelectionArgs, null);

        if (lCursor != null) {
            try {
                if (lCursor.moveToFirst()) {
                    return createModel(lCursor);
                }
            } finally {
                lCursor.close();
            }
        }
        return null;
    }

    /**
     * The loader reloads when the table URI is notified, because DBProvider.query registers that
     * URI on the cursor it returns.
     */
    public CursorLoader createCursorLoader(final Context pContext) {
        return new CursorLoader(pContext, getUri(), null, null, null, null);
    }

    public Uri getUri() {
        return DBProvider.getUri(mTableName);
    }

    /**
     * Appends a column during upgrades; existing rows take the default value.
     */
    protected void addColumn(final SQLiteDatabase pSQLiteDatabase,
                             final String pColumnName,
                             final String pColumnInfo,
                             final Object pDefaultValue)
    {
        pSQLiteDatabase.execSQL(String.format(FORMAT_ADD_NEW_COLUMN, mTableName, pColumnName, pColumnInfo,
                String.valueOf(pDefaultValue)));
    }

    /**
     * Removes the table entirely. It is not recreated here, so the table exists again only if
     * onCreate runs afterwards.
     */
    protected void drop(final SQLiteDatabase pSQLiteDatabase)
    {
        pSQLiteDatabase.execSQL(String.format(FORMAT_DROP_TABLE, mTableName));
    }
}
