/*
 * Builds a POST request that reports a tour guide log made of a request ID, ticket IDs and an
 * error code, and parses the reply into ToursLogApiResult. Unlike the stamp request, it takes the
 * ticket IDs already joined into one string and sends them exactly as passed.
 */
package jp.co.quavovex.ticket.api.tourslog;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class ToursLogApi extends AbstractApi<ToursLogApiResult> {

    private final static String KEY_REQUEST_ID = "request_id";
    private final static String KEY_TKIDS = "tkids";
    private final static String KEY_ERROR_CODE = "error_code";
    private String mRequestId;
    private String mTkids;
    private String mErrorCode;

    /**
     * ツアーガイドのログを送信するAPIを取得する
     *
     * @param requestId リクエストID
     * @param tkids     チケットID
     * @param errorCode エラーコード
     */
    public ToursLogApi(String requestId, String tkids, String errorCode) {
        mRequestId = requestId;
        mTkids = tkids;
        mErrorCode = errorCode;
    }

    @Override
    protected ToursLogApiResult parse(String data) {
        return ToursLogApiResult.fromJSON(data, ToursLogApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        // All three values go in unchanged, including nulls. No joining or encoding happens here,
        // so the caller decides the format of tkids.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(KEY_REQUEST_ID, mRequestId);
        parameters.put(KEY_TKIDS, mTkids);
        parameters.put(KEY_ERROR_CODE, mErrorCode);
        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_tours_log;
    }
}
