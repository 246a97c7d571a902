/*
 * Holds one concert or stamp event, filled either by the long constructor or by Gson through the
 * serialized field names, and turns its raw values into what screens show. Dates are stored as
 * epoch seconds. The date helpers scale them to milliseconds and pass both instants through
 * dayBetween, whose signed day count drives the countdown text, the in-session test, the numeric
 * date state and the user-image check. Flags are ints in which only 1 means true, and colour
 * strings are parsed after a '#' is added. compareTo offers two list orderings, and
 * canShowUserImage and getTickets need a Context to read the tickets for this concert's cid.
 */
package jp.co.quavovex.ticket.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.util.DateUtil;

/**
 * getItemId returns the cid, not the row id handed to AbstractModel, and both the ticket lookup
 * and the final tie-break of compareTo key on that cid.
 */
public class Concert extends AbstractModel implements Serializable {

    /**
     * 1秒のミリ秒数
     */
    private final static long SEC_MILLIS = 1000;

    /**
     * 1日のミリ秒数
     */
    private final static long DAY_MILLIS = SEC_MILLIS * 60 * 60 * 24;

    /**
     * 本日: 本日
     */
    public final static String DAY_LABEL_TODAY = "本日";

    /**
     * 期間中: 期間中
     */
    public final static String DAY_LABEL_IN_SESSION = "期間中";

    /**
     * 終了: 終了
     */
    public final static String DAY_LABEL_FINISHED = "終了";

    /**
     * 記録の種類: スタンプ
     */
    private final static String TYPE_STAMP = "1";


    /**
     * あとn日
     */
    private final static String FORMAT_DAY_INTERVAL = "あと%d日";


    /**
     * 公演日のフォーマット
     */
    private final static SimpleDateFormat CONCERT_DATE_FORMAT = new SimpleDateFormat("yyyy/M/d(E)", Locale.JAPAN);

