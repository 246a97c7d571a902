package jp.co.quavovex.ticket.db.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.SparseArray;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;

/**
 * データベースのコンテントプロバイダ
 */
public final class DBProvider extends ContentProvider {

    /**
     * ツアー・公演・チケットを結合して取得するための仮想テーブル名
     */
    public static final String PATH_TICKET_LIST = "view_ticket_list";

    private static final String URI_FORMAT = "content://%s/%s";
    /**
     * Resolved once at class load through TicketApplication, so that string resource must be
     * readable before this class is first used.
     */
    private static final String AUTORITY = TicketApplication.getStringResource(R.string.uri_db_authority);
    /**
     * Maps codes 1 to 13 to names, and each code is also the UriMatcher match value. NO_MATCH (-1)
     * has no entry, so a lookup for it yields null.
     */
    private static final SparseArray<String> TABLES = new SparseArray<>();
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String SQL_DELETE_EXTRANEOUS_CONCERT = "DELETE FROM app_concerts WHERE app_concerts.tour_id NOT IN (SELECT app_tours.item_id FROM app_tours WHERE app_concerts.tour_id = app_tours.item_id);";
    private static final String SQL_DELETE_EXTRANEOUS_TICKET = "DELETE FROM app_tickets WHERE app_tickets.cid NOT IN (SELECT app_concerts.item_id FROM app_concerts WHERE app_tickets.cid = app_concerts.item_id);";

    static {
        TABLES.append(1, "app_banners");
        TABLES.append(2, "app_tickets");
        TABLES.append(3, "used_ticket_info");
        TABLES.append(4, "app_artists");
        TABLES.append(5, "app_concerts");
        TABLES.append(6, "app_tours");
        TABLES.append(7, "view_ticket_info");
        TABLES.append(8, "app_stamp_coordinates");
        TABLES.append(9, "app_stamp_group_relations");
        TABLES.append(10, "app_stamp_groups");
        TABLES.append(11, "app_stamp_relations");
        TABLES.append(12, "app_stamps");
        TABLES.append(13, PATH_TICKET_LIST);

        for (int i = 0; i < TABLES.size(); i++) {
            int key = TABLES.keyAt(i);
            URI_MATCHER.addURI(AUTORITY, TABLES.get(key), key);
        }
    }

