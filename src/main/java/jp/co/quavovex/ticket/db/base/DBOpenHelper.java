/*
 * Opens the app's single SQLite database and builds or migrates its schema by delegating to each
 * table class. getInstance keeps one process-wide helper, so the tables and the provider share one
 * database object. When the database is first created, onCreate runs each table's CREATE TABLE IF
 * NOT EXISTS. When the stored version is lower, onUpgrade passes both versions to every table for
 * its own steps, then drops app_messages for databases older than VERSION_V3.
 */
package jp.co.quavovex.ticket.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.db.BannerTable;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;

/**
 * データベースのヘルパークラス
 */
public final class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jp.co.quavovex.ticket.db";
    /**
     * Raising this above the stored version makes SQLiteOpenHelper call onUpgrade on the next
     * open. The value matches AbstractTable.VERSION_V9.
     */
    private static final int DB_VERSION = 15;
    private static DBOpenHelper sDBOpenHelper = null;

    private DBOpenHelper(final Context pContext) {
        super(pContext, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized so that concurrent first calls cannot create two helpers. Only the first
     * caller's Context reaches SQLiteOpenHelper; later Contexts are ignored.
     */
    public synchronized static DBOpenHelper getInstance(final Context pContext) {
        if (sDBOpenHelper == null) {
            sDBOpenHelper = new DBOpenHelper(pContext);
        }
        return sDBOpenHelper;
    }

    @Override
    public void onCreate(final SQLiteDatabase pSQLiteDatabase) {
        // Fresh table objects are used here only to run their schema code. The order of these
        // calls is the order in which the tables are created.
        new ArtistTable().onCreate(pSQLiteDatabase);
        new BannerTable().onCreate(pSQLiteDatabase);
        new TicketTable().onCreate(pSQLiteDatabase);
        new UsedTicketInfoTable().onCreate(pSQLiteDatabase);
        new TourTable().onCreate(pSQLiteDatabase);
        new ConcertTable().onCreate(pSQLiteDatabase);
        new ViewedTicketInfoTable().onCreate(pSQLiteDatabase);
        new StampCoordinatesTable().onCreate(pSQLiteDatabase);
        new StampGroupRelationsTable().onCreate(pSQLiteDatabase);
        new StampGroupsTable().onCreate(pSQLiteDatabase);
        new StampRelationsTable().onCreate(pSQLiteDatabase);
        new StampsTable().onCreate(pSQLiteDatabase);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase pSQLiteDatabase, final int oldVersion, final int newVersion) {

        // Each table picks for itself which steps apply from oldVersion. SQLiteOpenHelper runs
        // onUpgrade inside one transaction, so a failure in any table undoes the whole upgrade.
        new ArtistTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new BannerTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new TicketTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new UsedTicketInfoTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new TourTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new ConcertTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new ViewedTicketInfoTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new StampCoordinatesTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new StampGroupRelationsTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new StampGroupsTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new StampRelationsTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);
        new StampsTable().onUpgrade(pSQLiteDatabase, oldVersion, newVersion);

        // Runs after every per-table upgrade, and only when upgrading from a version below 3.
        if (oldVersion < AbstractTable.VERSION_V3) {
            String sql = "drop table app_messages";
            pSQLiteDatabase.execSQL(sql);
        }

    }

}