    static {
        // One static formatter serves every getDateString call. Fixing its zone to Japan prints
        // the same day and weekday whatever zone the device uses, and Locale.JAPAN makes (E) a
        // Japanese weekday name.
        CONCERT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * These are the date states returned by getDayIntervalSinceDate. They are zero or negative, so
     * they cannot collide with its positive results, which count the days left until the start.
     */
    public static int CONCERT_DATE_STATE_TODAY = 0;

    public static int CONCERT_DATE_STATE_WITHIN_PERIOD = -1;

    public static int CONCERT_DATE_STATE_END = -2;

    /**
     * コンストラクタ
     *
     * @param rowId
     */
    public Concert(long rowId) {
        // Every concert field stays at its default: null, 0, or the initial values given to
        // mIsStampedDateVisible and mTextColorStamp.
        super(rowId, null);
    }

    /**
     * コンストラクタ
     */
    public Concert(long rowId, String cid, String tourId, String type, long startDate, long endDate,
                   String openTime, String startTime,
                   long offlineStart, long offlineEnd, String detailUrl,
                   String placeName, long seatDisplayDate, String privilegeName, String privilegeUrl,
                   String imageUrl, String stampContentId, int isNew, String passcode,
                   int isConcertDateVisible, int isConcertTimeVisible, int isSeatVisible,
                   int isTourNameVisible, int isUserNameVisible, int isRead, String labelArtist, String labelVenue,
                   String labelConcertDate, String labelOpen, String labelStart, String labelName,
                   String labelSeat, String labelColorConcert, String textColorConcert,
                   String labelColorTicket, String textColorTicket, String privilegeLabel, int isStampedDateVisible,
                   String textColorStamp,
                   long configurationId, String ticketName, String exchangeDateLabel, String exchangeDateText,
                   String exchangeAreaLabel, String exchangeArea, String mainTicketCid, String mainTicketSeatCode
                   , String isServerAuth) {
        // The arguments are copied into the fields with the same meaning the JSON keys give them,
        // so dates here are epoch seconds as well.
        super(rowId, null);

        this.mCId = cid;
        this.mTourId = tourId;
        this.mType = type;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mOpTime = openTime;
        this.mStTime = startTime;
        this.mOfflineStart = offlineStart;
        this.mOfflineEnd = offlineEnd;

        // ライブモード以外ではオフライン期間を固定値にする
        if (AppConfig.MODE_ID != AppConfig.MODE_ID_EMTG_LIVE) {
            // Outside the live mode, the offline window passed in is discarded and replaced by
            // these two fixed epoch-second values. canShowOfflineNow and isInOfflineTerm then test
            // the clock against them.
            this.mOfflineStart = 1514732400;
            this.mOfflineEnd = 1577804400;
        }

        this.mDetailUrl = detailUrl;
        this.mPlaceName = placeName;
        this.mSeatDisplayDate = seatDisplayDate;
        this.mPrivilegeName = privilegeName;
        this.mPrivilegeUrl = privilegeUrl;
        this.mImageUrl = imageUrl;
        this.mStampContentId = stampContentId;
        this.mIsNew = isNew;
        this.mPasscode = passcode;
        this.mIsConcertDateVisible = isConcertDateVisible;
        this.mIsConcertTimeVisible = isConcertTimeVisible;
        this.mIsSeatVisible = isSeatVisible;
        this.mIsTourNameVisible = isTourNameVisible;
        this.mIsUserNameVisible = isUserNameVisible;
        this.mIsRead = isRead;
        this.mLabelArtist = labelArtist;
        this.mLabelVenue = labelVenue;
        this.mLabelConcertDate = labelConcertDate;
        this.mLabelOpen = labelOpen;
        this.mLabelStart = labelStart;
        this.mLabelName = labelName;
        this.mLabelSeat = labelSeat;
        this.mLabelColorConcert = labelColorConcert;
        this.mTextColorConcert = textColorConcert;
        this.mLabelColorTicket = labelColorTicket;
        this.mTextColorTicket = textColorTicket;
        this.mPrivilegeLabel = privilegeLabel;
        this.mIsStampedDateVisible = isStampedDateVisible;
        this.mTextColorStamp = textColorStamp;
        this.mConfigurationId = configurationId;
        this.mTicketName = ticketName;
        this.mExchangeDateLabel = exchangeDateLabel;
        this.mExchangeDateText = exchangeDateText;
        this.mExchangeAreaLabel = exchangeAreaLabel;
        this.mExchangeArea = exchangeArea;
        this.mMainTicketCid = mainTicketCid;
        this.mMainTicketSeatCode = mainTicketSeatCode;
        this.mIsServerAuth = isServerAuth;
    }

    @Override
    public String getItemId() {
        return mCId;
    }

    public String getTourId() {
        return mTourId;
    }

    public String getType() {
        return mType;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public String getOpTime() {
        return mOpTime;
    }

    public String getStTime() {
        return mStTime;
    }

    public long getOfflineStart() {
        return mOfflineStart;
    }

    public long getOfflineEnd() {
        return mOfflineEnd;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public long getSeatDisplayDate() {
        return mSeatDisplayDate;
    }

    public String getPrivilegeName() {
        return mPrivilegeName;
    }

    public String getPrivilegeUrl() {
        return mPrivilegeUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getStampContentId() {
        return mStampContentId;
    }

    /**
     * Returns 0 both for a null or empty id and for text Integer.valueOf rejects. "12" gives 12,
     * while "12a" also gives 0, so callers cannot tell an absent id from a zero one.
     */
    public int getStampContentIdInt() {
        String s = getStampContentId();
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        int res = 0;
        try {
            res = Integer.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return res;
    }

    /**
     * Only the value 1 counts as new; 0, 2 or any other int gives false.
     */
    public boolean getIsNew() {
        return mIsNew == 1;
    }

    public String getPasscode() {
        return mPasscode;
    }

    /**
     * スタンプ公演かどうかを判定する
     *
     * @return スタンプ公演の場合はtrue, チケットの場合はfalse
     */
    public boolean isStamp() {
        // The constant sits on the left of equals, so a null type gives false and the entry is
        // treated as a ticket.
        return TYPE_STAMP.equals(mType);
    }

    public int getConcertDateVisible() {
        return mIsConcertDateVisible;
    }

    public int getConcertTimeVisible() {
        return mIsConcertTimeVisible;
    }

    public int getSeatVisible() {
        return mIsSeatVisible;
    }

    public int getTourNameVisible() {
        return mIsTourNameVisible;
    }

    public int getUserNameVisible() {
        return mIsUserNameVisible;
    }

    /**
     * Only 1 counts as read.
     */
    public boolean getIsRead() {
        return mIsRead == 1;
    }

    /**
     * Sets only the in-memory flag to 1; this method writes nothing back to storage.
     */
    public void setIsRead() {
        mIsRead = 1;
    }

    public String getLabelArtist() {
        return mLabelArtist;
    }

    public String getLabelVenue() {
        return mLabelVenue;
    }

    public String getLabelConcertDate() {
        return mLabelConcertDate;
    }

    public String getLabelOpen() {
        return mLabelOpen;
    }

    public String getLabelStart() {
        return mLabelStart;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public String getLabelSeat() {
        return mLabelSeat;
    }

    public String getLabelColorConcert() {
        return mLabelColorConcert;
    }

    /**
     * Adds a leading '#' when missing, so "ff0000" and "#ff0000" parse the same. Text that
     * Color.parseColor rejects yields null, and this variant also prints the stack trace. A null
     * colour string instead fails inside insertColorLiteralPrefix with a NullPointerException that
     * is not caught here.
     */
    public Integer getLabelColorConcertInt() {
        try {
            return Color.parseColor(insertColorLiteralPrefix(getLabelColorConcert()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTextColorConcert() {
        return mTextColorConcert;
    }

    /**
     * Same parsing as getLabelColorConcertInt, but a rejected colour returns null without printing
     * anything.
     */
    public Integer getTextColorConcertInt() {
        try {
            return Color.parseColor(insertColorLiteralPrefix(getTextColorConcert()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getLabelColorTicket() {
        return mLabelColorTicket;
    }

    /**
     * Same parsing and null-on-failure rule as the concert colours.
     */
    public Integer getLabelColorTicketInt() {
        try {
            return Color.parseColor(insertColorLiteralPrefix(getLabelColorTicket()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getTextColorTicket() {
        return mTextColorTicket;
    }

    /**
     * Same parsing and null-on-failure rule as the concert colours.
     */
    public Integer getTextColorTicketInt() {
        try {
            return Color.parseColor(insertColorLiteralPrefix(getTextColorTicket()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getPrivilegeLabel() {
        return mPrivilegeLabel;
    }

    public long getConfigurationId() {
        return mConfigurationId;
    }

    public String getTicketName() {
        return mTicketName;
    }

    public String getExchangeDateLabel() {
        return mExchangeDateLabel;
    }

    public String getExchangeDateText() {
        return mExchangeDateText;
    }

    public String getExchangeAreaLabel() {
        return mExchangeAreaLabel;
    }

    public String getExchangeArea() {
        return mExchangeArea;
    }

    public String getMainTicketCid() {
        return mMainTicketCid;
    }

    public String getMainTicketSeatCode() {
        return mMainTicketSeatCode;
    }

    /**
     * 公演日文字列を取得する
     *
     * @return 公演日文字列
     */
    public String getDateString() {
        // Uses this concert's own start and end seconds.
        return getDateString(mStartDate, mEndDate);
    }

    /**
     * 公演日文字列を取得する
     *
     * @param startDate 開始日
     * @param endDate   終了日
     * @return 公演日文字列
     */
    public static String getDateString(long startDate, long endDate) {
        // Seconds are scaled to milliseconds for Date. The result looks like
        // year/month/day(weekday) with no zero padding.
        String res = CONCERT_DATE_FORMAT.format(new Date(startDate * SEC_MILLIS));
        // The wave dash and end date are appended whenever endDate is strictly later, even by a
        // few seconds on the same day, which repeats the same date. An equal or earlier end prints
        // the start alone.
        if (endDate > startDate) {
            res += "\u301c" + CONCERT_DATE_FORMAT.format(new Date(endDate * SEC_MILLIS));
        }
        return res;
    }

    public int getSeatDisplayDateInterval() {
        // Zero or a negative value means no seat display date is set, and that is reported as -1.
        if (0 >= mSeatDisplayDate) {
            return -1;
        } else if (0 < mSeatDisplayDate * SEC_MILLIS - System.currentTimeMillis()) {
            return Concert.dayBetween(mSeatDisplayDate * SEC_MILLIS,
                    mStartDate * SEC_MILLIS);
        } else {
            return 0;
        }
    }

    /**
     * コンサートが期間中かどうかを判定する
     * @return セッション期間中の場合は true ,それ以外は false
     */
    public boolean isInSession() {
        long now = System.currentTimeMillis();
        // dayBetween(now, x) is positive when x falls on a later day than now, zero on the same
        // day, and negative on an earlier day. A start still ahead therefore rules the session
        // out, and the end day must then be today or later.
        int intervalFromStart = Concert.dayBetween(now, mStartDate * SEC_MILLIS);
        if (intervalFromStart > 0) {
            return false;
        }
        int intervalFromEnd = Concert.dayBetween(now, mEndDate * SEC_MILLIS);
        return intervalFromEnd >= 0;
    }

    /**
     * 本日からの開始・終了日までの間隔日を計算する
     *
     * @return 本日からの開始・終了日までの間隔日
     */
    public String getDayIntervalStringSinceToday() {
        return getDayIntervalStringSinceToday(mStartDate, mEndDate);
    }

    /**
     * 指定日からの開始・終了日までの間隔日を計算する
     *
     * @return 開始日までの日数、または公演日の状態を表す定数
     */
    public int getDayIntervalSinceDate(Date date) {
        // The given Date stands in for "today", so a state can be computed for any moment and not
        // only the current clock.
        long now = date.getTime();

        int intervalFromStart = Concert.dayBetween(now, mStartDate * SEC_MILLIS);
        // A positive value means the start day is still ahead and is returned as it is. For
        // example, a start three days after the given date's day returns 3.
        if (intervalFromStart > 0) {
            return intervalFromStart;
        }
        int intervalFromEnd = Concert.dayBetween(now, mEndDate * SEC_MILLIS);
        // A negative end interval means the last day has passed, which is reported as
        // CONCERT_DATE_STATE_END (-2).
        if (intervalFromEnd < 0) {
            return CONCERT_DATE_STATE_END;
        }

        // At this point the start interval is at most 0 and the end interval at least 0, so they
        // are equal only when both are 0. A concert that starts and ends on this day gives
        // CONCERT_DATE_STATE_TODAY, and any day inside a longer run gives
        // CONCERT_DATE_STATE_WITHIN_PERIOD.
        if (intervalFromStart == intervalFromEnd) {
            return CONCERT_DATE_STATE_TODAY;
        } else {
            return CONCERT_DATE_STATE_WITHIN_PERIOD;
        }
    }

    /**
     * 本日からの開始・終了日までの間隔日を計算する
     *
     * @param startDate 公演開始日付
     * @param endDate   公演終了日付
     * @return 本日からの開始・終了日までの間隔日
     */
    public static String getDayIntervalStringSinceToday(long startDate, long endDate) {
        String dateInterval;
        long now = System.currentTimeMillis();

        // Follows the same three branches as getDayIntervalSinceDate, but against the current
        // clock and as text. A start two days ahead becomes "あと2日", and the other branches give
        // DAY_LABEL_FINISHED, DAY_LABEL_TODAY or DAY_LABEL_IN_SESSION.
        int intervalFromStart = Concert.dayBetween(now, startDate * SEC_MILLIS);
        if (intervalFromStart > 0) {
            dateInterval = String.format(FORMAT_DAY_INTERVAL, intervalFromStart);
        } else {
            int intervalFromEnd = Concert.dayBetween(now, endDate * SEC_MILLIS);
            if (intervalFromEnd < 0) {
                dateInterval = DAY_LABEL_FINISHED;
            } else {
                if (intervalFromStart == intervalFromEnd) {
                    dateInterval = DAY_LABEL_TODAY;
                } else {
                    dateInterval = DAY_LABEL_IN_SESSION;
                }
            }
        }

        return dateInterval;
    }

    /**
     * 現在時刻がオフライン公開時間かどうかを計算する
     *
     * @return オフライン公開時間...true
     */
    public boolean canShowOfflineNow() {
        // The clock is cut to seconds to match the stored window. The start is inclusive and the
        // end exclusive here, while isInOfflineTerm excludes both ends, so the two disagree
        // exactly at mOfflineStart.
        long now = System.currentTimeMillis() / SEC_MILLIS;
        return mOfflineStart <= now && now < mOfflineEnd;
    }

    /**
     * 特典ボタンを表示するかどうかを判定する
     * 特典URLが空かどうかを判定する
     * @return 空の場合...false
     */
    public boolean isShowPrivilegeButton() {
        // The button depends only on a non-null, non-empty privilege URL; the privilege name and
        // label play no part.
        return !TextUtils.isEmpty(mPrivilegeUrl);
    }

    /**
     * Each of these is* checks treats only 1 as visible, while the get*Visible methods above
     * return the raw int.
     */
    public boolean isTourNameVisible() {
        return mIsTourNameVisible == 1;
    }

    public boolean isConcertDateVisible() {
        return mIsConcertDateVisible == 1;
    }

    public boolean isConcertTimeVisible() {
        return mIsConcertTimeVisible == 1;
    }

    public boolean isUserNameVisible() {
        return mIsUserNameVisible == 1;
    }

    public boolean isSeatVisible() {
        return mIsSeatVisible == 1;
    }

    public int getIsStampedDateVisible() {
        return mIsStampedDateVisible;
    }

    public boolean isStampedDateVisible() {
        return mIsStampedDateVisible == 1;
    }

    public String getTextColorStamp() {
        return mTextColorStamp;
    }

    /**
     * Reads the field directly. With the rowId-only constructor it keeps its initial bare hex
     * value, which the prefix step completes with '#'.
     */
    public Integer getTextColorStampInt() {
        try {
            return Color.parseColor(insertColorLiteralPrefix(mTextColorStamp));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the signed whole-day gap from lDate1 to lDate2 after both pass through
     * DateUtil.zeroAdjust. Adjusted values three days apart give 3, and swapping the arguments
     * gives a negative number.
     */
    private static int dayBetween(long lDate1, long lDate2) {
        // 時分秒を切り捨てた状態のUnixタイムを取得する
        lDate1 = DateUtil.zeroAdjust(lDate1);
        lDate2 = DateUtil.zeroAdjust(lDate2);

        // 差分日数を算出
        float dayDiff = (lDate2 - lDate1) / DAY_MILLIS;

        // 差分がマイナスの場合の補正
        if (dayDiff < 0) {
            // A negative gap is moved further below zero by DAY_MILLIS - 1, so -1 becomes
            // -86400000. The sign survives, which is all the four date-state callers test, while
            // getSeatDisplayDateInterval returns the value unchanged.
            dayDiff = dayDiff - DAY_MILLIS + 1;
        }

        return (int) dayDiff;
    }

    @Override
    public String toString() {
        // Builds a debug string from the fields declared in this class; the row id passed to
        // AbstractModel is not printed.
        return "Concert{" +
                "mCId='" + mCId + '\'' +
                ", mTourId='" + mTourId + '\'' +
                ", mType='" + mType + '\'' +
                ", mStartDate=" + mStartDate +
                ", mEndDate=" + mEndDate +
                ", mOpTime='" + mOpTime + '\'' +
                ", mStTime='" + mStTime + '\'' +
                ", mOfflineStart=" + mOfflineStart +
                ", mOfflineEnd=" + mOfflineEnd +
                ", mDetailUrl='" + mDetailUrl + '\'' +
                ", mPlaceName='" + mPlaceName + '\'' +
                ", mSeatDisplayDate=" + mSeatDisplayDate +
                ", mPrivilegeName='" + mPrivilegeName + '\'' +
                ", mPrivilegeUrl='" + mPrivilegeUrl + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mStampContentId='" + mStampContentId + '\'' +
                ", mIsStampedDateVisible=" + mIsStampedDateVisible +
                ", mTextColorStamp='" + mTextColorStamp + '\'' +
                ", mIsNew=" + mIsNew +
                ", mPasscode='" + mPasscode + '\'' +
                ", mIsConcertDateVisible=" + mIsConcertDateVisible +
                ", mIsConcertTimeVisible=" + mIsConcertTimeVisible +
                ", mIsSeatVisible=" + mIsSeatVisible +
                ", mIsTourNameVisible=" + mIsTourNameVisible +
                ", mIsUserNameVisible=" + mIsUserNameVisible +
                ", mIsRead=" + mIsRead +
                ", mLabelArtist='" + mLabelArtist + '\'' +
                ", mLabelVenue='" + mLabelVenue + '\'' +
                ", mLabelConcertDate='" + mLabelConcertDate + '\'' +
                ", mLabelOpen='" + mLabelOpen + '\'' +
                ", mLabelStart='" + mLabelStart + '\'' +
                ", mLabelName='" + mLabelName + '\'' +
                ", mLabelSeat='" + mLabelSeat + '\'' +
                ", mLabelColorConcert='" + mLabelColorConcert + '\'' +
                ", mTextColorConcert='" + mTextColorConcert + '\'' +
                ", mLabelColorTicket='" + mLabelColorTicket + '\'' +
                ", mTextColorTicket='" + mTextColorTicket + '\'' +
                ", mPrivilegeLabel='" + mPrivilegeLabel + '\'' +
                ", mConfigurationId='" + mConfigurationId +
                ", mTicketName='" + mTicketName + '\'' +
                ", mExchangeDateLabel='" + mExchangeDateLabel + '\'' +
                ", mExchangeDateText='" + mExchangeDateText + '\'' +
                ", mExchangeAreaLabel='" + mExchangeAreaLabel + '\'' +
                ", mExchangeArea='" + mExchangeArea + '\'' +
                ", mMainTicketCid='" + mMainTicketCid + '\'' +
                ", mMainTicketSeatCode='" + mMainTicketSeatCode + '\'' +
                ", startDateD=" + startDateD +
                ", mIsServerAuth='" + mIsServerAuth + '\'' +
                '}';
    }

    /**
     * startDateD is set only through setStartDateD and has no serialized name of its own; nothing
     * in this class derives it from mStartDate.
     */
    public Date getStartDateD() {
        return startDateD;
    }

    public void setStartDateD(Date startDateD) {
        this.startDateD = startDateD;
    }

    /**
     * A negative result means this concert sorts first. With isForDetail, multi-day entries come
     * before single-day ones, single-day ones are ordered by padded start time, and multi-day ones
     * by the earlier end date. Otherwise the end date decides first, and the single/multi and
     * start-time rules break ties. Both modes then compare cids as strings, and a null st_time or
     * cid throws.
     */
    public int compareTo(Concert item2, boolean isForDetail) {
        if (isForDetail) {
            if (isOneDay() && !item2.isOneDay()) {
                return 1;
            }

            if (!isOneDay() && item2.isOneDay()) {
                return -1;
            }

            if (isOneDay()) {
                int lCompare = getZeroSuppressedStartTime().compareTo(item2.getZeroSuppressedStartTime());
                if (lCompare != 0) {
                    return lCompare;
                }
            }

            if (!isOneDay()) {
                if (mEndDate < item2.mEndDate) {
                    return -1;
                } else if (mEndDate > item2.mEndDate) {
                    return 1;
                }
            }
        } else {
            if (mEndDate < item2.mEndDate) {
                return -1;
            } else if (mEndDate > item2.mEndDate) {
                return 1;
            }

            if (isOneDay() && !item2.isOneDay()) {
                return 1;
            }

            if (!isOneDay() && item2.isOneDay()) {
                return -1;
            }

            if (isOneDay()) {
                int lCompare = getZeroSuppressedStartTime().compareTo(item2.getZeroSuppressedStartTime());
                if (lCompare != 0) {
                    return lCompare;
                }
            }
        }

        return getItemId().compareTo(item2.getItemId());
    }

    /**
     * A concert is single-day only when the start and end seconds are identical; any later end,
     * even on the same calendar day, counts as multi-day in compareTo.
     */
    private boolean isOneDay() {
        return mStartDate == mEndDate;
    }

    private String getZeroSuppressedStartTime() {
        // Pads a four-character time with a leading zero so that string comparison follows clock
        // order. With times written like "9:30", the value becomes "09:30" and sorts before
        // "18:00" rather than after it. Other lengths pass through unchanged, and a null mStTime
        // throws.
        return ((mStTime.length() == 4) ? "0" : "") + mStTime;
    }

    private String insertColorLiteralPrefix(String value) {
        // A '#' is added only when absent, so both forms reach Color.parseColor identically; a
        // null value throws NullPointerException here.
        if (value.startsWith("#")) {
            return value;
        } else {
            return "#" + value;
        }
    }

    public boolean isInImprintTerm() {
        // Evaluates isInOfflineTerm at the current clock, so both ends of the window are exclusive
        // here, unlike in canShowOfflineNow.
        return isInOfflineTerm(System.currentTimeMillis());
    }

    public boolean isInOfflineTerm(Long time) {
        // time is in milliseconds and is cut to seconds by integer division. Because it is a boxed
        // Long, a null argument throws on unboxing.
        long now = time / SEC_MILLIS;
        return getOfflineStart() < now && now < getOfflineEnd();
    }

    public boolean canShowUserImage(Context context) {
        // An ended concert never shows the user image, and this is checked before any ticket
        // lookup. Otherwise the result is true as soon as one ticket for this cid has
        // isChecksAppImage set, and false when none does or the list is empty.
        if (getDayIntervalSinceDate(new Date()) == Concert.CONCERT_DATE_STATE_END) {
            return false;
        }
        List<Ticket> ticketList = getTickets(context);

        for (Ticket ticket: ticketList) {
            if (ticket.isChecksAppImage()) {
                return true;
            }
        }

        return false;
    }

    public List<Ticket> getTickets(Context context) {
        // A new TicketTable is built on each call and queried by this concert's cid. Nothing is
        // cached here, so every call repeats the lookup.
        TicketTable ticketTable = new TicketTable();
        return ticketTable.getByCid(context, getItemId());
    }

    /**
     * Gson fills each field below from the JSON key in its annotation. The value of "cid" becomes
     * the item id that ticket lookups and sorting use.
     */
    @SerializedName("cid")
    private String mCId;

    @SerializedName("tour_id")
    private String mTourId;

    @SerializedName("type")
    private String mType;

    /**
     * start_date and end_date hold epoch seconds, which the date helpers multiply by SEC_MILLIS;
     * isOneDay and compareTo compare the raw values.
     */
    @SerializedName("start_date")
    private long mStartDate;

    @SerializedName("end_date")
    private long mEndDate;

    @SerializedName("op_time")
    private String mOpTime;

    @SerializedName("st_time")
    private String mStTime;

    /**
     * offline_start and offline_end are epoch seconds, compared with the clock divided by
     * SEC_MILLIS. Outside the live mode the long constructor overrides both.
     */
    @SerializedName("offline_start")
    private long mOfflineStart;

    @SerializedName("offline_end")
    private long mOfflineEnd;

    @SerializedName("detail_url")
    private String mDetailUrl;

    @SerializedName("place_name")
    private String mPlaceName;

    /**
     * Epoch seconds; zero or less means unset to getSeatDisplayDateInterval.
     */
    @SerializedName("seat_display_date")
    private long mSeatDisplayDate;

    @SerializedName("privilege_name")
    private String mPrivilegeName;

    @SerializedName("privilege_url")
    private String mPrivilegeUrl;

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("stamp_contents_id")
    private String mStampContentId;

    /**
     * These initial values stay in effect only when nothing overwrites them, as with the
     * rowId-only constructor. The colour is kept without '#', which the colour getters add.
     */
    @SerializedName("is_stamped_date_visible")
    private int mIsStampedDateVisible = 0;

    @SerializedName("text_color_stamp")
    private String mTextColorStamp = "01a5ac";

    @SerializedName("is_new")
    private int mIsNew;

    @SerializedName("passcode")
    private String mPasscode;

    @SerializedName("is_concert_date_visible")
    private int mIsConcertDateVisible;

    @SerializedName("is_concert_time_visible")
    private int mIsConcertTimeVisible;

    @SerializedName("is_seat_visible")
    private int mIsSeatVisible;

    @SerializedName("is_tour_name_visible")
    private int mIsTourNameVisible;

    @SerializedName("is_user_name_visible")
    private int mIsUserNameVisible;

    @SerializedName("is_read")
    private int mIsRead;

    @SerializedName("label_artist")
    private String mLabelArtist;

    @SerializedName("label_venue")
    private String mLabelVenue;

    @SerializedName("label_concert_date")
    private String mLabelConcertDate;

    @SerializedName("label_open")
    private String mLabelOpen;

    @SerializedName("label_start")
    private String mLabelStart;

    @SerializedName("label_name")
    private String mLabelName;

    @SerializedName("label_seat")
    private String mLabelSeat;

    @SerializedName("label_color_concert")
    private String mLabelColorConcert;

    @SerializedName("text_color_concert")
    private String mTextColorConcert;

    @SerializedName("label_color_ticket")
    private String mLabelColorTicket;

    @SerializedName("text_color_ticket")
    private String mTextColorTicket;

    @SerializedName("privilege_label")
    private String mPrivilegeLabel;

    @SerializedName("configuration_id")
    private long mConfigurationId;

    @SerializedName("ticket_name")
    private String mTicketName;

    @SerializedName("exchange_date_label")
    private String mExchangeDateLabel;

    @SerializedName("exchange_date_text")
    private String mExchangeDateText;

    @SerializedName("exchange_area_label")
    private String mExchangeAreaLabel;

    @SerializedName("exchange_area")
    private String mExchangeArea;

    @SerializedName("main_ticket_cid")
    private String mMainTicketCid;

    @SerializedName("main_ticket_seat_code")
    private String mMainTicketSeatCode;

    /**
     * Filled from the JSON key stamp_logic, whatever the field name suggests.
     */
    @SerializedName("stamp_logic")
    private String mIsServerAuth;

    private Date startDateD;

    public String getIsServerAuth() { return mIsServerAuth; }

    /**
     * Every date result reads this field on demand, so changing it alters isOneDay, the date
     * string and all the day-interval results at once.
     */
    public void setmStartDate(long mStartDate) {
        this.mStartDate = mStartDate;
    }

    public boolean isServerAuth() {
        // The null check comes first, so a missing stamp_logic gives false, and only the exact
        // string "1" gives true.
        return mIsServerAuth != null && mIsServerAuth.equals("1");
    }
}