    /**
     * AbstractTable.getUri builds its URIs through this method, so writes notify and reads query
     * the same URI.
     */
    public static Uri getUri(final String pTableName) {
        return Uri.parse(String.format(URI_FORMAT, AUTORITY, pTableName));
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(final Uri pUri,
                        final String[] pProjection,
                        final String pSelection,
                        final String[] pSelectionArgs,
                        final String pSortOrder) {

        String lTableName = TABLES.get(URI_MATCHER.match(pUri), null);
        if (lTableName == null) {
            throw new SQLException("Table not found : " + pUri.toString());
        }

        Cursor lCursor;

        // The ticket-list path ignores pProjection and pSortOrder and uses the join's own columns
        // and order.
        if (lTableName.equals(PATH_TICKET_LIST)) {
            lCursor = queryForTicketList(pSelection, pSelectionArgs);
        } else {
            // UriMatcher ignores the query string, so ?limit=10 still matches and caps the result
            // at 10 rows. Without the parameter the limit is null and no LIMIT clause is added.
            String lLimit = pUri.getQueryParameter("limit");
            SQLiteDatabase sqLiteDatabase = DBOpenHelper.getInstance(getContext()).getReadableDatabase();
            lCursor = sqLiteDatabase.query(lTableName, pProjection, pSelection, pSelectionArgs, null, null, pSortOrder, lLimit);
        }

        if (lCursor != null) {
            // Registering the URI lets observers of it, such as CursorLoader, requery on
            // notifyChange.
            lCursor.setNotificationUri(getContext().getContentResolver(), pUri);
        }
        return lCursor;
    }

    @Override
    public String getType(final Uri pUri) {
        return null;
    }

    @Override
    public Uri insert(final Uri pUri, final ContentValues pContentValues) {
        return null;
    }

    @Override
    public int update(final Uri pUri,
                      final ContentValues pContentValues,
                      final String pSelection,
                      final String[] pSelectionArgs) {

        String lTableName = TABLES.get(URI_MATCHER.match(pUri), null);
        if (lTableName == null) {
            throw new SQLException("Table not found : " + pUri.toString());
        }

        int lUpdatedCount;
        DBOpenHelper lOpenHelper = DBOpenHelper.getInstance(getContext());
        SQLiteDatabase lSQLiteDatabase = lOpenHelper.getWritableDatabase();
        // Observers are notified only when at least one row changed.
        lUpdatedCount = lSQLiteDatabase.update(lTableName, pContentValues, pSelection, pSelectionArgs);
        if (lUpdatedCount > 0) {
            getContext().getContentResolver().notifyChange(pUri, null);
        }

        return lUpdatedCount;
    }

    @Override
    public int delete(final Uri pUri, final String pSelection, final String[] pSelectionArgs) {
        String lTableName = TABLES.get(URI_MATCHER.match(pUri), null);
        if (lTableName == null) {
            throw new SQLException("Table not found : " + pUri.toString());
        }

        int lDeletedCount;
        DBOpenHelper lOpenHelper = DBOpenHelper.getInstance(getContext());
        SQLiteDatabase lSQLiteDatabase = lOpenHelper.getWritableDatabase();
        lDeletedCount = lSQLiteDatabase.delete(lTableName, pSelection, pSelectionArgs);
        if (lDeletedCount > 0) {
            getContext().getContentResolver().notifyChange(pUri, null);
        }
        return lDeletedCount;
    }

    /**
     * Clears every mapped name except the ticket-list path, without resetting AUTOINCREMENT or
     * notifying observers.
     */
    public static void truncate(final Context pContext) {
        DBOpenHelper lOpenHelper = DBOpenHelper.getInstance(pContext);
        SQLiteDatabase lSQLiteDatabase = lOpenHelper.getReadableDatabase();

        for (int i = 0; i < TABLES.size(); i++) {
            int key = TABLES.keyAt(i);
            // view_ticket_list is not a stored table, so it is skipped.
            if (!PATH_TICKET_LIST.equals(TABLES.get(key))) {
                lSQLiteDatabase.delete(TABLES.get(key), null, null);
            }
        }
    }

    public static void clearExtraneousContents(final SQLiteDatabase pSQLiteDatabase) {
        pSQLiteDatabase.execSQL(SQL_DELETE_EXTRANEOUS_CONCERT);
        // The concert cleanup runs first, so tickets belonging to the concerts it just removed are
        // deleted by the second statement too.
        pSQLiteDatabase.execSQL(SQL_DELETE_EXTRANEOUS_TICKET);
    }

    /**
     * The inner joins keep only tours that have a concert which itself has a ticket. Grouping by
     * c.tour_id gives one row per tour with only the tour's columns. Rows are ordered by
     * list_index, and within equal list_index the tour whose latest concert end_date is later
     * comes first. Callers can refer to the aliases t, c and tk in pSelection.
     */
    private Cursor queryForTicketList(final String pSelection, final String[] pSelectionArgs) {
        StringBuilder lBuffer = new StringBuilder();
        lBuffer.append("app_tours").append(" AS t ");
        lBuffer.append("INNER JOIN ").append("app_concerts").append(" AS c ");
        lBuffer.append("ON (t.").append("item_id").append(" = ");
        lBuffer.append("c.").append("tour_id").append(") ");
        lBuffer.append("INNER JOIN ").append("app_tickets").append(" AS tk ");
        lBuffer.append("ON (c.").append("item_id").append(" = ");
        lBuffer.append("tk.").append("cid").append(")");

        String[] lColumns = new String[] { "t.*" };
        String lGroupBy = "c.tour_id";
        String lSortOrder = "t.list_index ASC, MAX(c.end_date) DESC";

        SQLiteDatabase lSQLiteDatabase = DBOpenHelper.getInstance(getContext()).getReadableDatabase();
        return lSQLiteDatabase.query(lBuffer.toString(), lColumns, pSelection, pSelectionArgs, lGroupBy, null, lSortOrder, null);
    }
}
