/*
 * Shows the user's purchase history in a WebView by POSTing a user id, a timestamp and an MD5
 * digest to a fixed URL. setTguardId reads the stored id. If the id is empty, or contains
 * "&session=", it runs CheckLoginApiLoader; onLoadFinished saves a non-empty result and calls
 * setupUI. Otherwise setupUI runs at once. setupUI sets up the progress overlay, pull-to-refresh
 * and WebView settings, sends the POST, and intercepts later navigation, recording each URL in
 * listURL. goBack uses that list together with the WebView history to choose between stepping back
 * in the page and popping the parent's child back stack.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.loader.CheckLoginApiLoader;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class PurchaseHistoryFragment extends MainFragment implements LoaderManager.LoaderCallbacks<LoginCheckApiResult> {
    /**
     * The same id is used by restartLoader and by both destroyLoader calls, so all of them act on
     * this one loader.
     */
    private static final int LOADER_ID_CHECK_LOGIN = 3;
    public String md5;
    /**
     * URLs in the order they were loaded, starting with the purchase history URL; goBack drops the
     * last entry each time the page steps back.
     */
    List<String> listURL = new ArrayList<>();
    WebView wv_purchase_history;
    ProgressBar progressbar;
    FrameLayout progressbarView;
    SwipeRefreshLayout refreshView;
    TextView tv_title;
    String timestamp;
    String url_purchase_history = Consts.URL_PURCHASE_HISTORY;
    public String tguardId;
    LinearLayout btnPrevTicket;
    private Uri mUri = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase_history, container, false);
    }

    /**
     * Needs the views already bound, because both setupUI and onCreateLoader use them.
     */
    void setTguardId() {
        tguardId = PreferenceHelper.getTguardId(homeActivity);
        // An id containing "&session=" is treated as unusable and cleared, which forces a fresh
        // login check below.
        if (tguardId.contains("&session=")) {
            tguardId = "";
        }
        if (tguardId.isEmpty()) {
            LoaderManager loaderManager = homeActivity.getSupportLoaderManager();
            // restartLoader throws away any earlier loader with this id, so a new check always
            // runs; the page loads only from onLoadFinished.
            loaderManager.restartLoader(LOADER_ID_CHECK_LOGIN, null, this);
        } else {
            setupUI();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    @SuppressWarnings("deprecation")
    void setupUI() {
        homeActivity.checkTicketBack = 1;
        btnPrevTicket.setVisibility(View.VISIBLE);
        wv_purchase_history.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressbar.setProgress(progress);

                // Progress 100 means the page has finished loading, so the overlay is hidden and
                // touch is enabled again; any lower value shows the overlay and blocks touch.
                if (progress == 100) {
                    progressbarView.setVisibility(View.GONE);
                    enableTouchEvent();
                } else {
                    progressbarView.setVisibility(View.VISIBLE);
                    disableTouchEvent();
                }

            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wv_purchase_history.reload();
                // The swipe spinner is stopped at once, and the progress overlay shows the reload
                // instead.
                refreshView.setRefreshing(false);
            }
        });

        //Config web view
        WebSettings settings = wv_purchase_history.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
        }
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);//Enable javascript
        // The version suffix is appended only when it is missing, so calling setupUI again does
        // not add it twice; the result is then saved to preferences.
        if (!(settings.getUserAgentString().contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext()))))) {
            settings.setUserAgentString(settings.getUserAgentString() + String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())));
        }
        PreferenceHelper.saveUserAgent(homeActivity, settings.getUserAgentString());

        // A 14-digit local time string: four digits for the year, then two each for month, day,
        // 24-hour hour, minute and second.
        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime()));
        // The digest covers the id, the timestamp and a constant key joined in that order, and it
        // is sent as the k parameter.
        md5 = Consts.md5Encrypt(tguardId + timestamp + Consts.MTG_SECRET_MD5_KEY);

        // The form body is built by plain concatenation, so the values go in without URL encoding.
        wv_purchase_history.postUrl(url_purchase_history, EncodingUtils.getBytes("user_id=" + tguardId + "&t=" + timestamp + "&k=" + md5, "UTF-8"));
        //Add to list
        listURL.add(url_purchase_history);

        wv_purchase_history.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //Add to list
                listURL.add(url);

                //encode URL
                mUri = Uri.parse(url);
                if (mUri == null) {
                    return false;
                }
                // Any URL containing "logout=1" clears the WebView cache, disk files included,
                // before it loads.
                if (url.indexOf("logout=1") > -1) {
                    view.clearCache(true);
                }

                // URI.create throws IllegalArgumentException on invalid syntax; such a URL is
                // loaded again after encodeUrl, and the original navigation is cancelled by
                // returning true.
                try {
                    //Malformed URLs are reloaded with the url= parameter encoded
                    URLEncodedUtils.parse(URI.create(url), "UTF-8");
                } catch (IllegalArgumentException e) {
                    view.loadUrl(encodeUrl(url));
                    return true;
                }

                Map<String, String> extraHeaders = Consts.getExtraHeaders();

                // With extra headers, the view reloads the URL itself with them attached and
                // consumes the event; without them, returning false lets the WebView load it
                // normally.
                if (extraHeaders != null && extraHeaders.size() > 0) {
                    view.loadUrl(url, extraHeaders);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failed page is replaced with a blank white one before the offline dialog
                // appears.
                view.loadUrl("about:blank");
                wv_purchase_history.setBackgroundColor(Color.WHITE);
                showDialogOffline(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Backstack 1
                        homeActivity.checkTicketBack = 1;
                        FragmentManager fm = getParentFragment().getChildFragmentManager();
                        // The back stack is popped only when it holds more than one entry, so the
                        // first entry is never removed.
                        if (fm.getBackStackEntryCount() > 1) {
                            fm.popBackStack();
                        }
                    }
                });
            }
        });
    }

    public void doubleClick() {
    }
    /**
     * Example: listURL is [history, A, B] and the view can go back, so index = 1, the view goes
     * back, and entry 2 is removed, leaving [history, A]. With one entry, or no WebView history,
     * the fragment leaves through the parent's back stack instead.
     */
    public void goBack() {
        //If webview can go back and length of list url > 1
        if (wv_purchase_history.canGoBack() && listURL.size() > 1) {
            //Set checkTicketBackstack to false
            homeActivity.checkTicketBack = 0;
            int index = listURL.size() - 2;
            wv_purchase_history.goBack();
            listURL.remove(index + 1);
        } else {
            //Backstack 1
            homeActivity.checkTicketBack = 1;
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            }
        }
    }

    /**
     * Encodes everything after the first "url=", but only when that tail contains '='. For
     * example, "a?url=b?c=1" becomes "a?url=b%3Fc%3D1". A tail without '=', or a URL without
     * "url=", is returned unchanged, as are null and "".
     */
    public String encodeUrl(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }

        int index = url.indexOf("url=");
        if (index != -1) {
            index += "url=".length();
            String beforeUrl = url.substring(0, index);
            String targetUrl = url.substring(index);
            if (targetUrl.indexOf("=") != -1) {
                try {
                    return beforeUrl + URLEncoder.encode(targetUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported in Java, so this branch is not reached in
                    // practice; if it were, the original URL would be returned.
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    @Override
    public Loader<LoginCheckApiResult> onCreateLoader(int id, Bundle args) {
        // The overlay shows and touch stays blocked until onLoadFinished or onLoaderReset.
        progressbar.setVisibility(View.VISIBLE);
        disableTouchEvent();

        return new CheckLoginApiLoader(homeActivity);
    }

    @Override
    public void onLoadFinished(Loader<LoginCheckApiResult> loader, LoginCheckApiResult data) {
        progressbar.setVisibility(View.GONE);
        enableTouchEvent();
        // An empty id from the check leaves the page unloaded, and no retry is made here.
        if (!data.getTguardId().isEmpty()) {
            tguardId = data.getTguardId();
            PreferenceHelper.saveTguardId(getActivity(), tguardId);
            setupUI();
        }
        // Destroying the loader stops the same result from being delivered again to this callback.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
    }

    @Override
    public void onLoaderReset(Loader<LoginCheckApiResult> loader) {
        progressbar.setVisibility(View.GONE);
        enableTouchEvent();
        try {
            homeActivity.getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
        } catch (Exception ex) {
        }
    }
}
