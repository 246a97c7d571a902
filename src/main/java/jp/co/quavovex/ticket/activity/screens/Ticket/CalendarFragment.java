/*
 * Shows a calendar web page in a WebView, loading it by POST with the stored uuid and turning many
 * in-page links into POSTs that carry the uuid, device id or app version. setupUI configures the
 * WebView, posts the first page and installs two clients: a chrome client that drives the progress
 * overlay, and a web client whose shouldOverrideUrlLoading first defers to webClientFunc (QR-page
 * login posts, custom-scheme tab switches, external browser) and then handles mailto,
 * hawksticketapp hosts and flagged http links. listURL records URLs posted through this code, and
 * goBack pops it in step with WebView history. transitionMonth sets mTransition so that page start
 * slides the view out and page finish shows it again. When no stored login data exists for a QR
 * page, a loader fetches it and posts that page once results return.
 */
package jp.co.quavovex.ticket.activity.screens.Ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.CyWebViewClient;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.Utils;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.loader.CheckLoginApiLoader;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class CalendarFragment extends MainFragment
{
	private OnFragmentInteractionListener mListener;
	public String uuid;

	/**
	 * setupUI and the other methods dereference this at once, so it has to be set before they are
	 * called.
	 */
	WebView wv_calendar;
	SwipeRefreshLayout refreshView;
	/**
	 * Start page. It is posted by setupUI and reloadCalendar and is the first entry of listURL.
	 */
	String urlCalendar = Consts.URL_TICKET;
	ProgressBar progressbar;
	View disableView;
	FrameLayout progressbarView;
	String link_old;
	TextView tv_title;
	ImageView logo;

	ImageView imgPrevCalendar;
	LinearLayout btnPrevCalendar;

	/**
	 * Holds the URL most recently parsed by shouldOverrideUrlLoading; the hawksticketapp branch
	 * reads its scheme, host and path.
	 */
	private Uri mUri = null;
	private int numberLink = 0;
	private String firstLink = ".*appli/hawks_native/calendar/";
	private String secondlink = ".*detail";
	/**
	 * String.matches needs the whole URL to match, so the leading and trailing .* let the fragment
	 * appear anywhere; any URL containing "provisional" matches this one.
	 */
	private String thirdLink = ".*provisional.*";
	private String closeLink = ".*close";
	/**
	 * Direction of the pending month slide: positive slides the page left, negative slides it
	 * right, zero means no animation. onPageFinished resets it to 0.
	 */
	private int mTransition = 0;

	/**
	 * While false, webClientFunc intercepts URLs under Consts.PIA_QR_PATH to post login data. Once
	 * a QR page starts or finishes loading it becomes true and such URLs load normally.
	 */
	private boolean bFirstPost;
	private CyWebViewClient mCyWebViewClient;

	private static final String WEB_URL_SCHEME_HOME = "hawksticketapp://home";
	private static final String WEB_URL_SCHEME_BUY_TICKET = "hawksticketapp://buyticket";
	private static final String WEB_URL_SCHEME_MYTICKET = "hawksticketapp://myticket";
	private static final String WEB_URL_SCHEME_MENU = "hawksticketapp://menu";

	/**
	 * Stack of URLs loaded by POST through this fragment. goBack pops it alongside WebView history
	 * and never pops the last entry.
	 */
	List<String> listURL = new ArrayList<String>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	/**
	 * Reads the uuid first because the initial POST below sends it.
	 */
	void setupUI()
	{
		uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());

		wv_calendar.setWebChromeClient(new WebChromeClient()
		{
			// Keeps the progress overlay visible and touches disabled until progress reaches 100.
			public void onProgressChanged(WebView view, int progress)
			{
				if(progressbar!=null && progressbarView!=null)
				{
					progressbar.setProgress(progress);
					if(progress==100)
					{
						progressbarView.setVisibility(View.GONE);
						enableTouchEvent();
					}
					else
					{
						progressbarView.setVisibility(View.VISIBLE);
						disableTouchEvent();
					}
				}
			}
		});
		// Pull-to-refresh is switched off; reloading goes through reloadCalendar instead.
		refreshView.setOnClickListener(null);
		refreshView.setEnabled(false);
		WebSettings webSettings = wv_calendar.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);// page fit màn
			webSettings.setBuiltInZoomControls(false);
			webSettings.setDisplayZoomControls(false);
		}
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(true);

		webSettings.setDomStorageEnabled(true); // ローカルストレージにアクセスできるようにする
		webSettings.setJavaScriptEnabled(true);

		// Appends the app-version suffix only when it is not already present, so calling setupUI
		// again does not add it twice. The resulting string is saved to preferences either way.
		String userAgentWeb = webSettings.getUserAgentString();
		if (!userAgentWeb.contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext()))))
		{
			userAgentWeb += String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext()));
			webSettings.setUserAgentString(userAgentWeb);
		}

		PreferenceHelper.saveUserAgent(homeActivity, userAgentWeb);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// The start page is fetched by POST with "uuid=<value>" as the body and recorded as the
		// bottom entry of listURL.
		String postData = "uuid=" + uuid;
		wv_calendar.postUrl(urlCalendar, EncodingUtils.getBytes(postData, "UTF-8"));
		listURL.add(urlCalendar);

		wv_calendar.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				// Basic auth is answered only for the host of Consts.BASE_URL_; any other host
				// gets the default handling.
				if (!host.equalsIgnoreCase(Uri.parse(Consts.BASE_URL_).getHost()))
				{
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
					return;
				}
				// Credentials come from string resources and are supplied only when the user-name
				// resource is non-empty.
				if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals(""))
					handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// Shows disableView whenever the device is offline at the moment a page starts.
				setVisibilityByConnection();

				// For a month change on a calendar URL with "date", the current page slides off by
				// the display width over 500 ms and is hidden until onPageFinished. Example: a
				// width of 1080 and mTransition 1 animate x from 0 to -1080.
				if (mTransition != 0)
				{
					if (url.contains("/calendar/") && url.contains("date"))
					{
						Display display = ((WindowManager) homeActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						Point point = new Point();
						display.getSize(point);
						if (mTransition > 0)
						{
							TranslateAnimation tranAnimation = new TranslateAnimation(0, -point.x, 0, 0);
							tranAnimation.setDuration(500);
							view.startAnimation(tranAnimation);
						}
						else
						{
							TranslateAnimation tranAnimation = new TranslateAnimation(0, point.x, 0, 0);
							tranAnimation.setDuration(500);
							view.startAnimation(tranAnimation);
						}
						view.setVisibility(View.INVISIBLE);
					}
				}

				// Zoom controls are turned on at every page start, overriding the false value set
				// in setupUI.
				wv_calendar.getSettings().setBuiltInZoomControls(true);

				if (!bFirstPost && url.startsWith(Consts.PIA_QR_PATH) && url.startsWith(Consts.PIA_QR_PATH + "ResaleEternalLink.aspx"))
					bFirstPost = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Returns early when homeActivity is null, because setTitle and the later steps
				// need it.
				if (homeActivity == null) {
					return;
				}

				setTitle(url);

				// Completion pages for address change or purchase set a global flag so other
				// screens know to refresh.
				if (url.contains("register/change/complete/")
						|| url.contains("purchase/complete")) {
					TicketApplication.getInstance().shouldRefresh = true;
				}

				if (url.matches(thirdLink)) {
					if (url.matches(closeLink)) {
					}

				}
				Log.e("TAG", url);
				Log.e("TAG", urlCalendar);

				if (!url.equals(urlCalendar)) {

				}
				// When the month page finishes, it is made visible again and the transition is
				// cleared, so later page loads are not animated.
				if (mTransition != 0) {
					if (url.contains("/calendar/") && url.contains("date")) {
						view.setVisibility(View.VISIBLE);
						setTransition(0);
					}
				}


				if (!bFirstPost && url.startsWith(Consts.PIA_QR_PATH))
					bFirstPost = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Order matters: webClientFunc runs first, then mailto, custom scheme, logout,
				// http flags, and finally the encoding and header steps.
				mUri = Uri.parse(url);
				if (mUri == null) return false;

				if (shouldOverrideUrlLoading2(view, url)) return true;

				if (url.startsWith("mailto:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					homeActivity.startActivity(intent);
					return true;
				}
				else if (mUri.getScheme().equals("hawksticketapp"))
				{
					String baseURL = Consts.BASE_URL_;
					if (mUri.getHost().equals("passcode"))
					{
						String session = null;
						String passcode = null;
						String subPath = (mUri.getPath() == null || mUri.getPath().isEmpty()) ? "" : mUri.getPath().substring(1);
						String[] param = null;
						if (!subPath.equals(""))
						{
							param = subPath.split("/", 0);
							if (param != null && param.length == 2)
							{
								session = param[0];
								passcode = param[1];
							} else if (param.length == 1)
							{
								session = param[0];
							}

							view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
							String postData = "device_id=" + homeActivity.getRegistrationId(homeActivity) + "&passcode=" + passcode
									+ "&session=" + session + "&v=" + Utils.getVersionName(homeActivity);
							view.postUrl(baseURL + Consts.PROVISIONAL_URL, EncodingUtils.getBytes(postData, "UTF-8"));
							return true;
						}
					} else if (mUri.getHost().equals("regist"))
					{
						// A non-empty path is stored as the new uuid. The POST to REGISTER_URL is
						// sent even when the path is empty.
						String subPath = (mUri.getPath() == null || mUri.getPath().isEmpty()) ? "" : mUri.getPath().substring(1);
						String uuid = subPath;
						if (!subPath.equals(""))
						{
							PreferenceHelper.saveUuid(homeActivity, uuid);
						}
						view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						String postData = "v=" + Utils.getVersionName(homeActivity) + "&uuid=" + uuid + "&device_id=" + homeActivity.getRegistrationId(homeActivity);
						view.postUrl(baseURL + Consts.REGISTER_URL, EncodingUtils.getBytes(postData, "UTF-8"));
						return true;
					} else if (mUri.getHost().equals("data_takeover"))
					{
						String subPath = (mUri.getPath() == null || mUri.getPath().isEmpty()) ? "" : mUri.getPath().substring(1);
						String uuid = subPath;
						if (!subPath.equals(""))
						{
							PreferenceHelper.saveUuid(homeActivity, uuid);
						}
						view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						String postData = "v=" + Utils.getVersionName(homeActivity) + "&uuid=" + uuid + "&device_id=" + homeActivity.getRegistrationId(homeActivity) + "&update=1";
						view.postUrl(baseURL + Consts.DATA_TAKEOVER_URL, EncodingUtils.getBytes(postData, "UTF-8"));
						return true;
					} else
					{
						// 未対応のホストは読み込まない
						return true;
					}
				}

				// A logout link clears the WebView cache and then keeps going through the checks
				// below, so it still loads.
				if (url.indexOf("logout=1") > -1) {
					view.clearCache(true);
				}

				if (url.startsWith("http"))
				{
					// The id is everything after the first "=" in the whole URL. Example:
					// ".../register/change/?tguard_id=abc" gives "abc". No return here, so the URL
					// still loads through the steps below.
					if (url.indexOf("?tguard_id") > -1) {
						String tguard_id = "";
						tguard_id = url.substring(url.indexOf("=") +1);

						if (!tguard_id.equals("")) {
							PreferenceHelper.saveTguardId(homeActivity, tguard_id);
						}
					}
					else if (url.indexOf("?_nb_=1") > -1)
					{
						// 外部ブラウザーに遷移先URLを開かせる
						String uriNB = LinkUrlUtil.removeExternalLinkFlag(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriNB));
						homeActivity.startActivity(intent);
						return true;
					} else if (url.indexOf("?_post_=1") > -1)
					{
						String uuid = PreferenceHelper.getUuid(homeActivity);

						view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						listURL.add(url);
						String postData = "uuid=" + uuid;

						view.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
						return true;

					} else if (url.indexOf("?_regist_=1") > -1)
					{
						String registrationId = homeActivity.getRegistrationId(homeActivity);

						view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						String tguard_id = PreferenceHelper.getTguardId(homeActivity);

						url = Consts.DATA_TAKEOVER_URL2 + tguard_id;
						listURL.add(url);
						String postData = "device_id=" + registrationId + "&v=" + Utils.getVersionName(homeActivity);
						view.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
						return true;
					}
					else if (url.indexOf("calendar") > -1)
					{
						String registrationId = homeActivity.getRegistrationId(homeActivity);

						view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						listURL.add(url);

						String postData = "device_id=" + registrationId + "&v=" + Utils.getVersionName(homeActivity);
						view.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
						return true;
					}
				}
				{
					// ロード対象URLにgetパラメータが存在する場合に日本語や半角スペースのエンコードに対応
					try
					{
						// URI.create throws IllegalArgumentException for characters such as raw
						// Japanese text or spaces. In that case the URL is rewritten by encodeUrl
						// and loaded instead.
						URLEncodedUtils.parse(URI.create(url), "UTF-8");
					}catch(IllegalArgumentException e){
						view.loadUrl(encodeUrl(url));
						return true;
					}

					// 追加ヘッダの設定
					Map<String, String> headers = Consts.getExtraHeaders();
					if(headers != null && headers.size() > 0){
						view.loadUrl(url, headers);
						return true;
					}
					return false;
				}
			}


			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// The failed page is replaced by the bundled asset page before anything else.
				wv_calendar.loadUrl("file:///android_asset/index.html");

				// タイムアウト時はダイアログを表示しない
				if (errorCode == ERROR_TIMEOUT)
					return;

				// The dialog button reloads the calendar when back online; otherwise homeActivity
				// shows its error page.
				DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt)
					{
						if (SystemInfo.isConnectInternet(homeActivity))
						{
							reloadCalendar();
						} else
						{
							homeActivity.backHomeWithErrorPage();
						}
					}
				};
				showDialogOffline(positiveOnClickListener);
			}
		});
	}



	/**
	 * Pops listURL and goes back only when the WebView has history and more than the start entry
	 * is recorded; otherwise the back press goes to homeActivity.onBackMenu.
	 */
	public void goBack()
	{
		Log.e("TAG", "goBack");
		int i = listURL.size();
		if (wv_calendar.canGoBack() && listURL.size() > 1)
		{
			listURL.remove(listURL.size() - 1);
			wv_calendar.goBack();
		} else
			homeActivity.onBackMenu();
	}

	/**
	 * The checks run in sequence and later matches overwrite earlier ones. Example:
	 * ".../register/change/complete/" first matches "register" and then sets the completion title.
	 * URLs under PIA_QR_PATH or PIA_API_PURCHASE show the logo instead of the title.
	 */
	private void setTitle(String url)
	{
		if (url.startsWith("http")) {
			if (url.indexOf("register") > -1) {
				tv_title.setText(getResources().getString(R.string.tv_menu_title_Mail));
			}
			if (url.indexOf("hawks_native/calendar") > -1) {
				tv_title.setText(getResources().getString(R.string.title_calendar));
			}
			if (url.indexOf("complete.php?session") > -1) {
				tv_title.setText("メールアドレスの登録");
			}
			if (url.indexOf("register/change/complete/") > -1) {
				tv_title.setText("メールアドレス登録完了 ");
			}
			if (url.indexOf("register/change/?tguard_id") > -1) {
				tv_title.setText("データ引き継ぎの確認");
			}
			if (url.matches(".*register/provisional/complete.php.*")) {
				tv_title.setText(getResources().getString(R.string.tv_menu_title_Mail));
			}
		}

		if (url.startsWith(Consts.PIA_QR_PATH))
		{
			logo.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.INVISIBLE);
		}
		else if (url.startsWith(Consts.PIA_API_PURCHASE))
		{
			logo.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.INVISIBLE);
		}
		else
		{
			logo.setVisibility(View.GONE);
			tv_title.setVisibility(View.VISIBLE);
		}
	}

	public String encodeUrl(String url){//日本語や半角スペースをエンコード
		if(url == null || url.length() == 0) return url;
		int index = url.indexOf("url="); //特定のパラメータのみエンコード
		if(index == -1) return url;
		index += "url=".length();

		String params = url.substring(index);

		if(params.indexOf("=") != -1){//パラメータに=がある場合URLの途中でも切れるので
			try {
				url = url.substring(0,index) + URLEncoder.encode(params,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Clears WebView history and posts the start page again with the current stored uuid. listURL
	 * is left as it is.
	 */
	public void reloadCalendar()
	{
		wv_calendar.clearHistory();
		Log.e("TAG", "TEST: " + wv_calendar.canGoBack());
		String postData = "uuid=" + PreferenceHelper.getUuid(homeActivity);
		wv_calendar.postUrl(urlCalendar, EncodingUtils.getBytes(postData, "UTF-8"));
	}

	/**
	 * Returns the URL of the current back-forward item rather than WebView.getUrl.
	 */
	public String getUrl()
	{
		WebBackForwardList currentList = wv_calendar.copyBackForwardList();
		return currentList.getCurrentItem().getUrl();
	}

	public String getStrDate(String url)
	{
		return CyWebViewClient.getQueryMap(url).get("date");
	}

	/**
	 * The sign of transitionMonth sets the slide direction used in onPageStarted. The target is
	 * BASE_URL_ + URL_CALENDAR + strDate, posted with the uuid and not pushed onto listURL.
	 */
	public void transitionMonth(int transitionMonth, String strDate)
	{
		setTransition(transitionMonth);
		String url = Consts.BASE_URL_ + Consts.URL_CALENDAR + strDate;
		String postData = "uuid=" + PreferenceHelper.getUuid(homeActivity);
		wv_calendar.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
	}

	private void setTransition(int transation){
		mTransition = transation;
	}

	private void setVisibilityByConnection()
	{
		if (!SystemInfo.isConnectInternet(homeActivity))
		{
			disableView.setVisibility(View.VISIBLE);
		}
		else
		{
			disableView.setVisibility(View.GONE);
		}
	}

	private boolean shouldOverrideUrlLoading2(WebView view, String url)
	{
		return webClientFunc(view, url);
	}

	private boolean webClientFunc(WebView view, String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		String query = uri.getQuery();
		// Switches to the raw query so percent-escapes are still intact when splitting on & and =;
		// each part is then decoded on its own.
		if(query != null && !query.isEmpty()) {
			try {
				query = new URI(url).getRawQuery();
			} catch (URISyntaxException e) {
				return false;
			}
		}
		String fullWebURL = "";
		if(scheme != null && !scheme.isEmpty()) {
			fullWebURL = fullWebURL + scheme + "://";
			if(host != null && !host.isEmpty()) {
				fullWebURL = fullWebURL + host;
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		try {
			String[] queryParams = {};
			if(query != null && query.length() > 0) {
				queryParams = query.split("&");
			}
			for (String queryParam : queryParams) {
				// Only pairs with exactly one "=" are kept; "a=b=c" or "flag" are dropped.
				String[] param = queryParam.split("=");
				if (param.length == 2) {
					params.put(URLDecoder.decode(param[0], "UTF-8"), URLDecoder.decode(param[1], "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {

		}

		String backUrl = params.get("cb");

		// Before bFirstPost is set, QR pages are intercepted. The purchase-confirm page just sets
		// the flag and falls through; any other page is posted with stored tguard id and token,
		// or, if either is missing, the login-check loader is restarted with the URL.
		if (url.startsWith(Consts.PIA_QR_PATH) && !bFirstPost) {
			if (url.startsWith(Consts.PIA_QR_PATH + "ResalePurchaseConfirm.aspx")) {
				bFirstPost = true;
			}
			else
			{
				String emtgId = PreferenceHelper.getTguardId(homeActivity);
				if (emtgId == null || emtgId.isEmpty())
					emtgId = "";
				String mail = PreferenceHelper.getToken(homeActivity);
				if (mail == null || mail.isEmpty())
					mail = "";

				if (!emtgId.isEmpty() && !mail.isEmpty())
				{
					String postData = "emtgid=" + emtgId + "&mail=" + mail;
					view.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					homeActivity.getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET, bundle, mLoginCheckCallback);
				}
				return true;
			}
		}

		// Each custom URL shows the tab bar, switches the pager without animation only when
		// another page is showing, then notifies homeActivity of the tab.
		if (fullWebURL.equals(WEB_URL_SCHEME_HOME))
		{
			homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
			if (homeActivity.getVpHome().getCurrentItem() != 0)
				homeActivity.getVpHome().setCurrentItem(0, false);
			homeActivity.onHomeTabClicked(0);
			return true;
		}
		else if(fullWebURL.equals(WEB_URL_SCHEME_BUY_TICKET))
		{
			homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
			if (homeActivity.getVpHome().getCurrentItem() != 1)
				homeActivity.getVpHome().setCurrentItem(1, false);
			homeActivity.onHomeTabClicked(1);
			return true;
		}
		else if(fullWebURL.equals(WEB_URL_SCHEME_MYTICKET))
		{
			homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
			if (homeActivity.getVpHome().getCurrentItem() != 2)
				homeActivity.getVpHome().setCurrentItem(2, false);
			homeActivity.onHomeTabClicked(2);
			return true;
		}
		else if(fullWebURL.equals(WEB_URL_SCHEME_MENU))
		{
			homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
			if (homeActivity.getVpHome().getCurrentItem() != 3)
				homeActivity.getVpHome().setCurrentItem(3, false);
			homeActivity.onHomeTabClicked(3);
			return true;
		}
		else if (((AbstractBaseActivity) getActivity()).startBrowerIfNeed(url))
		{
			return true;
		}
		return false;
	}

	/**
	 * Bridges the login-check loader to the WebView: mUrl is captured from the bundle in
	 * onCreateLoader and posted in onLoadFinished. restartLoader makes onCreateLoader run for each
	 * request.
	 */
	private LoaderManager.LoaderCallbacks<LoginCheckApiResult> mLoginCheckCallback = new LoaderManager.LoaderCallbacks<LoginCheckApiResult>()
	{
		private String mUrl;
		@Override
		public Loader<LoginCheckApiResult> onCreateLoader(int id, Bundle args)
		{
			mUrl = null;
			if (args != null) {
				mUrl = args.getString("url");
			}
			// Progress is shown and touches blocked until the loader finishes or resets.
			progressbar.setVisibility(View.VISIBLE);
			disableTouchEvent();

			return new CheckLoginApiLoader(homeActivity);
		}

		@Override
		public void onLoadFinished(Loader<LoginCheckApiResult> loader, LoginCheckApiResult data) {
			progressbar.setVisibility(View.GONE);
			enableTouchEvent();

			// Non-empty tguard id and token are saved to preferences. Missing ones are posted as
			// empty values.
			int id = loader.getId();
			String tguardId = data.getTguardId();
			String mail = "";
			if (tguardId != null && !tguardId.isEmpty()) {
				PreferenceHelper.saveTguardId(getActivity(), tguardId);
			} else {
				tguardId = "";
			}

			String token = data.getToken();
			if (token != null && !token.isEmpty()) {
				PreferenceHelper.saveToken(getActivity(), token);
				mail = token;
			}

			// Only the QR loader id triggers the POST of the saved page URL.
			if (id == LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET)
			{
				String postData = "emtgid=" + tguardId + "&mail=" + mail;
				wv_calendar.postUrl(mUrl, EncodingUtils.getBytes(postData, "UTF-8"));
			}

			// Destroying the loader makes the next restartLoader build a fresh one.
			getActivity().getSupportLoaderManager().destroyLoader(id);
		}

		@Override
		public void onLoaderReset(Loader<LoginCheckApiResult> loader)
		{
			progressbar.setVisibility(View.GONE);
			enableTouchEvent();

			try {
				// Exceptions from destroying the loader during reset are ignored.
				homeActivity.getSupportLoaderManager().destroyLoader(loader.getId());
			} catch (Exception e) {
			}
		}
	};
	private static final int LOADER_ID_PAGE = 0;
	/**
	 * Id passed to restartLoader in webClientFunc and checked in onLoadFinished.
	 */
	private static final int LOADER_ID_CHECK_LOGIN_PIA_QR_TICKET = 10;
	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(Uri uri);
	}
}
