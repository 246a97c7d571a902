/*
 * Builds the POST login request from the id, password, optional phone number and device token, and
 * parses the reply into LoginApiResult. getParameters adds the app version and stamp check status,
 * both read through the context. It adds mode=dev when DebugConfig.CAN_LOGIN_LATTER is set.
 * shouldOverrideCookie returns true, as it does in LoginCheckApi.
 */
package jp.co.quavovex.ticket.api.login;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.DebugConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class LoginApi extends AbstractApi<LoginApiResult> {

	private static final String ID = "id";
	private static final String PASSWORD = "password";
	private static final String DEVICE_ID = "device_id";
	private static final String VERSION = "v";
	private static final String PHONE_NUMBER = "phone_number";
	private static final String STAMP_CHECK_STATUS = "stamp_check_status";
	private static final String MODE = "mode";
	private String mId;
	private String mPassword;
	private String mDeviceToken;
	private String mPhoneNumber;

	public LoginApi(String id, String password, String phoneNumber,
			String deviceToken) {
		mId = id;
		mPassword = password;
		mPhoneNumber = phoneNumber;
		mDeviceToken = deviceToken;
	}

	@Override
	protected LoginApiResult parse(String response) {
		return LoginApiResult.fromJSON(response, LoginApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> requests = new HashMap<String, Object>();
		requests.put(ID, mId);
		requests.put(PASSWORD, mPassword);
		// The value held as the device token goes out under the device_id key.
		requests.put(DEVICE_ID, mDeviceToken);
		requests.put(VERSION, SystemInfo.getAppVersion(context));
		// stamp_check_status is always sent here, whereas LoginCheckApi sends it only when
		// PreferenceHelper reports a change.
		requests.put(STAMP_CHECK_STATUS, getStampCheckStatus(context));
		// phone_number is left out only when null; an empty string is still sent.
		if (mPhoneNumber != null)
			requests.put(PHONE_NUMBER, mPhoneNumber);
		if (DebugConfig.CAN_LOGIN_LATTER)
			requests.put(MODE, "dev");
		return requests;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_login;
	}
	
	@Override
	protected boolean shouldOverrideCookie() {
		return true;
	}	
}
