/*
 * Builds a POST request that asks for stamp data for a UUID and a list of ticket IDs, and parses
 * the reply into StampInfoApiResult. The ID list is sent as one comma-separated string.
 */
package jp.co.quavovex.ticket.api.stampinfo;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class StampInfoApi extends AbstractApi<StampInfoApiResult> {

    private final static String KEY_UUID = "uuid";
    private final static String KEY_TKIDS = "tkids";

    private String mUuid;
    private List<String> mTkids;

    /**
     * スタンプ情報を取得するAPIを取得する
     */
    public StampInfoApi(String uuid, List<String> tkids) {
        mUuid = uuid;
        mTkids = tkids;
    }

    @Override
    protected StampInfoApiResult parse(String data) {
        return StampInfoApiResult.fromJSON(data, StampInfoApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_UUID, mUuid);
        // Starts as an empty string, so a null or empty list still sends the "tkids" key with an
        // empty value rather than leaving it out.
        String ids = "";
        if (mTkids != null) {
            final int size = mTkids.size();
            for (int i = 0; i < size; i++) {
                // Appends a comma after every ID but the last. For ["a","b","c"] the loop builds
                // "a,", then "a,b,", then "a,b,c".
                ids = (i < size - 1) ? ids + mTkids.get(i) + "," : ids + mTkids.get(i);
            }
        }
        param.put(KEY_TKIDS, ids);

        return param;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_stampinfo;
    }
}
