/*
 * Builds a POST request carrying a UUID and one ticket ID for exhibition approval. It parses the
 * reply into ExhibitionApprovalApiResult, which maps the reply code to a status.
 */
package jp.co.quavovex.ticket.api.trade;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public class ExhibitionApprovalApi extends AbstractApi<ExhibitionApprovalApiResult> {

    private final static String KEY_UUID = "uuid";
    private final static String KEY_TKID = "tkid";

    private String uuid;
    private String tkid;


    /**
     * The ticket ID comes first and the UUID second, the reverse of the field order and of the log
     * and stamp request constructors, so callers must pass them in this order.
     */
    public ExhibitionApprovalApi(String tkid, String uuid){
        this.tkid = tkid;
        this.uuid = uuid;
    }


    @Override
    protected ExhibitionApprovalApiResult parse(String data) {
        return ExhibitionApprovalApiResult.fromJSON(data, ExhibitionApprovalApiResult.class);
    }


    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_UUID, uuid);
        param.put(KEY_TKID, tkid);
        return param;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_trade_exhibition_approval;
    }
}
