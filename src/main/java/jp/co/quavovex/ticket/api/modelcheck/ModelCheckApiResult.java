/*
 * Reads support_status and treats every value except 1 as supported, including 0 when the field is
 * absent.
 */
package jp.co.quavovex.ticket.api.modelcheck;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class ModelCheckApiResult extends BaseApiResult {

	@SerializedName("support_status")
	private int mSupportStatus;
	
	private static final int SUPPORT_STATUS_UNSUPPORTED = 1;

	public boolean isSupported() {
		return mSupportStatus != SUPPORT_STATUS_UNSUPPORTED;
	}
}
