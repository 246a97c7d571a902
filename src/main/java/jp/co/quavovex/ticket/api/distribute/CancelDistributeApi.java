/*
 * Describes a POST call that cancels a distribution session. The session ID given at construction
 * is sent as session_id, and the reply is read as a plain BaseApiResult.
 */
package jp.co.quavovex.ticket.api.distribute;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class CancelDistributeApi extends AbstractApi<BaseApiResult> {
	private static final String KEY_SESSION_ID = "session_id";

	/**
	 * Stored unchanged, so a null ID goes into the parameter map as a null value.
	 */
	private String mSessionId;

	public CancelDistributeApi(String sessionId) {
		mSessionId = sessionId;
	}

	@Override
	protected BaseApiResult parse(String result) {
		// Only the common status fields are read, because this reply has no body fields mapped.
		return BaseApiResult.fromJSON(result, BaseApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_SESSION_ID, mSessionId);
		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_cancel_distribution;
	}
}
