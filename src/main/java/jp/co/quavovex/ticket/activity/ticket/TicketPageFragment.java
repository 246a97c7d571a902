/*
 * Shows one ticket as a page inside TicketActivity and keeps that page in step with the ticket's
 * stamp, face-picture and distribution state. onCreate uses the page position to fetch the Ticket,
 * Concert and Tour from the host. onActivityCreated then looks up the views, binds the ticket
 * data, and runs stamp and face setup if the host has already finished them; otherwise the host
 * calls back into this page later. Stamp gestures reach mStampedListener through StampView, which
 * updates the Ticket, writes it to TicketTable and UsedTicketInfoTable, and refreshes the
 * consumed-at date, stamp number, QR code and distribute button. The host passes server replies in
 * through matcedStampServer or updateResponses, which store them in mOpTime and mStampId for
 * onStamped2 to use. Two loaders send the exhibition approval and cancel requests, and on success
 * they restart the home screen.
 */
package jp.co.quavovex.ticket.activity.ticket;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalApiResult;
import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalCancelApiResult;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.file.FacePictureManager;
import jp.co.quavovex.ticket.loader.ExhibitionApprovalApiLoader;
import jp.co.quavovex.ticket.loader.ExhibitionApprovalCancelApiLoader;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.service.SendLogsApiService;
import jp.co.quavovex.ticket.stamp.StampView;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.util.QRCodeEncoder;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

/**
 * One page per ticket; the host activity creates it through newInstance and drives it through the
 * package-private stamp, cancel and face-picture methods.
 */
