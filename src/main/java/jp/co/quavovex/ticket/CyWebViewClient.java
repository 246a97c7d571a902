/*
 * Routes page navigation inside the app's WebView. Custom-scheme links become form POSTs to server
 * endpoints built from Consts. Certain query markers on API-host links trigger POSTs that carry
 * the stored uuid or the device registration id. Other links may be re-encoded, or reloaded with
 * extra headers. Host checks compare against the domains TicketApplication writes into Consts at
 * startup, so those must be set before any navigation. Load errors record the failing URL in a
 * static field, show an alert that restarts the hosting MenuActivity, and swap the page for a
 * bundled asset.
 */
package jp.co.quavovex.ticket;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class CyWebViewClient extends WebViewClient {

	/**
	 * The constructor casts its argument, so the client must be built with a MenuActivity; any
	 * other Activity throws ClassCastException.
	 */
	private MenuActivity mActivity;
	/**
	 * Static, so every client instance shares it; onReceivedError sets it, and onPageStarted
	 * clears it when that same URL starts loading again.
	 */
	private static String mFailedUrl;
	/**
	 * Holds the URL parsed by the most recent shouldOverrideUrlLoading call.
	 */
	private Uri mUri = null;

	public CyWebViewClient(Activity activity) {
		mActivity = (MenuActivity)activity;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView _view, HttpAuthHandler _handler, String _host, String _realm) {
		// Credentials from resources are offered only to hosts that match the API domains; other
		// hosts get the default handling.
		if (!isApiHost(Uri.parse("https://" + _host))) {
			super.onReceivedHttpAuthRequest(_view, _handler, _host, _realm);
			return;
		}
		// An empty user string means no credentials are configured; the handler is then neither
		// given credentials nor cancelled.
		if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals("")) {
			_handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Returning true below stops the WebView from loading the URL itself; returning false lets
		// it load normally.
		mUri = Uri.parse(url);
		if (mUri == null) {
			return false;
		}
		// mailto
		if (url.startsWith("mailto:")) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			mActivity.startActivity(intent);
			return true;
		}

		// scheme
		if (mUri.getScheme().equals("hawksticketapp")) {

			// Every custom-scheme branch posts to a path appended to BASE_URL_.
			final String host = String.valueOf(Consts.BASE_URL_);

			if (mUri.getHost().equals("passcode")) {
				// passcode (an empty path falls through to the checks below)
				String path = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";
				if(!path.equals("")){

					String passcode = null;
					String deviceSession = null;

					String[] paths =  path.split("/", 0);
					if (paths != null && paths.length == 2) {
						deviceSession = paths[0];
						passcode = paths[1];
					} else if (paths.length == 1) {
						deviceSession = paths[0];
					}

					// Caching is turned off before each POST so the response is fetched fresh.
					view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					String suffix = host + Consts.PROVISIONAL_URL;

					String regId = mActivity.getRegistrationId(mActivity);
					String authString = "device_id=" + regId + "&passcode=" + passcode + "&session=" + deviceSession + "&v=" + Utils.getVersionName(this.mActivity);

					byte[] post = EncodingUtils.getBytes(authString, "UTF-8");
					view.postUrl(suffix, post);
					return true;
				}

			} else if(mUri.getHost().equals("regist")) {
				String path = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";

				// A non-empty path is stored as the uuid in both preferences and Consts before the
				// POST; an empty path still posts, with an empty uuid.
				if (!path.equals("")) {
					PreferenceHelper.saveUuid(mActivity, path);
					Consts.setUuid(path);
				}

				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				String suffix = host + Consts.REGISTER_URL;

				String v = Utils.getVersionName(this.mActivity);
				String regId = mActivity.getRegistrationId(mActivity);

				String authString = "v=" + v + "&uuid=" + path + "&device_id=" + regId;
				byte[] post = EncodingUtils.getBytes(authString, "UTF-8");
				view.postUrl(suffix, post);
				return true;

			} else if(mUri.getHost().equals("data_takeover")) {
				String path = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";

				if (!path.equals("")) {
					PreferenceHelper.saveUuid(mActivity, path);
					Consts.setUuid(path);
				}

				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				String suffix = host + Consts.DATA_TAKEOVER_URL;

				String v = Utils.getVersionName(this.mActivity);
				String regId = mActivity.getRegistrationId(mActivity);

				// Same steps as regist, but posts to the data-takeover endpoint and adds update=1.
				String authString = "v=" + v + "&uuid=" + path + "&device_id=" + regId + "&update=1";
				byte[] post = EncodingUtils.getBytes(authString, "UTF-8");
				view.postUrl(suffix, post);
				return true;
			} else {
				// Unknown hosts of the custom scheme are swallowed and nothing loads.
				return true;
			}
		}

		// Matches logout=1 anywhere in the URL; clearing the cache does not stop the checks that
		// follow.
		if (url.indexOf("logout=1") > -1) {
			view.clearCache(true);
		}

		// The markers are substring matches on "?", so they are seen only as the first query
		// parameter. _nb_ opens the URL externally for any host, while _post_, _regist_ and
		// calendar apply only to API hosts.
		if (url.startsWith("http")) {
			if (url.indexOf("?_nb_=1") > -1) {
				// external browser
				Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
				mActivity.startActivity(intent);
				return true;
			} else if (url.indexOf("?_post_=1") > -1 && isApiHost(mUri)) {
				String uuid = PreferenceHelper.getUuid(mActivity);
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				String postString= "uuid=" + uuid;
				byte[] postByteArray = EncodingUtils.getBytes(postString, "UTF-8");
				view.postUrl(url, postByteArray);
				return true;
			} else if (url.indexOf("?_regist_=1") > -1 && isApiHost(mUri)) {
				String regId = mActivity.getRegistrationId(mActivity);
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				String postString= "device_id=" + regId + "&v=" + Utils.getVersionName(this.mActivity);
				byte[] postByteArray = EncodingUtils.getBytes(postString, "UTF-8");
				view.postUrl(url, postByteArray);
				return true;
			}

			// Any API-host URL containing "calendar" anywhere is posted with the device id and
			// version.
			if (url.indexOf("calendar") > -1 && isApiHost(mUri)) {
				String regId = mActivity.getRegistrationId(mActivity);
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				String postString= "device_id=" + regId + "&v=" + Utils.getVersionName(this.mActivity);
				byte[] postByteArray = EncodingUtils.getBytes(postString, "UTF-8");
				view.postUrl(url, postByteArray);
				return true;
			}
		}

		// The parse serves only as a validity check: if URI.create rejects the URL, it is reloaded
		// after encodeUrl re-encodes its url= parameter.
		try {
			URLEncodedUtils.parse(URI.create(url), "UTF-8");
		} catch(IllegalArgumentException e) {
			view.loadUrl(encodeUrl(url));
			return true;
		}

		// When extra headers exist, the client loads the URL itself so the headers are attached.
		Map<String, String> headers = Consts.getExtraHeaders();
		if (headers != null && headers.size() > 0) {
			view.loadUrl(url, headers);
			return true;
		}

		return false;
	}

	/**
	 * Compares case-insensitively against the hosts of both API domains and the base URL; an unset
	 * domain yields null, which never matches.
	 */
	private static boolean isApiHost(Uri uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(hostOf(Consts.mApiDomain))
				|| host.equalsIgnoreCase(hostOf(Consts.mApiDomainHttp))
				|| host.equalsIgnoreCase(hostOf(Consts.BASE_URL_));
	}

	private static String hostOf(String url) {
		if (url == null) {
			return null;
		}
		return Uri.parse(url).getHost();
	}

	/**
	 * url encoder 関数
	 * url= 以降に = を含む場合、その部分をURLエンコードする
	 * @param url
	 * @return url
	 */
	public String encodeUrl(String url){

		// Example: a?url=b?c=1 becomes a?url=b%3Fc%3D1. The value after url= is encoded only when
		// it contains '='; otherwise the URL is returned unchanged.
		if(url==null||url.length()==0)
			return url;

		final String param = "url=";
		int index = url.indexOf(param);

		if(index != -1){
			String url2encode = url.substring(index + param.length());

			int eqIndex = url2encode.indexOf("=");
			if(eqIndex != -1){
				try {
					String encodedUrl = URLEncoder.encode(url2encode, "utf-8");
					url = url.substring(0, index + param.length()) + encodedUrl;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return url;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		if (url.equals(mFailedUrl)){
			mFailedUrl = null;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Both alerts restart the activity by finishing it and starting its own intent. The
		// bundled index.html loads at once, without waiting for the dialog.
		mFailedUrl = failingUrl;

		if (errorCode == ERROR_TIMEOUT){
			mActivity.showAlert(R.string.alert_message_network_timeout, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
					mActivity.startActivity(mActivity.getIntent());
				}
			});
		} else {
			mActivity.showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
					mActivity.startActivity(mActivity.getIntent());
				}
			});
		}
		view.loadUrl("file:///android_asset/index.html");
	}

	/**
	 * Collects only parameter names, sorted and without duplicates: a=1&b&a=2 gives [a, b], and a
	 * bare "=" splits to an empty array and is skipped.
	 */
	public TreeSet<String> getQuerySet(String query) {
		String[] querys= query.split("&");
		TreeSet<String> queryMap = new TreeSet<String>();

		for (String q : querys) {
			String[] qs = q.split("=");
			if (qs.length > 0) {
				queryMap.add(qs[0]);
			}
		}

		return queryMap;
	}

	/**
	 * Each pair must have a value, since qs[1] is read without a check. Later duplicates overwrite
	 * earlier ones, and a=b=c keeps only b.
	 */
	public static Map<String, String> getQueryMap(String query) {
		String[] querys= query.split("&");
		Map<String, String> queryMap = new HashMap<String, String>();

		for (String q : querys) {
			String[] qs = q.split("=");
			queryMap.put(qs[0], qs[1]);
		}

		return queryMap;
	}
}
