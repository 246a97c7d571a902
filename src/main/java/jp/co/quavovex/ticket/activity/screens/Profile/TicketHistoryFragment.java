/*
 * Shows the ticket history page in a WebView by POSTing the stored uuid, and answers HTTP Basic
 * auth only for the history URL's own host. setupUI needs the widget fields already bound; it
 * configures the WebView, blocks touch while a page is loading, sends the first POST and installs
 * a client that records navigated URLs in listURL. goBack steps back through the WebView's own
 * history while the list has more than one entry, and otherwise pops the parent's child back
 * stack. It updates MenuActivity.checkTicketBack in both branches.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class TicketHistoryFragment extends MainFragment {
    WebView wv_ticket_history;
    ProgressBar progressbar;
    FrameLayout progressbarView;
	SwipeRefreshLayout refreshView;
    TextView tv_title;
    LinearLayout btnPrevTicket;

    /**
     * Seeded with the history URL; shouldOverrideUrlLoading appends and goBack removes the tail,
     * so its size decides whether back stays inside the page.
     */
    List<String> listURL = new ArrayList<String>();
    String url_ticket_history = Consts.URL_TICKET_HISTORY;
    private Uri mUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket_history, container, false);
    }

    /**
     * Must run only after the widget fields are assigned, since each widget is used without a null
     * check.
     */
    void setupUI() {
        MenuActivity.checkTicketBack = 1;
        btnPrevTicket.setVisibility(View.VISIBLE);
        PreferenceHelper.getTguardId(homeActivity);
        wv_ticket_history.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressbar.setProgress(newProgress);
                // Touch is blocked for every value below 100 and restored at 100, so input is
                // ignored while any page is loading.
                if (newProgress == 100) {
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
                // reload only starts the load, so the swipe spinner is stopped at once and the
                // progress overlay takes over.
                wv_ticket_history.reload();
                refreshView.setRefreshing(false);
            }
        });

        WebSettings websettings = wv_ticket_history.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4以降の場合
            websettings.setUseWideViewPort(true); // viewport metaタグよりwidthを使用する
            websettings.setLoadWithOverviewMode(true); // HTMLViewport metaタグがなくても、デフォルトで縮小させる
            websettings.setBuiltInZoomControls(false); // ピンチングUIはデフォルトでoff
            websettings.setDisplayZoomControls(false); // ピンチング操作のボタン群は非表示
        }
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websettings.setSaveFormData(true);
        websettings.setDomStorageEnabled(true);
        websettings.setJavaScriptEnabled(true);

        String ua = websettings.getUserAgentString();

        // The suffix is added only when missing, so repeated setup does not append it twice.
        if (!ua.contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(this.getContext()))))
            websettings.setUserAgentString(websettings.getUserAgentString() + String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(this.getContext())));

        PreferenceHelper.saveUserAgent(homeActivity, websettings.getUserAgentString());

        String uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
        // The body carries only the uuid, added without URL encoding.
        wv_ticket_history.postUrl(url_ticket_history, EncodingUtils.getBytes("uuid=" + uuid, "UTF-8"));
        listURL.add(url_ticket_history);
        wv_ticket_history.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are offered only when a user is configured and the challenging host
                // matches the history URL's host, ignoring case; a request from any other host is
                // cancelled, so the credentials are never sent there.
                if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals("")) {
                    String authHost = Uri.parse(url_ticket_history).getHost();
                    if (host != null && authHost != null && host.equalsIgnoreCase(authHost)) {
                        handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
                    } else {
                        handler.cancel();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recorded before any check, so every intercepted URL lands in the history list.
                listURL.add(url);
                mUri = Uri.parse(url);
                if (mUri == null) {
                    return false;
                }
                // clearCache(true) also clears disk files before navigation continues.
                if (url.indexOf("logout=1") > -1) {
                    view.clearCache(true);
                }
                // The parsed result is discarded; only the exception matters here.
                try {
                    // URI.create が不正なURLで例外を投げた場合は url= 以降をエンコードして読み込む
                    URLEncodedUtils.parse(URI.create(url), "UTF-8");
                } catch (IllegalArgumentException ex) {
                    view.loadUrl(encodeUrl(url));
                    return true;
                }
                // Without extra headers, returning false lets the WebView load the URL itself;
                // otherwise the URL is loaded here with those headers.
                Map<String, String> extraHeaders = Consts.getExtraHeaders();
                if (extraHeaders == null || extraHeaders.size() <= 0) {
                    return false;
                }
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // The error page is replaced with a blank one; the dialog button pops back only
                // when the parent's child stack holds more than one entry.
                view.loadUrl("about:blank");
                wv_ticket_history.setBackgroundColor(Color.WHITE);
                showDialogOffline(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MenuActivity.checkTicketBack = 1;
                        FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 1) {
                            fragmentManager.popBackStack();
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the WebView's own back navigation rather than a new POST; e.g. [H, X] goes back and
     * leaves [H]. With one entry left, or no WebView history, it pops the parent's child stack if
     * that holds more than one entry.
     */
    public void goBack() {
        if (wv_ticket_history.canGoBack() && listURL.size() > 1) {
            MenuActivity.checkTicketBack = 0;
            int pos = listURL.size() - 2;
            wv_ticket_history.goBack();
            // pos + 1 is the last index, so the list tail is dropped to match the page just left.
            listURL.remove(pos+1);
        } else {
            MenuActivity.checkTicketBack = 1;
            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Same rule as the detail screen: it encodes only what follows the first url=, and only when
     * that text contains '='; null, empty and other inputs come back unchanged.
     */
    public String encodeUrl(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        final String urlKey = "url=";
        int urlKeyIndex = url.indexOf(urlKey);
        if (urlKeyIndex == -1) {
            return url;
        }

        String urlParam = url.substring(urlKeyIndex + urlKey.length());
        if (urlParam.indexOf("=") == -1) {
            return url;
        }

        try {
            return url.substring(0, urlKeyIndex + urlKey.length()) + URLEncoder.encode(urlParam, "utf-8");
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Has no effect on this screen, whereas the detail screen re-posts its form here.
     */
    public void doubleClick()
    {
    }

}
