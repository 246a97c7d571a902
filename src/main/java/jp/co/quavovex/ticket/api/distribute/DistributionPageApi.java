/*
 * Sends a signed form POST to the web distribution address and returns the raw response text.
 * request collects order_no, the stored tid and an optional tkid, and signs them with a single
 * timestamp. It then sets up a fresh Apache HttpClient with timeouts, cookie policy and optional
 * basic auth from resources. Finally it posts the fields in key order with signature, timestamp
 * and user-agent headers. Any failure is swallowed and reported as null.
 */
package jp.co.quavovex.ticket.api.distribute;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.api.EmtgRestfulApi;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

public final class DistributionPageApi {
	/**
	 * Holds static helpers only, and the private constructor stops instantiation.
	 */
	private DistributionPageApi() {
	}

	private static final String HTTP_PARAM_ORDER_NO = "order_no";

	private static final String HTTP_PARAM_TID = "tid";

	private static final String HTTP_PARAM_TKID = "tkid";

	private static final String HTTP_ENCODING = "UTF-8";

	private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";

	private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";

	private static final long SEC_MILLIS = 1000L;

	private static final int STRETCH_COUNT = 1001;

	private static final String USER_AGENT = "User-Agent"; // NOI18N.

	/**
	 * リクエストを送る
	 */
	public static String request(Context context, String orderNo, String tkid) {
		try {
			// Whole seconds since the epoch, truncated: 1,234,567 ms gives 1,234. The same value
			// goes into both the signature and the timestamp header.
			long timestamp = System.currentTimeMillis() / SEC_MILLIS;

			Map<String, Object> params = new HashMap<String, Object>();
			params.put(HTTP_PARAM_ORDER_NO, orderNo);
			params.put(HTTP_PARAM_TID, PreferenceHelper.getTguardId(context));
			// A null or empty tkid is left out entirely, so it is absent from both the signed set
			// and the form body.
			if (!TextUtils.isEmpty(tkid)) {
				params.put(HTTP_PARAM_TKID, tkid);
			}
			String signature = EmtgRestfulApi.createEasySignature(params, timestamp, HTTP_ENCODING, STRETCH_COUNT);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY); // 互換性ポリシーを明示的に設定

			// basic認証対応
			if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals("")) {
				AuthScope authScope = new AuthScope(TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host),
						TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));
				UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(
						TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
						TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
				httpClient.getCredentialsProvider().setCredentials(authScope, usernamePasswordCredentials);

			}

			HttpPost request = new HttpPost(getUrl(context));

			List<NameValuePair> entityParams = new ArrayList<NameValuePair>(); // 引数をセットアップ
			// TreeMap orders the form fields by key, so with all three present the body is
			// order_no, tid, tkid. A null value such as a null orderNo makes toString throw, and
			// the catch turns that into a null return.
			SortedMap<String, Object> sortedParams = new TreeMap<String, Object>(params); // 辞書順ソートするためTreeMapにわける
			for (Map.Entry<String, Object> param : sortedParams.entrySet()) {
				entityParams.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
			}
			request.setEntity(new UrlEncodedFormEntity(entityParams, HTTP_ENCODING));

			request.addHeader(X_EMTG_SIGNATURE, signature);
			request.addHeader(X_EMTG_TIMESTAMP, String.valueOf(timestamp));
			request.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));

			HttpResponse response = httpClient.execute(request);

			// The body is returned whatever the HTTP status, so an error page also comes back as
			// text.
			return EntityUtils.toString(response.getEntity());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null means an exception was thrown at some step, anywhere from signing to reading the
		// body.
		return null;
	}

	public static String getUrl(Context context) {
		return AppConfig.EMTG_API_DOMAIN_HTTP + context.getString(R.string.api_web_distribute);
	}
}
