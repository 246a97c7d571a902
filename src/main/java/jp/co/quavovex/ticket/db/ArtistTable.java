/*
 * Maps Artist models to rows of app_artists and back. createContentValues writes item_id and four
 * text columns, getColumnInfo lists the columns this class adds, and createModel rebuilds an
 * Artist by reading cursor columns by position.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.model.Artist;

public class ArtistTable extends AbstractTable<Artist> {


	public static final String TABLE_NAME = "app_artists";

	// columns
	private static final String COL_NAME = "name";
	private static final String COL_KANA = "name_kana";
	private static final String COL_DETAIL_URL = "detail_url";
	private static final String COL_THUMBNAIL_URL = "thumbnail_url";

	public static final String SORT_ORDER = COL_KANA;

	/**
	 * Positions start at 2 because createModel reads position 0 as the row id and position 1 as
	 * item_id. Positions 2 to 5 follow the order in which getColumnInfo inserts the columns, so
	 * reordering one side means changing the other.
	 */
	private static final int IDX_NAME = 2;
	private static final int IDX_KANA = 3;
	private static final int IDX_DETAIL_URL = 4;
	private static final int IDX_THUMBNAIL_URL = 5;

	public ArtistTable() {
		super(TABLE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The table is created only when upgrading from a version below 3, and no drop happens
		// first. Upgrades from version 3 or later leave the table untouched.
		if (oldVersion < 3) {
			onCreate(db);
		}
	}

	@Override
	protected ContentValues createContentValues(Artist artist) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", artist.getItemId());
		contentValues.put(COL_NAME, artist.getName());
		contentValues.put(COL_KANA, artist.getKana());
		contentValues.put(COL_DETAIL_URL, artist.getDetailUrl());
		contentValues.put(COL_THUMBNAIL_URL, artist.getThumbnailUrl());

		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_NAME, "TEXT");
		columnInfo.put(COL_KANA, "TEXT");
		columnInfo.put(COL_DETAIL_URL, "TEXT");
		columnInfo.put(COL_THUMBNAIL_URL, "TEXT");

		return columnInfo;
	}

	@Override
	public Artist createModel(Cursor cursor) {
		return new Artist(
			cursor.getLong(0),
			cursor.getString(1),
			cursor.getString(IDX_NAME),
			cursor.getString(IDX_KANA),
			cursor.getString(IDX_DETAIL_URL),
			cursor.getString(IDX_THUMBNAIL_URL));
	}

}
