/*
 * Shows the tickets of one order for a concert as swipeable pages and lets the user stamp
 * (consume) or unstamp them. Stamping works either by comparing a passcode locally or by sending a
 * passcode or drawn stamp points to a server check. onCreate loads the concert, tour and tickets
 * from local tables and finishes the screen if any of them is missing. It then builds the pager,
 * verifies that stamp data and images exist for every ticket (offering to download them when not),
 * and afterwards evaluates the cached face-picture status. Loader callbacks for stamp info, face
 * picture, distribution, cancel/return and the stamp check mostly share mProcessCount, whose
 * positive value keeps the progress overlay up. Page fragments are tracked by position in
 * mPageTags and mTicketPages, so the activity can reach the current page and notify every page.
 */
package jp.co.quavovex.ticket.activity.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.ContentReloadFlag;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.LoginActivity;
import jp.co.quavovex.ticket.activity.stampcheck.ResultFragment;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.activity.web.DistributionActivity;
import jp.co.quavovex.ticket.activity.web.PrivilegeActivity;
import jp.co.quavovex.ticket.activity.web.TicketDetailActivity;
import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.api.checkstamp.CheckStampApiResult;
import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.api.distribute.DistributeApiResult;
import jp.co.quavovex.ticket.api.facepicture.FacePictureApiResult;
import jp.co.quavovex.ticket.api.stampinfo.StampInfoApiResult;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.file.StampImageManager;
import jp.co.quavovex.ticket.loader.CancelDistributeApiLoader;
import jp.co.quavovex.ticket.loader.CheckStampApiLoader;
import jp.co.quavovex.ticket.loader.DistributeApiLoader;
import jp.co.quavovex.ticket.loader.FacePictureLoader;
import jp.co.quavovex.ticket.loader.ReturnDistributeApiLoader;
import jp.co.quavovex.ticket.loader.StampInfoApiLoader;
import jp.co.quavovex.ticket.loader.TicketUseApiLoader;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.StampCoordinates;
import jp.co.quavovex.ticket.model.StampGroupRelations;
import jp.co.quavovex.ticket.model.StampGroups;
import jp.co.quavovex.ticket.model.StampRelations;
import jp.co.quavovex.ticket.model.Stamps;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.model.ViewedTicketInfo;
import jp.co.quavovex.ticket.service.SendLogsApiService;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Acts as the passcode dialog's listener, so dialog results arrive in onPasscodeInput, and as the
 * click listener of the unlock button that findViews wires up.
 */
