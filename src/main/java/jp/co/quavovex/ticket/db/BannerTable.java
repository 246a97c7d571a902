/*
 * Maps Banner models to rows of app_banners and back, storing the image URL, link URL, link type
 * and artist id as text beside item_id. createContentValues is the write side and createModel the
 * read side, and both must agree with the column order in getColumnInfo.
 */
package jp.co.quavovex.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.co.quavovex.ticket.db.base.AbstractTable;
import jp.co.quavovex.ticket.model.Banner;

public class BannerTable extends AbstractTable<Banner> {

	public static final String TABLE_NAME = "app_banners";

	// columns
	private static final String COL_IMAGE_URL = "image_url";
	private static final String COL_LINK_URL = "link_url";
	private static final String COL_LINK_TYPE = "link_type";
	public static final String COL_ARTIST_ID = "artist_id";

	// index
	private static final int IDX_IMAGE_URL = 2;
	private static final int IDX_LINK_URL = 3;
	private static final int IDX_LINK_TYPE = 4;
	private static final int IDX_ARTIST_ID = 5;


	public BannerTable() {
		super(TABLE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// Below VERSION_V3_R2 the table is dropped and rebuilt, so every stored banner is
		// discarded. Newer versions keep the table and its rows.
		if (oldVersion < VERSION_V3_R2) {
			drop(database);
			onCreate(database);
		}
	}

	@Override
	protected ContentValues createContentValues(Banner banner) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("item_id", banner.getItemId());
		contentValues.put(COL_IMAGE_URL, banner.getImageUrl());
		contentValues.put(COL_LINK_URL, banner.getLinkUrl());
		contentValues.put(COL_LINK_TYPE, banner.getLinkType());
		contentValues.put(COL_ARTIST_ID, banner.getArtistId());


		return contentValues;
	}

	@Override
	public LinkedHashMap<String, String> getColumnInfo() {

		LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
		columnInfo.put(COL_IMAGE_URL, "TEXT");
		columnInfo.put(COL_LINK_URL, "TEXT");
		columnInfo.put(COL_LINK_TYPE, "TEXT");
		columnInfo.put(COL_ARTIST_ID, "TEXT");

		return columnInfo;
	}

	@Override
	public Banner createModel(Cursor cursor) {

		return new Banner(
			cursor.getLong(IDX_ID),
			cursor.getString(IDX_ITEM_ID),
			cursor.getString(IDX_IMAGE_URL),
			cursor.getString(IDX_LINK_URL),
			cursor.getString(IDX_LINK_TYPE),
			cursor.getString(IDX_ARTIST_ID));
	}
}
