/*
 * Gson-mapped reply for the distribution calls. The JSON "body" object is held in Body, and the
 * getters read message, tkid and sessionId out of it. Each getter returns null when the reply
 * carried no body, for example an error reply.
 */
package jp.co.quavovex.ticket.api.distribute;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class DistributeApiResult extends BaseApiResult {
	@SerializedName("body")
	private Body mBody;

	public String getShareMessage() {
		return (mBody == null) ? null : mBody.mMessage;
	}

	public String getDistributeSessionId() {
		return (mBody == null) ? null : mBody.mSessionId;
	}

	public String getTicketId() {
		return (mBody == null) ? null : mBody.mTicketId;
	}

	/**
	 * ログアウト状態？
	 * 
	 * @return true: ログアウトしている
	 */
	public boolean isLoggdOut() {
		// STATUS_CODE_NOT_LOGIN is inherited from BaseApiResult. Any other code, including
		// success, gives false.
		return getCode() == STATUS_CODE_NOT_LOGIN;
	}

	@Override
	public String toString() {
		return "DistributeApiResult [" + "mBody=" + mBody + "]";
	}

	private class Body {

		@SerializedName("message")
		String mMessage;

		@SerializedName("tkid")
		String mTicketId;

		@SerializedName("sessionId")
		String mSessionId;

		@Override
		public String toString() {
			return "Body [" + "mMessage=" + mMessage + ", mTicketId=" + mTicketId + ", mSessionId=" + mSessionId
					+ "]";
		}

	}

}
