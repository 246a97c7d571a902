/*
 * Represents one ticket record and answers display and permission questions from its integer
 * flags. Its fields are filled either from JSON by Gson, using the annotated key names, or through
 * the long positional constructor. Predicates such as isEnable, canDistribute and canStamp combine
 * the distribution status, rights flag, auction level, consumption status and trade flags without
 * touching storage. Methods taking a Context also read outside state: PreferenceHelper supplies
 * the device's T-guard ID for the ownership checks, ConcertTable supplies the concert used to test
 * whether it has ended, and TicketTable resolves tickets sharing a ticket relation ID. Among the
 * fields, only the local image timestamp, stamp status, consumed time, distribution session ID and
 * stamp number have mutators.
 */
package jp.co.quavovex.ticket.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * チケット情報クラス
 *
 */
public class Ticket extends AbstractModel {

    /**
	 * 配信状態
	 */
	public static final int STATE_DISTRIBUTE_NONE = 0;
	/**
	 * Values of mDistributionStatus are 0 for none, 1 for distributing and 2 for distributed. Any
	 * other value makes isDistributing, isSentTicket, isReceivedTicket and
	 * isDistributeStatusEnable all false.
	 */
	public static final int STATE_DISTRIBUTING = 1;
	public static final int STATE_DISTRIBUTED = 2;
	
	/**
	 * These levels are compared against mAuctionLevel. Levels 110 and 200 allow distribution in
	 * canDistribute, levels 300 to 500 drive getUserImageType, and level 400 drives
	 * neededToShowApplicantsName.
	 */
	private static final int AUCTION_LEVEL_110 = 110;

	private static final int AUCTION_LEVEL_2 = 200;
	private static final int AUCTION_LEVEL_3 = 300;
	private static final int AUCTION_LEVEL_4 = 400;
	private static final int AUCTION_LEVEL_5 = 500;
	/**
	 * These are the values of mStatus. canStamp needs 0 and isStamped needs 1, and setStamped only
	 * ever writes one of these two.
	 */
	private static final int CONSUMPTION_STATUS_NOT_STAMPED = 0;
	private static final int CONSUMPTION_STATUS_STAMPED = 1;
	/** チケット管理サービスID */
	@SerializedName("tkid")
	private String mTicketId;
	/** 公演ID */
	@SerializedName("cid")
	private String mCId;

	/** T-guard ID */
	@SerializedName("tguard_id")
	private String mTguardId;

	/** ユーザー名 */
	@SerializedName("username")
	private String mUserName;

	/** 画像表示用名前 */
	@SerializedName("ownername")
	private String mOwnerName;

	/** 座席種別 */
	@SerializedName("seat")
	private String mSeat;

	/** 座席案内 */
	@SerializedName("guidance")
	private String mGuidance;

	/** スタンプステータス */
	@SerializedName("consumption_status")
	private int mStatus;

	/** オークションレベル */
	@SerializedName("auction_level")
	private int mAuctionLevel;

	/** 枝番 */
	@SerializedName("branch_no")
	private int mBranchNo;

	/** 注文番号 */
	@SerializedName("order_no")
	private String mOrderNo;

	/** 権利者フラグ **/
	@SerializedName("kenri_flg")
	private int mKenriFlag;

	/** チケット本人画像表示フラグ */
	@SerializedName("checks_app_image")
	private int mChecksAppImage;

	/** 配布有効ステータス */
	@SerializedName("distribution_enabled")
	private int mDistributionEnabled;

	/** 配布の有効期限 */
	@SerializedName("ticket_distributions_expiredAt")
	private long mDistributionExpiredAt;

	/** 配布セッションID */
	@SerializedName("ticket_distributions_sessionId")
	private String mDistributionSessionId;

