/*
 * Holds one tour, with its ID, title, artist, future/past flag, distribution end and opponent
 * fields mapped from JSON keys by Gson annotations. mUpdateTime and mListIndex carry no annotation
 * and are set through the constructor and their setters, letting the app keep a refresh time and a
 * list position alongside the server data. getItemId exposes the tour ID as the record's item ID.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class Tour extends AbstractModel {

	/** 興行ID */
	@SerializedName("tour_id")
	private String mTourId;

	/** 興行名 */
	@SerializedName("title")
	private String mTitle;

	/** アーティストID */
	@SerializedName("artist_id")
	private String mArtistId;

	/** アーティスト名 */
	@SerializedName("artist_name")
	private String mArtistName;

	/** 	1: 今後の興行 0: 過去の興行  */
	@SerializedName("default_flag")
	private int mIsFuture;

	/** 配布終了日 */
	@SerializedName("distribution_end")
	private long mDistributionEnd;

	/** 更新時間 */
	private long mUpdateTime;
	private int mListIndex;

	@SerializedName("opponent_name")
	private String mOpponentName;
	@SerializedName("opponent_id")
	private String mOpponentId;
	/**
	 * コンストラクタ
	 */
	public Tour(long id, String tourId, String title, String artistId, String artistName, int isFuture, long distributionEnd,
			long updateTime, int listIndex, String opponent_name, String opponent_id){
		// Passes null for the base class's second argument; getItemId returns mTourId instead.
		super(id , null);
		mTourId = tourId;
		mTitle = title;
		mArtistId = artistId;
		mArtistName = artistName;
		mIsFuture = isFuture;
		mDistributionEnd = distributionEnd;
		mUpdateTime = updateTime;
		mListIndex = listIndex;
		mOpponentName = opponent_name;
		mOpponentId = opponent_id;
	}

	@Override
	public String getItemId() {
		return mTourId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtistId() {
		return mArtistId;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public int getIsFuture(){
		return mIsFuture;
	}

	public long getDistributionEnd() {
		return mDistributionEnd;
	}
	
	public long getUpdateTime() {
		return mUpdateTime;
	}
	
	public int getListIndex() {
		return mListIndex;
	}


	/**
	 * 更新日時をセット
	 * 
	 * @param time
	 *            更新日時(ミリ秒)
	 */
	public void setUpdateTime(long time) {
		mUpdateTime = time;
	}

	public void setListIndex(int listIndex) {
		mListIndex = listIndex;
	}

	/**
	 * Only 1 marks a future tour; 0 or any other value, such as 2, counts as past.
	 */
	public boolean isFuture() {
		// 1:今後の興行
		return mIsFuture == 1;
	}

	public String getmOpponentId() {
		return mOpponentId;
	}

	public void setmOpponentId(String mOpponentId) {
		this.mOpponentId = mOpponentId;
	}

	public String getOpponentName() {
		return mOpponentName;
	}
}
