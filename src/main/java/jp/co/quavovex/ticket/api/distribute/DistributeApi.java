/*
 * Builds a POST request whose variant is picked by Type. The Type selects the API name resource
 * and decides whether the stored uuid and tid are sent. The other parameters come from a query
 * string supplied by the caller, and the reply is parsed into DistributeApiResult.
 */
package jp.co.quavovex.ticket.api.distribute;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public final class DistributeApi extends AbstractApi<DistributeApiResult> {
	private static final String KEY_UUID = "uuid";
	private static final String KEY_TID = "tid";

	private Type mType;
	private String mQuery;

	/**
	 * @param type
	 * @param query
	 *            クエリー形式のパラメーター <example> sessionId=123456789&ticketId=987654321 </example>
	 */
	public DistributeApi(Type type, String query) {
		mType = type;
		mQuery = query;
	}

	@Override
	protected DistributeApiResult parse(String result) {
		return DistributeApiResult.fromJSON(result, DistributeApiResult.class);
	}

	@Override
	protected int getApiNameStringId() {
		switch (mType) {
		case DISTRIBUTE:
			return R.string.api_distribute;
		case TRANSFER:
			return R.string.api_transfer;
		case RECEIVE:
			return R.string.api_receive_distribution;
		}
		// Reached only if a Type constant is added without a case above. A null type throws at the
		// switch before this line.
		return 0;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (mType.mRequiredUuid) {
			params.put(KEY_UUID, PreferenceHelper.getUuid(context));
		}
		if (mType.mRequiredTid) {
			params.put(KEY_TID, PreferenceHelper.getTguardId(context));
		}
		// クエリーで渡されたパラメーターを追加
		if (!TextUtils.isEmpty(mQuery)) {
			String[] tokens = mQuery.split("&");
			for (String token : tokens) {
				String[] keyAndValue = token.split("=");
				if (keyAndValue.length == 2) {
					params.put(keyAndValue[0], keyAndValue[1]);
				}
			}
		}
		return params;
	}

	/**
	 * 招待・受け取りのリクエスト タイプ
	 */
	public enum Type {
		/**
		 * Every type sends uuid, and only RECEIVE also sends tid.
		 */
		DISTRIBUTE(true, false), TRANSFER(true, false), RECEIVE(true, true);

		private boolean mRequiredUuid;
		private boolean mRequiredTid;

		private Type(boolean requiredUuid, boolean requiredTid) {
			mRequiredUuid = requiredUuid;
			mRequiredTid = requiredTid;
		}
	}
}
