/*
 * Retries only replies whose code equals STATUS_CODE_ERROR.
 */
package jp.co.quavovex.ticket.api.logout;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class LogoutApiResult extends BaseApiResult {

	@Override
	public boolean needRetry() {
		return getCode() == STATUS_CODE_ERROR;
	}

}
