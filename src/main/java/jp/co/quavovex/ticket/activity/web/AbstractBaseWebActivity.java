/*
 * Base screen that shows web pages in a CustomWebView with a toolbar that hides on downward
 * scroll, a loading overlay and network-error alerts. Subclasses load the first page in
 * onInitialLoad and may hook onPageStarted, onPageFinished and shouldOverrideUrlLoading. Every
 * navigation is first checked for an image-upload URL, which records the target API and its
 * parameters, adds the session cookie value and opens the gallery; the picked image is read in
 * onActivityResult and posted by ImageUpdateTask, which reloads the page on success. Movie URLs go
 * to an external video player, and the URL, cid and upload state survive recreation through the
 * saved Bundle.
 */
package jp.co.quavovex.ticket.activity.web;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.ixvabex.bootstrap.widget.webview.FullscreenVideoWebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.api.uploadimage.UploadImageApi;
import jp.co.quavovex.ticket.api.uploadimage.UploadImageApiResult;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.widget.textview.AutoShrinkTextView;

public abstract class AbstractBaseWebActivity extends AbstractBaseActivity implements CustomWebView.OnScrollDirectionChangeListener {

    /**
     * Parameter name under which the session id is added to the upload parameters.
     */
    private static final String API_KEY_SID = "skey";

    private static final int REQUEST_GALLERY = 1;

    /**
     * Cookie name whose value getSessionId returns.
     */
    private static final String COOKIE_NAME_SID = "CAKEPHP";

    /**
     * Chunk size used when copying the picked image into memory.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    protected static final String ARG_CID = "ARG_CID";

    /**
     * Any navigated URL containing this string ends the screen as logged out.
     */
    private static final String API_LOGIN = TicketApplication.getStringResource(R.string.url_fook_webview_login);

    private static final String URL_UPLOAD_IMAGE = TicketApplication.getStringResource(R.string.url_fook_webview_upload_image_pattern);
    /**
     * Must match the whole URL, and its group 1 must hold the URL-encoded upload target.
     */
    private static final Pattern PATTERN_UPLOAD_IMAGE = Pattern.compile(URL_UPLOAD_IMAGE);

    private static final String PREFIX_MOVIE_URL = TicketApplication.getStringResource(R.string.url_fook_webview_movie);

    protected static final String ARG_UPLOAD_API = "ARG_UPLOAD_API";

    protected static final String ARG_UPLOAD_PARAMS = "ARG_UPLOAD_PARAMS";

    /**
     * Used with find, so a match anywhere in a page URL switches the screen to sensor rotation.
     */
    private static final Pattern PATTERN_SCREEN_LANDSCAPE = Pattern.compile(TicketApplication.getStringResource(R.string.url_landscape_zoom_pattern));

