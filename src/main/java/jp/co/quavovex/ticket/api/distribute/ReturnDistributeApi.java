package jp.co.quavovex.ticket.api.distribute;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * Sends a ticket back from distribution using its ticket id and the device tid.
 */
public final class ReturnDistributeApi extends AbstractApi<BaseApiResult> {
	private static final String KEY_TKID = "tkid";
	private static final String KEY_TID = "tid";

	private String mTicketId;

	/**
	 * @param ticketId
	 *            チケットのID
	 */
	public ReturnDistributeApi(String ticketId) {
		mTicketId = ticketId;
	}

	@Override
	protected BaseApiResult parse(String result) {
		return BaseApiResult.fromJSON(result, BaseApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_TID, PreferenceHelper.getTguardId(context));
		// The ticket id is sent as given; a null id is not checked here.
		params.put(KEY_TKID, mTicketId);
		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_return_distribution;
	}
}
