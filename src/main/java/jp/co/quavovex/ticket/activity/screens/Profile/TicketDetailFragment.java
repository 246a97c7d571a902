/*
 * Shows one ticket's detail page in a WebView by POSTing the user id, ticket number, phone, a
 * timestamp and an MD5 digest to a fixed URL. onCreate reads the three identifiers from the
 * fragment arguments. setupUI needs the widget fields already bound; it configures the WebView,
 * sends the signed POST and installs a client that records each navigated URL in listURL. goBack
 * walks that list backwards by re-POSTing the previous URL, or pops the parent's child back stack
 * once the list is down to its first entry. The static onTicketDetail and
 * MenuActivity.checkTicketBack carry navigation state shared with other screens.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.CyWebViewClient;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class TicketDetailFragment extends MainFragment {
    /**
     * Static, so the value is shared across all instances; onCreateView sets it to 1 and nothing
     * in this class sets it back.
     */
    public static int onTicketDetail = 0;
    WebView wv_ticket_web;
    ProgressBar progressbar;
    FrameLayout progressbarView;
	SwipeRefreshLayout refreshView;
    TextView tv_title;
    LinearLayout btnPrevTicket;
    public String user_id;
    public String ticketNo;
    public String tel;
    public String uuid;
    public String md5;
    String timestamp;
    String link_old;
    /**
     * Starts with the ticket URL and grows as shouldOverrideUrlLoading appends; goBack removes the
     * tail, so its size decides whether back stays inside the page or leaves the fragment.
     */
    List<String> listURL = new ArrayList<String>();
    String url_ticket_web = Consts.URL_TICKET_WEB;
    private CyWebViewClient mCyWebViewClient;
    private Uri mUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the three identifiers stay null, and string concatenation then puts
        // the text null into both the digest input and the POST body.
        if (getArguments() != null) {
            user_id = getArguments().getString("USER_ID");
            ticketNo = getArguments().getString("TICKET_NO");
            tel = getArguments().getString("TEL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        onTicketDetail = 1;
        return inflater.inflate(R.layout.fragment_ticket_detail, container, false);
    }

    /**
     * Must run only after the widget fields are assigned, because every widget is used without a
     * null check.
     */
    void setupUI() {
        MenuActivity.checkTicketBack = 1;
        btnPrevTicket.setVisibility(View.VISIBLE);
        uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
        wv_ticket_web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressbar.setProgress(newProgress);
                // Progress reaches 100 when a load finishes; any lower value shows the overlay
                // again, so each new navigation brings it back.
                if (newProgress == 100) {
                    progressbarView.setVisibility(View.GONE);
                } else {
                    progressbarView.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wv_ticket_web.reload();
                // reload only starts the load, so the swipe spinner is stopped at once and the
                // progress overlay reports the rest.
                refreshView.setRefreshing(false);
            }
        });

        WebSettings websettings = wv_ticket_web.getSettings();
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

        // The app-version suffix is appended only when absent, so running setup again does not
        // stack a second copy onto the user agent.
        if (!ua.contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(this.getContext()))))
            websettings.setUserAgentString(websettings.getUserAgentString() + String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(this.getContext())));

        PreferenceHelper.saveUserAgent(homeActivity, websettings.getUserAgentString());

        mCyWebViewClient = new CyWebViewClient(homeActivity);
        // A WebView holds one client at a time, so the anonymous client set below replaces this
        // one for all callbacks.
        wv_ticket_web.setWebViewClient(mCyWebViewClient);
        // Fourteen digits, year down to second, taken in the device's default time zone.
        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime()));
        // The digest input is user_id, ticketNo, tel, timestamp and a key constant joined with no
        // separators; the key itself is not sent, while the other four values go into the body
        // alongside it.
        md5 = Consts.md5Encrypt(user_id + ticketNo + tel + timestamp + Consts.MTG_SECRET_MD5_KEY);
        wv_ticket_web.postUrl(url_ticket_web, EncodingUtils.getBytes("user_id=" + user_id + "&ticket_no=" + ticketNo + "&tel=" + tel + "&t=" + timestamp + "&k=" + md5, "UTF-8"));
        // Seeds the history with the entry URL, so goBack always has a first entry to fall back
        // on.
        listURL.add(url_ticket_web);
        wv_ticket_web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each intercepted URL is recorded before any check, including those that the
                // WebView then loads itself.
                listURL.add(url);
                mUri = Uri.parse(url);
                if (mUri == null) {
                    return false;
                }
                // Clearing with true also removes the disk cache before navigation continues.
                if (url.indexOf("logout=1") > -1) {
                    view.clearCache(true);
                }

                // The parsed result is discarded; the call only serves as a validity check.
                try {
                    // URI.create が不正なURLで例外を投げた場合は url= 以降をエンコードして読み込む
                    URLEncodedUtils.parse(URI.create(url), "UTF-8");
                } catch (IllegalArgumentException ex) {
                    view.loadUrl(encodeUrl(url));
                    return true;
                }

                // With no extra headers, returning false lets the WebView load the URL itself;
                // otherwise it is loaded here so the headers go with the request.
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
                // The blank page replaces the error page behind the offline dialog; the dialog's
                // button pops back only when the parent's child stack holds more than one entry.
                view.loadUrl("about:blank");
                wv_ticket_web.setBackgroundColor(Color.WHITE);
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
     * While the WebView has history and listURL holds two or more entries, it POSTs the uuid to
     * the second-last URL and drops the last; e.g. [A, B, C] posts to B and leaves [A, B].
     * Otherwise it pops the parent's child back stack if that holds more than one entry.
     */
    public void goBack() {
        if (wv_ticket_web.canGoBack() && listURL.size() > 1) {
            MenuActivity.checkTicketBack = 1;
            String uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
            int pos = listURL.size() - 2;
            wv_ticket_web.postUrl(listURL.get(pos), EncodingUtils.getBytes("uuid=" + uuid, "UTF-8"));
            // pos + 1 is the last index, so after removal the page just posted to is the tail of
            // the list.
            listURL.remove(pos+1);
        } else {
            MenuActivity.checkTicketBack = 0;
            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Only the text after the first url= is percent-encoded, and only when that text itself
     * contains '='; e.g. a?url=b?c=d becomes a?url=b%3Fc%3Dd, while a?url=b, a URL without url=,
     * null or empty comes back unchanged.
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

        String urlParamValue = url.substring(urlKeyIndex + urlKey.length());
        if (urlParamValue.indexOf("=") == -1) {
            return url;
        }

        try {
            return url.substring(0, urlKeyIndex + urlKey.length()) + URLEncoder.encode(urlParamValue, "utf-8");
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the same form as setupUI again, reusing the stored timestamp and digest instead of
     * computing new ones.
     */
    public void doubleClick()
    {
        wv_ticket_web.postUrl(url_ticket_web, EncodingUtils.getBytes("user_id=" + user_id + "&ticket_no=" + ticketNo + "&tel=" + tel + "&t=" + timestamp + "&k=" + md5, "UTF-8"));
    }

}
