/*
 * Hosts a four-tab home screen whose pager and tab bar are wired by setupLayout. From the fragment
 * types cast here, tab 0 is HomeFragment, tab 1 holds a CalendarFragment, tab 2 holds a
 * ProfileFragment with MyTicketFragment, and tab 3 holds the settings screens. Tab clicks, back
 * presses, calendar swipes and an incoming deep-link URI are routed to the child fragment of the
 * right tab, and posPre/posCur record the tab history that back navigation returns through. Each
 * resume, except the first one after the splash screen, runs a background version check that may
 * show an update dialog before continuing. Loaders handle ticket reception from a deep link, the
 * contents download (written to SQLite in one transaction, then image download services start) and
 * a tours log request.
 */
package jp.co.quavovex.ticket.activity.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.screens.Profile.MyTicketFragment;
import jp.co.quavovex.ticket.activity.screens.Profile.PurchaseHistoryFragment;
import jp.co.quavovex.ticket.activity.screens.Profile.TicketDetailFragment;
import jp.co.quavovex.ticket.activity.screens.Profile.TicketHistoryFragment;
import jp.co.quavovex.ticket.activity.screens.Settings.AppInfoFragment;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingInfoFragment;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingViewFragment;
import jp.co.quavovex.ticket.activity.screens.Ticket.CalendarFragment;
import jp.co.quavovex.ticket.adapter.HomeTabsAdapter;
import jp.co.quavovex.ticket.api.contents.ContentsApiResult;
import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.api.distribute.DistributeApiResult;
import jp.co.quavovex.ticket.api.facepicture.FacePictureApiResult;
import jp.co.quavovex.ticket.api.tourslog.ToursLogApiResult;
import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.db.BannerTable;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.db.base.DBProvider;
import jp.co.quavovex.ticket.loader.ContentsApiLoader;
import jp.co.quavovex.ticket.loader.DistributeApiLoader;
import jp.co.quavovex.ticket.loader.FacePictureLoader;
import jp.co.quavovex.ticket.loader.ToursLogApiLoader;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.service.ImageDownloadService;
import jp.co.quavovex.ticket.service.StampImageDownloadService;
import jp.co.quavovex.ticket.util.Data_url;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.util.SharepreferencesBK;
import jp.co.quavovex.ticket.v1.RHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpRequest;
import jp.co.quavovex.ticket.widget.HomeTabsLayout;

/**
 * Besides the fragment and tab callbacks, the activity is itself the LoaderCallbacks for the
 * contents loader started under LOADER_ID_API, and the gesture listener that turns horizontal
 * flings on the calendar tab into month changes.
 */
public class MenuActivity extends AbstractBaseActivity implements HomeFragment.OnFragmentInteractionListener, TicketFragment.OnFragmentInteractionListener, ProfileFragment.OnFragmentInteractionListener, SettingFragment.OnFragmentInteractionListener, jp.co.quavovex.ticket.Callback.Callback.HomeTabs, LoaderManager.LoaderCallbacks<Object>, GestureDetector.OnGestureListener {

    private static final String TAG = "MenuActivity";

    public static List<String> menuList = new ArrayList<>();
    /**
     * Public static flags that onBackPressed checks together with the current tab. For example,
     * checkSettingBack 1 on tab 3 sends back to a SettingViewFragment, and checkTicketBack 1 on
     * tab 2 sends it to a ticket sub-screen. Being static, they are shared by every instance of
     * this activity.
     */
    public static int checkSettingBack = 0;
    public static int checkTicketBack = 0;
    /**
     * Preference wrapper whose positionBackhome value of 1 makes the next back press reload Home
     * and reset the value to 0, before any other back rule is tried.
     */
    public SharepreferencesBK backhome;
    /**
     * Previous and current tab index. onBackMenu jumps back to posPre whenever posCur is not 0, so
     * these two values decide where back goes from a tab.
     */
    private int posPre = 0;
    private int posCur = 0;
    /**
     * Set to 0 by a tap on tabs 0, 1 or 2 and raised by one on every tap of tab 3, so it counts
     * tab-3 taps since the last tap on another tab.
     */
    public static int countClick = 0;
    /**
     * Created in onCreate. dispatchTouchEvent calls it for every touch, so it must be set before
     * any touch reaches the window.
     */
    private GestureDetector mGestureDetector;

    /**
     * Fling thresholds used by onFling, in raw touch pixels and pixels per second. Example: a
     * fling from x=400 to x=250 moves 150 > 120, and with velocityX -900 (abs 900 > 200) and a
     * vertical drift under 250 it moves the calendar one month forward.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * The only request code onRequestPermissionsResult handles. Results with any other code go
     * straight to the superclass.
     */
    private static final int REQUEST_PERMISSION_ID = 170;  //Andoroid 6.0 対応

    public static Data_url data_url;

