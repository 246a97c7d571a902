package jp.co.quavovex.ticket.model;

/**
 * 閲覧済みチケット情報管理用クラス
 *
 */
public class ViewedTicketInfo extends AbstractModel {

	/** チケットID */
	private String mTicketId;
	/** 閲覧日 */
	private long mTime;

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 * 			ID
	 * @param ticketId
	 * 			チケットID
	 * @param time
	 * 			閲覧日
	 */
	public ViewedTicketInfo(long id, String ticketId, long time) {
		// The ticket id is also passed to the base constructor as its second argument, so both
		// copies hold the same value.
		super(id, ticketId);
		mTicketId = ticketId;
		mTime = time;
	}
	
	/**
	 * チケットID取得
	 * @return チケットID
	 */
	public String getTicketId() {
		return mTicketId;
	}

	/**
	 * 閲覧日取得
	 * @return 閲覧日
	 */
	public long getTime() {
		return mTime;
	}
}
