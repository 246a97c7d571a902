/*
 * Sends a POST logout request carrying only the given uuid and parses the reply into
 * LogoutApiResult, which overrides the retry rule.
 */
package jp.co.quavovex.ticket.api.logout;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class LogoutApi extends AbstractApi<LogoutApiResult> {

	private static final String KEY_UUID = "uuid";
	private String mUuid;
	
	public LogoutApi(String uuid){
		super();	
		mUuid = uuid;
	}
	
	@Override
	protected LogoutApiResult parse(String response) {
		return LogoutApiResult.fromJSON(response, LogoutApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> requests = new HashMap<String, Object>();
		
		// A null uuid is still put into the map under the uuid key.
		requests.put(KEY_UUID, mUuid);
		return requests;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_logout;
	}
}
