package jp.co.quavovex.ticket.model;

/**
 * 入場済みチケット情報管理用クラス
 *
 */
public class UsedTicketInfo extends AbstractModel {

	/**
	 * The same ticket id is also passed to the base constructor, so both copies hold the same
	 * value.
	 */
	private String mTicketId;
	/** 入場日時 */
	private long mConsumedAt;
	
	/**
	 * Records when an entry was cancelled; a value of 0 means not set only if the callers keep
	 * that convention.
	 */
	private long mCancelledAt;
	
	/**
	 * Location defaults to 0,0 until a setter runs, so a 0,0 pair cannot tell a missing fix apart
	 * from a real one.
	 */
	private double mLatitude = 0;
	
	private double mLongitude = 0;

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 * 			ID
	 * @param ticketId
	 * 			チケットID
	 * @param consumedAt
	 * 			入場日時
	 * @param cancelledAt
	 * 			取り消し日時
	 */
	public UsedTicketInfo(long id, String ticketId, long consumedAt, long cancelledAt) {
		super(id, ticketId);
		mTicketId = ticketId;
		mConsumedAt = consumedAt;
		mCancelledAt = cancelledAt;
	}
	
	/**
	 * チケットID取得
	 * @return チケットID
	 */
	public String getTicketId() {
		return mTicketId;
	}

	/**
	 * 入場日時取得
	 * 
	 * @return 入場日時
	 */
	public long getConsumedAt() {
		return mConsumedAt;
	}

	/**
	 * 入場日時設定
	 * 
	 * @param consumedAt 入場日時
	 */
	public void setConsumedAt(long consumedAt) {
		this.mConsumedAt = consumedAt;
	}

	/**
	 * 取り消し日時取得
	 * 
	 * @return 取り消し日時
	 */
	public long getCancelledAt() {
		return mCancelledAt;
	}

	/**
	 * 取り消し日時設定
	 * 
	 * @param cancelledAt 取り消し日時
	 */
	public void setCancelledAt(long cancelledAt) {
		this.mCancelledAt = cancelledAt;
	}

	/**
	 * 緯度取得
	 * 
	 * @return 緯度
	 */
	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * 緯度設定
	 * 
	 * @param latitude 緯度
	 */
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	/**
	 * 経度取得
	 * 
	 * @return 経度
	 */
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * 経度設定
	 * 
	 * @param longitude 経度
	 */
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
}
