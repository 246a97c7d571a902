/*
 * Fetches the face picture through its own signed POST by overriding AbstractApi.request. request
 * signs the stored uuid together with the method, URL and a timestamp, then posts it as a form. It
 * branches on the reply's content type: an image is stored through FacePictureManager, and
 * anything else is parsed as a JSON status. Every path ends in a FacePictureApiResult. The fixed
 * factory results stand for success, connection failure or an exception.
 */
package jp.co.quavovex.ticket.api.facepicture;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.api.EmtgRestfulApi;
import jp.co.quavovex.ticket.file.FacePictureManager;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class FacePictureApi extends AbstractApi<FacePictureApiResult> {

	private static final String HTTP_METHOD = "POST"; // NOI18N.
	private static final String KEY_UUID = "uuid"; // NOI18N.

	private static final String HTTP_ENCODING = "UTF-8";

	private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";

	private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";

	private static final long SEC_MILLIS = 1000;

	private static final int STRETCH_COUNT = 1;

	private static final String USER_AGENT = "User-Agent"; // NOI18N.

	/**
	 * The overriding request never calls getMethod, getApiNameStringId or getParameters; it builds
	 * its method, URL and parameters itself.
	 */
	@Override
	protected CommonHttpClient.Method getMethod() {
		return null;
	}

	@Override
	protected int getApiNameStringId() {
		return 0;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public FacePictureApiResult request(Context context) {
		try {
			String url = getUrl(context);
			long timestamp = System.currentTimeMillis() / SEC_MILLIS;

			Map<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_UUID, PreferenceHelper.getUuid(context));
			// Unlike DistributionPageApi, this signature also covers the HTTP method and URL. The
			// same url value is used for the signature and for the HttpPost.
			String signature = EmtgRestfulApi.createSignature(HTTP_METHOD, url, params, timestamp, HTTP_ENCODING,
					STRETCH_COUNT);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CommonHttpClient.TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(httpParams, CommonHttpClient.TIMEOUT_MILLIS);
			httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY); // 互換性ポリシーを明示的に設定

			HttpPost request = new HttpPost(url);

			List<NameValuePair> entityParams = new ArrayList<NameValuePair>(); // 引数をセットアップ
			// With uuid as the only entry, the field order does not depend on HashMap ordering.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				entityParams.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
			}
			request.setEntity(new UrlEncodedFormEntity(entityParams, HTTP_ENCODING));

			request.addHeader(X_EMTG_SIGNATURE, signature);
			request.addHeader(X_EMTG_TIMESTAMP, String.valueOf(timestamp));
			request.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));
			HttpResponse response = httpClient.execute(request);
			HttpEntity httpEntity = response.getEntity();
			if (isImage(httpEntity)) {
				// The entity is buffered before its content is handed to update. The boolean that
				// update returns picks success or the connection-failed code, so a failed save
				// reports the same code as a network failure.
				boolean result = FacePictureManager.update(context, new BufferedHttpEntity(httpEntity).getContent());
				return result ? FacePictureApiResult.asSucceeded() : FacePictureApiResult.asConnectionFailed();
			} else {
				if (httpEntity != null) {
					FacePictureApiResult result = parse(EntityUtils.toString(httpEntity));
					// A JSON reply is passed through only when it has a non-zero code and a
					// message. Code 0 (STATUS_CODE_FACE_UNKNOWN) or a missing message falls
					// through to connection failed, while code 851 with a message is returned as
					// is.
					if (result != null && (result.getCode() != 0) && (result.getMessage() != null)) {
						return result;
					}
				}
				// Also reached when the reply has no entity at all.
				return FacePictureApiResult.asConnectionFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, from signing to saving, ends here.
		return FacePictureApiResult.asUnexpectedFailed();
	}

	@Override
	protected FacePictureApiResult parse(String response) {
		return FacePictureApiResult.fromJSON(response, FacePictureApiResult.class);
	}

	private boolean isImage(HttpEntity response) {
		if (response != null) {
			ContentType contentType = ContentType.getOrDefault(response);
			String mimeType = contentType.getMimeType();
			// matches tests the whole MIME type, so image/jpeg passes and text/html does not. A
			// null entity counts as not an image.
			if (mimeType.matches("image/.*")) {
				return true;
			}
		}
		return false;
	}

	private String getUrl(Context context) {
		return AppConfig.EMTG_API_DOMAIN + context.getString(R.string.api_face_picture);
	}
}
