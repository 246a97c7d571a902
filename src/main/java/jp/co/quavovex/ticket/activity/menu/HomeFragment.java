/*
 * Hosts the home screen's WebView and turns its navigations into app behaviour. setupUI installs
 * the progress, auth and URL-routing clients, the settings and pull-to-refresh, then starts
 * TopPageApiLoader, whose HTML becomes the first page. shouldOverrideUrlLoading maps custom-scheme
 * links to native actions (today's-ticket tab, opening a ticket, registration POSTs). For http
 * links it chooses between the external browser, a POST, or an in-place load. listURL is its own
 * record of loaded URLs, and onBackHome pops it in step with WebView.goBack. backhome holds a 0/1
 * "away from home" flag that is kept in step with the prev button's visibility.
 */
package jp.co.quavovex.ticket.activity.menu;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.Utils;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.screens.Profile.MyTicketFragment;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.loader.TopPageApiLoader;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.util.SharepreferencesBK;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class HomeFragment extends MainFragment {
    private static final String TAG = "HomeFragment";
    private static final int LOADER_ID_PAGE = 0;
    /**
     * Holds the last URL parsed in shouldOverrideUrlLoading past the ticket-link branch; it is set
     * and read within the same call.
     */
    private Uri mUri = null;
    /**
     * Grows with each URL loaded or POSTed through the override, and with BASE_URL_ when the
     * loader's HTML is shown; onBackHome reads its size and last entry to pick between goBack and
     * a reload of home.
     */
    private List<String> listURL = new ArrayList<>();
    /**
     * Stores 1 while a subpage is shown and 0 at home; every path that changes the prev button
     * also writes this flag.
     */
    private SharepreferencesBK backhome;
    ProgressBar progressbar;
    FrameLayout progressbarView;
    SwipeRefreshLayout refreshView;
    TextView tv_title;
    ImageView imgPrevHome, logo;
    View disableView;
    WebView wv_home;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Dereferences homeActivity, wv_home and the other view fields right away, so they must be
     * assigned before this runs; the clients are installed before the loader starts, so links in
     * the first page are already intercepted.
     */
    void setupUI() {
        backhome = new SharepreferencesBK(homeActivity.getApplicationContext());
        wv_home.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressbar.setProgress(newProgress);
                // Progress runs 0 to 100; any value below 100 shows the overlay and blocks
                // touches, so input stays disabled until a load reports completion.
                if (newProgress == 100) {

                    progressbarView.setVisibility(View.GONE);
                    enableTouchEvent();
                } else {
                    progressbarView.setVisibility(View.VISIBLE);
                    disableTouchEvent();
                }
            }
        });

        // native側からwebview上の動作を制御する
        wv_home.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials come from string resources and are sent only when the challenging
                // host equals the BASE_URL_ host ignoring case, e.g. "Example.com" against
                // "example.com"; any other host is cancelled with no prompt.
                String user = getString(R.string.emtg_basic_auth_user);
                String password = getString(R.string.emtg_basic_auth_password);
                if (host != null && host.equalsIgnoreCase(Uri.parse(Consts.BASE_URL_).getHost())) {
                    handler.proceed(user, password);
                } else {
                    handler.cancel();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Stays empty when the query has no performdate key, and is passed to
                // loadPage_Today as is.
                String performDate = "";
                Uri orgUri_home = Uri.parse("hawksticketapp://todaysticket");
                Uri uri_home = Uri.parse(url);
                // Only a URL whose scheme and host both equal the template's takes the
                // today's-ticket branch; every other URL falls through to the checks below.
                boolean schmeIsSame = (uri_home.getScheme().equals(orgUri_home.getScheme()) ? true : false);
                if(schmeIsSame){
                    schmeIsSame = (uri_home.getHost().equals(orgUri_home.getHost()) ? true : false);
                    if(schmeIsSame){
                        //hawksticketapp://todaysticket?performdate={performdate}
                        String query_string = uri_home.getQuery();
                        if (null == query_string || query_string.isEmpty()) {
                            // nop
                        } else {
                            try {
                                // Re-parses with java.net.URI to take the raw, still
                                // percent-encoded query, so each value is decoded exactly once by
                                // URLDecoder below; on a syntax error the query becomes null and
                                // params stays empty.
                                URI orgUri = new URI(uri_home.toString());
                                query_string = orgUri.getRawQuery(); // フラグメント前を取得
                            } catch (URISyntaxException e) {
                                query_string = null;
                            }
                        }
                        // クエリ文字列をHashMapに変換
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            String[] kv_pairs;
                            if (null != query_string && 0 < query_string.length()) {
                                // Pairs split on "&" and then "="; pieces without exactly two
                                // parts, such as "flag" or "a=b=c", are dropped, and a repeated
                                // key keeps its last value.
                                kv_pairs = query_string.split("&");
                            } else {
                                kv_pairs = new String[0];
                            }
                            for (String s : kv_pairs) {
                                String[] kv = s.split("=");
                                if (2 == kv.length) {
                                    // URLDecoder also turns "+" into a space.
                                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                        // For example "?performdate=abc" gives performDate "abc"; a missing key
                        // gives "".
                        performDate = (null != params.get("performdate") ? params.get("performdate") : "");
                        // 今日のチケットへ移行し、引数も一緒に渡す
                        homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
                        // Page 2 is selected without animation and only when it is not already
                        // current.
                        if (homeActivity.getVpHome().getCurrentItem() != 2) {
                            homeActivity.getVpHome().setCurrentItem(2, false);
                        }
                        // The instanceof checks make this a no-op when item 2 is not a
                        // ProfileFragment or has no MyTicketFragment, yet the URL is still
                        // consumed by the return below.
                        Fragment fragment = ((MenuActivity) getActivity()).mHomeAdapter.getItem(2);
                        if (fragment != null && fragment instanceof ProfileFragment) {
                            Fragment fragmentMyTicket =  ((ProfileFragment)fragment).getMyTicketFragment();

                            if (fragmentMyTicket != null && fragmentMyTicket instanceof MyTicketFragment) {
                                MyTicketFragment myTicketFragment = (MyTicketFragment) fragmentMyTicket;
                                myTicketFragment.loadPage_Today(performDate);
                            }
                        }
                        return true;
                    }
                }

                // Ticket deep links are consumed here and never reach mUri or listURL.
                if (url.startsWith("hawksticketapp://ticket/")) {
                    openTicket(Uri.parse(url));
                    return true;
                } else {
                    mUri = Uri.parse(url);
                }
                if (mUri == null) return false;
                String scheme = mUri.getScheme();
                // Relative endpoint paths below are appended to this copy of BASE_URL_.
                String returnURL = Consts.BASE_URL_ + "";

                // Custom-scheme hosts are handled here; "passcode" with an empty path falls
                // through to the later checks, while any host other than "passcode" is consumed by
                // the else branch even when it matches neither "regist" nor "data_takeover".
                if (mUri.getScheme().equals("hawksticketapp")) {
                    if (mUri.getHost().equals("passcode")) {
                        String path = mUri.getPath();
                        // Drops the leading slash, e.g. "/s1/p1" becomes "s1/p1".
                        path = path.isEmpty() ? path : path.substring(1);

                        if (!path.equals("")) {

                            // 仮登録
                            String session = null;
                            String passcode = null;

                            // For "s1/p1" session is "s1" and passcode "p1"; a single segment sets
                            // only session; three or more segments leave both unset.
                            String[] entities = path.split("/", 0);
                            if (entities != null && entities.length == 2) {
                                session = entities[0];
                                passcode = entities[1];
                            } else if (entities.length == 1) {
                                session = entities[0];
                            }

                            WebSettings webSettings = view.getSettings();
                            // No-cache is set before the POST so the response comes from the
                            // server, not the cache.
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                            String url_ = returnURL + Consts.PROVISIONAL_URL;
                            // Recording the POST target lets onBackHome recognise it.
                            listURL.add(url_);
                            // The form body is built by plain concatenation and sent as UTF-8
                            // bytes; the values are not URL-encoded.
                            byte[] post = EncodingUtils.getBytes("device_id=" + homeActivity
                                    .getRegistrationId(homeActivity) + "&passcode=" +
                                    passcode + "&session=" + session + "&v=" + Utils
                                    .getVersionName(homeActivity), "UTF-8");
                            view.postUrl(url_, post);
                            return true;
                        }
                    } else {
                        // A non-empty path is saved as the uuid, but the POST goes out either way,
                        // with an empty uuid when the path is empty.
                        if (mUri.getHost().equals("regist")) {
                            String path = mUri.getPath();
                            path = path.isEmpty() ? path : path.substring(1);

                            if (path.equals("")) {
                            } else {
                                // 再登録
                                PreferenceHelper.saveUuid(homeActivity, path);
                            }

                            WebSettings webSettings = view.getSettings();
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                            String url_ = returnURL + Consts.REGISTER_URL;
                            listURL.add(url_);

                            byte[] post = EncodingUtils.getBytes("v=" + Utils.getVersionName(homeActivity) +
                                    "&uuid=" + path + "&device_id=" + homeActivity.getRegistrationId
                                    (homeActivity), "UTF-8");
                            view.postUrl(url_, post);
                            return true;
                        } else if (mUri.getHost().equals("data_takeover")) {
                            String path = mUri.getPath();
                            path = path.isEmpty() ? path : path.substring(1);
                            if (path.equals("")) {
                            } else {
                                // 再登録
                                PreferenceHelper.saveUuid(homeActivity, path);
                            }

                            WebSettings webSettings = view.getSettings();
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                            String url_ = returnURL + Consts.DATA_TAKEOVER_URL;
                            listURL.add(url_);

                            byte[] post = EncodingUtils.getBytes("v=" + Utils.getVersionName(homeActivity)
                                    + "&uuid=" + path + "&device_id=" + homeActivity.getRegistrationId
                                    (homeActivity)
                                    + "&update=1", "UTF-8");
                            view.postUrl(url_, post);
                        }
                        return true;
                    }
                }
                // ログアウトからログイン画面に遷移時にWebViewをクリア処理
                if (url.indexOf("logout=1") > -1) {
                    view.clearCache(true);
                }
                if (url.startsWith("http")) {
                    // The id is taken from after the first "=" up to the next "&", e.g.
                    // "?tguard_id=abc&x=1" gives "abc"; the URL is not consumed and still loads
                    // through the steps below.
                    if (url.indexOf("?tguard_id") > -1) {
                        String id_tguard = url.substring(url.indexOf("=") + 1);
                        if (id_tguard.contains("&")) {
                            id_tguard = id_tguard.substring(0, id_tguard.indexOf("&"));
                        }
                        if (!id_tguard.equals("")) {
                            PreferenceHelper.saveTguardId(homeActivity, id_tguard);
                        }
                    } else if (url.indexOf("?_nb_=1") > -1) {
						// Opens the URL in an external app with the flag removed by LinkUrlUtil.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LinkUrlUtil.removeExternalLinkFlag(url)));
						homeActivity.startActivity(intent);
						return true;
                    } else if (url.indexOf("?_post_=1") > -1 && isBaseOrigin(url)) {
                        String uuid = PreferenceHelper.getUuid(homeActivity);
                        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        listURL.add(url);
                        byte[] post = EncodingUtils.getBytes("uuid=" + uuid, "UTF-8");
                        view.postUrl(url, post);
                        return true;
                    } else if (url.indexOf("?_regist_=1") > -1) {
                        String id_device = homeActivity.getRegistrationId(homeActivity);
                        WebSettings webSettings = view.getSettings();
                        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        String id_tguard = PreferenceHelper.getTguardId(homeActivity);
                        // The POST goes to DATA_TAKEOVER_URL2 plus the stored tguard id, not to
                        // the clicked URL.
                        String url_ = Consts.DATA_TAKEOVER_URL2 + id_tguard;
                        listURL.add(url_);
                        byte[] post = EncodingUtils.getBytes("device_id=" + id_device + "&v=" +
                                Utils.getVersionName(homeActivity), "UTF-8");
                        view.postUrl(url_, post);
                        return true;
                    } else {

                        // Ordinary http links: decides whether they open externally or load in the
                        // WebView.
                        boolean newNavigationFlg = false;
                        Uri uri = Uri.parse(url);

                        if (null != uri) {
                            scheme = uri.getScheme();
                        }

                        String path = "";

                        if (null != uri) {
                            path = uri.getPath();
                        }

                        // Paths containing the native marker skip the comparison and always load
                        // in place.
                        if (0 > path.indexOf("appli/hawks_native")) {
                                // 現在ページについて
                                String str_cur_url = wv_home.getUrl();
                                String str_org_url = str_cur_url;
                                Uri orgUri = Uri.parse(str_cur_url); // 現在表示している際のURL
                                String str_org_fragment = "";
                                if (null != orgUri) {
                                    str_org_fragment = orgUri.getFragment(); // フラグメント文字列取得
                                }
                                if (null != str_org_fragment && 0 < str_org_fragment.length()) {
                                    str_org_url = str_org_url.replace("#" + str_org_fragment, "");
                                }

                                // リクエストURLについて
                                String str_req_url = url;
                                Uri reqUri = Uri.parse(url);
                                String str_req_fragment = "";
                                if (null != reqUri) {
                                    str_req_fragment = reqUri.getFragment(); // フラグメント文字列取得
                                }
                                if (null != str_req_fragment && 0 < str_req_fragment.length()) {
                                    str_req_url = url.replace("#" + str_req_fragment, "");
                                }
                                // ページとリクエストURLが同一ではないか
                                if (null != str_org_url && !str_req_url.equals(str_org_url)) {
                                    // 特定ページからの遷移はブラウザで開く
                                    Uri url_uri = Uri.parse(str_cur_url);

                                    if (null != url_uri) {
                                        scheme = url_uri.getScheme();
                                    }
                                    String url_path = "";
                                    if (null != url_uri) {
                                        url_path = url_uri.getPath();
                                    }

                                    // The decision rests on the page being left, not on the
                                    // target: only when it is an http page on one of these paths,
                                    // or carries _nextnb_=1, does a link to a different page open
                                    // externally.
                                    if (0 <= scheme.indexOf("http") &&
                                            (0 <= url_path.indexOf("ex/application/event_schedule.html")
                                             || 0 <= url_path.indexOf("game/guidance/")
                                             || 0 <= str_cur_url.indexOf("_nextnb_=1")
                                            )) {
                                        newNavigationFlg = true;
                                    }
                                }
                        }
                        if (newNavigationFlg) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(LinkUrlUtil.removeExternalLinkFlag(url)));
                            homeActivity.startActivity(intent);
                            return true;
                        } else {
                            // In-app loads are recorded so onBackHome can pop them.
                            listURL.add(url);
                        }
                    }
                }

                try {
                    // URI.create throws IllegalArgumentException for URLs with characters it
                    // rejects; such URLs are reloaded through encodeUrl and consumed.
                    URLEncodedUtils.parse(URI.create(url), "UTF-8");
                } catch (IllegalArgumentException e) {
                    view.loadUrl(encodeUrl(url));
                    return true;
                }

                // When extra headers are configured the URL is loaded with them and consumed;
                // otherwise false lets the WebView load it itself without them.
                Map<String, String> urlExtraHeaders = Consts.getExtraHeaders();
                if (urlExtraHeaders != null && urlExtraHeaders.size() > 0) {
                    view.loadUrl(url, urlExtraHeaders);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title, back button and refresh flag are updated only after a page finishes,
                // so they follow the page that actually loaded.
                setTitle(url);
                setVisibilityButtonPrev(url);
                if (url.contains("register/change/complete/")) {
                    // メール登録、変更が完了した時に、トップ画面をリロードする
                    TicketApplication.getInstance().shouldRefresh = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Every error swaps in the bundled error page; a timeout stops there, while other
                // errors also show the offline dialog, whose button reloads home only when a
                // connection exists.
                wv_home.loadUrl("file:///android_asset/index.html");
                if (errorCode == ERROR_TIMEOUT) {
                    return;
                }

                showDialogOffline(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SystemInfo.isConnectInternet(getActivity()))
                            reloadHome();
                    }
                });
            }
        });

        wv_home.getSettings().setJavaScriptEnabled(true);
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean shouldReload = false;
                String str_org_url = wv_home.getUrl();
                if (null != str_org_url) {
                    Uri orgUri = Uri.parse(str_org_url); // 現在表示している際のURL
                    if (null != orgUri) {
                        String scheme = orgUri.getScheme(); // スキーム文字列取得
                        if (null != scheme && 0 <= scheme.indexOf("http")) {
                            shouldReload = true;
                        }
                    }
                }
                if (shouldReload) {
                    wv_home.reload();
                    refreshView.setRefreshing(false);
                } else {
                    reloadHome();
                    refreshView.setRefreshing(false);
                }
            }
        });
        wv_home.setVerticalScrollbarOverlay(true);

        // The transparent background is applied only when the Consts flag is set.
        if (Consts.getWebViewPermeation())
            wv_home.setBackgroundColor(Color.TRANSPARENT);

        // call function setting for webview
        WebSettings webSettings = wv_home.getSettings();

        // The wide-viewport, overview and zoom-control settings are applied only on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // user-agentにアプリ用の文字列を追加する
        final String userAgent = webSettings.getUserAgentString();
        // The contains check stops the suffix from being added twice when setupUI runs again on
        // the same WebView; the final agent string is saved so other code can read it through
        // PreferenceHelper.
        final String appendixUserAgent = String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext()));
        if (!userAgent.contains(appendixUserAgent)) {
            webSettings.setUserAgentString(userAgent + appendixUserAgent);
        }
        PreferenceHelper.saveUserAgent(getActivity(), webSettings.getUserAgentString());

		// When offline, checkConnect has already shown the error page, and neither the loader nor
		// the analytics screen event runs.
		if (!checkConnect()) return;

        // restartLoader discards any existing loader with this id, so each call fetches the top
        // page afresh.
        homeActivity.getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);

        Analytics.sendScreen(getActivity(), Analytics.Screen.TOP);
    }

    private static boolean isBaseOrigin(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(Consts.BASE_URL_);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

	/**
	 * Returns false after showing the bundled error page when there is no connection.
	 */
	private boolean checkConnect() {
        if (!SystemInfo.isConnectInternet(getActivity())) {
            wv_home.loadUrl("file:///android_asset/index.html");
            return false;
        }
		return true;
    }

    /**
     * The first matching substring wins. "info/hawks_app.php" sets the flag but leaves the
     * button's visibility as it was. Otherwise a last path segment other than the native one
     * counts as a subpage: ".../foo/bar" shows the button, while a root URL has no last segment
     * and resets to the home state.
     */
    private void setVisibilityButtonPrev(String url) {
        if (url.indexOf("feed/detail?_post_") > -1) {
            backhome.setpositionBackhome(1);
            imgPrevHome.setVisibility(View.VISIBLE);
        } else if (url.indexOf("register") > -1) {
            backhome.setpositionBackhome(1);
            imgPrevHome.setVisibility(View.VISIBLE);
        } else if (url.indexOf("mail/check") > -1) {
            backhome.setpositionBackhome(1);
            imgPrevHome.setVisibility(View.VISIBLE);
        } else if (url.indexOf("info/hawks_app.php") > -1) {
            backhome.setpositionBackhome(1);
        } else {
            Uri orgUri = Uri.parse(url); // 現在表示している際のURL
            if (null != orgUri) {
                String path_segment = orgUri.getLastPathSegment(); // 最後のパスセグメント取得
                if (null != path_segment && !path_segment.equals("hawks_native")) {
                    backhome.setpositionBackhome(1);
                    imgPrevHome.setVisibility(View.VISIBLE);
                    return;
                }
            }
            backhome.setpositionBackhome(0);
            imgPrevHome.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Goes back only when the WebView has history, listURL holds more than one entry, and the last
     * entry is not the register or data-takeover POST target. For example [BASE, pageA] pops pageA
     * and goes back; otherwise the list is reset to HOME_URL alone and home is loaded.
     */
    public void onBackHome() {
        if (wv_home.canGoBack() && listURL.size() > 1 &&
                !listURL.get(listURL.size() - 1).equals(Consts.BASE_URL_ + Consts.REGISTER_URL) &&
                !listURL.get(listURL.size() - 1).equals(Consts.BASE_URL_ + Consts.DATA_TAKEOVER_URL)) {
            listURL.remove(listURL.size() - 1);
            wv_home.goBack();
        } else {
            backhome.setpositionBackhome(0);
            listURL.clear();
            imgPrevHome.setVisibility(View.INVISIBLE);
            listURL.add(Consts.HOME_URL);
            wv_home.loadUrl(Consts.HOME_URL);
        }
    }

    /**
     * Unlike onBackHome, this leaves listURL unchanged.
     */
    public void reloadHome() {
        backhome.setpositionBackhome(0);
        imgPrevHome.setVisibility(View.INVISIBLE);
        wv_home.loadUrl(Consts.HOME_URL);
    }

    /**
     * Applies the same home-state reset as reloadHome but shows the bundled error page.
     */
    public void showErrorPage() {
        backhome.setpositionBackhome(0);
        imgPrevHome.setVisibility(View.INVISIBLE);
        wv_home.loadUrl("file:///android_asset/" + "index.html");
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new TopPageApiLoader(homeActivity.getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String ret) {
            // The loader is destroyed as soon as its result arrives, so the LoaderManager does not
            // deliver the same HTML again later.
            homeActivity.getSupportLoaderManager().destroyLoader(loader.getId());

            if (ret != null) {
                // update for webview
                listURL.add(Consts.BASE_URL_);
                // BASE_URL_ serves as both base and history URL, so relative links in the fetched
                // HTML resolve against the server and the page counts as that origin.
                wv_home.loadDataWithBaseURL(Consts.BASE_URL_, ret, "text/html", "utf-8", Consts
                        .BASE_URL_);
            } else {
                // A null result means the fetch failed; dismissing the alert closes the whole
                // activity.
                homeActivity.showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeActivity.finish();
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    /**
     * Non-http URLs leave the header unchanged. For http URLs the first matching pattern sets a
     * fixed title and hides the logo, and no match shows the logo with an empty title.
     */
    private void setTitle(String url){
        if(url.startsWith("http")){
            if (url.indexOf("complete.php?session") > -1){
                logo.setVisibility(View.GONE);
                tv_title.setText("メールアドレスの登録");
                return;
            }
            if (url.indexOf("register/change/complete/") > -1){
                logo.setVisibility(View.GONE);
                tv_title.setText("メールアドレス登録完了 ");
                return;
            }
            if (url.indexOf("register/change/?tguard_id") > -1){
                logo.setVisibility(View.GONE);
                tv_title.setText("データ引き継ぎの確認");
                return;
            }
            if (url.indexOf("register/provisional/") > -1){
                logo.setVisibility(View.GONE);
                tv_title.setText(getResources().getString(R.string.tv_menu_title_Mail));
                return;
            }
            // This check needs exact equality with the register endpoint, while the earlier ones
            // match substrings.
            if (url.equals(Consts.BASE_URL_ + Consts.REGISTER_URL)){
                logo.setVisibility(View.GONE);
                tv_title.setText("メールアドレス登録完了");
                return;
            }
            if (url.indexOf("mail/check") > -1){
                logo.setVisibility(View.GONE);
                tv_title.setText("メールアドレスの変更");
                return;
            }else {
                logo.setVisibility(View.VISIBLE);
                tv_title.setText("");
                return;
            }
        }
    }

    public String encodeUrl(String url) {
        if (url == null || url.length() == 0) return url;
        int idx = url.indexOf("url=");
        if (idx == -1) return url;
        int start = idx + 4;
        String param = url.substring(start);
        if (param.indexOf("=") != -1) {
            try {
                return url.substring(0, start) + URLEncoder.encode(param, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    private void openTicket(Uri uri) {
        String uriPath = uri.getPath();
        // The path without its leading slash is split on "."; for "/123.456" the concert item id
        // is "123" and the ticket item id "456".
        uriPath = uriPath.substring(1, uriPath.length());

        String[] idParts = uriPath.split("\\.");
        ConcertTable cdb = new ConcertTable();

        Concert concert = cdb.getByItemId(getActivity(), idParts[0]);
        TicketTable ttable = new TicketTable();
        List<Ticket> listTicket = ttable.getByCid(getActivity(), idParts[0]);

        Collections.sort(listTicket, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket ticket, Ticket t1) {
                // Sorts by branch number ascending, so the positions used below follow branch
                // order.
                return ticket.getBranchNo() - t1.getBranchNo();
            }
        });

        // With no local tickets or an empty id, the activity switches to page 0 and handles the
        // link through the URI stored on the application.
        if (listTicket.size() == 0 || idParts.length == 0 || idParts[0].isEmpty()) {
            ((MenuActivity) getActivity()).getHomeTabsLayout().setCurrentPage(0);
            TicketApplication.getInstance().setFromHome(true);
            TicketApplication.getInstance().setUri(uri);
            TicketApplication.getInstance().openTicketCounter = 0l;
            ((MenuActivity)getActivity()).checkSchemeData();

            return;
        } else {
            // 指定されたアイテムIDのチケットの、その注文内でのインデックスで開く
            if (idParts.length > 1) {
                // ticketIndex is the last sorted position whose item id matches, or 0 when none
                // does. index counts earlier tickets with the same order number. For sorted orders
                // [A, A, B, A] with a match at position 3, orderNo is A and index is 2.
                int ticketIndex = 0;
                for (int i = 0; i < listTicket.size(); i++) {
                    if (String.valueOf(listTicket.get(i).getItemId()).equals(idParts[1])) {
                        ticketIndex = i;
                    }
                }
                String orderNo = listTicket.get(ticketIndex).getOrderNo();
                int index = 0;
                for (int i = 0; i < ticketIndex; i++) {
                    if (orderNo.equals(listTicket.get(i).getOrderNo())) {
                        index++;
                    }
                }
                TicketActivity.startWithIndex((AbstractBaseActivity) getActivity(), concert.getRecordId(), orderNo, index);
            }else if (!idParts[0].isEmpty()) {
                // With no second id, the first ticket in branch order is opened at index 0 of its
                // order.
                TicketActivity.startWithIndex((AbstractBaseActivity) getActivity(), concert.getRecordId(), listTicket.get(0).getOrderNo(), 0);
            }
        }
    }
}