    private View mToolbar;
    private View mToolbarBackButton;
    private View mToolbarForwardButton;
    private View mProgressOverlay;
    protected CustomWebView mWebView;
    private AutoShrinkTextView mTitleView;
    protected String mUrl;
    private String mCId;
    private String mUploadApi;
    private byte[] mImage;
    private HashMap<String, Object> mUploadApiParams;
    private ImageUpdateTask mImageUpdateTask;
    /**
     * Set by onReceivedError, cleared when a page starts and on load or reload, and read in
     * onPageFinished to choose between the alert and revealing the page.
     */
    private boolean mIsError;
    /**
     * True when recreated from saved state; it is set before onInitialLoad runs, so subclasses can
     * use it there.
     */
    protected boolean mRestored = false;
    /**
     * Handles fullscreen video; finishFullscreen asks it whether fullscreen is active.
     */
    private FullscreenVideoWebChromeClient mFullScreenWebChromeClient = new FullscreenVideoWebChromeClient(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mWebView = (CustomWebView) this.findViewById(R.id.webview);

        mToolbar = this.findViewById(R.id.web_toolbar);
        mToolbarBackButton = mToolbar.findViewById(R.id.toolbar_back);
        mToolbarForwardButton = mToolbar.findViewById(R.id.toolbar_forward);
        mProgressOverlay = this.findViewById(R.id.loading_overlay);
        mTitleView = (AutoShrinkTextView) this.findViewById(R.id.nav_bar_title);

        mWebView.setOnScrollDirectionChangeListener(this);
        mWebView.setWebChromeClient(mFullScreenWebChromeClient);
        mWebView.setWebViewClient(new WebViewClient() {

            private static final int DELAY_HIDE_OVERLAY = 200;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first handler that returns true consumes the URL and the later ones are not
                // tried: upload URLs first, then movie URLs, then the overridable check.
                return handleImageUploadUrl(url)
                        || handleMovieUrl(url)
                        || AbstractBaseWebActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared so a failure on an earlier page does not mark this one as failed.
                mIsError = false;

                changeScreenOrientation(url); // 画面を横向き表示対応

                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);
                // The page stays hidden behind the overlay until onPageFinished decides how to
                // show it.
                view.setVisibility(View.INVISIBLE);
                mProgressOverlay.setVisibility(View.VISIBLE);

                AbstractBaseWebActivity.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);
                setTitle(view);

                // On error the page stays hidden, the overlay is removed and only the alert is
                // shown.
                if (mIsError) {
                    view.setVisibility(View.INVISIBLE);
                    mProgressOverlay.setVisibility(View.GONE);

                    showAlert(R.string.alert_message_network_error, null);
                } else {
                    // 時間差でオーバーレイを消す。
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                            mProgressOverlay.setVisibility(View.GONE);
                        }

                    }, DELAY_HIDE_OVERLAY);
                }

                // Subclasses learn whether this page failed through the flag.
                AbstractBaseWebActivity.this.onPageFinished(mIsError, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsError = true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are only answered for the host of AppConfig.EMTG_API_DOMAIN; other
                // hosts get WebViewClient's default handling.
                if (!host.equalsIgnoreCase(Uri.parse(AppConfig.EMTG_API_DOMAIN).getHost())) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    return;
                }
                // The basic-auth user and password come from string resources and are sent only
                // when the user name is non-empty.
                if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals("")) {
                    handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
                }
            }
        });

        // Offline at creation: the alert's button finishes the screen, and the return skips
        // onInitialLoad so nothing is loaded.
        if (!SystemInfo.isConnectInternet(this)) {
            showAlert(R.string.alert_message_network_error,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }
        // Recreated screens read the URL, cid and upload state from the saved Bundle; new ones
        // take URL and cid from the intent. The WebView history itself comes back in
        // onRestoreInstanceState.
        if (savedInstanceState != null) {
            mRestored = true;
            mUrl = savedInstanceState.getString("ARG_URL");
            mCId = savedInstanceState.getString(ARG_CID);
            mUploadApi = savedInstanceState.getString(ARG_UPLOAD_API);
            Serializable uploadParams = savedInstanceState.getSerializable(ARG_UPLOAD_PARAMS);
            if (uploadParams instanceof HashMap) {
                mUploadApiParams = (HashMap<String, Object>) uploadParams;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mUrl = intent.getStringExtra("ARG_URL");
                mCId = intent.getStringExtra(ARG_CID);
            }
        }

        // Runs after mUrl, mCId and mRestored are set so the subclass can pick what to load.
        onInitialLoad();

        setNavigationBarResource(R.string.title_empty);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's own processing, paired with the pause in onPause.
        setWebViewResumed(true);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        // Leaves fullscreen video before the WebView is paused.
        this.finishFullscreen();
        setWebViewResumed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mImageUpdateTask != null) {
            // cancel(true) makes the task call onCancelled instead of onPostExecute, which hides
            // the overlay.
            mImageUpdateTask.cancel(true);
        }
    }

    @Override
    public void onScrollDirectionChanged(boolean isDown) {
        // Scrolling down hides the toolbar and scrolling up shows it; page starts and finishes
        // show it again.
        mToolbar.setVisibility(isDown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored, leaving the recorded upload target and parameters in place.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            onImageSelectedOnGallery(data.getData());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flushes cookies to storage before the state is saved.
        CookieSyncManager.getInstance().sync();
        outState.putString("ARG_URL", mUrl);
        outState.putString(ARG_CID, mCId);
        outState.putString(ARG_UPLOAD_API, mUploadApi);
        // The parameter map is saved as a Serializable; onCreate only restores it when it comes
        // back as a HashMap.
        outState.putSerializable(ARG_UPLOAD_PARAMS, mUploadApiParams);
        // WebView history goes into the same Bundle and is restored in onRestoreInstanceState.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mWebView.restoreState(state);
    }

    public void onToolbarBackButtonClick(View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void onToolbarForwardButtonClick(View v) {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void onToolbarReloadButtonClick(View v) {
        if (SystemInfo.isConnectInternet(this)) {
            mWebView.reload();
            mIsError = false;
        } else {
            showAlert(R.string.alert_message_network_error, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks page history, then leaves fullscreen video, and only then finishes the
        // screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (!finishFullscreen()) {
            super.onBackPressed();
        }
    }

    protected void load(int resId, Object... args) {
        // Formats the string resource with args and loads it under the API domain; a resource
        // "/ticket/%s" with "12" loads AppConfig.EMTG_API_DOMAIN followed by "/ticket/12".
        load(getString(resId, args), true);
    }

    protected void load(String path, boolean includeDomain) {
        String url = path;
        if (includeDomain) {
            // The path is appended as is, with no separator added.
            url = AppConfig.EMTG_API_DOMAIN + path;
        }
        mWebView.loadUrl(url);
        mIsError = false;
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String path) {
        // Every intercepted navigation is reported to Analytics before any check.
        Analytics.sendWebScreen(this, path);
        // Returning true cancels the navigation while offline.
        if (!SystemInfo.isConnectInternet(this)) {
            showAlert(R.string.alert_message_network_error, null);
            return true;
        }
        if (path.contains(API_LOGIN)) {
            finishByLoggedOut();
            return true;
        } else if (startBrowerIfNeed(path)) {
            return true;
        } else {
            // False lets the WebView load the URL itself.
            return false;
        }
    }

    private void updateToolbarState() {
        mToolbarBackButton.setEnabled(mWebView.canGoBack());
        mToolbarForwardButton.setEnabled(mWebView.canGoForward());
    }

    /**
     * Called once from onCreate, only when the device is online, to load the first page.
     */
    abstract void onInitialLoad();

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private void setWebViewResumed(boolean resume) {
        // Calls WebView.onResume or onPause by name through reflection; any exception is swallowed
        // and the WebView keeps its current state.
        String methodName = (resume ? "onResume" : "onPause");
        try {
            WebView.class.getMethod(methodName, (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {

        }
    }

    private String getSessionId() {
        // Reads the cookies stored for the page currently shown.
        String currentUrl = mWebView.getUrl();
        CookieManager manager = CookieManager.getInstance();
        String cookies = manager.getCookie(currentUrl);
        if (cookies != null) {
            // trim space charactor
            cookies = cookies.replace(" ", "");
            String[] pairs = cookies.split(";");
            for (String pair : pairs) {
                String[] data = pair.split("=");
                // Pairs that do not split into exactly two parts, such as a value containing '=',
                // are skipped.
                if (data.length == 2) {
                    if (COOKIE_NAME_SID.equals(data[0])) {
                        return data[1];
                    }
                }
            }
        }
        // Null when there are no cookies or none has the session name.
        return null;
    }

    @SuppressLint("NewApi")
    private boolean finishFullscreen() {
        // Returns true when it left fullscreen, letting onBackPressed treat the press as used.
        if (mFullScreenWebChromeClient.isFullscreen()) {
            mFullScreenWebChromeClient.finishFullscreen();
            return true;
        } else {
            return false;
        }
    }

    private boolean handleMovieUrl(String path) {
        if (path.startsWith(PREFIX_MOVIE_URL)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path), "video/*");
                startActivity(intent);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean handleImageUploadUrl(String path) {
        boolean ret = true;
        Matcher matcher = PATTERN_UPLOAD_IMAGE.matcher(path);
        if (matcher.matches()) {
            try {
                // Group 1 is URL-decoded as UTF-8 before parsing.
                String decodedUrl = URLDecoder.decode(matcher.group(1), "UTF-8");

                // Splitting on '?', '&' and '=' turns "/up?type=icon&id=5" into "/up", "type",
                // "icon", "id", "5": the first part is the API and the rest are read as key and
                // value pairs.
                String[] parts = decodedUrl.split("(\\?|&|=)");
                mUploadApi = parts[0];
                mUploadApiParams = new HashMap<String, Object>();
                for (int i = 1; i < parts.length; i = i + 2) {
                    String key = parts[i];
                    // A key with no value leaves parts[i + 1] out of range; the catch then returns
                    // false and the gallery is not opened, though mUploadApi is already set.
                    String value = parts[i + 1];
                    mUploadApiParams.put(key, value);
                }
                String sid = getSessionId();
                // The session id is added only when it is non-empty and the upload target is
                // relative or on the API host.
                if (!TextUtils.isEmpty(sid) && isApiDomainUrl(mUploadApi)) {
                    mUploadApiParams.put(API_KEY_SID, sid);
                }
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image returns through onActivityResult with REQUEST_GALLERY.
                startActivityForResult(intent, REQUEST_GALLERY);
            } catch (Exception e) {
                // Any exception returns false, so the URL moves on to the movie check and the
                // overridable check.
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    private static boolean isApiDomainUrl(String api) {
        Uri uri = Uri.parse(api);
        // A relative target with neither scheme nor host, such as "/upload", counts as the API
        // domain.
        if (uri.getScheme() == null && uri.getHost() == null) {
            return true;
        }
        String apiHost = Uri.parse(AppConfig.EMTG_API_DOMAIN).getHost();
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase(apiHost);
    }

    private void onImageSelectedOnGallery(Uri selectedImage) {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(selectedImage);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] data = new byte[BUFFER_SIZE];
            int size = -1;
            while ((size = is.read(data)) >= 0) {
                os.write(data, 0, size);
            }
            mImage = os.toByteArray();

            // 画像更新
            mImageUpdateTask = new ImageUpdateTask(mUploadApi, mUploadApiParams, mImage);
            // Starts the upload with the target and parameters from the last matched upload URL; a
            // later pick replaces the stored task reference.
            mImageUpdateTask.execute();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both success and failure.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty hook that subclasses override to act when a page starts loading.
     */
    protected void onPageStarted(String url) {
    }

    /**
     * Empty hook that subclasses override to act after a page loads or fails.
     */
    protected void onPageFinished(boolean isError, String url) {
    }

    private void setTitle(WebView view) {
        String domain = AppConfig.EMTG_API_DOMAIN.substring(AppConfig.EMTG_API_DOMAIN.indexOf("/") + 2);
        String title = view.getTitle();
        // Titles that are empty or contain the API domain are shown blank.
        boolean isTitleEmpty = TextUtils.isEmpty(title) || title.contains(domain);
        mTitleView.setText(isTitleEmpty ? "" : title);
    }

    private void changeScreenOrientation(String url) {
        // URLs that do not match leave orientation unchanged; once set, sensor rotation and the
        // zoom settings stay for later pages, as nothing here resets them.
        if (!PATTERN_SCREEN_LANDSCAPE.matcher(url).find()) {
            return;
        }
        // OS による自動回転を許可。
        setScreenSensor();
    }

    // OS による自動回転を許可し、ユーザーによる確大縮小ボタン消去も行うメソッド。
    private void setScreenSensor() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // On API 11 and above the on-screen zoom buttons are hidden with
        // setDisplayZoomControls(false) while built-in zoom stays on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API >= 11
            mWebView.getSettings().setDisplayZoomControls(false);
        } else {
            // Older versions hide the zoom button container through reflection, and any failure is
            // ignored.
            try {
                Object webView = mWebView;
                Method method = webView.getClass().getMethod("getZoomButtonsController");
                ZoomButtonsController controller = (ZoomButtonsController) method.invoke(webView);
                controller.getContainer().setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uploads the picked image off the UI thread, showing the overlay and sending start and
     * complete analytics events around the request.
     */
    private final class ImageUpdateTask extends AsyncTask<Object, Void, UploadImageApiResult> {

        private String mApi;
        private HashMap<String, Object> mParams;
        private byte[] mImage;

        /**
         * The target, parameters and bytes are captured when the task is built, so later upload
         * URLs do not change a running upload.
         */
        private ImageUpdateTask(String api, HashMap<String, Object> params, byte[] image) {
            mApi = api;
            mParams = params;
            mImage = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A null cid is sent as an empty label.
            Analytics.sendEvent(AbstractBaseWebActivity.this, Analytics.EventWithLabel.UPLOAD_START, mCId != null ? mCId : "");
            setProgressOverlayVisible(true);
        }

        @Override
        protected UploadImageApiResult doInBackground(Object... params) {
            // Runs on a background thread; the passed params are unused and the captured fields
            // are sent.
            return new UploadImageApi(mApi, mParams, mImage).request(AbstractBaseWebActivity.this);
        }

        @Override
        protected void onPostExecute(UploadImageApiResult result) {
            super.onPostExecute(result);

            setProgressOverlayVisible(false);

            // A null result is shown as a timeout, a false status shows the server's message, and
            // success reloads the page so it shows the new image.
            if (result == null) {
                showAlert(R.string.alert_message_upload_timeout, null);
            } else if (!result.getStatus()) {
                showAlert(result.getMessage(), null);
            } else {
                mWebView.reload();
            }

            // The complete event is sent for every outcome that reaches onPostExecute, but not on
            // cancel.
            Analytics.sendEvent(AbstractBaseWebActivity.this, Analytics.EventWithLabel.UPLOAD_COMPLETE, mCId != null ? mCId : "");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation only hides the overlay; no alert or event is sent.
            setProgressOverlayVisible(false);
        }

    }
}