	/** 配布ステータス */
	@SerializedName("ticket_distributions_status")
	private int mDistributionStatus;
	/** 配布タイプ */
	@SerializedName("ticket_distributions_type")
	private int mDistributionType;
	/** 同時入場 */
	@SerializedName("is_simultaneous_entering")
	private int mIsSimultaneousEntering;
	/** 鑑賞用ユーザー画像URL */
	@SerializedName("ticketbg_url")
	private String mBgUrl;
	/** 画像ファイルのパス */
	private String mBgLocalUrl;

	/** 画像更新日時 */
	@SerializedName("ticketbg_updated_at")
	private long mBgUpdatedAt;

	/** 画像ファイル更新日時 */
	private long mBgLocalUpdatedAt;

	/** NEW判定 */
	@SerializedName("is_new")
	private int mIsNew;

	/** 取引選択 */
	@SerializedName("is_trade_selected")
	private int mTradeSelected;

	/** 申し込み端末T-guardID */
	@SerializedName("applicant_tguard_id")
	private String mApplicantTguardId;

	/** 申し込み端末チケットログインフラグ */
	@SerializedName("is_ticket_appli_login")
	private int mTicketAppliLogin;

	/** 取引中 */
	@SerializedName("is_trading")
	private int mTrading;

	/** 取引折り返し */
	@SerializedName("is_trade_return")
	private int mTradeReturn;

	/** 取引グループ */
	@SerializedName("trade_group_id")
	private int mTradeGroupId;

	/** 入場した日時 */
	@SerializedName("consumed_at")
	private long mConsumedAt;

	/** 座席種別 */
	@SerializedName("seat_type")
	private String mSeatType;
	
	/** 座席情報 上段 */
	@SerializedName("seat_info")
	private String mSeatInfo;
	
	/** 座席情報 数字 */
	@SerializedName("seat_no")
	private String mSeatno;

	/** 電子チケット取得型 */
	@SerializedName("is_eticket")
	private int mIsETicket;

	/** チケットNO */
	@SerializedName("ticket_no")
	private long mTicketNo;

	/** 電話番号 */
	@SerializedName("tel")
	private String mTel;
	
	/** 商品棟情報 上段 */
	@SerializedName("seat_info_top")
	private String mSeatInfoTop;
	
	/** 商品棟情報 下段 */
	@SerializedName("seat_info_bottom")
	private String mSeatInfoBottom;
	
	/** 座席コード */
	@SerializedName("seat_code")
	private String mSeatCode;

	/** スペシャルチケット */
	@SerializedName("is_special_ticket")
	private int mIsSpecialTicket;
	
	/** 購入チケットNO */
	@SerializedName("kounyuu_ticket_no")
	private String mKounyuuTicketNo;
	
	/** チケットリレーションID */
	@SerializedName("ticket_relation_id")
	private String mTicketRelationId;
	
	/** スタンプNo */
	@SerializedName("stamp_no")
	private String mStampNo;
	
	/**
	 * 画像区分
	 */
	public enum ImageType {

		/** 画像なし */
		NONE,

		/** 所有者画像 */
		ORIGINAL,
		
		/** 申し込み者画像(シルエット画像) */
		APPLICANT_SILHOUETTE,
		
		/** 申し込み者画像 */
		APPLICANT
	}

	/**
	 * This is the result of getTradingState, chosen from the trade-return and trade-selected
	 * flags.
	 */
	public enum TradingState {
		/** 取引予定 */
		PREPARATION,

		/** 取引中 */
		DOING,

