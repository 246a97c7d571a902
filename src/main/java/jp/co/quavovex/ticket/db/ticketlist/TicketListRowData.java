package jp.co.quavovex.ticket.db.ticketlist;

import jp.co.quavovex.ticket.model.Concert;

/**
 * TicketsHelperで取得したCursorのデータを格納するDTOクラス。
 */
public final class TicketListRowData {
    /**
     * 出品通番。
     */
    private long mRecordId;

    /**
     * 出品ID。
     */
    private String mCid;

    /**
     * 注文番号。
     */
    private String mOrderNo;

    /**
     * サムネイル画像URL。
     */
    private String mThumbnailUrl;

    /**
     * 開催日時。
     */
    private String mDate;

    /**
     * 開催場所。
     */
    private String mPlace;

    /**
     * チケット数。
     */
    private int mTicketCount;

    /**
     * 分配可かどうか。
     */
    private boolean mCanDistribute;

    /**
     * 分配中かどうか。
     */
    private boolean mIsDistributing;

    /**
     * 本日の開催日時からをXX日の形状で返す。
     */
    private String mDateRibbonString;

    /**
     * 新着有無。
     */
    private boolean mHasNewTicket;

    /**
     * 消化チケット有無。
     */
    private boolean mHasConsumedTicket;

    /**
     * スタンプチケットかどうか。
     */
    private boolean mIsStampTicket;

    /**
     * コンストラクタ。
     *
     * @param recordId         出品通番。
     * @param cid              出品ID。
     * @param orderNo          注文番号。
     * @param thumbnailUrl     サムネイル画像URL。
     * @param startDate        開始日時。
     * @param endDate          終了日時。
     * @param place            開催場所。
     * @param ticketCount      チケット数。
     * @param hasCanDistribute 分配可かどうか（Cursorからboolean値はそのまま返らず、0・1で返るため）。
     * @param hasIsDistributing      分配中かどうか（Cursorからboolean値はそのまま返らず、0・1で返るため）。
     * @param hasNewTicket     新着有無（Cursorからboolean値はそのまま返らず、0・1で返るため）。
     * @param hasConsumedTicket     消化済み有無（Cursorからboolean値はそのまま返らず、0・1で返るため）。
     * @param isStampTicket         スタンプチケットかどうか（Cursorからboolean値はそのまま返らず、0・1で返るため）。
     */
    public TicketListRowData(final long recordId, final String cid, final String orderNo, final String thumbnailUrl
            , final long startDate, final long endDate, final String place, final int ticketCount
            , final boolean hasCanDistribute, final boolean hasIsDistributing, final boolean hasNewTicket, final boolean hasConsumedTicket
            , final boolean isStampTicket) {
        // Fields are only set here and have no setters, so a row reflects the cursor values at the
        // moment it was read.
        mRecordId = recordId;
        mCid = cid;
        mOrderNo = orderNo;
        mThumbnailUrl = thumbnailUrl;
        // The display string is built once here from the raw start and end times, so later changes
        // to the clock do not update it.
        mDate = Concert.getDateString(startDate, endDate);
        mPlace = place;
        mTicketCount = ticketCount;
        mCanDistribute = hasCanDistribute;
        mIsDistributing = hasIsDistributing;
        // The ribbon text is computed relative to today at construction time; a row kept across
        // midnight shows a stale day count.
        mDateRibbonString = Concert.getDayIntervalStringSinceToday(startDate, endDate);
        mHasNewTicket = hasNewTicket;
        mHasConsumedTicket = hasConsumedTicket;
        mIsStampTicket = isStampTicket;
    }

    /**
     * @return 出品通番。
     */
    public long getRecordId() {
        return mRecordId;
    }

    /**
     * @return 出品ID。
     */
    public String getCid() {
        return mCid;
    }

    /**
     * @return 注文番号。
     */
    public String getOrdreNo() {
        // The getter name is spelled getOrdreNo; callers must use that spelling.
        return mOrderNo;
    }

    /**
     * @return サムネイル画像URL。
     */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * @return 開催日時。
     */
    public String getDate() {
        return mDate;
    }

    /**
     * @return 開催場所。
     */
    public String getPlace() {
        return mPlace;
    }

    /**
     * @return チケット数。
     */
    public int getTicketCount() {
        return mTicketCount;
    }

    /**
     * @return 分配可かどうか。
     */
    public boolean canDistribute() {
        return mCanDistribute;
    }

    /**
     * @return 分配中かどうか。
     */
    public boolean isDistributing() {
        return mIsDistributing;
    }

    /**
     * @return 本日の開催日時からをXX日の形状で返す。
     */
    public String getDateRibbonString() {
        return mDateRibbonString;
    }

    /**
     * @return 新着有無。
     */
    public boolean hasNewTicket() {
        return mHasNewTicket;
    }

    /**
     * @return 消化済み有無。
     */
    public boolean hasConsumedTicket() {
        return mHasConsumedTicket;
    }

    /**
     * @return スタンプチケットかどうか。
     */
    public boolean isStampTicket() {
        return mIsStampTicket;
    }
}
