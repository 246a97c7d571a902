/*
 * Asks through a POST whether this device model is supported, sending Build.MODEL and parsing the
 * reply into ModelCheckApiResult.
 */
package jp.co.quavovex.ticket.api.modelcheck;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class ModelCheckApi extends AbstractApi<ModelCheckApiResult> {

	private static final String KEY_MODEL = "model";

	public ModelCheckApi() {
		super();
	}

	@Override
	protected ModelCheckApiResult parse(String response) {
		return ModelCheckApiResult.fromJSON(response, ModelCheckApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		final Map<String, Object> requests = new HashMap<>();

		// Build.MODEL is read when the request is built, so the constructor takes no arguments.
		requests.put(KEY_MODEL, Build.MODEL);

		return requests;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_model_check;
	}

}