    /**
     * Read from app resources when the class loads, so TicketApplication must be able to return
     * string resources before MenuActivity is first used.
     */
    private static final String URL_TICKET_PATTERN = TicketApplication.getStringResource(R.string.url_fook_home_ticket_pattern);
    /**
     * onFling does all its month arithmetic and formatting in this zone, so month boundaries
     * follow Tokyo time whatever the device time zone is.
     */
    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * Separate IDs keep the three loaders apart, because restartLoader and destroyLoader act on
     * whichever loader holds the given ID.
     */
    private static final int LOADER_ID_API = 2;
    private static final int LOADER_ID_TICKET_RECEPTION = 1;
    private static final int LOADER_ID_TOURS_LOG = 4;

    /**
     * One helper per table. saveContents passes each the same open database inside its single
     * transaction.
     */
    private TourTable mTourTable = new TourTable();
    private ConcertTable mConcertTable = new ConcertTable();
    private TicketTable mTicketTable = new TicketTable();
    private ArtistTable mArtistTable = new ArtistTable();
    private BannerTable mBannerTable = new BannerTable();
    private StampGroupRelationsTable mStampGroupRelationsTable = new StampGroupRelationsTable();
    private StampGroupsTable mStampGroupsTable = new StampGroupsTable();
    private StampCoordinatesTable mStampCoordinatesTable = new StampCoordinatesTable();
    private StampRelationsTable mStampRelationsTable = new StampRelationsTable();
    private StampsTable mStampsTable = new StampsTable();
    private String registrationId = "0";
    private String mTicketId;
    /**
     * Query string of a "distribution" deep link. DistributeApiLoader reads it when the loader is
     * created, so it must be set before restartLoader. It is cleared on success and on cancel so a
     * later retry cannot send an old query.
     */
    private String mTicketReceptionQuery;
    private SharedPreferences sPrefs;
    /**
     * Tours-log parameters copied from the contents result by sendToursLog.
     * mToursLogLoaderCallback reads them in onCreateLoader, so they must be filled in before that
     * loader is restarted.
     */
    private String mRequestId = "";
    private String mTkids = "";
    private String mErrorCode = "";

