/*
 * Hosts the logged-in home screen as a three-tab pager and runs the content sync that fills the
 * local SQLite tables behind those tabs. onCreate sends logged-out users to LoginActivity,
 * restores or parses an incoming URI into either a ticket id (mCid) or a ticket-reception query,
 * and builds the tabs. Each onResume runs a background version check unless mIsMyAppCall is set,
 * may show an update dialog, asks for runtime permissions on API 23 and later, and then reaches
 * onVersionCheckeProcessed2. That method starts either the reception loader or the contents
 * loader. A successful contents load is saved in one database transaction, content observers are
 * notified, and a pending ticket is opened; the fields mCid, mTicketId, mTicketReceptionQuery,
 * requestPermission and mNextAutoReloadTimeMillis carry state between these steps.
 */
package jp.co.quavovex.ticket.activity.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.ContentReloadFlag;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.LoginActivity;
import jp.co.quavovex.ticket.activity.feed.TopFragment;
import jp.co.quavovex.ticket.activity.home.mylist.MyListFragment;
import jp.co.quavovex.ticket.activity.home.tickets.TicketListFragment;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.activity.web.InformationActivity;
import jp.co.quavovex.ticket.activity.web.SupportActivity;
import jp.co.quavovex.ticket.activity.web.TicketReceiveWebActivity;
import jp.co.quavovex.ticket.api.contents.ContentsApiResult;
import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.api.distribute.DistributeApiResult;
import jp.co.quavovex.ticket.api.facepicture.FacePictureApiResult;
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
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.service.ImageDownloadService;
import jp.co.quavovex.ticket.service.SendLogsApiService;
import jp.co.quavovex.ticket.service.StampImageDownloadService;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.v1.RHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpRequest;
import jp.co.quavovex.ticket.widget.PagerSlidingTabStrip;

