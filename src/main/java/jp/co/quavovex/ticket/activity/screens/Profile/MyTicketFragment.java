/*
 * Shows the signed-in user's ticket pages in a WebView by posting a stored id and token from
 * preferences as a form body to the ticket, today-ticket, QR-login or receive page. setupLayout
 * calls setupUI_WebView, which configures the view, installs the clients and ends in loadPage.
 * Link loads and intercepted client-func requests both pass through webClientFunc. It maps app
 * scheme URLs to tab switches, registration, ticket sharing, screen brightness or external
 * activities. When the id or token is missing, a load method restarts a login-check loader, and
 * mLoginCheckCallback stores the result and posts the page chosen by the loader id.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingViewFragment_;
import jp.co.quavovex.ticket.activity.ticket.ShareDialogFragment;
import jp.co.quavovex.ticket.activity.ticket.ShareDialogFragment.ShareTargetApp;
import jp.co.quavovex.ticket.activity.ticket.ShareDialogFragment.ShareTargetSelectedListener;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.loader.CheckLoginApiLoader;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.ItemTicket;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.widget.HomeTabsLayout;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.util.EncodingUtils;

@EFragment(R.layout.fragment_myticket)
public class MyTicketFragment extends MainFragment {

    private static final String TAG = "MyTicketFragment";

    private static final String ARG_FUTURE_TOUR_IDS = "ARG_FUTURE_TOUR_IDS";
    private static final String ARG_REQUEST_TOUR_IDS = "ARG_REQUEST_TOUR_IDS";
    private static final String ARG_TOUR_OFFSET = "ARG_TOUR_OFFSET";
    /**
     * These loader ids also record which page to post once the login check ends, since
     * onLoadFinished branches on loader.getId() against them.
     */
    private static final int LOADER_ID_CHECK_LOGIN_PIA_QR_LOGIN = 13;
    private static final int LOADER_ID_CHECK_LOGIN_PIA_QR_RECEIVE = 11;
    private static final int LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET = 10;
    private static final int LOADER_ID_CHECK_LOGIN_PIA_QR_TODAY_TICKET = 12;
    private static final int LOADER_ID_DATA = 1;
    private static final int LOADER_ID_LOADMORE = 2;
    private static final int MAX_RETRY = 60;
    private static final int REQUEST_TOUR_TICK = 3;
    private static final int RETRY_INTERVAL = 500;

    Bundle arguments;
    Map<String, List<Concert>> concert;
    private String tel;
    private long ticketNo;
    private String userId;
    private String uuid;
    private List<ItemTicket> mItems = new ArrayList<>();
    private int mCurrentRetry = 0;
    private boolean mIsLoading = false;
    private int mTourOffset = 0;
    private ArrayList<String> mRequestTourIds = new ArrayList<>();
    private ArrayList<String> mFutureTourIds = new ArrayList<>();
    private ArrayList<String> mTotalTourIds = new ArrayList<>();
    private Uri mUri = null;

    private boolean showProgress;
    private boolean isBack;
    @ViewById(R.id.tv_ticket_history)
    TextView tv_ticket_history;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads uuid before building the web view, then enables touch and hides the progress bar so no
     * overlay stays from an earlier login check.
     */
    void setupLayout() {
        uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
        progressbar.setVisibility(View.GONE);
        enableTouchEvent();
        setupUI_WebView();
    }


    /**
     * Opens the settings screen in register mode inside the parent fragment's flProfile container
     * and adds it to the back stack so Back returns here; it needs this fragment to be nested,
     * because getParentFragment() is dereferenced.
     */
    void goRegister() {
        arguments = new Bundle();
        SettingViewFragment_ fragment = new SettingViewFragment_();
        arguments.putString("1", "1");
        arguments.putString("TYPE", "register");
        arguments.putString("firstRegister", "firstRegister");
        arguments.putString(Consts.KEY_INBOX, Consts.URL_MAIL);
        arguments.putString("title", getResources().getString(R.string.tv_menu_title_Mail));
        fragment.setArguments(arguments);
        getParentFragment().getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.flProfile, fragment, "RegisterScreen")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Handles both history labels: the clicked view's id picks the purchase-history or
     * ticket-history screen, and either one replaces flProfile with a back-stack entry.
     */
    @Click({R.id.tv_purchase_history, R.id.tv_ticket_history})
    void goHistory(View view) {
        getParentFragment().getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.flProfile, view.getId() == R.id.tv_purchase_history
                        ? new PurchaseHistoryFragment_() : new TicketHistoryFragment_())
                .addToBackStack(null)
                .commit();
    }

    @ViewById(R.id.pay_tickets)
    ImageButton pay_ticket;

    @ViewById(R.id.tv_purchase_history)
    TextView tv_purchase_history;

    @ViewById(R.id.info_detail)
    Button info_detail;

    @ViewById(R.id.info_detail_view)
    ImageView info_detail_view;

    @ViewById(R.id.rl_myticket_empty)
    RelativeLayout rl_myticket_empty;

    @ViewById(R.id.rl_myticket)
    RelativeLayout rl_myticket;

    @ViewById(R.id.progressbar)
    ProgressBar progressbar;

    @ViewById(R.id.wv_my_ticket_view)
    WebView wv_my_ticket_view;

    private Handler mHandler;
    private Runnable mRunnable;
    private int size;
    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myticket, container, false);
    }

    /**
     * Finishes the host activity only while the static HomeTabsLayout.enableViewPager flag is
     * false; otherwise it does nothing.
     */
    public void returnPage() {
        if(!HomeTabsLayout.enableViewPager)
            getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

   //region Methods
    String urlMyticket = "https://www.yahoo.co.jp";
    List<String> listURL = new ArrayList<>();

    /**
     * Any URL whose path contains this segment is reported as handled by webClientFunc, so the
     * WebView never loads it.
     */
    private static final String URL_FOOK_WEBVIEW_LOGIN = "/api/appli/login.php";
    private static final String WEB_URL_SCHEME_HOME = "hawksticketapp://home";
    private static final String WEB_URL_SCHEME_BUY_TICKET = "hawksticketapp://buyticket";
    private static final String WEB_URL_SCHEME_MYTICKET = "hawksticketapp://myticket";
    private static final String WEB_URL_SCHEME_MENU = "hawksticketapp://menu";
    private static final String WEB_URL_SCHEME_LOGIN = "hawksticketapp://login";
    private static final String WEB_CLIENT_FUNCTION_HOST = "client-func";
    private static final String WEB_CLIENT_FUNCTION_HOST_APP = "app";
    private static final String WEB_URL_SCHEME_TWITTER = "twitter";
    private static final String WEB_URL_SCHEME_LINE = "line";
    private static final String WEB_URL_SCHEME_MAILTO = "mailto";
    private static final String WEB_URL_SCHEME_SEND_TICKET = "hawksticketapp://distributionqr";

    private final static String kTWITTER_PACKAGE_NAME = "com.twitter.android";

    /**
     * Rereads uuid, then sets up progress, settings, user agent, auth and URL routing before
     * loadPage, because the first post needs every client already in place.
     */
    void setupUI_WebView() {
        uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
        
                // WebChromeClient：プログレスバーを表示するために使います。
        wv_my_ticket_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(progressbar != null) progressbar.setProgress(newProgress);
            }
        });

        WebSettings webViewSettings = wv_my_ticket_view.getSettings();


	/**
	 * 	WebViewのプロパティを設定
	 */

		webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// LOAD_NO_CACHE makes every load go to the network, so ticket pages always reflect the
		// server state.
		webViewSettings.setSaveFormData(true);

		webViewSettings.setDomStorageEnabled(true);

		// JavaScriptを有効にします。
		webViewSettings.setJavaScriptEnabled(true);

		// Fits the page to the screen width and hides the zoom buttons; built-in zoom is turned
		// back on in onPageStarted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webViewSettings.setUseWideViewPort(true); // 画面幅にズーム
			webViewSettings.setLoadWithOverviewMode(true); // 画面幅にズーム
			webViewSettings.setBuiltInZoomControls(false);
			webViewSettings.setDisplayZoomControls(false); // ズームアイコンを出さない
		}

		// Appends the app-version suffix only when it is absent, so repeated setup on the same
		// WebView never adds it twice.
		if (!webViewSettings.getUserAgentString().contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())))) {
			webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())));
		}

		// Stores the final user agent so other code can send the same string.
		PreferenceHelper.saveUserAgent(homeActivity, webViewSettings.getUserAgentString());

		// WebViewClient：画面の読み込み状態の変更を通知します。
        wv_my_ticket_view.setWebViewClient(new WebViewClient() {

            // Supplies the basic-auth pair from string resources only when the challenging host
            // ends with the host of the login URL; every other host gets empty strings.
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                String username = "";
                String password = "";
                if ( host.endsWith(Uri.parse(Consts.EMTG_API_MYTICKET_LOGIN).getHost()) ) {
                    username = TicketApplication.getStringResource(R.string.emtg_basic_auth_user);
                    password = TicketApplication.getStringResource(R.string.emtg_basic_auth_password);
                }
                handler.proceed(username, password);
            }
			
            /** 画面の読み込みを開始したときに呼ばれます。 */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                super.onPageStarted(view, url, favIcon);
                // Each page start turns built-in zoom back on, which overrides the false set
                // during setup from the first page onward.
                wv_my_ticket_view.getSettings().setBuiltInZoomControls(true);
            }

            /** すべての画面の読み込みが完了したときに呼ばれます。 */
            @Override
            public void onPageFinished(WebView view, String url) {
				// Skips the work once the fragment no longer has its host activity.
				if(homeActivity == null) return;

                // A completed registration change or purchase sets the application-wide refresh
                // flag so other screens reload their data.
                if ( url.contains("register/change/complete/") || url.contains("purchase/complete") ) {
					// 再検索のアップデートをリクエスト
					TicketApplication.getInstance().shouldRefresh = true;
				}
                
            }
            
            // Before Lollipop only this overload is called, so it routes the URL through
            // interceptRequest; on newer releases it defers to the default.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					return interceptRequest(view, url);
				} else {
					return super.shouldInterceptRequest(view, url);
				}
            }

			// Intercepts only client-func host requests. The call is posted to the view because
			// this callback runs off the main thread, while the page gets an immediate "yes".
			// Every other request goes to the network as usual.
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					final String url = request.getUrl().toString();
					if(WEB_CLIENT_FUNCTION_HOST.equals(request.getUrl().getHost())) {
						view.post(new Runnable() {
							@Override
							public void run() {
								webClientFunc(url);
							}
						});
						return sendResponse("yes", true);
					}
					return super.shouldInterceptRequest(view, request);
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			}

			// A null result tells the WebView to fetch the URL normally; a handled URL instead
			// gets the stub response.
			private WebResourceResponse interceptRequest(WebView view, String url) {
				if(shouldOverrideUrlLoading2(view, url)) {
					return sendResponse("yes", true);
				}
				return null;
			}



			// Builds a plain-text UTF-8 response with an allow-any-origin header; a null body
			// becomes an empty one. The status is 200 "OK" or 400 "NG", and both shown callers
			// pass true.
			private WebResourceResponse sendResponse(String body, boolean isSupportedFunc) {
				String res = body == null ? "" : body;
				InputStream inputStream = new ByteArrayInputStream(res.getBytes());
				WebResourceResponse response;

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Access-Control-Allow-Origin", "*");

				// The pre-Lollipop constructor takes no status or headers, so older releases get
				// only the MIME type, encoding and body.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					response = new WebResourceResponse("text/plain", "UTF-8", inputStream);
				} else {
					response = new WebResourceResponse("text/plain", "UTF-8",
							isSupportedFunc ? 200 : 400,
							isSupportedFunc ? "OK" : "NG", headers, inputStream);
				}
				return response;
			}

            // Returning true keeps the WebView from loading the URL; webClientFunc decides.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideUrlLoading2(view, url);
            }

            /** エラー発生時に呼ばれます。 */
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                   // On a load error the view shows the bundled asset page in place of the failed
                   // one.
                   wv_my_ticket_view.loadUrl("file:///android_asset/index.html");
            }
        });

        getLocale(this.getResources().getConfiguration());

        wv_my_ticket_view.setVisibility(View.VISIBLE);

        loadPage();
    }

    /**
     * 言語設定を取得
     */
    @SuppressWarnings("deprecation")
    private static Locale getLocale(Configuration conf) {

    	// From API 24 the configuration holds a locale list and the first entry is the primary
    	// one; older releases expose a single locale field.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return conf.getLocales().get(0);
    	} else {
    		return conf.locale;
    	}
    }

	@SuppressLint("DefaultLocale")
	private boolean shouldOverrideUrlLoading2(WebView webView, String url) {
		return webClientFunc(url);
	}


    /**
     * Returns true when the URL was handled here and must not be loaded, and false to let the
     * WebView or caller load it. Branches are tried in order: client function, each app scheme,
     * social, mail and line schemes, ticket send, login path, then the activity's browser check.
     */
    private boolean webClientFunc(String linkUrl) {
		String url = linkUrl;
		String scheme = "";
		String host = "";
		String schemeHost = "";
		String function = "";
		String serviceName = "";
		String cb = "";
		String path = "";
		HashMap<String,String> params = new HashMap<String,String>();

		int pairCount;
		try{
			Uri uri = Uri.parse(url);
			scheme = uri.getScheme();
			host = uri.getHost();
			// スキームとホストを "scheme://host" の形にまとめる
			if(scheme != null && !scheme.isEmpty()) {
				schemeHost = scheme + "://";
				if(host != null && !host.isEmpty()) {
					schemeHost = schemeHost + host;
				}
			}
			// A null scheme becomes empty so the scheme.equals checks below cannot throw.
			if(scheme == null) { scheme = ""; }
			path = uri.getPath();
			// Uses the raw query so an encoded ampersand in a value does not split it;
			// "a=x%26y&b=1" gives pairs "a=x%26y" and "b=1", and a decodes to "x&y".
			String query = uri.getQuery();
			if(query != null && !query.isEmpty()) {
				// デコード前の生のクエリ文字列を使う
				URI javaUri = new URI(url);
				query = javaUri.getRawQuery();
			}
			try{
				String[] pairs = (query != null && query.length() > 0) ? query.split("&") : new String[0];
				pairCount = pairs.length;
				for(int index = 0; index < pairCount; index++){
					// Keeps only pairs with exactly one "=": "k=v" is stored, but "flag", "k=" and
					// "k=a=b" are dropped. A repeated key keeps its last value.
					String[] element = pairs[index].split("=");
					if(element.length == 2){
						String key = URLDecoder.decode(element[0], "UTF-8");
						params.put(key, URLDecoder.decode(element[1], "UTF-8"));
					}
				}
			} catch(UnsupportedEncodingException ex) { }
			// cb is the URL to load after login, and it is null when absent.
			cb = params.get("cb"); // ログイン後に読み込むコールバックURL

			boolean isClientFunc = uri == null || host == null ? false : host.equals(WEB_CLIENT_FUNCTION_HOST);
			// -- ▼ クライアント制御関数処理 ▼ -------------------------------------------
			if(isClientFunc) {
				// "/app/screen" becomes "app/screen" and splits into function "app" and service
				// "screen"; any other segment count is ignored, yet the URL still counts as
				// handled and is never loaded.
				if(path.startsWith("/")) {
					path = path.substring(1);
				}
				final String segment[] = path.split("/");
				if( segment.length == 2 ) {
					function = segment[0];
					serviceName = segment[1];
					if(function != null && serviceName != null){
						if(function.equals(WEB_CLIENT_FUNCTION_HOST_APP)) {
							execApp2(serviceName, params);
						}
					}
				}
				return true;
			}
			//カスタムシーム遷移チェック ホーム
			else if( WEB_URL_SCHEME_HOME.equals(schemeHost)){
				gotoHome();
				return true;
			}
			//カスタムシーム遷移チェック チケット購入
			else if( WEB_URL_SCHEME_BUY_TICKET.equals(schemeHost)) {
				// Shows the tab bar, switches the pager to tab 1 without animation only when it is
				// not already there, then runs the tab-click handler so the tab refreshes.
				homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
				//更新
				if(homeActivity.getVpHome().getCurrentItem() != 1){
					homeActivity.getVpHome().setCurrentItem(1, false);
				}

				homeActivity.onHomeTabClicked(1);
				return true;
			}
			//カスタムシーム遷移チェック マイチケット(チケット譲渡)
			else if( WEB_URL_SCHEME_MYTICKET.equals(schemeHost)) {
				homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
				//更新
				if(homeActivity.getVpHome().getCurrentItem() != 2){
					homeActivity.getVpHome().setCurrentItem(2, false);
				}

				homeActivity.onHomeTabClicked(2);
				return true;
			}
			else if( WEB_URL_SCHEME_MENU.equals(schemeHost)) {
				// The menu case switches to tab 3 but does not call onHomeTabClicked, unlike the
				// tab 1 and tab 2 cases.
				homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
				//更新
				if(homeActivity.getVpHome().getCurrentItem() != 3){
					homeActivity.getVpHome().setCurrentItem(3, false);
				}
				return true;

			}
			//カスタム遷移 ログイン
			else if( WEB_URL_SCHEME_LOGIN.equals(schemeHost)) {
				// Rereads uuid because the user may have registered since the last load; no uuid
				// opens registration, and otherwise cb is loaded only when it is an http or https
				// URL.
				uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
				if ( uuid == null || uuid.isEmpty() ) {
					goRegister();
				} else if ( cb != null && !cb.isEmpty() && isHttpUrl(cb) ) {
					loadPageUrl(cb);
				}
				return true;
			}
			//カスタムシーム遷移 Twitter
			else if(scheme.equals(WEB_URL_SCHEME_TWITTER)) {
				// Opens the installed app for kTWITTER_PACKAGE_NAME. If it is missing, the store
				// entry is opened; if it is installed and the URL has a host, the URL itself is
				// viewed. With no store app, the web store page is opened.
				try {
					PackageManager pm = getActivity().getApplicationContext().getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(kTWITTER_PACKAGE_NAME);
					if(intent == null){
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + kTWITTER_PACKAGE_NAME));
					} else if( ! schemeHost.equals(WEB_URL_SCHEME_TWITTER+"://") ) {
						intent = new Intent(Intent.ACTION_VIEW,uri);
					}
					startActivity(intent);
				}catch(ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + kTWITTER_PACKAGE_NAME)));
				}
				return true;
			}
			// mailto:###
			else if(scheme.equals(WEB_URL_SCHEME_MAILTO)) {
				// ACTION_SENDTO with the mailto URI lets a mail app open a new message to that
				// address.
				startActivity(new Intent(Intent.ACTION_SENDTO, uri));
				return true;
			}
			//カスタムシーム遷移 line://
			else if(scheme.equals(WEB_URL_SCHEME_LINE)) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}
			// ★ チケット譲渡時の呼び出し
			else if( schemeHost.equals(WEB_URL_SCHEME_SEND_TICKET) && path != null && path.equals("/send") ) {
				sendTicket(params.get("subject") /* Subject */, params.get("body") /* Body */);
				return true;
			}
			// ログイン用URLは読み込まずに処理済みとする
			else if ( path.contains(URL_FOOK_WEBVIEW_LOGIN) ) {
				return true;
			}
			//その他のシームは通常のブラウザで処理する
			else if( ((AbstractBaseActivity)getActivity()).startBrowerIfNeed(url) ) {
				return true;
			}
		} catch(URISyntaxException e) {
			return true; // URLエラーは無視
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Trims the URL and compares the scheme case-insensitively, so a URL starting with "HTTPS"
	 * passes and one with no scheme gives null and fails.
	 */
	private static boolean isHttpUrl(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The key is used as a regex. For example "a?x=1&k=2" with key "k=2" becomes "a?x=1&", and the
	 * trailing "&" is cut to give "a?x=1"; leftover "&&", "?&", "?#" and "&#" are collapsed
	 * afterward.
	 */
	private String eraseOptionQuery(String originalUrl, String key) {
		String url = originalUrl; // initialize
		if (url.length() > 0) {
			url = url.replaceAll(key, "");
			String lastWord = url.substring(url.length()-1, url.length());
			if(lastWord.equals("?")) {
				url = url.substring(0, url.length()-1);
			} else if(lastWord.equals("&")){
				url = url.substring(0, url.length()-1);
			}
			url = url.replaceAll("&&", "&").replaceAll("\\?&", "?").replaceAll("\\?#", "#").replaceAll("&#", "#");
		}
		return url;
	}

	/**
	 * Handles only the "screen" command: brightness accepts "max", "reset" or a number, and keep
	 * accepts "yes" or "no". Values that cannot be parsed are ignored, and the result is always
	 * false.
	 */
	private boolean execApp2(String command, HashMap<String,String> params) {

		if ("screen".equals(command)) {
			String brightnessString = params.get("brightness");
			String keepScreenString = params.get("keep");
			if(brightnessString != null) {
				float brightness;
				try{
					if(brightnessString.equals("max")) {
						// FULL is 1.0 and NONE is -1, which hands brightness back to the system; a
						// value such as "0.5" is used as given.
						brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
					} else if(brightnessString.equals("reset")) {
						brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					} else {
						brightness = Float.parseFloat(brightnessString);
					}
					setBrightness(brightness);
				}catch(Exception e) {
				}
			}


			if(keepScreenString != null) {
				try{
					if(keepScreenString.equals("yes")) {
						setKeepScreen(true);
					}else if(keepScreenString.equals("no")){
						setKeepScreen(false);
					}
				}catch (Exception e){
				}
			}
		}
		return false;
	}

	/**
	 * Clears history before reposting so Back does not return to pages from the previous session.
	 */
	public void reloadPage() {
		wv_my_ticket_view.clearHistory();
		loadPage();
	}

	/**
	 * A null or empty URL falls back to the default ticket page; any other URL is loaded as a
	 * plain GET.
	 */
	public void loadPageUrl(String linkUrl) {
		if ( linkUrl == null || linkUrl.isEmpty() ) {
			loadPage();
		} else {
			wv_my_ticket_view.loadUrl(linkUrl);
		}
	}

	/**
	 * Resets brightness and keep-screen first so settings a QR page set through the screen command
	 * do not carry over to the next page.
	 */
	public void loadPage() {
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		setKeepScreen(false);

        uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
		if ( uuid != null && !uuid.isEmpty() ) {
            //URL displayed
			String url = Consts.PIA_QR_TICKET;
			String tguardId = PreferenceHelper.getTguardId(homeActivity);
			if ( tguardId == null || tguardId.isEmpty() ) tguardId = "";
			String token = PreferenceHelper.getToken(homeActivity);
			if ( token == null || token.isEmpty() ) token = "";
			// Without both an id and a token the page cannot be posted yet, so the login check
			// runs and its callback posts the ticket page.
			if ( tguardId.isEmpty() || token.isEmpty() ) {
				homeActivity.getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET, null, mLoginCheckCallback);
			} else if ( TicketApplication.getInstance().getUri() != null ) {
				Uri uri = TicketApplication.getInstance().getUri();
				TicketApplication.getInstance().removeUri();
				String query = uri.getQuery();
				if ( query != null && !query.isEmpty()) {
					try {
						URI javaUri = new URI(uri.toString());
						query = javaUri.getRawQuery();
					} catch (URISyntaxException use) { query = null; }

				}
				Map<String,String> params = new HashMap<>();
				try{
					String[] pairs = (query != null && query.length() > 0) ? query.split("&") : new String[0];
					int pairCount = pairs.length;
					for(int index = 0; index < pairCount; index++){
						String[] element = pairs[index].split("=");
						if(element.length == 2){
							String key = URLDecoder.decode(element[0], "UTF-8");
							// Values are kept undecoded here because they go back into a form body
							// that is already URL-encoded.
							params.put(key, element[1]);
						}
					}
				} catch(UnsupportedEncodingException ex) { }
				Uri receptionUri = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION);
				// A URI matching the reception host and path (main or sub) posts
				// "ticketenckey=K&emtgid=I&mail=T" to the receive page; a missing key is sent as
				// empty.
				if(uri.getHost().equals(receptionUri.getHost()) && uri.getPath().equals(receptionUri.getPath())) {
					url = Consts.PIA_QR_RECEIVE;
					byte[] postData = EncodingUtils.getBytes(
							"ticketenckey=" + (params.get("ticketenckey") != null ? params.get("ticketenckey") : "")
									+ "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
					wv_my_ticket_view.postUrl(url, postData);
					return;
				} else {
					receptionUri = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION_SUB);
					if(uri.getHost().equals(receptionUri.getHost()) && uri.getPath().equals(receptionUri.getPath())) {
						url = Consts.PIA_QR_RECEIVE;
						byte[] postData = EncodingUtils.getBytes(
								"ticketenckey=" + (params.get("ticketenckey") != null ? params.get("ticketenckey") : "")
										+ "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
						wv_my_ticket_view.postUrl(url, postData);
						return;
					}
				}
				// Any other deep link falls back to the ticket page with the plain id and token
				// body.
				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");
                wv_my_ticket_view.postUrl(url, postData);
			} else {
                byte[] postData = EncodingUtils.getBytes(
                "emtgid=" + tguardId + "&mail=" + token, "UTF-8");
				wv_my_ticket_view.postUrl(url, postData);
			}
		} else {
			//show login
			loadPage_Login();
		}
	}

	/**
	 * Same flow as loadPage for the today page; a non-empty performdate is put first in the body,
	 * and it travels to the login-check callback in the loader args.
	 */
	public void loadPage_Today(String performdate) {
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		setKeepScreen(false);

		uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
		if ( uuid != null && !uuid.isEmpty() ) {


			//URL displayed
			String url = Consts.PIA_QR_TODAY_TICKET;
			String tguardId = PreferenceHelper.getTguardId(homeActivity);
			if ( tguardId == null || tguardId.isEmpty() ) tguardId = "";
			String token = PreferenceHelper.getToken(homeActivity);
			if ( token == null || token.isEmpty() ) token = "";

			if ( tguardId.isEmpty() || token.isEmpty() ) {
				// 再ログインに飛ばす
				Bundle args = new Bundle();
				args.putString("performdate", performdate);
				homeActivity.getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN_PIA_QR_TODAY_TICKET, args, mLoginCheckCallback);
			} else  {
				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");
				if(performdate != null && performdate.length() > 0){
					postData = EncodingUtils.getBytes(
							"performdate=" + performdate + "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
				}
				wv_my_ticket_view.postUrl(url, postData);
			}
		} else {
			//show login
			loadPage_Login();
		}
	}

	/**
	 * Same credential check for the QR login page, which needs no extra form fields.
	 */
	public void loadPage_QRLogin() {
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		setKeepScreen(false);

		uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());
		if ( uuid != null && !uuid.isEmpty() ) {
			//URL displayed
			String url = Consts.PIA_QR_LOGIN;
			String tguardId = PreferenceHelper.getTguardId(homeActivity);
			if ( tguardId == null || tguardId.isEmpty() ) tguardId = "";
			String token = PreferenceHelper.getToken(homeActivity);
			if ( token == null || token.isEmpty() ) token = "";
			if ( tguardId.isEmpty() || token.isEmpty() ) {
				// 再ログインに飛ばす
				homeActivity.getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN_PIA_QR_LOGIN, null, mLoginCheckCallback);
			} else {
				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");
				wv_my_ticket_view.postUrl(url, postData);
			}
		} else {
			//show login
			loadPage_Login();
		}
	}

	/**
	 * The login page is loaded with a GET and no posted credentials.
	 */
	public void loadPage_Login() {
		wv_my_ticket_view.loadUrl(Consts.EMTG_API_MYTICKET_LOGIN);
	}

	/**
	 * 画面の明るさを設定します。
	 *
	 * @param value screenBrightness
	 *              -1 に設定した場合は、システム既定の明るさに自動的に調整されます。
	 */
	public void setBrightness(float value) {
		// Window attributes are written back with setAttributes so the change takes effect; the
		// fragment must be attached, because getActivity() is dereferenced.
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.screenBrightness = value;
		getActivity().getWindow().setAttributes(lp);
	}

	/**
	 * 画面スリープ状態へ移行しないための処理
	 */
	public void setKeepScreen(boolean isKeepScreen) {
		// FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible, and clearing
		// it restores the normal timeout.
		if (isKeepScreen) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * チケット譲渡
	 * @param subject 件名
	 * @param body 本文
	 */
	public void sendTicket(final String subject, final String body) {
		// Offers every share target in a dialog that cannot be dismissed without a choice. Line
		// receives only the body, and Mail receives the subject and body. Errors show a
		// target-specific alert, and other targets are ignored.
		final ShareDialogFragment fragment = ShareDialogFragment.createInstance(null, null, null, null, EnumSet.allOf(ShareTargetApp.class));
		fragment.setCancelable(false);
		fragment.setShareTargetSelectedListener(new ShareTargetSelectedListener() {
			@Override
			public void onShareSuccess(ShareTargetApp shareTarget) {
				int val = shareTarget.getVal();
				if (val == ShareDialogFragment.TYPE_LINE) {
					ShareTargetApp.Line.getShareIntentHelper().share(homeActivity, null, body, null, null);
				} else if (val == ShareDialogFragment.TYPE_MAIL) {
					ShareTargetApp.Mail.getShareIntentHelper().share(homeActivity, subject, body, null, null);
				}
			}

			@Override
			public void onShareError(ShareTargetApp shareTarget) {
				switch (shareTarget) {
					case Line:
						homeActivity.showAlert(R.string.share_line_error, null);
						break;
					case Mail:
						homeActivity.showAlert(R.string.share_mail_error, null);
						break;
				}
			}
		});

		fragment.show(homeActivity.getSupportFragmentManager(), AbstractBaseActivity.class.getName());
	}
	
	//endregion methods

	public void clearCacheAndCookie() {
		// On Lollipop and later, removeAllCookies runs asynchronously with no callback and flush
		// persists the result; older releases clear through CookieSyncManager and then sync. Any
		// failure is only logged.
		try {
			wv_my_ticket_view.clearHistory();
			wv_my_ticket_view.clearCache(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(homeActivity.getApplicationContext());
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ログイン状態を取得するローダ
	 */
	private LoaderManager.LoaderCallbacks<LoginCheckApiResult> mLoginCheckCallback = new LoaderManager.LoaderCallbacks<LoginCheckApiResult>() {

		// Holds the date from the args bundle until onLoadFinished; a single field serves every
		// loader id, so the value comes from the latest onCreateLoader call.
		private String mPerformdate = null;

		@Override
		public Loader<LoginCheckApiResult> onCreateLoader(int id, Bundle args) {

			// restartLoader calls onCreateLoader each time, so the date is reset on every check
			// and left null when no args are given.
			if(args != null) {
				mPerformdate = args.getString("performdate");
			} else {
				mPerformdate = null;
			}

			// Shows progress and blocks touch until the check returns, so no other load starts
			// meanwhile.
			progressbar.setVisibility(View.VISIBLE);

			disableTouchEvent();
			return new CheckLoginApiLoader(homeActivity);
		}

		@Override
		public void onLoadFinished(Loader<LoginCheckApiResult> loader, LoginCheckApiResult result) {
			// Non-empty values are saved for later loads; empty or null ones become "" and are not
			// saved, but the page is still posted.
			progressbar.setVisibility(View.GONE);
			enableTouchEvent();
			int loaderId = loader.getId();
			String tguardId = result.getTguardId();
			if ( tguardId == null|| tguardId.isEmpty() ) tguardId = "";
			else PreferenceHelper.saveTguardId(getActivity(), tguardId);
			String token = result.getToken();
			if ( token == null|| token.isEmpty() ) token = "";
			else PreferenceHelper.saveToken(getActivity(), token);
            // The ticket case repeats loadPage's deep-link handling with the fresh id and token.
            if (loaderId == LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET) {
				String url = Consts.PIA_QR_TICKET;
				if (TicketApplication.getInstance().getUri() != null) {
					Uri uri = TicketApplication.getInstance().getUri();
					TicketApplication.getInstance().removeUri();
					String query = uri.getQuery();
					if (query != null && !query.isEmpty()) {
						try {
							URI javaUri = new URI(uri.toString());
							query = javaUri.getRawQuery();
						} catch (URISyntaxException use) { query = null; }

					}
					Map<String,String> params = new HashMap<>();
					try{
						String[] pairs = (query != null && query.length() > 0) ? query.split("&") : new String[0];
						int pairCount = pairs.length;
						for(int index = 0; index < pairCount; index++){
							String[] element = pairs[index].split("=");
							if(element.length == 2){
								String key = URLDecoder.decode(element[0], "UTF-8");
								params.put(key, element[1]);
							}
						}
					} catch(UnsupportedEncodingException ex) { }
					Uri receptionUri = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION);
					if(uri.getHost().equals(receptionUri.getHost()) && uri.getPath().equals(receptionUri.getPath())) {
						url = Consts.PIA_QR_RECEIVE;
						byte[] postData = EncodingUtils.getBytes(
								"ticketenckey=" + (params.get("ticketenckey") != null ? params.get("ticketenckey") : "")
										+ "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
						wv_my_ticket_view.postUrl(url, postData);
						// The loader is destroyed before the early return because that return
						// skips the destroy at the end.
						getActivity().getSupportLoaderManager().destroyLoader(loaderId);
						return;
					} else {
						receptionUri = Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION_SUB);
						if(uri.getHost().equals(receptionUri.getHost()) && uri.getPath().equals(receptionUri.getPath())) {
							url = Consts.PIA_QR_RECEIVE;
							byte[] postData = EncodingUtils.getBytes(
									"ticketenckey=" + (params.get("ticketenckey") != null ? params.get("ticketenckey") : "")
											+ "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
							wv_my_ticket_view.postUrl(url, postData);
							getActivity().getSupportLoaderManager().destroyLoader(loaderId);
							return;
						}
					}
				}
				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");
                wv_my_ticket_view.postUrl(url, postData);
            } else if (loaderId == LOADER_ID_CHECK_LOGIN_PIA_QR_TODAY_TICKET) {
				//URL displayed
				String url = Consts.PIA_QR_TODAY_TICKET;

				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");

				if(mPerformdate != null && mPerformdate.length() > 0){
					postData = EncodingUtils.getBytes(
							"performdate=" + mPerformdate + "&emtgid=" + tguardId + "&mail=" + token, "UTF-8");
				}

				wv_my_ticket_view.postUrl(url, postData);
			} else if (loaderId == LOADER_ID_CHECK_LOGIN_PIA_QR_LOGIN) {
				//URL displayed
				String url = Consts.PIA_QR_LOGIN;

				byte[] postData = EncodingUtils.getBytes(
						"emtgid=" + tguardId + "&mail=" + token, "UTF-8");

				wv_my_ticket_view.postUrl(url, postData);
			}
            // Destroying the finished loader keeps its result from being delivered again, for
            // example after a configuration change.
            getActivity().getSupportLoaderManager().destroyLoader(loaderId);
        }

		@Override
		public void onLoaderReset(Loader<LoginCheckApiResult> loader) {
			// Hides the progress bar and restores touch; a failure while destroying the loader is
			// ignored.
			progressbar.setVisibility(View.GONE);
			enableTouchEvent();
			try{
				homeActivity.getSupportLoaderManager().destroyLoader(loader.getId());
			} catch (Exception e){

			}
		}
	};
}//end class