		/** なし */
		NONE
	}

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            ID
	 * @param ticketId
	 *            チケット管理サービスID
	 * @param cId
	 *            公演ID
	 * @param tguardId
	 *            T-guard ID
	 * @param userName
	 *            ユーザー名
	 * @param ownerName
	 *            ownername
	 * @param seat
	 *            座席種別
	 * @param guidance
	 *            座席案内
	 * @param status
	 *            入場完了済
	 * @param auctionLevel
	 *            オークションレベル
	 * @param branchNo
	 *            枝番
	 * @param orderNo
	 *            注文番号
	 * @param kenriFlag
	 *            権利者フラグ
	 * @param checksAppImage
	 *            チケット本人画像表示
	 * @param distributionEnabled
	 *            配布有効ステータス
	 * @param distributionExpiredAt
	 *            配布の有効期限
	 * @param distributionSessionId
	 *            配布セッションID
	 * @param distributionStatus
	 *            配布ステータス
	 * @param distributionType
	 *            配布タイプ
	 * @param isSimultaneousEntering
	 *            同時入場フラグ
	 * @param bgUrl
	 *            鑑賞用ユーザー画像
	 * @param bgUpdatedAt
	 *            画像更新日時
	 * @param isNew
	 *            NEW判定
	 */
	public Ticket(long id, String ticketId, String cId, String tguardId,
			String userName, String ownerName, String seat, String guidance,
			int status, int auctionLevel, int branchNo, String orderNo,
			int kenriFlag, int checksAppImage, int distributionEnabled,
			long distributionExpiredAt, String distributionSessionId,
			int distributionStatus, int distributionType, int isSimultaneousEntering, String bgUrl,
			String bgLocalUrl, long bgUpdatedAt, long bgLocalUpdatedAt,
			int isNew,
			int tradeSelected, String applicantTguardId, int ticketAppliLogin,
			int trading, int tradeReturn, int tradeGroupId, long consumedAt,String seatType,String seatInfo,String seatno, int isETicket,long ticketNo, String tel,
			String seat_info_top, String seat_info_bottom, String seat_code, int is_special_ticket, String kounyuu_ticket_no, String ticketRelationId,
			String stampNo) {
		// Passes null for the base class's second argument; this class's getItemId returns
		// mTicketId.
		super(id, null);
		this.mTicketId = ticketId;
		this.mCId = cId;
		this.mTguardId = tguardId;
		this.mUserName = userName;
		this.mOwnerName = ownerName;
		this.mSeat = seat;
		this.mGuidance = guidance;
		this.mStatus = status;
		this.mAuctionLevel = auctionLevel;
		this.mBranchNo = branchNo;
		this.mOrderNo = orderNo;
		this.mKenriFlag = kenriFlag;
		this.mChecksAppImage = checksAppImage;
		this.mDistributionEnabled = distributionEnabled;
		this.mDistributionExpiredAt = distributionExpiredAt;
		this.mDistributionSessionId = distributionSessionId;
		this.mDistributionStatus = distributionStatus;
		this.mDistributionType = distributionType;
		this.mIsSimultaneousEntering = isSimultaneousEntering;
		this.mBgUrl = bgUrl;
		this.mBgLocalUrl = bgLocalUrl;
		this.mBgUpdatedAt = bgUpdatedAt;
		this.mBgLocalUpdatedAt = bgLocalUpdatedAt;
		this.mIsNew = isNew;
		this.mTradeSelected = tradeSelected;
		this.mApplicantTguardId = applicantTguardId;
		this.mTicketAppliLogin = ticketAppliLogin;
		this.mTrading = trading;
		this.mTradeReturn = tradeReturn;
		this.mTradeGroupId = tradeGroupId;
		// Stored as given, without the milliseconds-to-seconds division that setConsumedAt
		// applies.
		this.mConsumedAt = consumedAt;
		this.mSeatType = seatType;
		this.mSeatInfo = seatInfo;
		this.mSeatno = seatno;
		this.mIsETicket = isETicket;
		this.mTicketNo = ticketNo;
		this.mTel = tel;
		this.mSeatInfoTop = seat_info_top;
		this.mSeatInfoBottom = seat_info_bottom;
		this.mSeatCode = seat_code;
		this.mIsSpecialTicket = is_special_ticket;
		this.mKounyuuTicketNo = kounyuu_ticket_no;
		this.mTicketRelationId = ticketRelationId;
		this.mStampNo = stampNo;
	}