public class HomeActivity extends AbstractBaseActivity
        implements LoaderManager.LoaderCallbacks<ContentsApiResult> {

    /**
     * Milliseconds per minute (60 × 1000 = 60000); multiplied by THRESHOLD_AUTO_FULL_REFRESH it
     * gives 3,600,000 ms.
     */
    private static final int MIN_TO_MILLIS = 60 * 1000;

    /**
     * Used both as the adapter's page count and as the pager's offscreen limit; it must match the
     * three titles in mArray, the cases in getItem and the analytics switch in onCreate.
     */
    private static final int PAGE_COUNT = 3;
    private static final int AUTO_RELOAD_PERIOD_MINUTE = 5; // 5分
    /**
     * Compared in onLoadFinished against the time since the last recorded full refresh; past 60 ×
     * 60000 ms the load counts as a full refresh.
     */
    private static final int THRESHOLD_AUTO_FULL_REFRESH = 60;  // 60分

    /**
     * Loader ids must stay distinct because all three loaders share the activity's support
     * LoaderManager and are restarted or destroyed by id.
     */
    private static final int LOADER_ID_API = 0;
    private static final int LOADER_ID_TICKET_RECEPTION = 1;
    private static final int LOADER_ID_FACE_PICTURE = 2;

    /**
     * チケット用URLパターン
     */
    private final static String URL_TICKET_PATTERN = TicketApplication
            .getStringResource(R.string.url_fook_home_ticket_pattern);
    /**
     * チケット用URLチェック正規表現
     */
    private final static Pattern URL_TICKET_PATTERN_REGEXP = Pattern.compile(URL_TICKET_PATTERN);

    /**
     * チケット受け取り用URL
     */
    private final static String URL_RECEPTION = TicketApplication
            .getStringResource(R.string.url_fook_home_reception);

    /**
     * Saved-state key; only written when mCid is non-empty.
     */
    private static final String ARG_CID = "ARG_CID";
    /**
     * Loader-args key read in onCreateLoader; set only by onVersionCheckeProcessed2.
     */
    private static final String ARG_SHOULD_FULL_REFRESH = "ARG_SHOULD_FULL_REFRESH";
    /**
     * Saved-state key for the pending reception query, so a recreated activity still runs the
     * reception request.
     */
    private static final String ARG_TICKET_RECEPTION_QUERY = "ARG_TICKET_RECEPTION_QUERY";
    /**
     * Intent extra keys written by start(); ARG_URI is read back in onCreate and onNewIntent.
     */
    private static final String ARG_URI = "ARG_URI";
    private static final String ARG_NEED_CHECKLOGIN = "ARG_NEED_CHECKLOGIN";

    /**
     * Starts at Long.MIN_VALUE so that currentTimeMillis() is always greater on the first check,
     * which forces the first contents load.
     */
    private long mNextAutoReloadTimeMillis = Long.MIN_VALUE;

    /**
     * Start of the current contents load for timing analytics; 0 means "no timing", and the
     * finally block of onLoadFinished resets it to 0.
     */
    private long mLoadStartTime;
    /**
     * Passed to ContentsApiLoader; cleared after a successful load and set back to true each time
     * onVersionCheckeProcessed2 triggers a reload.
     */
    private boolean mNeedCheckLogin = true;

    private ViewPager mPager;

    /**
     * Single listener, replaced on each setTicketListOffsetChangeListener call; notified after
     * every contents load, success or not.
     */
    private TicketListOffsetChangeListener mTicketListOffsetChangeListener;
    /**
     * Query string taken from a reception URL; while it is non-null, onVersionCheckeProcessed2
     * runs the reception loader instead of the contents loader. It is cleared on success or when
     * the user cancels the retry dialog.
     */
    private String mTicketReceptionQuery;

    /**
     * Copied from loader args in onCreateLoader and reset to false in the finally block of
     * onLoadFinished, so it only affects one load.
     */
    private boolean mShouldFullRefresh = false;

    /**
     * Ticket id taken from a ticket URL path; after a successful or offline load it is used to
     * find and open the matching ticket, then cleared.
     */
    private String mCid;

    /**
     * Table helpers used by saveContents and by the lookups after a load.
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
    /**
     * Ticket id returned by a successful reception; when both it and mCid are set, it decides
     * which ticket opens.
     */
    private String mTicketId;

    /**
     * The URI extra is added only when non-null, so onCreate's parseUri receives null and returns
     * without changes.
     */
    public static void start(AbstractBaseActivity activity, Uri uri, boolean needCheckLogin) {
        Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
        if (uri != null) {
            intent.putExtra(ARG_URI, uri);
        }
        intent.putExtra(ARG_NEED_CHECKLOGIN, needCheckLogin);
        activity.startActivity(intent, ActivityMode.PUSHED);
    }

    /**
     * Sets the global reload flag instead of an extra; the next onResume of a HomeActivity
     * consumes it and restarts the contents loader.
     */
    public static void startWithContentsReload(AbstractBaseActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
        ContentReloadFlag.contentReloadFlag = true;

        activity.startActivity(intent, ActivityMode.PUSHED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a logged-out launch builds no views and starts no
        // services.
        if (!isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }

        // On recreation only mCid and the reception query come back; the intent URI is not parsed
        // again and mNeedCheckLogin keeps its default true.
        if (savedInstanceState != null) {
            mCid = savedInstanceState.getString(ARG_CID);
            mTicketReceptionQuery = savedInstanceState.getString(ARG_TICKET_RECEPTION_QUERY);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // Defaults to true when the extra is absent, for example when launched through
                // startWithContentsReload.
                mNeedCheckLogin = intent.getBooleanExtra(ARG_NEED_CHECKLOGIN, true);
                Uri uri = intent.getParcelableExtra(ARG_URI);
                parseUri(uri);
            }
        }

        SendLogsApiService.start(getApplicationContext(), false);

        setContentView(R.layout.activity_home);
        setNavigationBarResource(R.string.title_home);
        mPager = (ViewPager) findViewById(R.id.pager);

        // Styles the tab strip before it is bound to the pager.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColor(0xFFFFFFFF);
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setBackgroundResource(R.color.bg_home_tab);
        tabs.setIndicatorColorResource(R.color.bg_badge);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_strip));

        CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        tabs.setViewPager(mPager);
        // Maps tab positions to analytics screens in the same order as mArray; any position
        // outside 0–2 sends nothing.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Analytics.Screen screen;
                switch (position) {
                    case 0:
                        screen = Analytics.Screen.MYLIST;
                        break;
                    case 1:
                        screen = Analytics.Screen.TOP;
                        break;
                    case 2:
                        screen = Analytics.Screen.MYTICKET;
                        break;
                    default:
                        return;
                }

                Analytics.sendScreen(HomeActivity.this, screen);
            }
        });
        // With three pages and a limit of three, every tab fragment stays alive while the user
        // swipes.
        mPager.setOffscreenPageLimit(PAGE_COUNT);
        // Opens on the middle tab, which getItem maps to TopFragment.
        mPager.setCurrentItem(1);

    }

    /**
     * Copy of the task result made on the UI thread in onPostExecute; reset to null before each
     * new check.
     */
    String mVersionCheckResult = null;

    /**
     * Kept so onPause can cancel the check in flight.
     */
    private VersionCheckAsyncTask mVersionCheckTask;

    @Override
    public void onResume() {
        super.onResume();

        // mIsMyAppCall is set when a version dialog is shown and cleared in onPause and
        // onNewIntent; while it is true, resume skips the check and goes straight to loading.
        if (!mIsMyAppCall) {
            Context ctxt = getBaseContext();

            mVersionCheckResult = null;

            // A fresh task is created on each resume because an AsyncTask instance can only be
            // executed once.
            mVersionCheckTask = new VersionCheckAsyncTask(ctxt);
            mVersionCheckTask.execute();
            // The result of the background version check is handled in onPostExecute on the UI
            // thread once the request has finished.
        } else {
            onVersionCheckeProcessed2();
        }

        // The flag is consumed once; the restart passes null args, so mShouldFullRefresh keeps its
        // current value.
        if (ContentReloadFlag.contentReloadFlag) {
            ContentReloadFlag.contentReloadFlag = false;

            getSupportLoaderManager().restartLoader(LOADER_ID_API, null, this);
        }

    }

    /**
     * Permission state: 0 means no request handled yet, 1 means a result arrived with every
     * permission granted, and 2 means at least one was denied. onVersionCheckeProcessed requests
     * only while it is 0, and processVersionCheckResult2 skips the update dialogs when it is 2.
     */
    int requestPermission = 0;

    /**
     * Request code matched in onRequestPermissionsResult so other permission results pass straight
     * to super.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    /**
     * Collects only the permissions not yet granted; when nothing is missing it continues the load
     * at once, otherwise the flow resumes in onRequestPermissionsResult.
     */
    protected void requestPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (permissions.size() > 0) {
            String[] array = permissions.toArray(new String[permissions.size()]);
            try {
                ActivityCompat.requestPermissions(HomeActivity.this, array, REQUEST_PERMISSION_ID);
            } catch (Exception e) {
            }
        } else {
            onVersionCheckeProcessed2();
        }
    }

    /**
     * Any denied entry sets state 2, shows the settings dialog and returns before super is called.
     * If every entry is granted, or grantResults is null or empty, the state becomes 1 and loading
     * continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_ID) {
            requestPermission = 1;
            if (grantResults != null) {
                int i;
                for (i = 0; grantResults.length > i; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        requestPermission = 2;
                        finishWithConfirmInsufficientPrivileges();
                        return;
                    }
                }
            }
            onVersionCheckeProcessed2();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The positive button opens this app's details page in system settings and finishes the
     * activity; any other button asks for the permissions again.
     */
    public void finishWithConfirmInsufficientPrivileges() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    requestPermissions();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // ACTION_APPLICATION_DETAILS_SETTINGS takes a "package:" URI naming the app
                    // whose page should open.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        };
        showConfirm(R.string.dialog_title_finish_insufficient_privileges
                , R.string.dialog_button_app_settings_open, 0, listener);
    }

    /**
     * Destroying the contents loader keeps a load from delivering while paused, and cancel(false)
     * means the task's onPostExecute is not called. Clearing mIsMyAppCall makes the next resume
     * run the version check again.
     */
    @Override
    public void onPause() {
        super.onPause();
        getSupportLoaderManager().destroyLoader(LOADER_ID_API);
        if (mVersionCheckTask != null) {
            mVersionCheckTask.cancel(false);
            mVersionCheckTask = null;
        }
        mIsMyAppCall = false;
    }

    /**
     * Empty values are skipped, so on restore the absent keys read back as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(mCid)) {
            outState.putString(ARG_CID, mCid);
        }
        if (!TextUtils.isEmpty(mTicketReceptionQuery)) {
            outState.putString(ARG_TICKET_RECEPTION_QUERY, mTicketReceptionQuery);
        }
    }

    /**
     * onResume follows this call, and with mIsMyAppCall cleared it runs the version check and then
     * acts on the newly parsed mCid or reception query.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getParcelableExtra(ARG_URI);
        parseUri(uri);
        mIsMyAppCall = false;
    }

    @Override
    public void onBackPressed() {
        finishWithConfirm();
    }

    /**
     * Titles, fragments and the analytics switch all use the same position order: 0, 1, 2.
     */
    private class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

        private String mArray[] = {"マイリスト", "トップ", "マイチケット"};

        public CustomFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mArray[position];
        }

        /**
         * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
         * that position yet, so each call returns a new instance.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MyListFragment();
                case 1:
                    return new TopFragment();
                case 2:
                    return new TicketListFragment();
            }
            // Any other position falls back to the top screen.
            return new TopFragment();
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    public void setTicketListOffsetChangeListener(TicketListOffsetChangeListener listener) {
        mTicketListOffsetChangeListener = listener;
    }

    /**
     * Implemented by a tab that needs the number of future tours; onLoadFinished calls it with the
     * count read from the local tour table and with whether that load counted as a full refresh.
     */
    public interface TicketListOffsetChangeListener {
        /**
         * コンテンツ読み込み完了時に未来のツアー数を通知する
         *
         * @param futureToursSize 未来のツアー数
         * @param isFullRefresh   全件更新の対象かどうか
         */
        void onTicketListOffsetChange(int futureToursSize, boolean isFullRefresh);
    }

    /**
     * Inner (non-static) task: doInBackground fetches a version-check string on a worker thread,
     * and onPostExecute passes it to processVersionCheckResult2 on the UI thread.
     */
    public class VersionCheckAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Volatile because doInBackground writes this on a worker thread and onPostExecute reads
         * it on the main thread. It stays null until the request finishes, and becomes "" when no
         * version-check endpoint is configured.
         */
        public volatile String result = null;
        /**
         * The base context captured in onResume, used for the app version and the HTTP request.
         */
        Context context;

        public VersionCheckAsyncTask(Context ctxt) {
            context = ctxt;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * processVersionCheckResult2 returns true when no dialog was shown; only then does the
         * flow continue here. requestPermission is reset after onVersionCheckeProcessed has read
         * it.
         */
        @Override
        protected void onPostExecute(Void param) {
            mVersionCheckResult = result;
            if (processVersionCheckResult2(mVersionCheckResult)) {
                onVersionCheckeProcessed();
                requestPermission = 0;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String response = "";
            // With no endpoint configured, response stays "", which processVersionCheckResult2
            // treats as "continue".
            if (!AppConfig.EMTG_API_VERSIONCHECK.equals("")) {
                String version = SystemInfo.getAppVersion(context);
                // Sends the installed app version as query parameter "v" to the version-check
                // endpoint.
                DocRHttpRequest request = new DocRHttpRequest(context, AppConfig.EMTG_API_VERSIONCHECK, null, null, "v", version);

                RHttpRequest RequestObj = new RHttpRequest();
                response = RequestObj.GetStringFromResponseInfo(RequestObj.RHttpRequestExecute(request, RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_GET));
            }

            // Written last so onPostExecute, which runs after doInBackground returns, sees the
            // complete response.
            result = response;
            return null;
        }
    }

    /**
     * On API 23 and later with state 0 it asks for permissions; otherwise, for example on an API
     * 22 device, it resets the state to 0 and goes straight to onVersionCheckeProcessed2.
     */
    private void onVersionCheckeProcessed() {
        if ((requestPermission == 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            requestPermissions();
        } else {
            requestPermission = 0;
            onVersionCheckeProcessed2();
        }
    }

    /**
     * Returns true when the caller should continue, and false when an update dialog is showing and
     * its buttons decide what happens next. null, "", state 2 or any text other than exactly "1"
     * or "2" returns true.
     */
    private boolean processVersionCheckResult2(final String text) {
        boolean toreturn = true;
        if ((text == null) || (text.equals("")) || (requestPermission == 2)) {
            toreturn = true;
        } else {
            if (text.compareTo("2") == 0) {
                // Set so that the next onResume skips the version check.
                // onPause and onNewIntent reset it to false.
                mIsMyAppCall = true;
                // "2" shows a single-button dialog that opens the store page and finishes, so the
                // user cannot continue with this version.
                showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW
                                , Uri.parse(getString(R.string.url_googleplay))));
                        finish();
                    }
                });
                toreturn =  false;
            } else if (text.compareTo("1") == 0) {
                mIsMyAppCall = true;
                // "1" shows a dialog with an update button and a cancel button.
                showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, R.string.newversion_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel continues exactly as onPostExecute would have: permissions, then
                        // loading, then the state reset.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            onVersionCheckeProcessed();
                            requestPermission = 0;
                            return;
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW
                                , Uri.parse(getString(R.string.url_googleplay))));
                        finish();
                    }
                });
                toreturn =  false;
            }
        }
        return toreturn;
    }

    /**
     * Login is checked again here because every resume path leads to this method. A pending
     * reception query takes priority over any contents reload.
     */
    private void onVersionCheckeProcessed2() {
        if (!isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }

        if (mTicketReceptionQuery != null) {
            getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null,
                    mTicketReceptionLoaderCallbacks);
        } else {
            // Reloads when a forced reload is pending, when sharing is pending, or once the next
            // 5-minute boundary has passed. Example: a load finished at 10:07 sets the boundary to
            // 10:10, so a resume at 10:09 loads nothing and one at 10:11 reloads.
            if (PreferenceHelper.isRequiredForceReload(this)
                    || isRequiredSharing()
                    || System.currentTimeMillis() > mNextAutoReloadTimeMillis) {
                mNeedCheckLogin = true;

                Bundle bundle = new Bundle();
                // A full refresh is requested only when the forced-reload preference is set.
                bundle.putBoolean(ARG_SHOULD_FULL_REFRESH, PreferenceHelper.isRequiredForceReload(this));
                getSupportLoaderManager().restartLoader(LOADER_ID_API, bundle, this);
            }
        }
    }

    /**
     * Returns silently when the layout has no navigation bar. Otherwise it shows the information
     * and image buttons, hides the close and forward buttons and refreshes the badge.
     */
    @Override
    protected void setNavigationBarResource(int titleResourceId) {
        View navigationBar = findViewById(R.id.navigation_bar);
        if (navigationBar == null) {
            return;
        }

        TextView navBarTitle = (TextView) navigationBar.findViewById(R.id.nav_bar_title);
        navBarTitle.setText(titleResourceId);

        navigationBar.findViewById(R.id.nav_bar_button_info).setVisibility(View.VISIBLE);
        navigationBar.findViewById(R.id.nav_bar_Image_button).setVisibility(View.VISIBLE);

        navigationBar.findViewById(R.id.nav_bar_right_button_close).setVisibility(View.GONE);
        navigationBar.findViewById(R.id.nav_bar_right_button_forward).setVisibility(View.GONE);

        TextView newInfo = (TextView) navigationBar.findViewById(R.id.nav_bar_badge_newinfo);
        initNewInfoBadge(newInfo);
    }

    /**
     * お知らせボタン押下
     */
    public void onInformationButtonClick(View view) {
        // Both modal screens use REQUEST_CODE_MYAPP_CALL.
        startActivityForResult(new Intent(this, InformationActivity.class), ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);
    }

    public void onImageButtonClick(View view) {
        startActivityForResult(new Intent(this, SupportActivity.class), ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);
    }

    public void onFeedButtonClick(View view) {
        // Passes the stored UUID to the web receive screen.
        TicketReceiveWebActivity.start(this, PreferenceHelper.getUuid(this));
    }

    /**
     * Shared by every LOADER_ID_API restart. Only onVersionCheckeProcessed2 passes args; the other
     * restarts pass null and leave mShouldFullRefresh as it is.
     */
    @Override
    public Loader<ContentsApiResult> onCreateLoader(int id, Bundle args) {

        if (args != null) {
            mShouldFullRefresh = args.getBoolean(ARG_SHOULD_FULL_REFRESH);
        }

        // The overlay is hidden again in the finally block of onLoadFinished.
        setProgressOverlayVisible(true);
        mLoadStartTime = System.currentTimeMillis();
        return new ContentsApiLoader(this, mNeedCheckLogin);
    }

    /**
     * An expired session goes to logout. Success saves contents and schedules the next reload.
     * Failure either forces a retry, offers a retry, or falls back to offline data; with data
     * available the code then starts sharing or opens the ticket requested by URL.
     */
    @Override
    public void onLoadFinished(final Loader<ContentsApiResult> loader, ContentsApiResult result) {
        try {

            String message = getApplicationContext().getString(R.string.alert_message_network_error);

            boolean reloadSucceed = false;

            long nowTimeMillis = System.currentTimeMillis();
            long lastRefreshTimeMillis = PreferenceHelper.getLastContentsApiRefreshTime(this);
            long elapsedTime = nowTimeMillis - lastRefreshTimeMillis;
            // Example: last full refresh at 10:00 and now 11:01 gives 3,660,000 ms, which is above
            // 3,600,000, so this load counts as a full refresh even without the argument.
            boolean forceReload = (elapsedTime > MIN_TO_MILLIS * THRESHOLD_AUTO_FULL_REFRESH)
                    || mShouldFullRefresh;

            if (result != null) {
                // Returning from here still runs the finally block, which hides the overlay and
                // destroys the loader.
                if (result.isExpired()) {
                    onLoggedOut();
                    return;
                }

                if (result.getStatus()) {
                    reloadSucceed = true;

                    // A zero start time means no start was recorded, so no timing is sent.
                    if (mLoadStartTime != 0) {
                        Analytics.sendTiming(this, Analytics.Timing.HOME
                                , System.currentTimeMillis() - mLoadStartTime);
                    }

                    mNeedCheckLogin = false;

                    onContentsReceived(result, null);

                    // The last-refresh time only moves on full refreshes, so the 60-minute window
                    // counts from the last full one.
                    if (forceReload) {
                        PreferenceHelper.setLastContentsApiRefreshTime(this, nowTimeMillis);
                    }
                    updateNextAutoReloadTime();
                    // 全リロードフラグを落とす
                    PreferenceHelper.setRequiredForceReload(this, false);

                    // initLoader reuses an existing face-picture loader with this id instead of
                    // starting a new one.
                    startFacePictureLorder();
                } else {
                    message = result.getMessage();
                }
            }

            // Runs whether the load succeeded or failed, using the tours already in the local
            // database.
            if (mTicketListOffsetChangeListener != null) {
                int futureToursSize = mTourTable.getFutureTours(this).size();
                mTicketListOffsetChangeListener.onTicketListOffsetChange(futureToursSize, forceReload);
            }

            // If a forced reload is still pending after a failure, the only choice is a retry
            // alert. Otherwise, after a failure with no offline concert available, the user can
            // retry or cancel, and cancelling drops the pending mCid.
            if (!reloadSucceed && PreferenceHelper.isRequiredForceReload(this)) {
                showAlert(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries pass null args, so the retry is not marked as a full refresh by
                        // argument.
                        getSupportLoaderManager().restartLoader(loader.getId(), null, HomeActivity.this);
                    }
                });
            } else if (!reloadSucceed && !canShowOffline()) {
                showConfirm(message, R.string.dialog_button_reload, R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    getSupportLoaderManager().restartLoader(loader.getId(), null, HomeActivity.this);
                                } else {
                                    mCid = null;
                                }
                            }
                        });
            } else {
                if (isRequiredSharing()) {
                    // Posting defers startShare until this callback, including its finally block,
                    // has finished.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startShare();
                        }
                    });
                } else {
                    Ticket ticket = null;

                    // mCid selects the first matching ticket, but a non-empty mTicketId then
                    // replaces it.
                    if (!TextUtils.isEmpty(mCid)) {
                        List<Ticket> tickets = mTicketTable.getByCid(this, mCid);
                        if (tickets != null && tickets.size() > 0) {
                            ticket = tickets.get(0);
                        }
                    }
                    if (!TextUtils.isEmpty(mTicketId)) {
                        ticket = mTicketTable.getByItemId(this, mTicketId);
                    }
                    if (ticket != null) {
                        // The concert is looked up by the ticket's CId; the ticket screen opens
                        // only when that concert exists.
                        Concert concert = mConcertTable.getByItemId(this, ticket.getCId());
                        if (concert != null) {
                            TicketActivity.start(this, concert.getRecordId(), ticket.getOrderNo());
                        }
                    }

                    // Both ids are cleared so the same ticket is not opened again on the next
                    // load.
                    mCid = null;
                    mTicketId = null;
                }
            }

        } finally {
            // Runs on every path, including the logout return. Destroying the loader makes the
            // next restart create a fresh loader.
            mShouldFullRefresh = false;
            mLoadStartTime = 0;
            getSupportLoaderManager().destroyLoader(loader.getId());
            setProgressOverlayVisible(false);
        }
    }

    /**
     * Reception flow: it sends the stored query to the distribute API, and on success it stores
     * the returned ticket id and reloads contents so that ticket can be opened.
     */
    private LoaderManager.LoaderCallbacks<DistributeApiResult> mTicketReceptionLoaderCallbacks = new LoaderManager.LoaderCallbacks<DistributeApiResult>() {
        @Override
        public Loader<DistributeApiResult> onCreateLoader(int id, Bundle args) {
            setProgressOverlayVisible(true);
            return new DistributeApiLoader(HomeActivity.this, DistributeApi.Type.RECEIVE, mTicketReceptionQuery);
        }

        @Override

        public void onLoadFinished(final Loader<DistributeApiResult> loader, DistributeApiResult result) {
            // Destroyed first so the retry button in the dialog builds a new loader.
            getSupportLoaderManager().destroyLoader(loader.getId());
            try {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // チケットを受信しなおす
                            getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null,
                                    mTicketReceptionLoaderCallbacks);
                        } else {
                            mTicketReceptionQuery = null;
                        }
                    }
                };

                // A null result shows the generic network error with reload and cancel buttons.
                if (result == null) {
                    showConfirm(R.string.alert_message_network_error, R.string.dialog_button_reload,
                            R.string.dialog_button_cancel, onClickListener);
                    return;
                }

                if (result.getStatus()) {
                    // 重複して受け取り処理を行わないようにするために即クリアする
                    mTicketReceptionQuery = null;
                    mTicketId = result.getTicketId();
                    // Contents APIの再取得を行う
                    getSupportLoaderManager().restartLoader(LOADER_ID_API, null, HomeActivity.this);
                } else if (result.isLoggdOut()) {
                    HomeActivity.this.onLoggedOut();
                } else {
                    final String message = result.getMessage();
                    // Falls back to the generic network error when the server sent no message.
                    if (TextUtils.isEmpty(message)) {
                        showConfirm(R.string.alert_message_network_error, R.string.dialog_button_reload,
                                R.string.dialog_button_cancel, onClickListener);
                    } else {
                        showConfirm(message, R.string.dialog_button_reload, R.string.dialog_button_cancel,
                                onClickListener);
                    }
                }
            } finally {
                setProgressOverlayVisible(false);
            }
        }

        // Hides the overlay in case the loader is reset before it delivers.
        @Override
        public void onLoaderReset(Loader<DistributeApiResult> loader) {
            setProgressOverlayVisible(false);
        }
    };

    /**
     * The face-picture loader is started after each successful contents load; both of its
     * callbacks ignore the result.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallback = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            return new FacePictureLoader(HomeActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {

        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {

        }
    };

    /**
     * Nothing to release: onLoadFinished already destroys the loader itself.
     */
    @Override
    public void onLoaderReset(Loader<ContentsApiResult> loader) {

    }

    /**
     * onLoadFinished passes null tourIds, which selects the full save. The image downloads start
     * only after saveContents returns.
     */
    public void onContentsReceived(ContentsApiResult result, List<String> tourIds) {
        // 各種情報の保存
        saveContents(result, tourIds);
        // 画像関連のDL
        ImageDownloadService.start(getApplicationContext());
        StampImageDownloadService.start(getApplicationContext());
    }

    public void startFacePictureLorder() {
        getSupportLoaderManager().initLoader(LOADER_ID_FACE_PICTURE, null, mFacePictureLoaderCallback);
    }

    /**
     * All writes share one transaction: if any write throws, setTransactionSuccessful is skipped
     * and endTransaction rolls everything back. Non-empty tourIds refresh only those tours'
     * concerts and tickets; otherwise artists, banners, tours, concerts and tickets are all
     * rewritten. Stamp tables are saved in both cases.
     */
    private void saveContents(ContentsApiResult result, List<String> tourIds) {
        SQLiteDatabase database = DBOpenHelper.getInstance(getApplicationContext()).getWritableDatabase();
        database.beginTransaction();

        try {
            // An empty list is treated like null and takes the full-save branch.
            if (tourIds != null && tourIds.size() >= 1) {
                // ツアーID指定時は該当ツアー分のみ更新する
                mTourTable.updateToursUpdateTime(this, database, tourIds);
                mConcertTable.saveBelongToTourIds(this, database, result.getConcerts(), tourIds);
                List<String> concertIds = mConcertTable.getRequestedConsertIds(this, tourIds);
                mTicketTable.saveBelongToConcertIds(this, database, result.getTickets(), concertIds, true);
            } else {
                // Existing banners are removed before the new set is saved.
                database.delete("app_banners", null, null);
                mArtistTable.saveWithRollback(this, database, result.getArtists());
                mBannerTable.saveWithRollback(this, database, result.getBanners());
                mTourTable.saveAllTourList(this, database, result.getTours());

                // Concerts are saved only for future tours, read from the tour list written just
                // above.
                List<Tour> tourList = mTourTable.getFutureTours(getApplicationContext());
                List<String> ids = new ArrayList<>();
                for (Tour t : tourList) {
                    ids.add(t.getItemId());
                }
                mConcertTable.saveBelongToTourIds(this, database, result.getConcerts(), ids);
                List<String> concertIds = result.getConcertIds();

                // The last argument is whether contents had been loaded before; it is false only
                // until the first full save succeeds.
                mTicketTable.saveBelongToConcertIds(this, database, result.getTickets(), concertIds
                        , PreferenceHelper.hasLoadedContents(this));
            }

            mStampGroupRelationsTable.saveWithRollback(this, database, result.getStampGroupRelations());
            mStampGroupsTable.saveWithRollback(this, database, result.getStampGroups());
            mStampCoordinatesTable.saveWithRollback(this, database, result.getStampCoordinates());
            mStampRelationsTable.saveWithRollback(this, database, result.getStampRelations());
            mStampsTable.saveWithRollback(this, database, result.getStamps());
            DBProvider.clearExtraneousContents(database);

            // Marked successful only after every save and the cleanup have run.
            database.setTransactionSuccessful();

            PreferenceHelper.setHasLoadedContents(this);

            // Observers of the ticket-list view, artists and banners are notified so the tab
            // contents re-query.
            Uri uri = DBProvider.getUri("view_ticket_list");
            getContentResolver().notifyChange(uri, null);

            uri = mArtistTable.getUri();
            getContentResolver().notifyChange(uri, null);

            uri = mBannerTable.getUri();
            getContentResolver().notifyChange(uri, null);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Shows the stored new-information count on the badge and hides the badge when the count is 0.
     */
    private void initNewInfoBadge(TextView badgeView) {
        int newInfoCount = PreferenceHelper.getNewInfoCount(this);
        if (newInfoCount != 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(Integer.toString(newInfoCount));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Offline display is allowed only when the concert table reports an offline item for now.
     */
    private boolean canShowOffline() {
        return mConcertTable.hasOfflineItemNow(this);
    }

    /**
     * Rounds up to the next 5-minute boundary. Example: 10:07:42 becomes 10:07:00; 7 % 5 = 2, so 3
     * minutes are added, giving 10:10:00. At 10:10:15 the result is 10:15:00, because 10 % 5 = 0
     * adds a full 5.
     */
    private void updateNextAutoReloadTime() {
        Calendar nextReloadTime = Calendar.getInstance();
        nextReloadTime.set(Calendar.SECOND, 0);
        nextReloadTime.set(Calendar.MILLISECOND, 0);
        nextReloadTime.add(Calendar.MINUTE, AUTO_RELOAD_PERIOD_MINUTE - (nextReloadTime.get(Calendar.MINUTE) % AUTO_RELOAD_PERIOD_MINUTE));
        mNextAutoReloadTimeMillis = nextReloadTime.getTimeInMillis();
    }

    /**
     * The URL is rebuilt as scheme, "://", host and path, with query, port and user info dropped,
     * and then matched against the ticket pattern. On a match, mCid is the path without its
     * leading slash ("/abc" gives "abc"). Otherwise, only an exact scheme, host and path match
     * with the reception URL stores the query.
     */
    private void parseUri(Uri uri) {
        if (uri == null) {
            return;
        }
        Uri reception = Uri.parse(URL_RECEPTION);
        String receptionScheme = reception.getScheme();
        String receptionAuthority = reception.getHost();
        String receptionPath = reception.getPath();

        String scheme = uri.getScheme();
        String authority = uri.getHost();
        String path = uri.getPath();

        String url = scheme + "://" + authority + path;

        if (URL_TICKET_PATTERN_REGEXP.matcher(url).matches()) {
            mCid = path.substring(1);
        } else if (receptionScheme.equals(scheme)
                && receptionAuthority.equals(authority)
                && receptionPath.equals(path)) {
            mTicketReceptionQuery = uri.getQuery();
        }
    }

    /**
     * The user must acknowledge the dialog; then login data is dropped and the app returns to
     * LoginActivity.
     */
    private void onLoggedOut() {
        showAlert(R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dropLoginInformation();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });
    }
}