public class TicketPageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "TicketPageFragment";

    /**
     * The same key is used in the fragment arguments and in the saved instance state, so onCreate
     * can read the position from either one.
     */
    private static final String ARG_POSITION = "ARG_POSITION";
    /**
     * Loader IDs keep this fragment's requests apart in its LoaderManager; restartLoader with an
     * ID that is already running replaces that request.
     */
    private static final int LOADER_ID_BG_UPDATE = 2;
    private static final int LOADER_ID_EXHIBITION_APPROVAL = 4;
    private static final int LOADER_ID_EXHIBITION_APPROVAL_CANCEL = 5;

    /**
     * A density-independent size; getSuffixizedText multiplies it by the display density, so at
     * density 2.0 the suffix is drawn at 32 px.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;

    /**
     * JSON payload for the QR code, filled by String.format; order "A1" with branch "2" gives
     * {"order_no":"A1","branch_no":"2"}.
     */
    private static final String QR_TEMPLATE = "{\"order_no\":\"%s\",\"branch_no\":\"%s\"}";

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (SUNDAY) to 7 (SATURDAY), so
     * slot 0 is padding and is never read.
     */
    private static final String JAPANESE_DAY_OF_WEEK[] = {//
            "",//
            "\u65e5", // sun
            "\u6708", // mon
            "\u706b", // tue
            "\u6c34", // wed
            "\u6728", // thu
            "\u91d1", // fri
            "\u571f", // sat
    };
    /**
     * Built on first use in showDistributingArea and then shared by every page, because it is
     * static.
     */
    private static SimpleDateFormat sDistributionPeriodFormat = null;

    /**
     * Every date shown on the page is computed in Tokyo time, whatever the device's own zone.
     */
    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    // 半券
    private StampView mTicketMainView;

    /**
     * Index into the host's ticket list; it stays -1 when neither saved state nor arguments hold
     * one, and then mTicket, mConcert and mTour stay null.
     */
    private int mPosition;
    private Ticket mTicket;
    private Concert mConcert;
    private Tour mTour;

    private ImageView mQRImageView;
    private View mQRLayout;
    private TextView mQRTextView;

    private TextView mStampNoTextView;
    private View mDistributingTextView;

    private View mTicketContentsArea;

    private View mDate, mFacePictureBase;
    private ImageView mTicketImage;

    private ImageView mUserImageView;

    private TextView mLabelPlace, mTitle, mLabelArtist, mLabelDate, mLabelYear, mLabelMonth,
            mLabelDay, mLabelDayOfWeek, mLabelOpen, mLabelStart, mLabelName, mLabelSeat, mEmtgLabel;

    private LinearLayout mConsumedAtLayout;

    private TextView mConsumedAtYear;

    private TextView mConsumedAtMonthDay;

    private TextView mConsumedAtTime;

    private TextView mSubTicketName, mSubTicketExchangeDateLabel, mSubTicketExchangeDateText,
            mSubTicketExchangeAreaLabel, mSubTicketExchangeArea, mGuidance;
    private TextView mArtist, mYear, mPlace, mOpenTime, mStartTime,
            mName, mSeat;

    private TextView mDistributingTicketDescription, mDistributingTicketPeriod, mTxtTimeExpired;
    private View mDistributingStatusLayout;

    //begin Fan fest 2016
    private UrlImageView mHeaderImageView;
    private UrlImageView mOpponentLogoImageView;
    private TextView mTimeTextView;
    private TextView mPlaceTextView;
    private TextView mVsTextView;
    private TextView mOpponentNameTextView;
    private TextView mSeatTypeTextView;
    private TextView mSeatInfoTopTextView;
    private TextView mSeatInfoBottomTextView;
    private TextView mSeatTextView;
    private TextView mMonth;
    private TextView mDay;
    private TextView mDayOfWeek;
    private View mBlankView;
    private TextView mWarningTextView;
    //end Fan fest 2016

    public static TicketPageFragment newInstance(int page) {
        // The page number goes into the arguments, so it survives when the framework recreates the
        // fragment with the no-arg constructor.
        TicketPageFragment fragment = new TicketPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-arg constructor to rebuild the fragment after process death
     * or a configuration change.
     */
    public TicketPageFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments; -1 is the sentinel for "no page".
        mPosition = -1;
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ARG_POSITION, -1);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                mPosition = args.getInt(ARG_POSITION, -1);
            }
        }
        // onCreateView calls mTicket without a check, so a page needs a valid position by the time
        // its view is created.
        if (mPosition > -1) {
            // getParent casts the activity to TicketActivity, so this fragment can only be hosted
            // by that activity.
            mTicket = getParent().getTicket(mPosition);
            mConcert = getParent().getConcert();
            mTour = getParent().getTour();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Special tickets inflate the sub-ticket layout; findViews later looks up the IDs of both
        // layouts against whichever one was inflated.
        final int layoutId;
        if (mTicket.isSpecialTicket()) {
            layoutId = R.layout.fragment_detail_sub_ticket;
        } else {
            layoutId = R.layout.fragment_detail_ticket;
        }
        // attachToRoot is false because the container attaches the returned view itself.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must be found before binding. Stamp and face setup run here only if the host
        // has already finished them; otherwise the host calls facePictureConditionDidCheck
        // afterwards.
        findViews();
        bindData(mTicket);
        if (getParent().isStampInitialized()) {
            activateStamp();
        }
        // A page made after the parent's face picture check syncs its face area here.
        if (getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
        }
    }

    /**
     * Called by the host when its face-picture check finishes; it syncs the face area first and
     * then refreshes every stamp-dependent view.
     */
    void facePictureConditionDidCheck() {
        syncFacePictureArea();
        activateStamp();
    }


    /**
     * Forwards a host-triggered stamp to the listener with server_auth set to true, then refreshes
     * the page from the updated ticket.
     */
    void onStamped() {
        mStampedListener.onStamped(true);
        activateStamp();
    }

    /**
     * Like onStamped, but it also passes the page position, which the listener's onStamped2
     * receives as pos.
     */
    void onStamped2(int position) {
        mStampedListener.onStamped2(true, position);
        activateStamp();
    }

    /**
     * Passes the caller's server_auth flag through unchanged, so onStamped3 decides whether to
     * write used-ticket info and send logs.
     */
    void onStamped3(boolean server_auth) {
        mStampedListener.onStamped3(server_auth);
        activateStamp();
    }

    /**
     * Finishes the host activity instead of refreshing this page in place.
     */
    void reloadTicketList() {
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(4097);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_ID_BG_UPDATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position so that onCreate can fetch the same ticket again after recreation.
        outState.putInt(ARG_POSITION, mPosition);
    }

    /**
     * Refreshes all stamp-dependent UI from mTicket. getConsumedAt is treated as seconds here and
     * multiplied to milliseconds, so 1500000000 becomes 1500000000000.
     */
    public void activateStamp() {
        mTicketMainView.activateStamp(mTicket, mConcert);
        trySetConsumedAtText(mTicket.isStamped(), mTicket.getConsumedAt() * 1000L);
        showHideDistributing();
        showHideStampNo();

        // The QR code appears only for a regular ticket that is stamped, on a page after the first
        // (position > 0), and whose concert is not server-auth; every other combination hides it,
        // and special tickets leave it untouched.
        if (!mTicket.isSpecialTicket()) {
            if (mTicket.isStamped() && mPosition > 0) {
                if (mConcert.isServerAuth()) {
                    hideQRCodeView();
                } else {
                    showQRCodeView();
                }
            } else {
                hideQRCodeView();
            }
        }
    }

    boolean isStamped() {
        return mTicket.isStamped();
    }

    boolean isStampAvailable() {
        return mTicketMainView.isStampAvailable();
    }

    boolean isServerAuth() {
        return mConcert.isServerAuth();
    }

    /**
     * The distribute button is visible only while the ticket is unstamped and canDistribute allows
     * it.
     */
    private void showHideDistributing() {
        if (isStamped() || !mTicket.canDistribute()) {
            mDistributingTextView.setVisibility(View.GONE);
        } else {
            mDistributingTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showHideStampNo() {
        String stampNo = mTicket.getStampNo();
        // The stamp number is shown only for a stamped ticket whose number is non-null, non-empty
        // and not "-1" or "0"; otherwise the view is cleared and hidden.
        if (isStamped() && stampNo != null && stampNo.length() > 0 && !stampNo.equals("-1") && !stampNo.equals("0")) {
            trySetText(mStampNoTextView, stampNo);
            mStampNoTextView.setVisibility(View.VISIBLE);
        } else {
            trySetText(mStampNoTextView, "");
            mStampNoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The server's operation time as a string; onStamped2 parses it with Long.valueOf and resets
     * it to empty once it is used.
     */
    private String mOpTime = "";

    /**
     * The server-issued stamp ID, written into the ticket as its stamp number by onStamped2; empty
     * means none was received.
     */
    private String mStampId = "";

    /**
     * Stores the server reply before telling the stamp view about the match, so a stamp callback
     * fired by the view can already read these values.
     */
    void matcedStampServer(boolean auth_enable, String stampId, String optime) {
        mOpTime = optime;
        mStampId = stampId;
        mTicketMainView.matcedStampServer(auth_enable);
    }

    /**
     * Only replaces the stored reply values; no view changes until the next onStamped2.
     */
    void updateResponses(String stampId, String optime) {
        mStampId = stampId;
        mOpTime = optime;
    }

    String getPasscode() {
        return mTicketMainView.getPasscode();
    }

    /**
     * Nothing is done for a null, trade-returned or distributing ticket. Otherwise it shows the
     * stored face photo when one exists with the ORIGINAL type, or else a default image with a
     * label that depends on which device holds the applicant's ticket.
     */
    void syncFacePictureArea() {
        if (mTicket == null || mTicket.isTradeReturn() || mTicket.isDistributing()) {
            return;
        }

        if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
            Bitmap face = FacePictureManager.get(getActivity(), mTicket);
            final Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());
            // Both conditions are needed: a bitmap of any other image type still falls through to
            // the default picture.
            if (face != null && imageType == Ticket.ImageType.ORIGINAL) {
                mUserImageView.setImageBitmap(face);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setVisibility(View.INVISIBLE);
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
                mEmtgLabel.setVisibility(View.VISIBLE);
            } else {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // If neither device check matches, the label keeps whatever text it had before and
                // is only made visible.
                if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                    mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
                }
                mEmtgLabel.setVisibility(View.VISIBLE);
            }
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            mUserImageView.setImageResource(R.drawable.user_default);
            mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
            mEmtgLabel.setVisibility(View.VISIBLE);
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else {
            mFacePictureBase.setVisibility(View.GONE);
        }
    }

    /**
     * When the ticket allows simultaneous entering and one of the applicant device checks matches,
     * a fixed label replaces the caller's message.
     */
    void setFacePictureMessage(String message) {
        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
        } else {
            mEmtgLabel.setText(message);
        }
    }

    /**
     * Reverts a stamp: the ticket is marked unstamped, saved with updateConsumptionStatus, and a
     * cancellation row with the current time and a false flag is written before the view refresh.
     */
    void onCancelStamp() {
        final Calendar cal = Calendar.getInstance();

        final long timestamp = cal.getTimeInMillis();
        mTicket.setStamped(false);

        final TicketTable table = new TicketTable();
        table.updateConsumptionStatus(getActivity(), mTicket);

        final UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
        usedTicketInfoTable.insertOrUpdate(getActivity(), mTicket.getItemId(), timestamp, false);

        PreferenceHelper.setDeviceChanged(getActivity(), false);

        activateStamp();

        return;
    }

    /**
     * Clears the stamp and its number and saves with updateConsumptionStatus2; unlike
     * onCancelStamp it writes nothing to UsedTicketInfoTable. A non-numeric, non-empty opTime
     * makes Long.valueOf throw NumberFormatException.
     */
    void onCancelStamp2(int positon, String stampId, String opTime) {
        final Calendar cal = Calendar.getInstance();
        final long timestamp = cal.getTimeInMillis();
        long opTimeValue = 0;
        if (opTime != null && !opTime.equals("")) {
            opTimeValue = Long.valueOf(opTime);
        }

        mTicket.setStamped(false);
        mTicket.setStampNo("");

        final TicketTable table = new TicketTable();
        table.updateConsumptionStatus2(getActivity(), mTicket);

        PreferenceHelper.setDeviceChanged(getActivity(), false);

        activateStamp();

        getParent().applyTicketData();

    }

    /**
     * Also resets consumedAt to 0, so trySetConsumedAtText hides the date. The used-ticket row is
     * written only when server_auth is true.
     */
    void onCancelStamp3(boolean server_auth) {
        final Calendar cal = Calendar.getInstance();
        final long timestamp = cal.getTimeInMillis();
        mTicket.setStamped(false);
        mTicket.setConsumedAt(0);
        mTicket.setStampNo("");

        final TicketTable table = new TicketTable();
        table.updateConsumptionStatus2(getActivity(), mTicket);
        if (server_auth) {
            final UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            usedTicketInfoTable.insertOrUpdate(getActivity(), mTicket.getItemId(), timestamp, false);
        }

        PreferenceHelper.setDeviceChanged(getActivity(), false);

        activateStamp();

        getParent().applyTicketData();

        return;
    }

    /**
     * Needs the view from onCreateView, so it can only run from onActivityCreated or later.
     */
    private void findViews() {
        final View view = getView();

        mTicketMainView = (StampView) view.findViewById(R.id.ticket_page_main);
        final ImageView imageViewStampHistory = (ImageView) view.findViewById(R.id.ticket_page_stamp_history);
        // The history image view is passed to the stamp view as its image setting, with null as
        // the second argument.
        mTicketMainView.setStampImageSetting(imageViewStampHistory, null);
        // Hooks the stamp view's gestures up to mStampedListener, which is where stamps get
        // stored.
        mTicketMainView.setStampedListener(mStampedListener);

        mTicketContentsArea = view.findViewById(R.id.ticket_page_ticket_contents);

        mTicketImage = (ImageView) view.findViewById(R.id.ticket_page_ticketImage);
        mGuidance = (TextView) view.findViewById(R.id.ticket_page_guidance);
        mTitle = (TextView) view.findViewById(R.id.ticket_page_title);

        mLabelArtist = (TextView) view.findViewById(R.id.ticket_page_label_artist);
        mArtist = (TextView) view.findViewById(R.id.ticket_page_artist);

        mLabelPlace = (TextView) view.findViewById(R.id.ticket_page_label_place);
        mPlace = (TextView) view.findViewById(R.id.ticket_page_place);

        mLabelDate = (TextView) view.findViewById(R.id.ticket_page_label_date);
        mDate = view.findViewById(R.id.ticket_page_date);
        mYear = (TextView) view.findViewById(R.id.ticket_page_year);
        mLabelYear = (TextView) view.findViewById(R.id.ticket_page_label_year);
        mLabelMonth = (TextView) view.findViewById(R.id.ticket_page_label_month);
        mLabelDay = (TextView) view.findViewById(R.id.ticket_page_label_day);
        mLabelDayOfWeek = (TextView) view.findViewById(R.id.ticket_page_label_dayOfWeek);

        mLabelOpen = (TextView) view.findViewById(R.id.ticket_page_label_open);
        mOpenTime = (TextView) view.findViewById(R.id.ticket_page_openTime);
        mLabelStart = (TextView) view.findViewById(R.id.ticket_page_label_start);
        mStartTime = (TextView) view.findViewById(R.id.ticket_page_startTime);

        mLabelName = (TextView) view.findViewById(R.id.ticket_page_label_name);
        mName = (TextView) view.findViewById(R.id.ticket_page_name);
        mLabelSeat = (TextView) view.findViewById(R.id.ticket_page_label_seat);
        mSeat = (TextView) view.findViewById(R.id.ticket_page_seat);

        mConsumedAtLayout = (LinearLayout) view.findViewById(R.id.ticket_consumed_at_layout);
        mConsumedAtYear = (TextView) view.findViewById(R.id.ticket_consumed_at_year);
        mConsumedAtMonthDay = (TextView) view.findViewById(R.id.ticket_consumed_at_month_day);
        mConsumedAtTime = (TextView) view.findViewById(R.id.ticket_consumed_at_time);

        mFacePictureBase = view.findViewById(R.id.ticket_face_base);
        mEmtgLabel = (TextView) view.findViewById(R.id.ticket_emtg_label);
        mUserImageView = (ImageView) view.findViewById(R.id.ticket_user_image);

        //begin Fan fest 2016
        mHeaderImageView = (UrlImageView) view.findViewById(R.id.img_header);

        mOpponentLogoImageView = (UrlImageView) view.findViewById(R.id.img_opponent_logo);

        mVsTextView = (TextView) view.findViewById(R.id.txt_vs);
        mOpponentNameTextView = (TextView) view.findViewById(R.id.txt_opponent_name);
        mBlankView = view.findViewById(R.id.blank_view);

        mTimeTextView = (TextView) view.findViewById(R.id.txt_time);
        mPlaceTextView = (TextView) view.findViewById(R.id.txt_place);

        mSeatTypeTextView = (TextView) view.findViewById(R.id.txt_seat_type);
        mSeatInfoTopTextView = (TextView) view.findViewById(R.id.txt_seat_info_top);
        mSeatInfoBottomTextView = (TextView) view.findViewById(R.id.txt_seat_info_bottom);
        mSeatTextView = (TextView) view.findViewById(R.id.txt_seat);

        mMonth = (TextView) view.findViewById(R.id.txt_month);
        mDay = (TextView) view.findViewById(R.id.txt_day);
        mDayOfWeek = (TextView) view.findViewById(R.id.txt_day_of_week);

        mQRTextView = (TextView) view.findViewById(R.id.txt_content);
        mQRImageView = (ImageView) view.findViewById(R.id.img_qr_code);
        mQRLayout = view.findViewById(R.id.layout_qr_code);

        mDistributingTextView = view.findViewById(R.id.txt_distributing);
        // This fragment handles both the distribute click and the cancel-distribution click in
        // onClick.
        mDistributingTextView.setOnClickListener(this);
        mStampNoTextView = (TextView) view.findViewById(R.id.txt_stamp_no);

        mDistributingStatusLayout = view.findViewById(R.id.layout_distribution);
        View cancel = view.findViewById(R.id.txt_cancel_distribute);
        cancel.setOnClickListener(this);

        mTxtTimeExpired = (TextView) view.findViewById(R.id.txt_time_expired);
        //end Fan fest 2016

        //サブチケット
        mSubTicketName = (TextView) view.findViewById(R.id.txt_ticket_name);
        mSubTicketExchangeDateLabel = (TextView) view.findViewById(R.id.txt_exchange_date_label);
        mSubTicketExchangeDateText = (TextView) view.findViewById(R.id.txt_exchange_date);
        mSubTicketExchangeAreaLabel = (TextView) view.findViewById(R.id.txt_exchange_area_label);
        mSubTicketExchangeArea = (TextView) view.findViewById(R.id.txt_exchange_area);
        // mGuidance is looked up again here, so the txt_info2 view replaces the
        // ticket_page_guidance lookup made above.
        mGuidance = (TextView) view.findViewById(R.id.txt_info2);

        mWarningTextView = (TextView) view.findViewById(R.id.txt_warning);
    }

    /**
     * After filling the fields, it sets the distribute button and the distribution status area,
     * then the stamp number.
     */
    private void bindData(Ticket ticket) {
        showTicket(ticket);

        if (!isStamped() && ticket.canDistribute()) {
            mDistributingTextView.setVisibility(View.VISIBLE);
        } else {
            mDistributingTextView.setVisibility(View.GONE);
        }

        // A ticket that is itself being distributed shows its own expiry. A special ticket shows
        // the expiry of any distributing ticket that shares its relation ID, looked up in
        // TicketTable.
        if (ticket.getDistributionStatus() == Ticket.STATE_DISTRIBUTING) {
            mDistributingStatusLayout.setVisibility(View.VISIBLE);
            String dateDistributeString = Consts.getDateDistributeString(mTicket.getDistributionExpiredAt());
            mTxtTimeExpired.setText(dateDistributeString);
        } else if (ticket.isSpecialTicket() && new TicketTable().hasDistributingTicketByTicketRelationId(getActivity(), ticket.getTicketRelationId())) {
            mDistributingStatusLayout.setVisibility(View.VISIBLE);
            String dateDistributeString = Consts.getDateDistributeString(mTicket.getDistributionExpiredAtByTicketRelationId(getActivity(), mTicket.getTicketRelationId()));
            mTxtTimeExpired.setText(dateDistributeString);
        } else {
            mDistributingStatusLayout.setVisibility(View.GONE);
        }

        // 電子スタンプ（スタンプ番号）
        showHideStampNo();
    }

    private void setTradingConfirmMode() {
        mTicketMainView.setVisibility(View.INVISIBLE);
    }

    private void setDisableMode() {

    }

    private void hideDistributingArea() {
    }

    /**
     * A null text leaves the view's previous text in place; an empty string clears it.
     */
    private void trySetText(TextView textView, CharSequence text) {
        if (text == null) {
            return;
        }
        textView.setText(text);
    }

    /**
     * A null color leaves the layout's color unchanged; the boxed Integer is what makes "no color"
     * expressible.
     */
    private void trySetTextColor(TextView textView, Integer color) {
        if (color != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * The header depends on the opponent ID and the concert's start year in Tokyo. The fanfest2016
     * ID and years 2017 and from 2018 get a fixed drawable with the vs label hidden; earlier years
     * load the ticket's background URL and show the vs label.
     */
    private void showTicket(Ticket ticket) {
        mTicketContentsArea.setVisibility(View.VISIBLE);

        if (getString(R.string.fanfest2016_artist_id).equals(mTour.getmOpponentId())) {
            mHeaderImageView.setDefaultImage(R.drawable.bg_ticket_header_fanfes2016);
            mHeaderImageView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            if (mVsTextView != null) {
                mVsTextView.setVisibility(View.GONE);
            }
            if (mBlankView != null) {
                mBlankView.setVisibility(View.VISIBLE);
            }
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TIME_ZONE_TOKYO);
            // getStartDate is in seconds. Because the calendar is in Tokyo time, a start just
            // after New Year's midnight in Tokyo counts as the new year even while UTC is still in
            // the old year.
            cal.setTimeInMillis(mConcert.getStartDate() * 1000L);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            if (year >= 2018) {
                //2018年以降は固定
                mHeaderImageView.setDefaultImage(R.drawable.bg_2018_ticket_header2);
                mHeaderImageView.setImageScaleType(ImageView.ScaleType.FIT_XY);
                if (mVsTextView != null) {
                    mVsTextView.setVisibility(View.GONE);
                }
                if (mBlankView != null) {
                    mBlankView.setVisibility(View.VISIBLE);
                }
            } else if (year >= 2017) {
                //2017年以降は固定
                mHeaderImageView.setDefaultImage(R.drawable.bg_2017_ticket_header);
                mHeaderImageView.setImageScaleType(ImageView.ScaleType.FIT_XY);
                if (mVsTextView != null) {
                    mVsTextView.setVisibility(View.GONE);
                }
                if (mBlankView != null) {
                    mBlankView.setVisibility(View.VISIBLE);
                }
            } else {
                //2016年の場合は動的に変更
                mHeaderImageView.setUrl(mTicket.getBgUrl());
                mHeaderImageView.setImageScaleType(ImageView.ScaleType.FIT_XY);

                if (mVsTextView != null) {
                    mVsTextView.setVisibility(View.VISIBLE);
                }
                if (mBlankView != null) {
                    mBlankView.setVisibility(View.GONE);
                }
            }
        }

        mOpponentNameTextView.setText(mTour.getOpponentName());

        mTimeTextView.setText(mConcert.getStTime());
        mPlaceTextView.setText(mConcert.getPlaceName());

        // When the date is not visible, the month, day and weekday views keep their layout
        // defaults.
        if (mConcert.isConcertDateVisible()) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TIME_ZONE_TOKYO);
            cal.setTimeInMillis(mConcert.getStartDate() * 1000L);

            // Calendar.MONTH is zero-based, so 0 (January) is shown as "1".
            mMonth.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
            mDay.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            // For a Sunday, DAY_OF_WEEK is 1, so array slot 1 is shown inside parentheses.
            mDayOfWeek.setText("(" + JAPANESE_DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)] + ")");
        }

        if (!mTicket.isSpecialTicket()) {
            mOpponentLogoImageView.setUrl(mConcert.getImageUrl());

            // Three seat layouts: fanfest2016 shows the seat type in the top line and sets no seat
            // line, fanfest2017 adds the seat line, and all other opponents fill the separate
            // seat-type view as well as the top and bottom info.
            if (getString(R.string.fanfest2016_artist_id).equals(mTour.getmOpponentId())) {
                mOpponentLogoImageView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

                mSeatInfoTopTextView.setText(mTicket.getSeatType());
                mSeatInfoBottomTextView.setText(mTicket.getSeatInfoBottom());
            } else if (getString(R.string.fanfest2017_artist_id).equals(mTour.getmOpponentId())) {
                mOpponentLogoImageView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

                mSeatInfoTopTextView.setText(mTicket.getSeatType());
                mSeatInfoBottomTextView.setText(mTicket.getSeatInfoBottom());
                mSeatTextView.setText(mTicket.getSeat());
            } else {
                mOpponentLogoImageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

                mSeatTypeTextView.setText(mTicket.getSeatType());
                mSeatInfoTopTextView.setText(mTicket.getSeatInfoTop());
                mSeatInfoBottomTextView.setText(mTicket.getSeatInfoBottom());
                mSeatTextView.setText(mTicket.getSeat());
            }

        } else {
            // Special tickets take every field from the concert rather than from the ticket.
            mSubTicketName.setText(mConcert.getTicketName());
            mSubTicketExchangeDateLabel.setText(mConcert.getExchangeDateLabel());
            mSubTicketExchangeDateText.setText(mConcert.getExchangeDateText());
            mSubTicketExchangeAreaLabel.setText(mConcert.getExchangeAreaLabel());
            mSubTicketExchangeArea.setText(mConcert.getExchangeArea());
        }

        String guidance;
        if (mTicket.isSpecialTicket()) {
            guidance = getString(R.string.detail_sub_ticket_text_3);
        } else {
            guidance = getString(R.string.detail_ticket_text_3);
        }
        // Custom guidance applies only to concerts starting in 2018 or later that have non-empty
        // guidance. A literal backslash-n and "<br>" both become line breaks, so "A\nB<br>C" shows
        // as three lines.
        if (isCustomGuidanceTicket() && ticket.getGuidance().length() > 0) {
            String customGuidance = ticket.getGuidance();
            // guidance for unsupported devices falls back to the default text
            if (!customGuidance.contains("電子スタンプ非対応機種です")) {
                customGuidance = customGuidance.replace("\\n", "\n");
                guidance = customGuidance.replace("<br>", "\n");
            }
        }
        mGuidance.setText(guidance);
        // Every bind clears any earlier warning.
        showWarning("");
    }

    /**
     * Hides the ticket contents and the ticket image but keeps their space, while the face area is
     * removed from the layout.
     */
    private void hideTicket() {
        mTicketContentsArea.setVisibility(View.INVISIBLE);
        mTicketImage.setVisibility(View.INVISIBLE);
        mFacePictureBase.setVisibility(View.GONE);
    }

    /**
     * The period format comes from a string resource and is fixed in the JAPAN locale and Tokyo
     * zone the first time any page calls this.
     */
    private void showDistributingArea(Ticket ticket) {
        mDistributingTicketDescription.setText(Html.fromHtml(getString(R.string.ticket_distibutings_description)));

        if (sDistributionPeriodFormat == null) {
            final String periodFormat = getActivity().getString(R.string.ticket_distibutings_period_format);
            sDistributionPeriodFormat = new SimpleDateFormat(periodFormat, Locale.JAPAN);
            sDistributionPeriodFormat.setTimeZone(TIME_ZONE_TOKYO);
        }

        long distributionExpiredAt = ticket.getDistributionExpiredAt();

        // An expiry below 1 means this ticket has none, so the first ticket in the host's list
        // supplies it when that ticket exists.
        if (distributionExpiredAt < 1) {
            final Ticket flagship = getParent().getTicket(0);
            if (flagship != null) {
                distributionExpiredAt = flagship.getDistributionExpiredAt();
            }
        }
        // The expiry is stored in seconds, while Date takes milliseconds.
        mDistributingTicketPeriod.setText(sDistributionPeriodFormat.format(new Date(distributionExpiredAt * 1000L)));
    }

    //用途：文字列の末尾に接尾文字（％等）を追加し記号のみフォントサイズを下げて返す
    //引数：string：半角英数字の数字のみの値or数字、記号のみの値
    //戻値：SpannableString：一部のフォントサイズを変えた文字列
    private SpannableString getSuffixizedText(String template, String rate) {
        // Only the last two characters of the formatted text are shrunk; template "%s pt" with
        // rate "80" gives "80 pt" with "pt" drawn smaller. A result shorter than two characters
        // makes setSpan throw.
        final float scale = getResources().getDisplayMetrics().density;

        SpannableString ratePercent = new SpannableString(String.format(template, rate));

        int sz = (int) (SAFIX_SPANNABLE_PIXEL_SIZE * scale);
        ratePercent.setSpan(new AbsoluteSizeSpan(sz), ratePercent.length() - 2, ratePercent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return ratePercent;
    }

    /**
     * Expects milliseconds. The date row is hidden for a distributing ticket, and also unless the
     * ticket is stamped, the concert shows stamp dates and the timestamp is positive.
     */
    private void trySetConsumedAtText(boolean stamped, long timestamp) {
        if (mTicket.isDistributing()) {
            mConsumedAtLayout.setVisibility(View.GONE);
        } else if (stamped && mConcert.isStampedDateVisible() && timestamp > 0) {
            String yearFormat = getActivity().getString(R.string.ticket_page_consumed_at_year);
            String monthDayFormat = getActivity().getString(R.string.ticket_page_consumed_at_month_day);
            String timeFormat = getActivity().getString(R.string.ticket_page_consumed_at_time);

            // Year, month-day and time are formatted separately, each with its own resource
            // pattern, in the JAPAN locale and Tokyo zone.
            SimpleDateFormat format1 = new SimpleDateFormat(yearFormat, Locale.JAPAN);
            format1.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtYear, format1.format(Long.valueOf(timestamp)));

            SimpleDateFormat format2 = new SimpleDateFormat(monthDayFormat, Locale.JAPAN);
            format2.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtMonthDay, format2.format(Long.valueOf(timestamp)));

            SimpleDateFormat format3 = new SimpleDateFormat(timeFormat, Locale.JAPAN);
            format3.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtTime, format3.format(Long.valueOf(timestamp)));

            mConsumedAtLayout.setVisibility(View.VISIBLE);
        } else {
            mConsumedAtLayout.setVisibility(View.GONE);
        }
    }

    private void trySetStampNoText(String stampNo) {
        trySetText(mStampNoTextView, stampNo);
    }

    /**
     * Both policy hooks return true, so every stamp vibrates and plays the animation whether or
     * not it is server-authenticated.
     */
    private StampView.StampedListener mStampedListener = new StampView.StampedListener() {
        @Override
        public boolean shouldVibrateOnStamp() {
            return true;
        }

        @Override
        public boolean shouldStartAnimation(boolean server_auth) {
            return true;
        }

        // Records the stamp with the current time and saves it through both tables. Analytics, the
        // device-changed reset and the host's onStamped run only when server_auth is false, while
        // the log upload always starts.
        @Override
        public void onStamped(boolean server_auth) {
            final long timestamp = System.currentTimeMillis();

            mTicket.setStamped(true);
            mTicket.setConsumedAt(timestamp);

            trySetConsumedAtText(mTicket.isStamped(), timestamp);

            final TicketTable table = new TicketTable();
            table.updateConsumptionStatus(getParent(), mTicket);

            final UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            usedTicketInfoTable.insertOrUpdate(getParent(), mTicket.getItemId(), timestamp, true); // datetime


            if (!server_auth) {
                Analytics.sendEvent(getActivity(), Analytics.EventWithLabel.TICKET_STAMP, mTicket.getCId());
                PreferenceHelper.setDeviceChanged(getParent(), false);
                getParent().onStamped();
            }

            if (!mTicket.isSpecialTicket()) {
                // As in activateStamp, the first page never shows the QR code.
                if (mPosition > 0) {
                    showQRCodeView();
                }
            }

            showHideDistributing();

            // The application context is used so the service start does not depend on this
            // fragment's activity staying alive.
            SendLogsApiService.start(getActivity().getApplicationContext(), true);
        }

        // Acts only for server-auth concerts. It takes the stored server time and stamp ID,
        // falling back to the current time when no time was stored, and clears both fields so the
        // next stamp cannot reuse them.
        @Override
        public void onStamped2(boolean server_auth, int pos) {
            if (isServerAuth()) {
                String opTime = "";
                if (mOpTime != null && !mOpTime.equals("")) {
                    opTime = mOpTime;
                }
                // A stored time such as "1500000000" is parsed as-is and becomes the consumedAt
                // value.
                long oTime = 0;
                if (!mOpTime.equals("")) {
                    oTime = Long.valueOf(opTime);
                } else {
                    final Calendar cal = Calendar.getInstance();
                    oTime = cal.getTimeInMillis();
                }
                String stampId = "";
                if (mStampId != null && !mStampId.equals("")) {
                    stampId = mStampId;
                }
                mStampId = "";
                mOpTime = "";

                mTicket.setStamped(true);
                mTicket.setConsumedAt(oTime);
                mTicket.setStampNo(stampId);

                trySetConsumedAtText(mTicket.isStamped(), oTime);
                trySetStampNoText(stampId);

                final TicketTable table = new TicketTable();
                table.updateConsumptionStatus2(getParent(), mTicket);

                // Without server auth the host is notified as a local stamp; with it the host only
                // re-applies ticket data.
                if (!server_auth) {
                    Analytics.sendEvent(getActivity(), Analytics.EventWithLabel.TICKET_STAMP, mTicket.getCId());
                    PreferenceHelper.setDeviceChanged(getParent(), false);
                    getParent().onStamped();
                } else {
                    getParent().applyTicketData();
                }

                showHideDistributing();
                showHideStampNo();
            }
        }

        // Server-auth stamp with no stamp number: the used-ticket row and the log upload happen
        // only when server_auth is true, while the host always re-applies ticket data.
        @Override
        public void onStamped3(boolean server_auth) {
            if (isServerAuth()) {
                final long timestamp = System.currentTimeMillis();

                mTicket.setStamped(true);
                mTicket.setConsumedAt(timestamp);
                mTicket.setStampNo("");

                trySetConsumedAtText(mTicket.isStamped(), timestamp);
                trySetStampNoText("");

                final TicketTable table = new TicketTable();
                table.updateConsumptionStatus2(getParent(), mTicket);


                if (server_auth) {
                    final UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
                    usedTicketInfoTable.insertOrUpdate(getParent(), mTicket.getItemId(), timestamp, true);
                }

                getParent().applyTicketData();

                showHideDistributing();
                showHideStampNo();

                if (server_auth) {
                    SendLogsApiService.start(getActivity().getApplicationContext(), true);
                }
            }
        }
    };

    /**
     * Cast without a check; any host other than TicketActivity throws ClassCastException on the
     * first call.
     */
    private TicketActivity getParent() {
        return (TicketActivity) getActivity();
    }

    // ======================
    // サブチケット
    // ======================

    public void loadExhibitionApploval() {
        // The overlay is hidden again in onLoadFinished, whatever the outcome.
        getParent().setProgressOverlayVisible(true);

        // restartLoader drops any earlier request with this ID, and forceLoad starts the new
        // request at once.
        getLoaderManager().restartLoader(LOADER_ID_EXHIBITION_APPROVAL, null, mExhibitionApprovalApiLoaderCallbacks).forceLoad();
    }

    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult> mExhibitionApprovalApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult>() {

        @Override
        public Loader<ExhibitionApprovalApiResult> onCreateLoader(int id, Bundle args) {
            // The ticket's item ID is read when the loader is created, not when the request
            // finishes.
            return new ExhibitionApprovalApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalApiResult> loader, ExhibitionApprovalApiResult result) {
            getParent().setProgressOverlayVisible(false);

            // A null result is treated as a network failure; a non-success code shows the server's
            // message; success restarts home with a contents reload and closes this activity.
            if (result == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
                return;
            }
            if (result.getCodeStatus() != ExhibitionApprovalApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(result.getMessage(), null);
                return;
            }

            HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
            getActivity().finish();
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalApiResult> loader) {
        }
    };

    /**
     * Same flow as loadExhibitionApploval, but under its own loader ID, so the two requests do not
     * replace each other.
     */
    public void loadExhibitionApplovalCancel() {
        getParent().setProgressOverlayVisible(true);

        getLoaderManager().restartLoader(LOADER_ID_EXHIBITION_APPROVAL_CANCEL, null, mExhibitionApprovalCancelApiLoaderCallbacks).forceLoad();
    }

    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult> mExhibitionApprovalCancelApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult>() {

        @Override
        public Loader<ExhibitionApprovalCancelApiResult> onCreateLoader(int id, Bundle args) {
            // The cancel request is keyed by the same item ID as the approval request.
            return new ExhibitionApprovalCancelApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalCancelApiResult> loader, ExhibitionApprovalCancelApiResult result) {
            getParent().setProgressOverlayVisible(false);

            // Same result handling as the approval callbacks: null shows a network error, a
            // failure code shows the server message, and success reloads home.
            if (result == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
                return;
            }
            if (result.getCodeStatus() != ExhibitionApprovalCancelApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(result.getMessage(), null);
                return;
            }

            HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
            getActivity().finish();
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalCancelApiResult> loader) {
        }
    };


    /**
     * Encodes the order and branch numbers as JSON into a square bitmap sized from a dimension
     * resource. The layout is made visible before encoding, so an exception leaves it shown with
     * its previous image.
     */
    public void showQRCodeView() {
        String qrText = String.format(QR_TEMPLATE, mTicket.getOrderNo(), mTicket.getBranchNo());
        Bitmap qrBitmap = null;

        try {
            mQRLayout.setVisibility(View.VISIBLE);

            final int size = (int) getResources().getDimension(R.dimen.ticket_qr_dimenssion);
            qrBitmap = QRCodeEncoder.encodeAsBitmap(qrText, size, size);
            mQRImageView.setImageBitmap(qrBitmap);

            // Server-auth concerts get a centred alternate subtitle; other tickets keep the
            // layout's default text.
            if (isServerAuth()) {
                mQRTextView.setGravity(Gravity.CENTER);
                mQRTextView.setText(R.string.qr_subtitle2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideQRCodeView() {
        mQRLayout.setVisibility(View.GONE);
    }

    public boolean isVisibleQRCodeView() {
        return mQRLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Only swaps the button for the status area; the ticket's distribution state is not changed
     * here.
     */
    public void showDistributeScreen() {
        mDistributingTextView.setVisibility(View.GONE);

        mDistributingStatusLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_distributing: {

                // The state is checked again at click time, so tapping a button that is still
                // showing on an already stamped ticket does nothing.
                if (!isStamped() && mTicket.canDistribute()) {
                    // user can distribute it
                    if (mTicket.canDistributeBySubTicketState(getActivity())) {
                        TicketActivity activity = ((TicketActivity) getActivity());
                        activity.openShareDialog(mTicket.getItemId());
                    } else {
                        TicketActivity activity = ((TicketActivity) getActivity());
                        activity.showConfirm(getResources().getString(R.string.confirm_cannot_distribute), R.string.dialog_button_ok, 0, null);
                    }
                }
                break;
            }
            // The cancellation is handled entirely by the host activity.
            case R.id.txt_cancel_distribute: {
                TicketActivity activity = ((TicketActivity) getActivity());
                activity.onCancelDistributeButtonClick();
                break;
            }
        }
    }

    /**
     * With test_auth, txt is written into the opponent-name view; a repeated "unmatch!" adds marks
     * in a cycle of one to four, for example "unmatch!!" becomes "unmatch!!!" and four marks go
     * back to one. Without test_auth the opponent name is restored.
     */
    public void debug(String txt, boolean test_auth) {
        if (test_auth) {
            if (txt.equals("unmatch!")) {
                if (mOpponentNameTextView.getText().equals("unmatch!")) {
                    txt += "!";
                } else if (mOpponentNameTextView.getText().equals("unmatch!!")) {
                    txt += "!!";
                } else if (mOpponentNameTextView.getText().equals("unmatch!!!")) {
                    txt += "!!!";
                }
            }
            mOpponentNameTextView.setText("" + txt);
        } else {
            mOpponentNameTextView.setText(mTour.getOpponentName());
        }
    }

    /**
     * True for concerts whose start year in Tokyo time is 2018 or later; the same cut-off chooses
     * the fixed header in showTicket.
     */
    public boolean isCustomGuidanceTicket() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TIME_ZONE_TOKYO);
        cal.setTimeInMillis(mConcert.getStartDate() * 1000L);
        int year = cal.get(Calendar.YEAR);
        return (year >= 2018);
    }

    /**
     * A null or empty text hides the warning and clears it; any other text shows it.
     */
    public void showWarning(String text) {
        if (text != null && text.length() > 0) {
            mWarningTextView.setVisibility(View.VISIBLE);
            mWarningTextView.setText(text);
        } else {
            mWarningTextView.setVisibility(View.GONE);
            mWarningTextView.setText("");
        }
    }

}