	/**
	 * The ticket management service ID, read from JSON key tkid, serves as the item ID.
	 */
	@Override
	public String getItemId() {
		return mTicketId;
	}

	public String getCId() {
		return mCId;
	}

	public String getTguardId() {
		return mTguardId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public String getSeat() {
		return mSeat;
	}

	public String getGuidance() {
		return mGuidance;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getAuctionLevel() {
		return mAuctionLevel;
	}
	
	public int getBranchNo() {
		return mBranchNo;
	}

	public String getOrderNo() {
		return mOrderNo;
	}

	public int getKenriFlag() {
		return mKenriFlag;
	}

	public int getDistributionEnabled() {
		return mDistributionEnabled;
	}
	public long getDistributionExpiredAt() {
		return mDistributionExpiredAt;
	}
	/**
	 * チケットリレーションIDで、ベースチケットを取得し、配布有効期限を返す
	 * 
	 * @param context
	 * @param ticketRelationId
	 * @return 配布有効期限。チケットが存在しない場合は0
	 */
	public long getDistributionExpiredAtByTicketRelationId(Context context, String ticketRelationId){
		// The result depends only on the arguments, not on this ticket's fields. The first row of
		// the returned list is treated as the base ticket, and its expiry is returned.
		TicketTable ticketTable = new TicketTable();
		List<Ticket> tickets = ticketTable.getTicketsByTicketRelationId(context, ticketRelationId);
		// A null or empty list, meaning no ticket carries that relation ID, gives 0.
		if(tickets != null && !tickets.isEmpty()){
			Ticket baseTicket = tickets.get(0);
			return baseTicket.getDistributionExpiredAt();
		}else{
			return 0;
		}
	}

	public String getDistributionSessionId() {
		return mDistributionSessionId;
	}

	public int getDistributionStatus() {
		return mDistributionStatus;
	}
	
	public int getDistributionType() {
		return mDistributionType;
	}
	
	public int getSimultaneousEntering() {
		return mIsSimultaneousEntering;
	}

	public int getChecksAppImage() {
		return mChecksAppImage;
	}

	/**
	 * Any nonzero flag counts as set, unlike getIsNew, which accepts only 1.
	 */
	public boolean isChecksAppImage() {
		return (mChecksAppImage != 0);
	}

	public String getBgUrl() {
		return mBgUrl;
	}

	public String getBgLocalUrl() {
		return mBgLocalUrl;
	}

	public long getBgUpdatedAt() {
		return mBgUpdatedAt;
	}

	public long getBgLocalUpdatedAt() {
		return mBgLocalUpdatedAt;
	}

	public boolean needBgUpdate() {
		// If either URL is null, the image is reported as current.
		if (mBgLocalUrl == null || mBgUrl == null) {
			return false;
		}
		// An update is needed when the local path string differs from the remote URL or the local
		// timestamp lags behind. For example, with equal strings, local time 100 and remote time
		// 200, the result is true; after setImageUpdated copies 200 across, it becomes false.
		boolean isChange = !mBgLocalUrl.equals(mBgUrl);
		boolean isNew = mBgLocalUpdatedAt < mBgUpdatedAt;
		return isChange || isNew;
	}

	/**
	 * 画像の更新済み設定
	 */
	public void setImageUpdated() {
		// Marks the current remote timestamp as applied, so needBgUpdate turns false while the two
		// URL strings still match.
		mBgLocalUpdatedAt = mBgUpdatedAt;
	}

	/**
	 * Only the exact value 1 counts as new; for example, 2 returns false.
	 */
	public boolean getIsNew() {
		return (mIsNew == 1);
	}

	/**
	 * チケット配布ボタンの表示状態を返す
	 * @return 
	 *  true:活性
	 *  false:非活性
	 */
	public boolean canDistribute() {
		// The button is enabled only for a ticket that is not distributing, not sent, not in trade
		// return and not received from someone else.
		if (isEnable() && !isReceivedTicket()) {
			// Among those tickets, only auction levels 200 and 110 qualify, and a special ticket
			// never does; level 300, for example, returns false.
			if ((mAuctionLevel == AUCTION_LEVEL_2
					|| mAuctionLevel == AUCTION_LEVEL_110) && !isSpecialTicket()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * チケットのステータスにより配布可能かを返す
	 * チケットリレーションIDからbaseな子チケットを割り出し、スタンプ有無から配布可能を判定する
	 * 
	 * @return
	 *  true:配布可能
	 *  false:配布不可
	 */
	public boolean canDistributeBySubTicketState(Context context) {
		TicketTable ticketTable = new TicketTable();
		// True when the table reports no stamped sub-ticket under this ticket's relation ID, so a
		// single stamped sibling blocks distribution.
		return !ticketTable.hasStampedSubTicketByTicketRelationId(context, this.mTicketRelationId);
	}

	/**
	 * 配布・返送ボタンを有効にするかどうかの判定
	 * 
	 * @return 有効時：true
	 */
	public boolean isEnable() {
		// Gates distribution, return and stamping. The trade-selected and trading flags on their
		// own do not disable it.
		return (!isDistributing() && !isSentTicket() && !isTradeReturn());
	}

	public boolean isDistributing() {
		return mDistributionStatus == STATE_DISTRIBUTING;
	}
	public boolean isSentTicket() {
		// Distributed with rights flag 0 means the ticket was sent away, while the same status
		// with flag 1 is a received ticket. Any other flag value matches neither case.
		return mDistributionStatus == STATE_DISTRIBUTED && mKenriFlag == 0;
	}
	public boolean isReceivedTicket() {
		return mDistributionStatus == STATE_DISTRIBUTED && mKenriFlag == 1;
	}

	public boolean canStamp(){
		// For example, a received ticket (status 2, flag 1) with no trade return and mStatus 0 can
		// be stamped. A sent ticket cannot be stamped, whatever its mStatus.
		return isEnable() && mStatus == CONSUMPTION_STATUS_NOT_STAMPED;
	}

	public boolean isStamped(){
		return (mStatus == CONSUMPTION_STATUS_STAMPED);
	}

	public void setStamped(boolean isStamped){
		// Collapses the status to 0 or 1, so any other server value is overwritten.
		mStatus = isStamped ? CONSUMPTION_STATUS_STAMPED:CONSUMPTION_STATUS_NOT_STAMPED; 
	}

	/**
	 * 未配布、または受け取った配布済チケットか否かの判定
	 */
	public boolean isDistributeStatusEnable() {
		// A distributing ticket (1), a sent ticket and any unknown status value all yield false.
		switch (getDistributionStatus()) {
		// 未配布
		case STATE_DISTRIBUTE_NONE:
			return true;
			// 配布済
		case STATE_DISTRIBUTED:{
			// 受け取ったチケットのみ有効
			if (isReceivedTicket()) {
				return true;
			} else {
				return false;
			}
		}
		default:
			return false;
		}
	}

	/**
	 * 公演情報を取得する
	 * 
	 * @return 公演情報
	 */
	public Concert getConcert(Context context) {
		ConcertTable concertTable = new ConcertTable();
		// The result may be null when no concert matches.
		return concertTable.getByItemId(context, getCId());

	}

	/**
	 * チケット本人画像表示フラグ表示可否を返す 
	 * 公演情報をDBから取得した上で判定を行う
	 * 
	 * @param context コンテキスト
	 * @return true：表示可、false：表示不可
	 */
	public boolean canShowUserImage(Context context) {
		// The concert is read from ConcertTable on each call, up to twice here. A missing concert,
		// or one whose day interval equals CONCERT_DATE_STATE_END, hides the image even when the
		// flag is set.
		if (!isChecksAppImage()) {			
			// 本人画像表示フラグがない場合
			return false;
		} else if (getConcert(context) == null || getConcert(context).
				getDayIntervalSinceDate(new Date())
				== Concert.CONCERT_DATE_STATE_END) {
			// 公演終了の場合
			return false;
		}
		return true;
	}

	public int getTradeSelected() {
		return mTradeSelected;
	}

	public String getApplicantTGuardId() {
		return mApplicantTguardId;
	}

	public int getTicketAppliLogin() {
		return mTicketAppliLogin;
	}

	public int getTrading() {
		return mTrading;
	}

	public int getTradeReturn() {
		return mTradeReturn;
	}

	public int getTradeGroupId() {
		return mTradeGroupId;
	}

	/**
	 * Any nonzero value counts as true, both here and in the two trade predicates below.
	 */
	public boolean isTradeSelected() {
		return (getTradeSelected() != 0);
	}

	public boolean isTrading() {
		return (getTrading() != 0);
	}

	public boolean isTradeReturn() {
		return (getTradeReturn() != 0);
	}

	/**
	 * 所有者のチケットか判定する。
	 * ログイン時に登録したTGuardIdが、チケットのTGuardIdと申し込み端末のTGuardIdの両方と一致する場合に所有者とする。
	 */
	public boolean isOwnedTicket(Context context) {
		// The three ownership predicates are mutually exclusive for a given stored ID: both
		// ticket-side IDs match, only the applicant ID matches, or only the ticket ID matches. A
		// null ticket-side ID, or no stored ID, makes all three false.
		String tguardId = PreferenceHelper.getTguardId(context);
		return mTguardId != null && mApplicantTguardId != null && mTguardId.equals(tguardId) && mApplicantTguardId.equals(tguardId);
	}
	
	/**
	 * 自分が申し込んだチケットが他の端末にあるか判定する。
	 * ログイン時に登録したTGuardIdが、申し込み端末のTGuardIdとのみ一致する場合にtrue。
	 */
	public boolean isApplicantsTicketOnOwnedDevice(Context context) {
		String tguardId = PreferenceHelper.getTguardId(context);
		// For example, stored ID A, ticket ID B and applicant ID A give true here and false in the
		// other two predicates.
		return mTguardId != null && mApplicantTguardId != null && !mTguardId.equals(tguardId) && mApplicantTguardId.equals(tguardId);
	}
	
	/**
	 * 他の申し込み者のチケットが自分の端末にあるか判定する。
	 * ログイン時に登録したTGuardIdが、チケットのTGuardIdとのみ一致する場合にtrue。
	 */
	public boolean isApplicantsTicketOnApplicantsDevice(Context context) {
		String tguardId = PreferenceHelper.getTguardId(context);
		// For example, stored ID A, ticket ID A and applicant ID B give true here.
		return mTguardId != null && mApplicantTguardId != null && mTguardId.equals(tguardId) && !mApplicantTguardId.equals(tguardId);
	}
	
	/**
	 * 申し込み者名の表示有無を判定します。
	 * 	1.申し込み者のチケットが自分の端末にある場合
	 * 	2.所有者のチケットでオークションレベルが400の場合
	 */
	public boolean neededToShowApplicantsName(Context context){
		// Either condition suffices; an owned ticket at any level other than 400 hides the name.
		boolean shouldShow = false;
		if (isApplicantsTicketOnApplicantsDevice(context)){
			shouldShow = true;
		} else if (isOwnedTicket(context) && mAuctionLevel == AUCTION_LEVEL_4){
			shouldShow = true;
		}
		return shouldShow;
	}

	/**
	 * 取引状態を返す。
	 * @return 取引状態
	 */
	public TradingState getTradingState() {
		// Trade return is checked first, so a ticket with both trade-return and trade-selected set
		// reports DOING.
		if (isTradeReturn()) {
			return TradingState.DOING;
		} else if (isTradeSelected()) {
			return TradingState.PREPARATION;
		} else {
			return TradingState.NONE;
		}
	}

	/**
	 * 画像表示種類を返す。
	 * @param context コンテキスト
	 * @return 表示種類
	 */
	public ImageType getUserImageType(Context context) {
		ConcertTable concertTable = new ConcertTable();
		// The concert is fetched once and reused by both concert-dependent checks. A null concert
		// skips both of them, leaving only the silhouette case reachable.
		Concert concert = concertTable.getByItemId(context, this.getCId());
		// 公演終了前で、所有者のチケットのオークションレベルが300～500の場合 又は　申し込み者のチケットのオークションレベルが500の場合
		if (concert != null && concert.getDayIntervalSinceDate(new Date())
				!= Concert.CONCERT_DATE_STATE_END
				&& (isOwnedTicket(context)
				&& (mAuctionLevel >= AUCTION_LEVEL_3
				&& mAuctionLevel <= AUCTION_LEVEL_5)
				|| isApplicantsTicketOnApplicantsDevice(context)
				&& (mAuctionLevel == AUCTION_LEVEL_5))) {
			// Because && binds tighter than ||, this fires before the concert ends for either of
			// two cases: an owned ticket at levels 300 to 500, or another applicant's ticket on
			// this device at exactly 500. For example, an owned ticket at 400 gives ORIGINAL.
			return ImageType.ORIGINAL;
		}
		// 申し込み者のチケットのオークションレベルが300～400（未入場時のみ）の場合
		if (isApplicantsTicketOnOwnedDevice(context)
				&& (mAuctionLevel >= AUCTION_LEVEL_3 && mAuctionLevel <= AUCTION_LEVEL_4) 
				&& (mStatus == CONSUMPTION_STATUS_NOT_STAMPED)) {
			// This case needs no concert and applies only while the ticket is unstamped. For
			// example, this device's applicant ticket held elsewhere at level 300 with mStatus 0
			// returns this value, while mStatus 1 falls through to NONE.
			return ImageType.APPLICANT_SILHOUETTE;
		}
		// 公演終了前で、申し込み者のチケットのオークションレベルが300の場合
		if (concert != null && concert.getDayIntervalSinceDate(new Date())
				!= Concert.CONCERT_DATE_STATE_END
				&& isApplicantsTicketOnApplicantsDevice(context)
				&& (mAuctionLevel == AUCTION_LEVEL_3)) {
			// Another applicant's ticket on this device at level 300 reaches here; at level 400 it
			// matches no rule and gets NONE.
			return ImageType.APPLICANT;
		}
		// Returned for levels such as 110 or 200, and for any ticket whose IDs fit none of the
		// three ownership cases.
		return ImageType.NONE;
	}

	/**
	 * 同時入場判定
	 */
	public boolean isSimultaneousEntering() {
		// Any nonzero flag means simultaneous entry.
		return (getSimultaneousEntering() != 0);
	}

	/**
	 * consumed_at 取得
	 * 
	 * @return consumed_at
	 */
	public long getConsumedAt() {
		return mConsumedAt;
	}

	/**
	 * consumed_at 設定
	 * 
	 * @param consumedAt
	 *            consumed_at ミリ秒（正の値は秒に変換して保持する）
	 */
	public void setConsumedAt(long consumedAt) {
		// Positive input is treated as milliseconds and truncated to seconds, so 1500 becomes 1.
		// Zero and negative values are stored unchanged.
		if (consumedAt > 0) {
			consumedAt = consumedAt / 1000;
		}
		this.mConsumedAt = consumedAt;
	}

	/**
	 * 座席種別取得
	 * 
	 * @return 座席種別
	 */
	public String getSeatType() {
		return mSeatType;
	}
	
	/**
	 * 座席情報取得
	 * 
	 * @return 座席情報
	 */
	public String getSeatInfo() {
		return mSeatInfo;
	}
	
	/**
	 * 座席情報取得
	 * 
	 * @return 座席情報
	 */
	public String getSeatno() {
		return mSeatno;
	}

	/**
	 * 電子チケット取得型
	 * @return int 電子チケット取得型
	 */
	public int getIsETicket() {
		return mIsETicket;
	}

	/**
	 * チケットNO取得型
	 * @return long チケットNO
	 */
	public long getTicketNo() {
		return mTicketNo;
	}

	/**
	 * 電話番号取得
	 * @return 電話番号
	 */
	public String getTel() {
		return mTel;
	}

	public String getSeatInfoTop() {
		return mSeatInfoTop;
	}

	public String getSeatInfoBottom() {
		return mSeatInfoBottom;
	}

	public String getSeatCode() {
		return mSeatCode;
	}

	public boolean isSpecialTicket() {
		return mIsSpecialTicket != 0;
	}

	public String getKounyuuTicketNo() {
		return mKounyuuTicketNo;
	}

	public String getTicketRelationId() {
		return mTicketRelationId;
	}
	/**
	 * 配布セッションID設定
	 */
	public void setDistributionSessionId(String distributionSessionId) {
		this.mDistributionSessionId = distributionSessionId;
	}

	@Override
	public String toString() {
		// Concatenates every field in a fixed order; null strings print as null.
		return "Ticket [mTicketId=" + mTicketId + ", mCId=" + mCId
				+ ", mTguardId=" + mTguardId + ", mUserName=" + mUserName
				+ ", mOwnerName=" + mOwnerName + ", mSeat=" + mSeat
				+ ", mGuidance=" + mGuidance + ", mStatus=" + mStatus
				+ ", mAuctionLevel=" + mAuctionLevel + ", mBranchNo="
				+ mBranchNo + ", mOrderNo=" + mOrderNo + ", mKenriFlag="
				+ mKenriFlag + ", mChecksAppImage=" + mChecksAppImage
				+ ", mDistributionEnabled=" + mDistributionEnabled
				+ ", mDistributionExpiredAt=" + mDistributionExpiredAt
				+ ", mDistributionSessionId=" + mDistributionSessionId
				+ ", mDistributionStatus=" + mDistributionStatus
				+ ", mDistributionType=" + mDistributionType
				+ ", mIsSimultaneousEntering=" + mIsSimultaneousEntering
				+ ", mIsNew=" + mIsNew + ", mBgUrl=" + mBgUrl
				+ ", mBgUpdatedAt=" + mBgUpdatedAt
				+ ", mBgLocalUrl=" + mBgLocalUrl
				+ ", mBgLocalUpdatedAt=" + mBgLocalUpdatedAt
				+ ", mTradeSelected=" + mTradeSelected
				+ ", mApplicantTguardId=" + mApplicantTguardId
				+ ", mTicketAppliLogin=" + mTicketAppliLogin
				+ ", mTrading=" + mTrading
				+ ", mTradeReturn=" + mTradeReturn
				+ ", mTradeGroupId=" + mTradeGroupId
				+ ", mConsumedAt=" + mConsumedAt
				+ ", mSeatType=" + mSeatType
				+ ", mSeatInfo=" + mSeatInfo
				+ ", mSeatno=" + mSeatno
				+ ", mIsETicket=" + mIsETicket
				+ ", mTicketNo=" + mTicketNo
				+ ", mTel=" + mTel
				+ ", mSeatInfoTop=" + mSeatInfoTop
				+ ", mSeatInfoBottom=" + mSeatInfoBottom
				+ ", mIsSpecialTicket=" + mIsSpecialTicket
				+ ", mKounyuuTicketNo=" + mKounyuuTicketNo
				+ ", mSeatCode=" + mSeatCode
				+ ", mTicketRelationId=" + mTicketRelationId
				+ ", mStampNo=" + mStampNo
				+ "]";
	}

	public String getStampNo() {
		return mStampNo;
	}

	public void setStampNo(String mStampNo) {
		// Does not change mStatus, which only setStamped updates.
		this.mStampNo = mStampNo;
	}

	
}