    /**
     * Callbacks for the ticket reception request started by checkSchemeData or by the retry
     * button. While it runs, the progress overlay is shown and the application's noMoreLoad flag
     * is set.
     */
    private LoaderManager.LoaderCallbacks<DistributeApiResult> mTicketReceptionLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<DistributeApiResult>() {

        @Override
        public Loader<DistributeApiResult> onCreateLoader(int id, Bundle args) {
            // Both are undone in onLoadFinished's finally block and in onLoaderReset, so neither
            // stays set when the load ends by either route.
            setProgressOverlayVisible(true);
            TicketApplication.getInstance().noMoreLoad = true;
            return new DistributeApiLoader(MenuActivity.this, DistributeApi.Type.RECEIVE, mTicketReceptionQuery);
        }

        @Override
        public void onLoadFinished(Loader<DistributeApiResult> loader, DistributeApiResult result) {
            // Destroying the loader first stops LoaderManager from delivering the same finished
            // result again, for example to a recreated activity, which would repeat the dialog or
            // the navigation.
            getSupportLoaderManager().destroyLoader(loader.getId());

            try {
                // One listener serves both error dialogs. Reload restarts the same loader ID with
                // the still-stored query. Any other button goes Home and drops the pending URI and
                // query, so the deep link is not processed again.
                DialogInterface.OnClickListener clickEvent = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null, mTicketReceptionLoaderCallbacks);
                        } else {
                            openHome();
                            TicketApplication.getInstance().removeUri();
                            mTicketReceptionQuery = null;
                        }
                    }
                };
                // A null result is taken as a network failure and gets the generic error dialog
                // with a retry option.
                if (result == null) {
                    showDialog(R.string.dialog_title_error, R.string.alert_message_network_error, R.string.dialog_button_reload, R.string.dialog_button_cancel, clickEvent);
                } else {
                    if (result.getStatus() == false) {
                        // When the server reports a logout, login data is dropped and no dialog is
                        // shown. The finally block still hides the overlay.
                        if (result.isLoggdOut() == true) {
                            dropLoginInformation();
                            return;
                        }

                        // An empty server message falls back to the generic network error text,
                        // otherwise the server's own message is shown with the same reload and
                        // cancel buttons.
                        String message = result.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            showDialog(R.string.dialog_title_error, R.string.alert_message_network_error, R.string.dialog_button_reload, R.string.dialog_button_cancel, clickEvent);
                        } else {
                            showConfirm(message, R.string.dialog_button_reload, R.string.dialog_button_cancel, clickEvent);
                        }
                    } else {
                        // On success, the query is cleared so it is not sent twice, the contents
                        // reload is started under LOADER_ID_API, and the returned ticket ID is
                        // stored before moving to the ticket screen.
                        mTicketReceptionQuery = null;
                        getSupportLoaderManager().restartLoader(LOADER_ID_API, null, MenuActivity.this);
                        TicketApplication.getInstance().setTicketId(result.getTicketId());
                        openTicket();
                    }
                }
            } finally {
                // Runs on every path, including the early return after a logout, so the overlay
                // and the flag are always reset.
                setProgressOverlayVisible(false);
                TicketApplication.getInstance().noMoreLoad = false;
            }
        }

        @Override
        public void onLoaderReset(Loader<DistributeApiResult> loader) {
            // Covers a loader that is reset without finishing, so the overlay and the flag are not
            // left on.
            setProgressOverlayVisible(false);
            TicketApplication.getInstance().noMoreLoad = false;
        }

    };

    HomeTabsLayout homeTabsLayout;
    ViewPager vpHome;

    HomeTabsAdapter mHomeAdapter;

    HashMap<String, String> listMTags;
    List<String> listTagNames;

    public interface TicketListOffsetChangeListener {
        void onTicketListOffsetChange(int offset, boolean navigate);
    }

    /**
     * Builds the adapter, links the tab bar and pager, registers this activity for tab events and
     * creates empty tag containers. vpHome and homeTabsLayout must already be set. checkSchemeData
     * runs last because it calls setCurrentPager and mHomeAdapter.getItem, which need the adapter
     * in place.
     */
    void setupLayout() {

        mHomeAdapter = new HomeTabsAdapter(getSupportFragmentManager(), this);
        vpHome.setAdapter(mHomeAdapter);

        homeTabsLayout.setViewPager(vpHome);
        homeTabsLayout.setCallback(this);


        listMTags = new HashMap<>();
        listTagNames = new ArrayList<>();

        checkSchemeData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finds an attached fragment whose simple class name matches, case-insensitively, the
     * adapter's item at position, and pops one entry from its child back stack. A stack with only
     * one entry is left alone, so the tab's root screen stays. Example: three child entries become
     * two. The method returns after the first pop.
     */
    @Override
    public void onPrevPageSelected(int position) {
        Fragment fragment = mHomeAdapter.getItem(position);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getFragments() != null) {
            for (Fragment frgmnt : fm.getFragments()) {
                if (null != frgmnt && frgmnt.getClass().getSimpleName().equalsIgnoreCase(
                        fragment.getClass().getSimpleName())) {
                    // pop one entry from the matching fragment's child back stack
                    FragmentManager fm1 = frgmnt.getChildFragmentManager();

                    if (fm1.getBackStackEntryCount() > 1) {
                        fm1.popBackStack();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The dialog has a single button (the negative text ID is 0). The positive button opens this
     * app's system settings page in a new task and finishes the activity. Any other outcome goes
     * back through requestPermissions.
     */
    public void finishWithConfirmInsufficientPrivileges() {
        showConfirm(R.string.dialog_title_finish_insufficient_privileges2, R.string.dialog_button_app_settings_open, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            requestPermissions();
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" scheme with this app's package name points the
                            // settings screen at this app's details page.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (PreferenceHelper.getSplashStarted(getApplicationContext())) {
            // Started right after the splash screen: only reset its flag
            PreferenceHelper.saveSplashStarted(getApplicationContext(), false);
        } else {
            Context context = this.getBaseContext();

            mVersionCheckResult = null;
            new VersionCheckAsyncTask(context).execute();
        }
    }

    // Shows the update dialog when the server asks for a newer version; returns true to go on
    private boolean processVersionCheckResult2(String result) {

        boolean ret = true;
        if (result != null && !result.equals("")) {
            if (requestPermission != 2) {
                // compareTo returning 0 means an exact string match, so " 2" or "02" would not
                // count.
                if (result.compareTo("2") == 0) {
                    mIsMyAppCall = true;
                    // The only button opens the store URL from resources and finishes the
                    // activity, so this dialog offers no way to continue.
                    showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_googleplay)));
                            startActivity(intent);
                            finish();
                        }
                    });
                    ret = false;
                } else if (result.compareTo("1") == 0) {
                    mIsMyAppCall = true;
                    showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, R.string.newversion_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button is the update button. Cancel continues the
                            // normal flow as if no update were offered.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_googleplay)));
                                startActivity(intent);
                                finish();
                            } else {
                                // Runs the step onPostExecute would have run if no dialog had
                                // appeared, then sets requestPermission back to 0 so the next
                                // check starts clean.
                                onVersionCheckeProcessed();
                                requestPermission = 0;
                            }
                        }
                    });
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Goes straight to onVersionCheckeProcessed2. It takes no arguments, so it is a separate
     * method from the platform's requestPermissions(String[], int).
     */
    protected void requestPermissions() {
        onVersionCheckeProcessed2();
    }

    /**
     * For REQUEST_PERMISSION_ID, requestPermission is 1 while results are read. One denied entry
     * sets it to 2, shows the insufficient-privileges dialog and returns before super is called. A
     * null or empty result array counts as all granted and continues to onVersionCheckeProcessed2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_ID: {
                // PermissionsをパースしてException発生要因のPermissionが取得できたらtrueに変更する
                boolean isExeption = false;

                requestPermission = 1;

                // Permissionが取得
                if (grantResults != null) {

                    for (int i = 0; grantResults.length > i; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isExeption = true;
                            break;
                        }
                    }

                    // Exception取得した場合
                    if (isExeption) {
                        requestPermission = 2;
                        finishWithConfirmInsufficientPrivileges();
                        return;
                    }
                }

                onVersionCheckeProcessed2();
                break;
            }
        }
        // Reached by other request codes and by a fully granted result, but not after a denial,
        // which returns early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //----------------------------------------------------
    //アップデートバージョンチェック
    //----------------------------------------------------
    String mVersionCheckResult = null;
    /**
     * Holds 0, 1 or 2 in this class. 0 is the idle state, 1 is set while a permission result is
     * read, and 2 marks a denial. While it is 2, processVersionCheckResult2 shows no update
     * dialog.
     */
    int requestPermission = 0;

    /**
     * On Android 6.0 (API 23) and later, with requestPermission at 0, the flow goes through
     * requestPermissions. Otherwise the state is reset and the second step runs directly. Either
     * way it ends in onVersionCheckeProcessed2.
     */
    private void onVersionCheckeProcessed() {
        if (requestPermission == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //version 6 permission check
            requestPermissions();
        } else {
            requestPermission = 0;
            onVersionCheckeProcessed2();
        }
    }

    private void onVersionCheckeProcessed2() {
    }

    /**
     * An inner class, so onPostExecute can read and write the activity's fields and call its
     * dialog methods on the main thread. onResume starts a new instance on each resume that does
     * not follow the splash screen.
     */
    public class VersionCheckAsyncTask extends AsyncTask<Void, Void, Void> {
        Context context;
        /**
         * This is volatile because onPostExecute reads it on the main thread while doInBackground
         * writes it on a worker thread. Without it, the main thread might not see the new value.
         */
        public volatile String result = null;

        public VersionCheckAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground( Void... params ) {

            // With an empty configured URL no request is made and strResult stays "", which
            // onPostExecute treats as no update.
            String strServerURL = AppConfig.EMTG_API_VERSIONCHECK ;
            String strResult = "";
            if( !strServerURL.equals( "" ) ) {

                // Sends the app's version name as request parameter "v". The server's reply string
                // becomes the result that processVersionCheckResult2 reads.
                String strVersionName = SystemInfo.getAppVersion( this.context );

                DocRHttpRequest reqDoc = new DocRHttpRequest(this.context, strServerURL, null, null, "v", strVersionName);
                RHttpRequest request = new RHttpRequest();
                strResult = request.GetStringFromResponseInfo( request.RHttpRequestExecute(reqDoc, 1) );
            }
            // This is always assigned, even as "" when no URL is configured or the response is
            // empty. onPostExecute treats a null or empty value as no update being required.
            result = strResult;
            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {
            // Stored on the activity so the result outlives the task. onResume sets it back to
            // null before starting the next check.
            mVersionCheckResult = this.result;

            // The post-check step runs only when no update dialog was shown. Otherwise the
            // dialog's cancel button runs it later. requestPermission is reset to 0 afterwards.
            if (processVersionCheckResult2(mVersionCheckResult)) {
                onVersionCheckeProcessed();
                requestPermission = 0;
            }
        }
    }
    //バージョンチェック　END
    //----------------------------------------------------

    public void checkSchemeData() {
        String strEmail = PreferenceHelper.getMailSession(this);
        Uri otherUri = TicketApplication.getInstance().getUri();
        if (!TextUtils.isEmpty(strEmail)) {
            posPre = 0;
            posCur = 3;
            homeTabsLayout.setCurrentPager(3);
        } else if (otherUri != null) {
            if (isLoggedIn()) {
                if (otherUri.getHost().equals("ticket")) {
                    posPre = 0;
                    posCur = 2;
                    homeTabsLayout.setCurrentPager(2);
                    if (TicketApplication.getInstance().isFromHome()) {
                        Fragment fragment = mHomeAdapter.getItem(posCur);
                        if (fragment != null && fragment instanceof ProfileFragment) {
                            Fragment myticketFrg = ((ProfileFragment) fragment).getMyTicketFragment();
                            if (myticketFrg != null) {
                                if (myticketFrg instanceof MyTicketFragment) {
                                }
                            }
                        }
                    }
                } else if (otherUri.getHost().equals("distribution")) {
                    posPre = 0;
                    posCur = 2;
                    homeTabsLayout.setCurrentPager(2);
                    mTicketReceptionQuery = otherUri.getQuery();
                    getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null, mTicketReceptionLoaderCallbacks);
                } else {
                    // Host and path must both equal those of the parsed constant, so scheme and
                    // query are not compared. When neither constant matches, the tab is left
                    // unchanged.
                    Uri uriFromHome = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION);
                    if (otherUri.getHost().equals(uriFromHome.getHost()) && otherUri.getPath().equals(uriFromHome.getPath())) {
                        posPre = 0;
                        posCur = 2;
                        homeTabsLayout.setCurrentPager(2);
                    } else {
                        uriFromHome = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION_SUB);
                        if (otherUri.getHost().equals(uriFromHome.getHost()) && otherUri.getPath().equals(uriFromHome.getPath())) {
                            posPre = 0;
                            posCur = 2;
                            homeTabsLayout.setCurrentPager(2);
                        }
                    }
                }
            } else {
                TicketApplication.getInstance().setFromHome(true);
                posPre = 0;
                posCur = 3;
                homeTabsLayout.setCurrentPager(3);
            }
        }
    }

    /**
     * Before switching, the window goes back to system brightness and may sleep again, and
     * SettingViewFragment's static URL list is cleared. posPre changes only when a different tab
     * is tapped. Example: from tab 2 (posPre 0), tapping 3 gives posPre 2, posCur 3, and tapping 3
     * again leaves both as they are. The tapped tab's root screen is then refreshed.
     */
    @Override
    public void onHomeTabClicked(int position) {

        // Reset the screen brightness to the system default
        Window window = getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE tells the window to follow the user's system brightness again.
        param.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(param);
        //after the brightness is reset, make sure to clear the FLAG_KEEP_SCREEN_ON
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SettingViewFragment.listURL.clear();
        if (position != posCur) {
            posPre = posCur;
            posCur = position;
        }
        // Child index 0 is taken as the tab's root screen. A missing child or a different type
        // throws inside the try and is only logged, so the tab change still goes ahead.
        if (position == 1) {
            countClick = 0;
            Fragment fragment = mHomeAdapter.getItem(position);
            try {
                ((CalendarFragment) fragment.getChildFragmentManager().getFragments().get(0)).reloadCalendar();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (position == 2) {
                countClick = 0;
                Fragment fragment = mHomeAdapter.getItem(position);
                try {
                    ((MyTicketFragment) fragment.getChildFragmentManager().getFragments().get(0)).reloadPage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (position == 3) {
                    countClick++;
                    Fragment fragment = mHomeAdapter.getItem(position);
                    try {
                        ((SettingInfoFragment) fragment.getChildFragmentManager().getFragments().get(0)).setPosition(5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (position == 0) {
                    countClick = 0;
                    Fragment fragment = mHomeAdapter.getItem(position);
                    // Here a failed cast is swallowed without logging, unlike on the other tabs.
                    try {
                        ((HomeFragment) fragment).reloadHome();
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    public HomeTabsLayout getHomeTabsLayout() {
        return homeTabsLayout;
    }

    public ViewPager getVpHome() {
        return vpHome;
    }

    /**
     * Returns the live list and map (getListMTags below), so a caller's changes show up here too.
     */
    public List<String> getListTagNames() {
        return listTagNames;
    }

    public HomeTabsAdapter getHomeAdapter() {
        return mHomeAdapter;
    }

    public HashMap<String, String> getListMTags() {
        return listMTags;
    }

    /**
     * Falls back to "0" when the saved device token is empty.
     */
    public String getRegistrationId(Context context) {
        String deviceToken = PreferenceHelper.getDeviceToken(context);
        return deviceToken.isEmpty() ? "0" : deviceToken;
    }

    /**
     * A hardware keyboard state of NO or YES hides the tab bar. UNDEFINED leaves its visibility as
     * it was.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            getHomeTabsLayout().setVisibility(View.GONE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

            getHomeTabsLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Asks the HomeFragment at position to run onBackHome. If the item is another type, the failed
     * cast is swallowed and nothing happens.
     */
    public void homeReload(int position) {
        Fragment fragment = mHomeAdapter.getItem(position);
        try {
            ((HomeFragment) fragment).onBackHome();
        } catch (Exception ex) {

        }
    }

    /**
     * Both objects are made right after super.onCreate because onBackPressed reads backhome and
     * dispatchTouchEvent uses mGestureDetector.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        backhome = new SharepreferencesBK(this);
        mGestureDetector = new GestureDetector(this, this);

    }

    /**
     * Tries the back rules in a fixed order: the saved back-home flag, the static flags combined
     * with the current tab, a disabled pager, the calendar tab, and last the tab history in
     * posPre/posCur. FLAG_NOT_TOUCHABLE is cleared first, so the window takes touches again
     * whichever branch runs.
     */
    public void onBackPressed() {
        int positionBefore = getVpHome().getCurrentItem();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (backhome.getpositionBackhome() == 1) {
            homeReload(0);
            backhome.setpositionBackhome(0);
        } else if (checkSettingBack == 1 && positionBefore == 3) {
            SettingViewFragment fragment = null;
            Fragment settingFragment = mHomeAdapter.getItem(3);
            try {
                // Child index 1 is the front screen. When it is AppInfoFragment, the
                // SettingViewFragment is taken from index 2. Any other type leaves fragment null,
                // so goBack throws and the catch falls back to onBackMenu.
                Fragment currentFragment = settingFragment.getChildFragmentManager().getFragments().get(1);
                if (currentFragment instanceof SettingViewFragment) {
                    fragment = (SettingViewFragment) settingFragment.getChildFragmentManager().getFragments().get(1);
                } else if (currentFragment instanceof AppInfoFragment) {
                    fragment = (SettingViewFragment) settingFragment.getChildFragmentManager().getFragments().get(2);
                }

                fragment.goBack();
            } catch (Exception ex) {
                ex.printStackTrace();
                onBackMenu();
            }
        } else if (checkSettingBack == 2 && positionBefore == 3) {
            Fragment settingFragment = mHomeAdapter.getItem(3);
            try {
                // Index 1 is the front screen: a page opened from App info, or App info itself.
                Fragment currentFragment = settingFragment.getChildFragmentManager().getFragments().get(1);
                if (currentFragment instanceof SettingViewFragment) {
                    ((SettingViewFragment) currentFragment).goBack();
                } else {
                    ((AppInfoFragment) currentFragment).goBack();
                }
            } catch (Exception ex) {

            }
        } else if (checkTicketBack == 1 && positionBefore == 2) {
            Fragment ticketFragment = mHomeAdapter.getItem(2);
            try {
                // Only PurchaseHistory, TicketDetail and TicketHistory fragments at index 1 are
                // handled. Any other type does nothing. A missing index or cast failure falls back
                // to onBackMenu.
                Fragment currentFragment = ticketFragment.getChildFragmentManager().getFragments().get(1);
                if (currentFragment instanceof PurchaseHistoryFragment) {
                    PurchaseHistoryFragment fragment = (PurchaseHistoryFragment) ticketFragment.
                            getChildFragmentManager().getFragments().get(1);
                    fragment.goBack();
                } else if (currentFragment instanceof TicketDetailFragment) {
                    TicketDetailFragment fragment = (TicketDetailFragment) ticketFragment.
                            getChildFragmentManager().getFragments().get(1);
                    fragment.goBack();
                } else if (currentFragment instanceof TicketHistoryFragment) {
                    TicketHistoryFragment fragment = (TicketHistoryFragment) ticketFragment.
                            getChildFragmentManager().getFragments().get(1);
                    fragment.goBack();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                onBackMenu();
            }
        } else if (checkSettingBack == 2 && positionBefore == 2) {
            Fragment ticketFragment = mHomeAdapter.getItem(2);
            try {
                TicketHistoryFragment fragment = (TicketHistoryFragment) ticketFragment.
                        getChildFragmentManager().getFragments().get(1);
                fragment.goBack();
            } catch (Exception ex) {

            }
        } else if (checkSettingBack == 1 && positionBefore == 2) {
            Fragment ticketFragment = mHomeAdapter.getItem(2);
            try {
                SettingViewFragment fragment =
                        (SettingViewFragment) ticketFragment.getChildFragmentManager().getFragments().get(1);
                fragment.goBack();
            } catch (Exception ex) {
                ex.printStackTrace();
                onBackMenu();
            }
        } else if (!HomeTabsLayout.enableViewPager) {
            Fragment ticketFragment = mHomeAdapter.getItem(2);
            try {
                //ReturnActive : Normal look
                MyTicketFragment myTicket =
                        (MyTicketFragment) ticketFragment.getChildFragmentManager().getFragments().get(0);
                myTicket.returnPage();
            } catch (Exception ex) {

            }
        } else {
            if (positionBefore == 1) {
                Fragment calendarTabFragment = mHomeAdapter.getItem(positionBefore);
                try {
                    CalendarFragment calendar =
                            (CalendarFragment) calendarTabFragment.getChildFragmentManager().getFragments().get(0);
                    calendar.goBack();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onBackMenu();
                }
            } else {
                // Same rules as onBackMenu. Example: posPre 2, posCur 3 shows tab 2 and sets
                // posCur to 0. On the next back, posCur is 0 and posPre is still 2, so the
                // activity finishes.
                if (posCur != 0) {
                    homeTabsLayout.setCurrentPager(posPre);
                    posCur = 0;
                } else if (posPre == 0 && backhome.getpositionBackhome() == 1) {
                    posCur = 0;
                    backhome.setpositionBackhome(0);
                } else {
                    this.finish();
                }
            }
        }
    }

    /**
     * Fallback used when a fragment's goBack fails. It returns to posPre, clears the back-home
     * flag, or finishes, using the same rules as the last branch of onBackPressed.
     */
    public void onBackMenu() {
        if (posCur != 0) {
            homeTabsLayout.setCurrentPager(posPre);
            posCur = 0;
        } else if (posPre == 0 && backhome.getpositionBackhome() == 1) {
            posCur = 0;
            backhome.setpositionBackhome(0);
        } else {
            this.finish();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Writes the contents first and then sends the tours log. The two image download services
     * start only after saveContents has ended its transaction.
     */
    public void onContentsReceived(ContentsApiResult result, List<String> validTourIds) {
        saveContents(result, validTourIds);
        sendToursLog(result);
        ImageDownloadService.start(getApplicationContext());

        StampImageDownloadService.start(getApplicationContext());
    }

    /**
     * Everything runs in one transaction. When validTourIds is non-empty, only those tours are
     * touched: their update times, concerts and tickets. Otherwise (null or empty) banners are
     * deleted and artists, banners, tours, concerts for future tours and tickets are all
     * rewritten. Stamp tables are saved in both cases. An exception before
     * setTransactionSuccessful rolls everything back and is only logged.
     */
    private void saveContents(ContentsApiResult result, List<String> validTourIds) {
        SQLiteDatabase db = DBOpenHelper.getInstance(getApplicationContext()).getWritableDatabase();
        db.beginTransaction();
        try {
            if (validTourIds != null && validTourIds.size() >= 1) {
                mTourTable.updateToursUpdateTime(this, db, validTourIds);
                mConcertTable.saveBelongToTourIds(this, db, result.getConcerts(), validTourIds);
                List<String> concertIds = mConcertTable.getRequestedConsertIds(this, validTourIds);
                mTicketTable.saveBelongToConcertIds(this, db, result.getTickets(), concertIds, true);

            } else {
                // 最新コンテンツAPIの情報を全て更新する
                db.delete("app_banners", null, null);

                mArtistTable.saveWithRollback(this, db, result.getArtists());
                mBannerTable.saveWithRollback(this, db, result.getBanners());
                mTourTable.saveAllTourList(this, db, result.getTours());

                // Concerts are kept only for the tours that getFutureTours returns after
                // saveAllTourList has run.
                List<Tour> tours = mTourTable.getFutureTours(getApplicationContext());

                List<String> tourIds = new ArrayList<>();
                for (Tour t : tours) {
                    tourIds.add(t.getItemId());
                }

                mConcertTable.saveBelongToTourIds(this, db, result.getConcerts(), tourIds);

                List<String> concertIds = result.getConcertIds();
                // The last argument is the saved loaded-contents flag, so the first full load
                // passes a different value than later loads. The partial branch above always
                // passes true.
                mTicketTable.saveBelongToConcertIds(this, db, result.getTickets(), concertIds,
                        PreferenceHelper.hasLoadedContents(this));

            }

            mStampGroupRelationsTable.saveWithRollback(this, db, result.getStampGroupRelations());
            mStampGroupsTable.saveWithRollback(this, db, result.getStampGroups());
            mStampCoordinatesTable.saveWithRollback(this, db, result.getStampCoordinates());
            mStampRelationsTable.saveWithRollback(this, db, result.getStampRelations());
            mStampsTable.saveWithRollback(this, db, result.getStamps());

            // The transaction is marked successful only after cleanup. The preference update and
            // change notifications below still run before endTransaction commits.
            DBProvider.clearExtraneousContents(db);
            db.setTransactionSuccessful();

            PreferenceHelper.setHasLoadedContents(this);
            // Observers of the ticket list view, artists and banners are told to requery after the
            // write.
            getContentResolver().notifyChange(DBProvider.getUri("view_ticket_list"), null);
            getContentResolver().notifyChange(mArtistTable.getUri(), null);
            getContentResolver().notifyChange(mBannerTable.getUri(), null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs only when the result has a non-empty request ID. The three fields are copied first
     * because the loader's onCreateLoader reads them.
     */
    public void sendToursLog(ContentsApiResult result) {
        if (result.getRequestId() != null && !result.getRequestId().isEmpty()) {
            mRequestId = result.getRequestId();
            mTkids = result.getTkids();
            mErrorCode = result.getErrorCode();

            getSupportLoaderManager().restartLoader(LOADER_ID_TOURS_LOG, null, mToursLogLoaderCallback);
        }
    }

    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallback
            = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {

        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            return new FacePictureLoader(MenuActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
        }

    };

    /**
     * The tours log is sent and its result is not examined. Destroying loader ID 4 lets the next
     * sendToursLog create a fresh request with new parameters.
     */
    private LoaderManager.LoaderCallbacks<ToursLogApiResult> mToursLogLoaderCallback
            = new LoaderManager.LoaderCallbacks<ToursLogApiResult>() {

        @Override
        public Loader<ToursLogApiResult> onCreateLoader(int id, Bundle args) {
            return new ToursLogApiLoader(MenuActivity.this, mRequestId, mTkids, mErrorCode);
        }

        @Override
        public void onLoadFinished(Loader<ToursLogApiResult> loader, ToursLogApiResult result) {
            getSupportLoaderManager().destroyLoader(LOADER_ID_TOURS_LOG);
        }

        @Override
        public void onLoaderReset(Loader<ToursLogApiResult> loader) {

        }
    };

    /**
     * Every loader created with this activity as callbacks is a ContentsApiLoader, whatever the
     * ID. The raw cast lets it fit Loader<Object>.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return (Loader) new ContentsApiLoader(this, false);
    }

    /**
     * Destroys the loader so the result is not delivered again. Only a result whose status is true
     * is saved, and the null tour list makes saveContents do a full refresh.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        getSupportLoaderManager().destroyLoader(loader.getId());
        if (result != null && ((ContentsApiResult) result).getStatus()) {
            onContentsReceived((ContentsApiResult) result, null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 258) {
            Fragment profileFragment = mHomeAdapter.getItem(2);
            if (profileFragment != null && profileFragment instanceof ProfileFragment) {
                Fragment myticketFrg = ((ProfileFragment) profileFragment).getMyTicketFragment();
                if (myticketFrg != null) {
                    if (myticketFrg instanceof MyTicketFragment) {
                        if (data != null) {
                            data.getBooleanExtra("reload", false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches to tab 0, then reloads Home when that item is a HomeFragment.
     */
    private void openHome() {
        homeTabsLayout.setCurrentPager(0);

        Fragment fragment = mHomeAdapter.getItem(0);
        if (fragment != null && fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).reloadHome();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void openTicket() {
        Fragment profileFragment = mHomeAdapter.getItem(2);
        if (profileFragment != null && profileFragment instanceof ProfileFragment) {
            Fragment myticketFrg = ((ProfileFragment) profileFragment).getMyTicketFragment();
            if (myticketFrg != null) {
                if (myticketFrg instanceof MyTicketFragment) {
                }
            }
        }

    }

    /**
     * Changes the pager directly, so posPre and posCur keep their earlier values.
     */
    public void backHomeWithoutReload() {
        vpHome.setCurrentItem(0);
    }

    /**
     * The error page is set on HomeFragment before the pager moves, so it is what shows on
     * arrival.
     */
    public void backHomeWithErrorPage() {
        Fragment fragment = mHomeAdapter.getItem(0);
        if (fragment != null && fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).showErrorPage();
        }
        vpHome.setCurrentItem(0);
    }

    // Touch events go through the gesture detector first so swipes on the calendar can change month
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports a handled fling, the event is not sent on to the views.
        return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Works only on tab 1 when the calendar URL contains "/calendar/". The start month is the
     * current Tokyo month, or the "yyyy-MM" value read from a URL that contains "date". A drift
     * over 250 px reloads the same month. A leftward fling adds a month and a rightward one
     * subtracts one, so December becomes January of the next year. A parse error or missing child
     * is swallowed and returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            int currentPosition = getVpHome().getCurrentItem();
            if (currentPosition == 1) {
                Fragment calendarFragment = mHomeAdapter.getItem(currentPosition);
                CalendarFragment curCalendarFragment =
                        (CalendarFragment) calendarFragment.getChildFragmentManager().getFragments().get(0);
                String urlOriginal = curCalendarFragment.getUrl();
                if (urlOriginal.contains("/calendar/")) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TIME_ZONE_TOKYO);
                    if (urlOriginal.contains("date")) {
                        String dateText = curCalendarFragment.getStrDate(urlOriginal);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
                        simpleDateFormat.setTimeZone(TIME_ZONE_TOKYO);
                        c.setTime(simpleDateFormat.parse(dateText));
                    }
                    SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
                    monthFormat.setTimeZone(TIME_ZONE_TOKYO);
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        // Adding 0 keeps the month, so a mostly vertical fling reloads the current
                        // month with direction 0.
                        c.add(Calendar.MONTH, 0);
                        curCalendarFragment.transitionMonth(0, monthFormat.format(c.getTime()));
                        return true;
                    }
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        c.add(Calendar.MONTH, 1);
                        curCalendarFragment.transitionMonth(1, monthFormat.format(c.getTime()));
                        return true;
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        c.add(Calendar.MONTH, -1);
                        curCalendarFragment.transitionMonth(-1, monthFormat.format(c.getTime()));
                        return true;
                    }
                }

            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Asks tab 2's MyTicketFragment to load its page when tab 2 holds a ProfileFragment that has
     * one.
     */
    private void openQRTicket(Uri uri) {
        Fragment profileFragment = mHomeAdapter.getItem(2);
        if (profileFragment != null && profileFragment instanceof ProfileFragment) {
            MyTicketFragment myticketFrg = ((ProfileFragment) profileFragment).getMyTicketFragment();
            if (myticketFrg != null) {
                if (myticketFrg instanceof MyTicketFragment) {
                    myticketFrg.loadPage();
                }
            }
        }

    }

    /**
     * Returns tab 2's MyTicketFragment, or null when tab 2 is not a ProfileFragment or has no
     * MyTicketFragment.
     */
    public Fragment getMyTicketFragment() {
        Fragment profileFragment = mHomeAdapter.getItem(2);
        if (profileFragment != null && profileFragment instanceof ProfileFragment) {
            Fragment myticketFrg = ((ProfileFragment) profileFragment).getMyTicketFragment();
            if (myticketFrg != null) {
                if (myticketFrg instanceof MyTicketFragment) {
                    return myticketFrg;
                }
            }
        }
        return null;
    }
}
