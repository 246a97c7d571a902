/*
 * Maps the login reply's uuid, tguard_id and auth_status fields, and names the status codes for
 * the login limit and phone-number changes.
 */
package jp.co.quavovex.ticket.api.login;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class LoginApiResult extends BaseApiResult {
	
	public static final int STATUS_CODE_LOGIN_LIMIT = 842;
	public static final int STATUS_CODE_NUMBER_CHANGE_LIMIT = 843;
	public static final int STATUS_CODE_NUMBER_CHANGE = 844;

	@SerializedName("uuid")
	private String mUuid;

	@SerializedName("tguard_id")
	private String mTguardId;

	@SerializedName("auth_status")
	private int mAuthStatus;

	public String getUuid() {
		return mUuid;
	}

	public String getTguardId() {
		return mTguardId;
	}

	/**
	 * True only when auth_status is exactly 1; a missing field leaves the int at 0, which gives
	 * false.
	 */
	public boolean getDeviceChanged() {
		return mAuthStatus == 1;
	}

}
