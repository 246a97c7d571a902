/*
 * Builds a POST login-check request for a known uuid and device id and parses the reply into
 * LoginCheckApiResult. The two-argument constructor leaves mDeviceUpdate at 0 and mAppVersion
 * null. As a result, device_update and app_version are sent only when the four-argument form
 * passes CONST_DEVICE_UPDATE. stamp_check_status is added only when PreferenceHelper says the
 * stamp status changed.
 */
package jp.co.quavovex.ticket.api.logincheck;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public final class LoginCheckApi extends AbstractApi<LoginCheckApiResult> {

	public static final int CONST_DEVICE_UPDATE = 1;
	private static final String KEY_UUID = "uuid";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_DEVICE_UPDATE = "device_update";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_STAMP_CHECK_STATUS = "stamp_check_status";

	private String mUuid;
	private String mAppVersion;
	private int mDeviceUpdate;
	private String mDeviceId;

	public LoginCheckApi(String uuid, String deviceId) {
		mUuid = uuid;
		mDeviceId = deviceId;
	}

	public LoginCheckApi(String uuid, String deviceId, int deviceUpdate,
			String version) {
		mUuid = uuid;
		mDeviceId = deviceId;
		mDeviceUpdate = deviceUpdate;
		mAppVersion = version;
	}

	@Override
	protected LoginCheckApiResult parse(String response) {
		return LoginCheckApiResult.fromJSON(response, LoginCheckApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> requests = new HashMap<String, Object>();
		requests.put(KEY_UUID, mUuid);
		requests.put(KEY_DEVICE_ID, mDeviceId);
		// Any other value, such as 0 or 2, skips both keys. app_version is therefore never sent
		// without device_update.
		if (mDeviceUpdate == CONST_DEVICE_UPDATE) {
			requests.put(KEY_DEVICE_UPDATE, mDeviceUpdate);
			requests.put(KEY_APP_VERSION, mAppVersion);
		}
		if(PreferenceHelper.isStampStatusChanged(context))requests.put(KEY_STAMP_CHECK_STATUS, 
				getStampCheckStatus(context));
		return requests;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_login_check;
	}
	
	/**
	 * Like LoginApi, this request asks AbstractApi to override the cookie.
	 */
	@Override
	protected boolean shouldOverrideCookie() {
		return true;
	}	
}