public class TicketActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = TicketActivity.class.getSimpleName();

    // Arguments
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    /**
     * Key for the order number, carried both in the launch intent and in the saved state; an empty
     * value makes onCreate finish.
     */
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    /**
     * Key for the starting page index; it is read only from the launch intent, by onCreate's range
     * check and by bindData, never from saved state.
     */
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    /**
     * Key used only in saved state, so an expiration deadline survives recreation and onCreate can
     * finish a screen whose deadline has already passed.
     */
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";

    /**
     * Sentinel meaning "no deadline computed yet"; startExpirationTimer replaces it with now plus
     * EXPIRE_DURATION, and because it is near Long.MAX_VALUE, the restore check in onCreate never
     * treats it as expired.
     */
    private static final long EXPIRATION_READY = Long.MAX_VALUE - 1;
    /**
     * Sentinel meaning "never expire"; onCreate sets it when the concert can be shown offline, and
     * startExpirationTimer returns without scheduling anything when it sees it.
     */
    private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;

    /**
     * Package-private, unlike the other loader ids; onPause destroys this loader together with the
     * face-picture and stamp-info loaders.
     */
    static final int LOADER_ID_USE_TICKET = 0x1001;
    private static final int LOADER_ID_CANCEL_DISTRIBUTION = 0x1003;
    private static final int LOADER_ID_FACE_PICTURE = 0x1004;
    private static final int LOADER_ID_STAMPINFO_API = 0x1005;
    private static final int LOADER_ID_DISTRIBUTION = 0x1006;
    private static final int LOADER_ID_CHECK_STAMP = 0x1007;

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long EXPIRE_DURATION = 1000 * 60 * 60;
    /**
     * Five seconds; startExpirationTimer finishes at once instead of scheduling when fewer than
     * this many milliseconds remain before the deadline.
     */
    private static final long EXPIRE_DURATION_BUFFER = 5 * 1000;

    /**
     * Formats times as hours:minutes:seconds.milliseconds; the static block pins it to the Japan
     * time zone, whatever the device zone is.
     */
    private static final SimpleDateFormat CLOCK_FORMAT;

    /**
     * Used by onFinishInitStamp to turn the current epoch milliseconds into seconds before saving
     * a viewed-ticket record.
     */
    private static final int SEC_TO_MILLIS = 1000;
    private static final int CLOCK_UPDATE_PERIOD = 10;
    private static final int CLOCK_DISPLAY_LETTER_NUM = 11;

    static {
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * startActivity for result
     */
    public static void startWithIndex(final AbstractBaseActivity parent, final long concertId, final String orderNo, int setPageIndex) {
        // A null parent or an empty order number makes the call a silent no-op, because onCreate
        // would finish right away without an order number anyway.
        if (parent == null || TextUtils.isEmpty(orderNo)) {
            return;
        }

        final Intent intent = new Intent(parent, TicketActivity.class);
        intent.putExtra(ARG_CONCERT_ID, concertId);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, setPageIndex);

        // Request code 259, which differs from the 258 used by start, so the caller's result
        // handling can tell which entry point opened the screen.
        parent.startActivityForResult(intent, ActivityMode.PUSHED, 259);
    }

    /**
     * startActivity for result
     */
    public static void start(final AbstractBaseActivity parent, final long concertId, final String orderNo, int setPageIndex) {
        if (parent == null || TextUtils.isEmpty(orderNo)) {
            return;
        }

        final Intent intent = new Intent(parent, TicketActivity.class);
        intent.putExtra(ARG_CONCERT_ID, concertId);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, setPageIndex);

        // Request code 258; both overloads named start end up here.
        parent.startActivityForResult(intent, ActivityMode.PUSHED, 258);
    }

    /**
     * startActivity for result
     */
    public static void start(final AbstractBaseActivity parent, final long concertId, final String orderNo) {
        // Opens the first ticket page.
        start(parent, concertId, orderNo, 0);
    }


    // /////////////////////////////////////////////
    // //////////// Views //////////////////////////
    // /////////////////////////////////////////////
    private List<Ticket> mTickets;

    /**
     * Loaded once in onCreate; since onCreate finishes when it is null, the other methods
     * dereference it without checks.
     */
    private Concert mConcert;

    private Tour mTour;

    /**
     * Created in setupPages; it supplies one page fragment per ticket and records where each
     * fragment lands.
     */
    private TicketPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Shows the "current/total" counter that updateIndicatorTextView builds during swipes.
     */
    private TextView mIndicatorTextView;
    /**
     * Enabled or disabled per page by applyTicketData through isAuthEnable.
     */
    private View mAuthButton;

    /**
     * Only ever cancelled by stopClockTimer; nothing in this class assigns it.
     */
    private Timer mClockTimer;
    /**
     * Holds the pending expiration task; startExpirationTimer cancels any previous one before
     * scheduling a new deadline.
     */
    private Timer mExpirationTimer;

    private String mOrderNo;
    /**
     * Set by facePictureConditionDidCheck; pages created after the notification pass read it
     * through isFacePictureInitialized.
     */
    private boolean mFacePictureInitialized;
    /**
     * Set by onFinishInitStamp once stamp data is known to be present; read by pages through
     * isStampInitialized.
     */
    private boolean mStampInitialized;
    /**
     * Makes the trading-preparation confirm in applyTicketData appear at most once per activity
     * instance, even when several tickets are in that state.
     */
    private boolean mIsShownTradingPrepalationConfirm;

    /**
     * Non-null only while a drawn-stamp check is pending; the passcode path sets it to null, and
     * consumeTicketServerOperation uses that difference to choose the stamp-drawing branch.
     */
    private ArrayList<Object> mInputPoints;
    /**
     * Empty for a drawn-stamp check and the typed code for a passcode check; the check result
     * handler shows the mismatch alert only when it is non-empty.
     */
    private String mPasscode;
    /**
     * Created in onCreate and recreated at zero whenever a stamp check starts.
     */
    private AtomicInteger mProcessCount;

    /**
     * Marker bundle for "cancel distribution" and, below, one for "return ticket"; both are empty,
     * and Bundle does not override equals, so onCreateLoader tells them apart by identity.
     */
    private final Bundle mLoaderArgCancelDistibute = new Bundle();
    private final Bundle mLoaderArgReturnDistibute = new Bundle();

    /**
     * A restored value replaces this in onCreate; a concert that can be shown offline switches it
     * to EXPIRATION_DISABLED only while it is still READY.
     */
    private long mExpireTime = EXPIRATION_READY;

    /**
     * Maps pager position to the FragmentManager tag of its page, filled in by
     * TicketPagerAdapter.instantiateItem; getCurrentPage looks tags up here.
     */
    private SparseArray<String> mPageTags = new SparseArray<>();
    /**
     * True when the concert had not been read before this visit; only the 854/857 face-picture
     * cases use it, to show their alert on the first visit alone.
     */
    private boolean mIsFirstAccess = false;
    /**
     * Last face-picture status label chosen by checkFacePictureCondition; pages can read it
     * through getEmtgMessage even if they were not on screen when it was set.
     */
    private String mEmtgMessage = "";
    /**
     * Position-to-fragment cache; getItem fills it so each position keeps one instance, and
     * instantiateItem overwrites it with whatever fragment the manager actually attached.
     */
    private final Map<Integer, TicketPageFragment> mTicketPages
            = new HashMap<>();

    /**
     * Sent with every stamp check; the debug passcodes switch it, and onCreateLoader coerces
     * anything other than "1" back to "0".
     */
    private String mCheckStampFlg = "0"; // 0 = 通常, 1 = デバッグ

    /**
     * Enables debug behaviour: extra debug text on the page and, for drawn stamps, a vibration
     * instead of consuming the ticket.
     */
    private boolean mIsDebug = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception or error during setup finishes the activity and is then rethrown, so a
        // partly built screen is not left running.
        try {
            // Without a login the screen closes before it reads any saved state or intent data.
            if (!isLoggedIn()) {
                finish();
                return;
            }

            long concertId;
            // On recreation, the concert id, order number and deadline come from saved state
            // rather than from the intent.
            if (savedInstanceState != null) {
                concertId = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);
                // A restored deadline that has already passed closes the screen; the two sentinels
                // sit near Long.MAX_VALUE and never meet this test.
                if (System.currentTimeMillis() >= mExpireTime) {
                    finish();
                    return;
                }
            } else {
                final Intent intent = getIntent();

                if (intent != null) {
                    // A missing extra yields -1, which is handed to ConcertTable.get like any
                    // other id; a null concert then finishes the screen.
                    concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                } else {
                    concertId = -1;
                }
            }


            // Both the restore path and the intent path can leave this null.
            if (TextUtils.isEmpty(mOrderNo)) {
                finish();
                return;
            }

            final ConcertTable concertTable = new ConcertTable();
            // Looked up by record id, which is also what onSaveInstanceState writes back, so a
            // restored screen finds the same row.
            mConcert = concertTable.get(this, concertId);
            if (mConcert == null) {
                finish();
                return;
            }
            // The tour comes from the concert's tour id, and the tickets are filtered by the
            // concert's item id and the order number; a missing tour or an empty ticket list
            // closes the screen.
            mTour = new TourTable().getByItemId(this, mConcert.getTourId());
            mTickets = new TicketTable().getByCidAndOrderNo(this, mConcert.getItemId(), mOrderNo);

            if (mTour == null || mTickets == null || mTickets.size() < 1) {
                finish();
                return;
            }
            // A start index past the last ticket finishes the activity.
            if (getIntent().getIntExtra(ARG_PAGER_INDEX, 0) >= mTickets.size()) {
                // The start index is read from the intent even after recreation; for example,
                // index 3 with three tickets (positions 0 to 2) closes the screen.
                finish();
                return;
            }

            // Starts the overlay counter at zero; bindData raises it to one straight away.
            mProcessCount = new AtomicInteger(0);

            // Captured before checkFacePictureCondition marks the concert as read in its finally
            // block.
            mIsFirstAccess = !mConcert.getIsRead();

            // Offline-displayable concerts lose the one-hour deadline, but only when no real
            // deadline was restored from saved state.
            if (mConcert.canShowOfflineNow()) {
                if (mExpireTime == EXPIRATION_READY) {
                    mExpireTime = EXPIRATION_DISABLED;
                }
            }

            // The order matters: the layout must exist before findViews, the pager and adapter
            // must exist before initStampView can notify pages, and bindData reads views that
            // these steps set up.
            setContentView();

            findViews();
            // Called here and on every applyTicketData run.
            updateBackgroundColor();

            setupPages();

            // Either activates stamping at once or asks to download stamp data first.
            initStampView();

            bindData();
        } catch (Throwable e) {
            finish();
            throw e;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports the ticket screen view each time the activity becomes visible.
        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any warning left from an earlier stamp check; the page can be null if the pager
        // has not attached it yet.
        TicketPageFragment f = getCurrentPage();
        if (f != null) {
            f.showWarning("");
        }
        // When the base class reports a pending share, it is started on resume; onShared then
        // finishes this screen.
        if (isRequiredSharing()) {
            startShare();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The passcode dialog is removed on every pause, so the user must reopen it after coming
        // back.
        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        // Drops the use-ticket, face-picture and stamp-info loaders, so their pending results are
        // not delivered to a paused screen.
        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);

        // During the imprint term the keep-screen-on window flag is cleared on pause.
        if (mConcert.isInImprintTerm()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the record id, the key that onCreate passes to ConcertTable.get.
        outState.putLong(ARG_CONCERT_ID, mConcert.getRecordId());
        outState.putString(ARG_ORDER_NO, mOrderNo);
        // Includes the sentinel values, so "disabled" or "not yet computed" survive recreation as
        // well as a real deadline.
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
    }

    @Override
    public void onNavigationBarRightButtonClick(View v) {
        // Getting the current ticket needs the pager and ticket list from onCreate.
        String url = mConcert.getDetailUrl();
        String itemId = getCurrentTicket().getItemId();

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(itemId)) {
            // Appends the ticket id as tkid with "?" or "&" depending on whether the URL already
            // has a query; for example "/detail" becomes "/detail?tkid=T1" and "/detail?a=1"
            // becomes "/detail?a=1&tkid=T1".
            url += (url.contains("?") ? "&" : "?") + "tkid=" + itemId;

            // Only runs when both the URL and the item id are non-empty; otherwise the button does
            // nothing.
            TicketDetailActivity.start(this, url, mConcert.isInSession());
        }
    }

    // /////////////////////////////////////////////
    // ///////// Click Listeners ///////////////////
    // /////////////////////////////////////////////
    @Override
    public void onPasscodeInput(final String passcode, final boolean stamp) {
        // Server-authenticated pages hand off to onPasscodeInput2; other pages compare the code
        // with the page's own passcode locally.
        final TicketPageFragment fragment = getCurrentPage();
        if (fragment.isServerAuth()) {
            onPasscodeInput2(passcode, stamp);
        } else {
            final int selected = mPager.getCurrentItem();
            // The stamp flag says which direction the user asked for; if the page is already in
            // that state, the input is ignored.
            if (stamp == fragment.isStamped()) {
                return;
            }

            // A matching passcode stamps or unstamps locally and then starts log upload through
            // manualConsumeTicket.
            if (passcode.equals(fragment.getPasscode())) {
                manualConsumeTicket(stamp);
                if (stamp) {
                    // Clears the device-changed preference after a successful local stamp, then
                    // refreshes the button state and the trading prompt for the same position.
                    PreferenceHelper.setDeviceChanged(this, false);

                    applyTicketData(selected);
                }
            } else if (selected == 0
                    && !mTickets.get(0).isSpecialTicket()
                    && fragment.isStamped() &&
                    passcode.equals(fragment.getPasscode() + getResources().getString(R.string.qr_passcode_suffix))) {
                // 先頭の押印済みチケットなら

                // QRコードの表示
                fragment.showQRCodeView();
            } else {
                // Reached when the code neither matches nor is the QR code (passcode plus suffix)
                // for a stamped first page that is not a special ticket.
                showAlert(R.string.alert_consumption_passcode_mismatch, null);
            }
        }
    }

    // サーバー認証チケットのパスコード入力
    private void onPasscodeInput2(String passcode, boolean stamp) {
        // Re-checks server auth, because this method can be reached with whatever page is current
        // when the dialog returns.
        final TicketPageFragment fragment = getCurrentPage();


        if (!fragment.isServerAuth()) {
            return;
        }

        // 本番以外ではデバッグモードの切り替えを受け付ける
        if (AppConfig.MODE_ID != AppConfig.MODE_ID_EMTG_LIVE) {
            // Outside the live mode, one fixed code turns debug mode on (flag "1" is sent with
            // later checks) and another turns it off; both return without any stamp check.
            if (passcode.equals("99991")) {
                mIsDebug = true;
                mCheckStampFlg = "1";
                getCurrentPage().debug("Debug Mode Start", true);
                return;
            }
            if (passcode.equals("99990")) {
                mIsDebug = false;
                mCheckStampFlg = "0";
                getCurrentPage().debug("false", false);
                return;
            }
        }


        if (!isServerAuth()) {
            return;
        }

        // The current position picks the ticket whose special flag decides whether QR display and
        // the offline QR step apply.
        final int selected = mPager.getCurrentItem();
        final boolean visibleQRCode = fragment.isVisibleQRCodeView();

        // Passcode plus the QR suffix on a stamped, non-special ticket whose QR view is not yet
        // visible shows the QR code locally, without contacting the server.
        if (!mTickets.get(selected).isSpecialTicket()
                && fragment.isStamped()
                && passcode.equals(fragment.getPasscode() + getResources().getString(R.string.qr_passcode_suffix))
                && !visibleQRCode) {
            //  QRコードの表示
            fragment.showQRCodeView();
        }
        else if (passcode.equals(fragment.getPasscode() + getResources().getString(R.string.offline_passcode_suffix))) {
            // オフラインパスコードの入力
            manualConsumeTicket3(
                    !fragment.isStamped(),
                    mTickets.get(selected).isSpecialTicket() == false
                            && selected > 0 ? true : false,
                    true);
        } else {
            // サーバー認証の実施
            mInputPoints = null;
            // A passcode check sends no points; mInputPoints has just been cleared so the result
            // handler treats it as a passcode check.
            this.mPasscode = passcode;

            // restartLoader discards any earlier check loader with the same id, so each input
            // sends a new request.
            getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_STAMP, null, mCheckStampApiCallbacks);
        }

    }

    /**
     * 手動決裁
     *
     * @param stamped
     */
    private void manualConsumeTicket(final boolean stamped) {
        // Used only by the local passcode path; it toggles the page state in the requested
        // direction.
        final TicketPageFragment fragment = getCurrentPage();

        if (stamped) {
            fragment.onStamped();
        } else {
            fragment.onCancelStamp();

            // Only cancellation refreshes here; after a stamp, the caller refreshes.
            applyTicketData(mPager.getCurrentItem());
        }

        // Starts the log-sending service after every local stamp or unstamp.
        SendLogsApiService.start(getApplicationContext(), true);
    }

    // サーバー認証結果の反映
    private void consumeTicketServerOperation(
            final boolean stamped,
            final int isShowQr,
            final String stampNumber,
            final TicketPageFragment fragment,
            final String consumedAt) {
        // isShowQr is the server opCode: 0 cancels the stamp, and otherwise a drawn-stamp check
        // (points present) or opCode 1 with a passcode stamps the ticket; for example opCode 1
        // with mInputPoints null reaches the last branch.
        if (isShowQr == 0) {
            // opCode 0 は押印の取消
            fragment.onCancelStamp2(isShowQr, stampNumber, consumedAt);
        } else if (mInputPoints != null && stamped) {
            // スタンプ入力による認証
            if (mInputPoints.size() > 0) {
                // In debug mode a matched drawn stamp only vibrates for 100 ms and reports no
                // match to the page, so the ticket is not consumed.
                if (mIsDebug) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);

                    updateProcessCount(-1);
                    fragment.matcedStampServer(false, null, null);
                } else {
                    // Outside debug mode the page receives the stamp number and consumption time.
                    fragment.matcedStampServer(stamped, stampNumber, consumedAt);
                }
            }
        } else if (isShowQr == 1 && stamped) {
            // A server-confirmed passcode stamp clears the device-changed preference before the
            // page records the response and switches to stamped.
            PreferenceHelper.setDeviceChanged(this, false);

            fragment.updateResponses(stampNumber, consumedAt);
            fragment.onStamped2(isShowQr);

        }
    }


    // パスコード画面からの利用
    private void manualConsumeTicket3(final boolean stamped, boolean showQR, boolean excute) {
        // Called by the offline passcode path with stamped set to the opposite of the page's
        // current state; excute controls both the page update and log upload.
        final TicketPageFragment fragment = getCurrentPage();

        if (stamped) {
            // For example, on position 2 with a non-special ticket, the caller passes showQR true,
            // so the QR view is shown right after stamping; position 0 never passes true.
            fragment.onStamped3(excute);

            int selected = mPager.getCurrentItem();
            final boolean isSpecialTicket = mTickets.get(selected).isSpecialTicket();


            if ( showQR && !isSpecialTicket ) {
                // QRコードの表示
                fragment.showQRCodeView();
            }

        } else {
            fragment.onCancelStamp3(excute);

            // After cancelling, the same position is refreshed so the button state matches the new
            // state.
            applyTicketData(mPager.getCurrentItem());
        }

        // Logs are uploaded only when the call is executing.
        if (excute) {
            SendLogsApiService.start(getApplicationContext(), true);
        }
    }


    public void onPrivilegeButtonClick(View v) {

        // Passing true makes these callbacks show and hide the overlay themselves; a null message
        // from the use-ticket loader means success.
        getSupportLoaderManager().restartLoader(LOADER_ID_USE_TICKET, null, new UseTicketLoaderCallbacks(true) {
            @Override
            void onLoadFinished(final String message) {
                // On success the privilege page opens with the concert's privilege URL and item
                // id; any message is shown as an alert.
                if (message == null) {
                    // 特典ページへ遷移する
                    PrivilegeActivity.start(TicketActivity.this, mConcert.getPrivilegeUrl(), mConcert.getItemId());
                } else {
                    showAlert(message, null);
                }
            }
        });
    }

    public void onAuthButtonClick(final View v) {
        // The warning is cleared even when stamping is not available and no dialog opens.
        final TicketPageFragment f = getCurrentPage();
        f.showWarning("");
        if (f.isStampAvailable()) {
            // The dialog is told whether this input stamps (page not yet stamped) and whether the
            // page has a local passcode at all.
            PasscodeDialogFragment.show(
                    getSupportFragmentManager(),
                    !f.isStamped(),
                    !TextUtils.isEmpty(getCurrentPage().getPasscode()),
                    this);
        }
    }

    @Override
    protected void onShared() {
        // Invoked after sharing completes; the ticket screen is closed.
        finish();
    }

    public void onStartDistributeButtonClick(final View v) {
        // Opens the distribution screen for the current ticket and records a distribute-start
        // event labelled with the concert id.
        final Ticket ticket = getCurrentTicket();
        if (ticket != null) {
            DistributionActivity.start(this, ticket.getCId(), ticket.getOrderNo(), ticket.getItemId());

            Analytics.sendEvent(this, Analytics.EventWithLabel.DISTRIBUTE_START_FROM_TICKET, ticket.getCId()); // 配券ボタンの押下
        }
    }

    public void onCancelDistributeButtonClick() {
        // Without a session id, on either the current or the first ticket, there is nothing to
        // cancel and no confirm appears.
        if (TextUtils.isEmpty(getDistributionSessionId())) {
            return;
        }

        showConfirm(
                R.string.confirm_message_cancel_distribution,
                R.string.dialog_button_ok, R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The cancel marker bundle makes onCreateLoader build a cancel loader
                            // with the current session id.
                            getSupportLoaderManager()
                                    .restartLoader(LOADER_ID_CANCEL_DISTRIBUTION, mLoaderArgCancelDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }
                });
    }

    public void onReturnTicketButtonClick(final View v) {
        // Confirms with the owner's name in the message; OK sends the return-marker bundle, so
        // onCreateLoader builds a return loader for this ticket's item id.
        final Ticket ticket = getCurrentTicket();
        if (ticket == null) {
            return;
        }

        showDialog(
                R.string.confirm_title_return_distribution,
                getString(R.string.confirm_message_return_distribution, ticket.getOwnerName()),
                R.string.dialog_button_ok, R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager()
                                    .restartLoader(LOADER_ID_CANCEL_DISTRIBUTION, mLoaderArgReturnDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }
                });
    }


    /**
     * 認証（パスコード）ボタンを有効化するかを
     * チケットの状態に応じて返す
     */
    public boolean isAuthEnable(final Ticket ticket) {
        // All four must hold: the distribute status is enabled, now is in the offline term, the
        // ticket is not in trade-return, and a special ticket has no distributing ticket sharing
        // its relation id; for example, a special ticket with one such sibling keeps the button
        // disabled.
        return ticket.isDistributeStatusEnable()
                && mConcert.isInOfflineTerm(System.currentTimeMillis())
                && ticket.isTradeReturn() == false
                && (ticket.isSpecialTicket() == false || new TicketTable().hasDistributingTicketByTicketRelationId(this, ticket.getTicketRelationId()) == false);
    }

    // /////////////////////////////////////////////
    // //////////// System Interface ///////////////
    // /////////////////////////////////////////////
    Tour getTour() {
        return mTour;
    }

    Concert getConcert() {
        return mConcert;
    }

    Ticket getTicket(final int index) {
        // The index must lie within the ticket list, as pages pass their own position.
        return mTickets.get(index);
    }

    void onStamped() {
        // After a stamp, the pager jumps to the next later ticket that can still be stamped; for
        // example, current 0, ticket 1 stamped and ticket 2 stampable moves to 2, and
        // onPageSelected then refreshes.
        final int start = mPager.getCurrentItem();
        for (int i = start + 1; i < mTickets.size(); ++i) {
            final Ticket ticket = getTicket(i);
            if (ticket.canStamp()) {
                mPager.setCurrentItem(i);
                return;
            }
        }

        // When no later ticket is stampable, the pager stays and only the current position is
        // refreshed.
        applyTicketData(start);
    }

    public boolean isServerAuth() {
        // Fails if the current page is not attached, because the result is dereferenced without a
        // null check.
        return getCurrentPage().isServerAuth();
    }

    public void checkMatchStampServer(final ArrayList<Object> point) {
        // Entry point for drawn stamps: the points replace any passcode, which is set to empty so
        // a failed match shows no passcode-mismatch alert.
        final TicketPageFragment f = getCurrentPage();
        if (f != null) {
            f.showWarning("");
        }

        mInputPoints = point;
        mPasscode = "";

        getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_STAMP, null, mCheckStampApiCallbacks);
    }

    boolean isStampInitialized() {
        return mStampInitialized;
    }

    boolean isFacePictureInitialized() {
        return mFacePictureInitialized;
    }

    Ticket getCurrentTicket() {
        // The pager position doubles as the ticket index, since the adapter has exactly one page
        // per ticket.
        return mTickets.get(mPager.getCurrentItem());
    }

    TicketPageFragment getCurrentPage() {
        // Returns null when the fragment for the current position has not been instantiated yet.
        return (TicketPageFragment) getSupportFragmentManager().findFragmentByTag(
                mPageTags.get(mPager.getCurrentItem()));
    }

    void facePictureConditionDidCheck() {
        // Only pages already instantiated are notified; pages created later read the initialized
        // flag instead.
        for (int i = 0; i < mPageTags.size(); i++) {
            TicketPageFragment f = (TicketPageFragment) getSupportFragmentManager().findFragmentByTag(
                    mPageTags.valueAt(i));

            if (f != null) {
                f.facePictureConditionDidCheck();
            }
        }
        mFacePictureInitialized = true;
    }

    String getEmtgMessage() {
        return mEmtgMessage;
    }

    private void findViews() {
        mPager = (ViewPager) findViewById(R.id.view_pager_ticket);
        mIndicatorTextView = (TextView) findViewById(R.id.txt_indicator);
        mAuthButton = findViewById(R.id.btn_unlock);
        // The unlock button is stored for enabling and also routes clicks through onClick to
        // onAuthButtonClick.
        findViewById(R.id.btn_unlock).setOnClickListener(this);
    }

    private void setupPages() {
        // A limit above the page count keeps every ticket page alive, so all pages stay registered
        // in mPageTags and mTicketPages and keep receiving notifications.
        mPager.setOffscreenPageLimit(mTickets.size() + 1);
        // A negative margin of 1.5 times the ticket margin makes neighbouring pages overlap; with
        // a 20 px margin the pages sit 30 px over each other.
        mPager.setPageMargin(-(int) (1.5f * getResources().getDimension(R.dimen.main_ticket_margin)));
        mAdapter = new TicketPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every selection, including the programmatic jump in onStamped, refreshes the
                // button state and the trading prompt.
                applyTicketData(position);
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // The counter switches to the next ticket once the swipe passes halfway; for
                // example position 1 at offset 0.6 shows "3" of the total.
                if (positionOffset < 0.5f) {
                    updateIndicatorTextView(position);
                } else {
                    updateIndicatorTextView(position + 1);
                }
            }
        });
    }

    private void setContentView() {
        // The navigation bar's right button gets its label only when the concert has a detail URL;
        // 0 leaves it without one.
        setContentView(R.layout.activity_ticket);

        if (TextUtils.isEmpty(mConcert.getDetailUrl())) {
            setNavigationBarResource(R.string.title_ticket, true, 0);
        } else {
            setNavigationBarResource(R.string.title_ticket, true, R.string.nav_forward_detail);
        }

    }

    private void initStampView() {
        // A download is offered only for concerts that can be shown offline and that lack some
        // stamp data or image; otherwise stamping is activated at once.
        final boolean needToRetry = mConcert.canShowOfflineNow() && checkEachTicketNotHasStamps();

        if (needToRetry) {
            showConfirm(
                    R.string.confirm_message_ticket_information,
                    R.string.dialog_button_reload, R.string.dialog_button_back,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Reload fetches stamp info for every ticket, while Back closes
                                // the screen, because stamping cannot work without the data.
                                getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                            } else {
                                finish();
                            }
                        }
                    });
        } else {
            onFinishInitStamp();
        }
    }

    /**
     * Returns true when anything needed for stamping is missing: group relations and groups for
     * the configuration, coordinates of the first group, relations for any ticket, or stamps and
     * image files for any relation.
     */
    private boolean checkEachTicketNotHasStamps() {
        final long configurationId = mConcert.getConfigurationId();
        final List<StampGroupRelations> relationList =
                new StampGroupRelationsTable().getByConfigurationId(this, configurationId);
        final List<StampGroups> groupList =
                new StampGroupsTable().getByConfigurationId(this, relationList);

        if (groupList == null || groupList.size() < 1) {
            return true;
        }


        // Only the first group's coordinates are checked; an empty list counts as missing.
        final List<StampCoordinates> coordinateList =
                new StampCoordinatesTable().getByStampGroupId(this, groupList.get(0).getStampGroupId());

        if (coordinateList == null || coordinateList.size() < 1) {
            return true;
        }


        final List<List<StampRelations>> relationLoL = new ArrayList<>();
        for (final Ticket ticket : mTickets) {
            // One ticket without stamp relations is enough to report missing data, before any
            // images are looked at.
            final List<StampRelations> relations = new StampRelationsTable().getByTkid(this, ticket.getItemId());
            if (relations != null && relations.size() >= 1) {
                relationLoL.add(relations);
            } else {
                // There not Exist
                return true;
            }
        }

        for (final List<StampRelations> relations : relationLoL) {
            for (final StampRelations relation : relations) {
                final List<Stamps> stamps = new StampsTable().getByStampId(this, relation);
                if (stamps != null && stamps.size() >= 1) {
                    boolean fileNotExist = false;
                    for (final Stamps stamp : stamps) {
                        // A null from StampImageManager counts as a missing image file for that
                        // stamp.
                        if (StampImageManager.get(this, stamp) == null) {
                            // There not Exist
                            fileNotExist = true;
                            break;
                        }
                    }

                    if (fileNotExist) {
                        return true;
                    }
                } else {
                    // There not Exist
                    return true;
                }
            }
        }

        // Reached only after every ticket, relation, stamp and image was found.
        return false;
    }

    private void onFinishInitStamp() {
        // The flag is set before pages are told, so pages created during activation already see
        // it.
        mStampInitialized = true;

        for (int i = 0; i < mPageTags.size(); i++) {
            TicketPageFragment f = (TicketPageFragment) getSupportFragmentManager().findFragmentByTag(
                    mPageTags.valueAt(i));
            if (f != null) {
                f.activateStamp();
            }
        }

        // New通知OFF
        // Viewed通知ON
        final long now = System.currentTimeMillis() / SEC_TO_MILLIS;
        // now is in seconds, because SEC_TO_MILLIS divides the epoch milliseconds.
        final TicketTable ticketTable = new TicketTable();
        final ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (final Ticket ticket : mTickets) {
            // Each new ticket loses its new flag, and a viewed record with id -1 and the current
            // time in seconds is saved.
            if (ticket.getIsNew()) {
                ticketTable.updateNewFlagOff(this, ticket.getItemId());
                viewedTicketInfoTable.save(this, new ViewedTicketInfo(-1L, ticket.getItemId(), now));
            }
        }


        // The face-picture status is checked only when the concert can show the user's image and
        // the current ticket is not an applicant's simultaneous-entry ticket on the applicant's
        // own device; otherwise the check counts as already passed.
        if (!mConcert.canShowUserImage(this)) {
            facePictureConditionDidCheck();
        } else {
            final Ticket currentTicket = getCurrentTicket();
            if (currentTicket.isSimultaneousEntering()
                    && currentTicket.isApplicantsTicketOnApplicantsDevice(this)) {
                facePictureConditionDidCheck();
            } else {
                checkFacePictureCondition();
            }
        }
    }

    private void bindData() {
        // The overlay stays up for one second; the current position's state is applied at once,
        // and the pager is moved to the requested index after the delay.
        updateProcessCount(1);
        applyTicketData(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProcessCount(-1);
                // Moving to a different position fires onPageSelected, which applies that ticket's
                // data again.
                mPager.setCurrentItem(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));
            }
        }, 1000);
    }


    private void updateBackgroundColor() {
        // Reads the device-changed preference only after a successful stamp result.
        if (PreferenceHelper.getStampResult(this) == ResultFragment.ResultType.SUCCESS) {
            PreferenceHelper.isDeviceChanged(this);
        }
    }

    public void applyTicketData() {
        applyTicketData(mPager.getCurrentItem());
    }

    private void applyTicketData(final int position) {
        // Every position change rereads the stamp result and sets the unlock button from
        // isAuthEnable.
        updateBackgroundColor();

        final Ticket ticket = mTickets.get(position);

        mAuthButton.setEnabled(isAuthEnable(ticket));

        // The first ticket found in the preparation state triggers the prompt once; later tickets
        // in the same state are not prompted.
        if (!mIsShownTradingPrepalationConfirm
                && ticket.getTradingState() == Ticket.TradingState.PREPARATION) {

            // The applicant on their own device sees a message naming the owner; anyone else sees
            // the owner message.
            AbstractBaseActivity.showConfirm(this, ticket.isApplicantsTicketOnApplicantsDevice(this)
                            ? String.format(getResources().getString(R.string.ticket_trading_preparation_message_applicant), ticket.getOwnerName())
                            : getResources().getString(R.string.ticket_trading_preparation_message_owner)
                    , R.string.ticket_trading_preparation_positive, R.string.dialog_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The fragment is taken from mTicketPages at the position captured
                                // when the dialog was built, not from the current page.
                                mTicketPages.get(position).loadExhibitionApploval();
                            }
                        }
                    });

            mIsShownTradingPrepalationConfirm = true;
        }
    }

    public void updateProcessCount(final int i) {
        // The overlay is visible while the count is above zero; for example, going from 0 to 1
        // shows it and 1 back to 0 hides it, and a count below zero also keeps it hidden.
        setProgressOverlayVisible(mProcessCount.addAndGet(i) > 0);
    }

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }

    private void startClockTimer() {
    }

    /**
     * Cancels the clock timer and clears the reference so a later stop does nothing.
     */
    private void stopClockTimer() {
        if (mClockTimer != null) {
            mClockTimer.cancel();
            mClockTimer = null;
        }
    }

    /**
     * Any previous task is cancelled first, so at most one expiration task is pending per call.
     */
    private void startExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }

        if (mExpireTime == EXPIRATION_DISABLED) {
            return;
        } else if (mExpireTime == EXPIRATION_READY) {
            // The first start fixes the deadline one hour ahead; for example, a start at t gives t
            // + 3,600,000 ms, which is then kept and saved across recreation.
            mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;
        }

        // With under five seconds left, the expiry alert is shown immediately instead of
        // scheduling a task that would fire almost at once.
        if (System.currentTimeMillis() >= (mExpireTime - EXPIRE_DURATION_BUFFER)) {
            finishWithExpirationAlert();
        } else {
            mExpirationTimer = new Timer();
            mExpirationTimer.schedule(new TimerTask() {
                                          @Override
                                          public void run() {
                                              // The Timer runs on its own thread, so the alert is
                                              // posted back to the UI thread before a dialog is
                                              // shown.
                                              runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      finishWithExpirationAlert();
                                                  }
                                              });
                                          }
                                      },
                    new Date(mExpireTime));
        }
    }

    /**
     * Cancels the pending expiration task and clears the reference.
     */
    private void stopExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    private void finishWithExpirationAlert() {
        // Any button of the reload alert closes the screen.
        showAlert(R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        });
    }

    /**
     * Falls back to the first ticket's session id when the current ticket has none; for example, a
     * session held on position 0 also cancels from position 2.
     */
    private String getDistributionSessionId() {
        final Ticket ticket = getCurrentTicket();
        if (ticket == null) {
            return null;
        }

        String sessionId = ticket.getDistributionSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            // 先頭チケットのセッションIDで補う
            Ticket firstTicket = getTicket(0);
            if (firstTicket != null) {
                sessionId = firstTicket.getDistributionSessionId();
            }
        }

        return sessionId;
    }

    private void setDistributionSessionId(final String sessionId) {
        // Stores the session id on the in-memory current ticket only; nothing is written to the
        // table here.
        final Ticket ticket = getCurrentTicket();
        if (ticket == null) {
            return;
        }

        ticket.setDistributionSessionId(sessionId);
    }

    @Override
    protected void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    /**
     * Uses the face-picture status code and message already cached in preferences; no request is
     * made here, and the face-picture loader calls this method again after it finishes.
     */
    private void checkFacePictureCondition() {
        int responseCode = PreferenceHelper.getFacePictureStatus(this);
        String apiMessage = PreferenceHelper.getFacePictureApiResultMessage(this);
        final Ticket ticket = getCurrentTicket();

        try {
            // OK
            if (responseCode == 200) {
                // Status 200 means the face picture is fine; the finally block still marks the
                // concert as read and lowers the overlay count.
                facePictureConditionDidCheck();
                return;
            }

            // Each alert shows once per order number and status code; for example, a stored 852
            // suppresses a second 852 alert, while a new 853 shows its alert and replaces the
            // stored code.
            if (ReadFacePictureAlertPreferenceHelper.getFacePictureAlertShown(this, ticket.getOrderNo(), responseCode) == false) {
                switch (responseCode) {
                    case 804:
                        showNotLoginAlert();
                        break;

                    case 851:
                    case 853:
                        showNotRegisteredAlert(apiMessage);
                        break;

                    case 852:
                    case 856:
                        showProcessingAlert(apiMessage);
                        break;

                    case 854:
                    case 857:
                        // For 854 and 857 the check is marked done right away, and the alert
                        // appears only on the first visit to the concert.
                        facePictureConditionDidCheck();
                        if (mIsFirstAccess) {
                            showRequiredAlert(apiMessage);
                        }
                        break;

                    case 855:
                        showCheckStatusAlert(apiMessage);
                        break;

                    default:
                        showNoFacePictureAlert();
                        // The catch-all case resets the code to 0, so nothing is stored and the
                        // reload dialog can appear again on the next check; it also leaves the
                        // page label empty.
                        responseCode = 0;
                        break;
                }

                // Only codes handled by named cases are remembered.
                if (responseCode != 0) {
                    ReadFacePictureAlertPreferenceHelper.setFacePictureAlertShown(this, ticket.getOrderNo(), responseCode);
                }
            }


            // The page label depends only on the code and is set even when the alert was
            // suppressed; codes without a label leave it empty.
            String message = "";
            switch (responseCode) {
                case 851:
                    message = getString(R.string.ticket_page_label_face_not_registered);
                    break;

                case 852:
                    message = getString(R.string.ticket_page_label_face_under_concerning);
                    break;

                case 853:
                    message = getString(R.string.ticket_page_label_face_ng);
                    break;

                case 854:
                    message = getString(R.string.ticket_page_label_face_require_card);
                    break;

                case 855:
                    message = getString(R.string.ticket_page_label_face_check);
                    break;

                case 856:
                    message = getString(R.string.ticket_page_label_face_wait);
                    break;

                case 857:
                    message = getString(R.string.ticket_page_label_face_require_id);
                    break;
                default:
                    break;
            }

            // The check is marked done on every path that reaches here, whether or not an alert
            // was shown.
            facePictureConditionDidCheck();

            TicketPageFragment f = getCurrentPage();
            if (f != null) {
                f.setFacePictureMessage(message);
            }

            // Kept so that pages can ask for the label later.
            mEmtgMessage = message;
        } finally {
            // 公演を既読にする
            ConcertTable concertTable = new ConcertTable();
            // Runs on every path, including the early 200 return: the concert is marked read,
            // looked up by the current ticket's concert id, and the overlay count drops by one.
            concertTable.updateReadFlag(this, concertTable.getByItemId(this, ticket.getCId()));

            updateProcessCount(-1);
        }
    }

    private void showNoFacePictureAlert() {
        showDialog(
                R.string.dialog_title_reload,
                R.string.dialog_message_reload,
                R.string.dialog_button_reload, R.string.dialog_button_back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Reload requests the face picture again; its onLoadFinished calls
                            // checkFacePictureCondition with fresh cached values, and Back closes
                            // the screen.
                            getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE, null, mFacePictureLoaderCallbacks);
                        } else {
                            finish();
                        }
                    }
                });
    }

    public void callDistributionApi(final String finalTkid, final ShareDialogFragment.ShareTargetApp app) {
        // The keys "tkid" and "target" must match what the distribution loader's onCreateLoader
        // reads back.
        Bundle b = new Bundle();
        b.putString("tkid", finalTkid);
        b.putInt("target", app.getVal());

        getSupportLoaderManager().restartLoader(LOADER_ID_DISTRIBUTION, b, mDistributionLoaderCallbacks);
    }

    private void showRequiredAlert(String apiMessage) {
        // Both the required and the processing cases show the server message in a plain alert.
        showAlert(apiMessage, null);
    }

    private void showProcessingAlert(final String apiMessage) {
        showAlert(apiMessage, null);
    }

    private void showCheckStatusAlert(String apiMessage) {
        showAlert(
                apiMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface,
                                        final int which) {
                        // The positive button opens the my-page home URL in the in-app web screen.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DefaultWebActivity.start(TicketActivity.this,
                                    TicketApplication.getStringResource(R.string.url_mypage_home));
                        }
                    }
                });
    }

    private void showNotLoginAlert() {
        showAlert(R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Logged-out status clears login data, opens the login screen and closes this one,
                // whatever button is pressed.
                dropLoginInformation();

                final Intent intent = new Intent(TicketActivity.this, LoginActivity.class);
                startActivity(intent);

                finish();
            }
        });
    }

    private void showNotRegisteredAlert(String apiMessage) {
        showDialog(
                R.string.dialog_title_confirm,
                apiMessage,
                R.string.dialog_button_registor_picture, R.string.dialog_button_after,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The positive button opens the face-upload link through the base
                            // class's startBrowser; the other button only closes the dialog.
                            startBrowser(
                                    getString(R.string.link_face_upload),
                                    false);
                        }
                    }
                });
    }

    private void updateIndicatorTextView(final int pspotiion) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // For example, position 0 with three tickets gives "1" and "3"; both numbers are drawn at
        // twice the size, with the counter suffix between them and the total's unit after.
        final String numText = Integer.toString(pspotiion + 1);
        final String maxText = Integer.toString(mTickets.size());
        final SpannableString numSp = new SpannableString(numText);
        final SpannableString maxSp = new SpannableString(maxText);
        numSp.setSpan(new RelativeSizeSpan(2f), 0, numText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        maxSp.setSpan(new RelativeSizeSpan(2f), 0, maxText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(numSp).append("枚目/").append(maxSp).append("枚");
        mIndicatorTextView.setText(builder);
    }

    @Override
    public void onClick(final View v) {
        // Only the unlock button is routed here.
        switch (v.getId()) {
            case R.id.btn_unlock: {
                onAuthButtonClick(v);
                break;
            }
        }
    }

    public void openShareDialog(final String finalTkid) {
        // Offers every share target with no prefilled texts and cannot be dismissed without a
        // choice.
        ShareDialogFragment dialog = ShareDialogFragment.createInstance(null, null, null, null, EnumSet.allOf(ShareDialogFragment.ShareTargetApp.class));
        dialog.setCancelable(false);
        dialog.setShareTargetSelectedListener(new ShareDialogFragment.ShareTargetSelectedListener() {

            @Override
            public void onShareSuccess(ShareDialogFragment.ShareTargetApp app) {
                // 配券処理を行う
                callDistributionApi(finalTkid, app);
            }

            @Override
            public void onShareError(ShareDialogFragment.ShareTargetApp app) {
                // Only Line and Mail errors show an alert; errors from any other target are
                // ignored.
                switch (app) {
                    case Line:
                        showAlert(R.string.share_line_error, null);
                        break;
                    case Mail:
                        showAlert(R.string.share_mail_error, null);
                        break;
                    default:
                        break;
                }
            }
        });
        // The dialog is tagged with the base activity's class name.
        dialog.show(getSupportFragmentManager(), AbstractBaseActivity.class.getName());
    }

    private void stampedErrorDialogReload(String msg) {
        // OK asks the current page to reload the ticket list; the dialog shows no negative button.
        showDialog(R.string.dialog_title_error,
                msg,
                R.string.dialog_button_ok, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getCurrentPage().reloadTicketList();
                        }
                    }
                });
        // The global reload flag is set as soon as the dialog is shown, not when the user presses
        // OK.
        ContentReloadFlag.contentReloadFlag = true;
    }

    public void showDebugStampInfo(String value) {
        // Outside debug mode, stamp debug text is dropped.
        if (mIsDebug) {
            getCurrentPage().debug(value, true);
        }
    }


    /**
     * Remembers, per order number, the last face-picture status code for which an alert was shown,
     * in a private preferences file named after the package with a fixed suffix.
     */
    public static class ReadFacePictureAlertPreferenceHelper {
        private static final String PREFERENCES_SUFFIX = ".preferences.read_facepicture_alert";

        public static void drop(final Context context) {
            // Clears every order's entry; commit writes synchronously, unlike the apply used when
            // storing.
            getPreferences(context).edit().clear().commit();
        }

        private static void setFacePictureAlertShown(final Context context, final String orderNo, final int responseCode) {
            getPreferences(context).edit().putInt(orderNo, responseCode).apply();
        }

        private static boolean getFacePictureAlertShown(final Context context, final String orderNo, final int responseCode) {
            // A missing entry reads as -1, so any real status code counts as not yet shown.
            return responseCode == getPreferences(context).getInt(orderNo, -1);
        }

        private static SharedPreferences getPreferences(final Context context) {
            return context.getSharedPreferences(context.getPackageName() + PREFERENCES_SUFFIX, Context.MODE_PRIVATE);
        }
    }

    /**
     * Empty listener, so the pager setup only overrides the callbacks it needs.
     */
    private class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
        }
    }

    /**
     * FragmentPagerAdapter with one page per ticket; pages are identified by position.
     */
    private class TicketPagerAdapter extends FragmentPagerAdapter {

        public TicketPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager already holds, without calling
            // getItem, so the tag and instance are recorded here on every instantiation, including
            // after recreation.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mPageTags.put(position, f.getTag());
            mTicketPages.put(position, (TicketPageFragment) f);
            return f;
        }

        @Override
        public Fragment getItem(final int position) {
            // getItem caches by position, so asking twice for the same position returns the same
            // page.
            if (!mTicketPages.containsKey(position)) {
                mTicketPages.put(position, TicketPageFragment.newInstance(position));
            }
            return mTicketPages.get(position);
        }

        @Override
        public int getCount() {
            // The page count must match the ticket list, because positions are used directly as
            // ticket indexes.
            return mTickets.size();
        }
    }

    /**
     * Base for use-ticket requests; when synchronous, it toggles the overlay directly rather than
     * through mProcessCount.
     */
    private abstract class UseTicketLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
        private boolean mSynchronous;

        UseTicketLoaderCallbacks(final boolean synchronous) {
            this.mSynchronous = synchronous;
        }

        @Override
        public Loader<String> onCreateLoader(final int id, final Bundle args) {
            // The overlay appears when the loader is created and is hidden again on finish or
            // reset.
            if (mSynchronous) {
                setProgressOverlayVisible(true);
            }
            return new TicketUseApiLoader(TicketActivity.this);
        }

        @Override
        public void onLoaderReset(final Loader<String> loader) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }
        }

        @Override
        public void onLoadFinished(final Loader<String> loader, final String message) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }

            // Subclasses receive only the message; null means the use request succeeded.
            onLoadFinished(message);
        }

        abstract void onLoadFinished(final String message);
    }

    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {

                @Override
                public Loader<StampInfoApiResult> onCreateLoader(final int id, final Bundle args) {
                    // Raises the overlay count; finish and reset each lower it and destroy the
                    // loader, so the next initLoader creates a new request instead of reusing the
                    // old result.
                    updateProcessCount(1);

                    // Requests stamp info for every ticket in the order at once.
                    final List<String> tkids = new ArrayList<>();
                    for (final Ticket ticket : mTickets) {
                        tkids.add(ticket.getItemId());
                    }

                    return new StampInfoApiLoader(TicketActivity.this, tkids);
                }

                @Override
                public void onLoaderReset(final Loader<StampInfoApiResult> loader) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
                }

                @Override
                public void onLoadFinished(final Loader<StampInfoApiResult> loader, final StampInfoApiResult result) {
                    // Asks again when there is no result, when the server asks for a retry on an
                    // offline-displayable concert, or when local data is still incomplete after
                    // the download.
                    if (result == null
                            || (result.needRetry()
                            && mConcert.canShowOfflineNow())
                            || checkEachTicketNotHasStamps()) {
                        showConfirm(
                                R.string.confirm_message_ticket_information,
                                R.string.dialog_button_reload, R.string.dialog_button_back,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Uses initLoader because the loader is destroyed
                                            // further down, so the same id starts a new request.
                                            getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                    } else {
                        // Data is complete, so stamping is activated and the face-picture check
                        // can run.
                        onFinishInitStamp();
                    }
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
                }

            };


    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
                @Override
                public Loader<FacePictureApiResult> onCreateLoader(final int id, final Bundle args) {
                    // Raises the overlay count; the matching decrement happens in onLoadFinished
                    // or onLoaderReset, each of which also destroys the loader.
                    updateProcessCount(1);
                    return new FacePictureLoader(TicketActivity.this);
                }

                @Override
                public void onLoaderReset(final Loader<FacePictureApiResult> loader) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
                }

                @Override
                public void onLoadFinished(final Loader<FacePictureApiResult> loader, final FacePictureApiResult apiResult) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
                    // The loader is assumed to have refreshed the cached status, so its own result
                    // object is not read here.
                    checkFacePictureCondition();
                }

            };

    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<BaseApiResult>() {
                @Override
                public void onLoaderReset(Loader<BaseApiResult> loader) {
                    // Reset lowers the count as well, matching the raise in onCreateLoader.
                    updateProcessCount(-1);
                }

                @Override
                public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
                    // Destroyed by its own id, which is the same id for cancel and return.
                    getSupportLoaderManager().destroyLoader(loader.getId());

                    try {
                        // A null result means no response, shown as a network error; the finally
                        // block still lowers the count.
                        if (result == null) {
                            showAlert(R.string.alert_message_network_error, null);
                            return;
                        }

                        // A failed status shows the server message, or a network error when the
                        // message is empty.
                        if (!result.getStatus()) {
                            final String message = result.getMessage();
                            if (TextUtils.isEmpty(message)) {
                                showAlert(R.string.alert_message_network_error, null);
                            } else {
                                showAlert(message, null);
                            }
                        } else {
                            // On success a forced reload is requested, the application is flagged
                            // to refresh, and the screen closes.
                            PreferenceHelper.setRequiredForceReload(TicketActivity.this, true);

                            TicketApplication.getInstance().shouldRefresh = true;
                            finish();
                        }
                    } finally {
                        updateProcessCount(-1);
                    }
                }

                @Override
                public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);
                    // Only the cancel marker builds a cancel loader from the session id; any other
                    // bundle, including the return marker, returns the current ticket.
                    if (mLoaderArgCancelDistibute.equals(args)) {
                        return new CancelDistributeApiLoader(TicketActivity.this, getDistributionSessionId());
                    } else {
                        return new ReturnDistributeApiLoader(TicketActivity.this, getCurrentTicket().getItemId());
                    }
                }

            };

    private LoaderManager.LoaderCallbacks<DistributeApiResult> mDistributionLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<DistributeApiResult>() {
                @Override
                public Loader<DistributeApiResult> onCreateLoader(final int id, final Bundle args) {
                    updateProcessCount(1);
                    String tkid = args.getString("tkid");
                    String uuid = PreferenceHelper.getUuid(TicketActivity.this);
                    // The share target is kept in the callbacks object so onLoadFinished can
                    // choose Line or Mail later.
                    target = args.getInt("target");
                    // Sends the ticket id and the device uuid as a query string, for example
                    // tkid=T1&uuid= followed by the stored uuid.
                    String parameter = String.format("tkid=%s&uuid=%s", tkid, uuid);
                    return new DistributeApiLoader(TicketActivity.this, DistributeApi.Type.DISTRIBUTE, parameter);
                }

                private int target;

                @Override
                public void onLoaderReset(final Loader<DistributeApiResult> loader) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_DISTRIBUTION);
                }

                @Override
                public void onLoadFinished(final Loader<DistributeApiResult> loader, final DistributeApiResult result) {

                    // No result is treated as a network error; the count is lowered and the loader
                    // destroyed before returning.
                    if (result == null) {
                        showAlert(R.string.alert_message_network_error, null);
                        updateProcessCount(-1);
                        getSupportLoaderManager().destroyLoader(LOADER_ID_DISTRIBUTION);
                        return;
                    }

                    // A failed status shows the server message, or a network error when the
                    // message is empty.
                    if (!result.getStatus()) {
                        String message = result.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            showAlert(R.string.alert_message_network_error, null);
                        } else {
                            showAlert(message, null);
                        }
                    } else {
                        final String shareMessage = result.getShareMessage();
                        result.getDistributeSessionId();

                        // The handler belongs to the current thread's looper, so sending message 0
                        // runs the share and finish steps later, after this callback has returned.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    // Opens the chosen app with the server's share message; any
                                    // other target value shares nothing but still finishes.
                                    switch (target) {
                                        case ShareDialogFragment.TYPE_LINE:
                                            ShareDialogFragment.ShareTargetApp.Line.getShareIntentHelper().share(TicketActivity.this, null, shareMessage, null, null);
                                            break;
                                        case ShareDialogFragment.TYPE_MAIL:
                                            ShareDialogFragment.ShareTargetApp.Mail.getShareIntentHelper().share(TicketActivity.this, null, shareMessage, null, null);
                                            break;
                                    }
                                    // Requests a forced reload, returns RESULT_OK with "reload"
                                    // set to true to the caller, flags the application to refresh
                                    // and closes the screen.
                                    PreferenceHelper.setRequiredForceReload(TicketActivity.this, true);
                                    final Intent result = new Intent();
                                    result.putExtra("reload", true);
                                    setResult(RESULT_OK, result);

                                    TicketApplication.getInstance().shouldRefresh = true;
                                    finish();

                                }
                            }
                        };

                        handler.sendEmptyMessage(0);

                    }

                    // Runs for both failure and success; the queued share message is handled after
                    // this.
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_DISTRIBUTION);

                }

            };

    private LoaderManager.LoaderCallbacks<CheckStampApiResult> mCheckStampApiCallbacks =
            new LoaderManager.LoaderCallbacks<CheckStampApiResult>() {

                @Override
                public Loader<CheckStampApiResult> onCreateLoader(int id, Bundle args) {
                    // A new counter at zero means each stamp check starts from a clean count, so
                    // the overlay reflects only this request.
                    mProcessCount = new AtomicInteger(0);

                    updateProcessCount(1);

                    // The check sends the device uuid and the current ticket id with either the
                    // drawn points or the passcode, never both, plus the normal/debug flag.
                    final String uuid = PreferenceHelper.getUuid(getApplicationContext());
                    final String tkId = getCurrentTicket().getItemId();

                    // "1" 以外は "0" に揃える
                    mCheckStampFlg = (mCheckStampFlg.equals("1") ? "1" : "0");

                    // The application context is passed, so the loader does not hold this
                    // activity.
                    return new CheckStampApiLoader(
                            getApplicationContext(),
                            uuid,
                            tkId,
                            mInputPoints,
                            mPasscode,
                            mCheckStampFlg);
                }

                @Override
                public void onLoaderReset(Loader<CheckStampApiResult> loader) {

                    updateProcessCount(-1);
                }

                @Override
                public void onLoadFinished(Loader<CheckStampApiResult> loader, CheckStampApiResult checkStampApiResult) {

                    // The loader is destroyed first, so a later restartLoader always sends a new
                    // request.
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    try {
                        TicketPageFragment f = getCurrentPage();
                        // No response shows a network error and tells the page the stamp did not
                        // match.
                        if (checkStampApiResult == null) {
                            // ネットワークエラーなど、レスポンスなしの場合はダイアログを出す
                            showAlert(R.string.alert_message_network_error, null);
                            f.matcedStampServer(false, null, null);
                            return;
                        }

                        final int responseCode = checkStampApiResult.getCode();

                        // A 200 response can still mean failure: the stamp number and result flag
                        // decide whether anything is applied.
                        if (responseCode == 200) {
                            String consumeAt = checkStampApiResult.getConsumedAt();
                            String resultFlg = checkStampApiResult.getFlg();
                            String stampNumber = checkStampApiResult.getStampNo();
                            String opCode = checkStampApiResult.getOpCode();
                            String warning = null;

                            int executESP = 0;
                            // Stamp number "-1" or "0" means authentication failed; "-99" also
                            // fails but shows a warning, and any other non-null number is applied;
                            // for example "12" with flag "1" and opCode "1" stamps via
                            // consumeTicketServerOperation.
                            if (stampNumber != null
                                    && (stampNumber.equals("-1") || stampNumber.equals("0"))) {
                                // 認証失敗
                                opCode = null;
                                stampNumber = null;
                            } else if (stampNumber != null && stampNumber.equals("-99")) {
                                // The warning uses the server message when it is non-empty,
                                // otherwise a fixed label.
                                warning = getResources().getString(R.string.ticket_page_label_warning);
                                if (checkStampApiResult.getMessage() != null && checkStampApiResult.getMessage().length() > 0) {
                                    warning = checkStampApiResult.getMessage();
                                }
                                opCode = null;
                                stampNumber = null;
                            } else if (stampNumber != null) {
                                executESP = 1;
                            }

                            // resultFlg が "1" 以外なら結果を反映しない
                            if (resultFlg == null || (resultFlg != null && !resultFlg.equals("1"))) {
                                // A result flag other than "1", or none, discards the stamp number
                                // and opCode, so nothing is applied.
                                opCode = null;
                                stampNumber = null;
                                executESP = 0;
                            }


                            // Debug mode first shows the raw stamp number on the page.
                            if (executESP != 0) {
                                if (mIsDebug) {
                                    f.debug(checkStampApiResult.getStampNo(), true);
                                }
                                // opCode is parsed as an integer and chooses cancel (0) or stamp
                                // in consumeTicketServerOperation.
                                consumeTicketServerOperation(true, Integer.parseInt(opCode), stampNumber, f, consumeAt);

                                // Passes the -99 warning, or null when there is none.
                                f.showWarning(warning);
                                return;
                            } else {
                                // Only passcode checks show the mismatch alert; drawn stamps just
                                // get no match.
                                if (mPasscode.length() > 0) {
                                    showAlert(R.string.alert_consumption_passcode_mismatch, null);
                                }

                                f.matcedStampServer(false, null, null);

                                f.showWarning(warning);
                                return;
                            }
                        } else if (responseCode != 200) {
                            // Code 821 reports no match without any alert.
                            if (responseCode == 821) {
                                f.matcedStampServer(false, null, null);

                                return;
                            } else if (checkStampApiResult.needLogout()) {
                                // When the result asks for a logout, the screen finishes as logged
                                // out and the page is still told there was no match.
                                finishByLoggedOut();

                                f.matcedStampServer(false, null, null);
                                return;
                            } else if (responseCode == 851) {
                                // Without a server message, a fixed message is used, saying the
                                // ticket is already stamped and the list will be reloaded.
                                String msg = checkStampApiResult.getMessage();
                                if (msg == null) {
                                    msg = "このチケットはすでに押印されています。マイチケットに戻り再読み込みを行います。";
                                }

                                // Shows the reload dialog and sets the global reload flag.
                                stampedErrorDialogReload(msg);

                                f.matcedStampServer(false, null, null);
                                return;
                            } else if (checkStampApiResult.getMessage() != null
                                    && checkStampApiResult.getMessage().length() > 0) {

                                // Any other error with a non-empty server message shows that
                                // message as it is.
                                final String message = checkStampApiResult.getMessage();

                                showAlert(message, null);

                                f.matcedStampServer(false, null, null);
                                return;
                            } else {
                                // The fallback text includes the numeric code and asks the user to
                                // go back and reload.
                                String msg = "未知のエラー(" + responseCode + ")が発生しました。マイチケットに戻り再読み込みを行ってください。";
                                showAlert(msg, null);

                                f.matcedStampServer(false, null, null);
                                return;
                            }
                        }
                    } finally {

                        // Runs for every outcome, including the early returns, and lowers the
                        // count raised in onCreateLoader.
                        updateProcessCount(-1);
                    }
                }
            };
}
