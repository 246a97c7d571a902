/*
 * Maps the login-check reply's uuid, tguard_id and token, and sorts the result into expired or
 * logged-out cases.
 */
package jp.co.quavovex.ticket.api.logincheck;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class LoginCheckApiResult extends BaseApiResult {

	@SerializedName("uuid")
	private String mUuid;

	@SerializedName("tguard_id")
	private String mTguardId;
	
	@SerializedName("token")
	private String mToken;

	public String getUuid() {
		return mUuid;
	}

	public String getTguardId() {
		return mTguardId;
	}
	
	public String getToken() {
		return mToken;
	}

	/**
	 * Expired means a failed status that needRetry does not mark for retry.
	 */
	public boolean isExpired(){
		return !getStatus() && !needRetry();
	}

	/**
	 * Codes 804 to 813 inclusive count as logged out. For example, 805 returns true and 814
	 * returns false.
	 */
	public boolean isLoggdOut(){
		switch(getCode()){
		case 804:
		case 805:
		case 806:
		case 807:
		case 808:
		case 809:
		case 810:
		case 811:
		case 812:
		case 813:
			return true;
		default:
			return false;
		}
	}
}
