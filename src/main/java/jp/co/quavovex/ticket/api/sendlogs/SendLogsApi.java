/*
 * Builds a POST request that reports used-ticket logs and viewed-ticket logs for one UUID, and
 * parses the reply into SendLogsApiResult. The constructor only stores references to the two lists
 * and does not copy them. getParameters reads them when it runs, so any change made to the lists
 * before then is what gets sent.
 */
package jp.co.quavovex.ticket.api.sendlogs;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;

public final class SendLogsApi extends AbstractApi<SendLogsApiResult> {

    private final static String KEY_UUID = "uuid";
    private final static String KEY_DATA = "data";

    /**
     * These are keys of the JSON object carried inside the "data" parameter, not top-level request
     * parameters.
     */
    private final static String KEY_JSON_CONSUMES = "consumes";
    private final static String KEY_JSON_VIEWS = "views";


    private String mUuid;
    private List<UsedTicketInfoTable.Consume> mConsumes;
    private List<ViewedTicketInfoTable.Viewed> mViews;

    /**
     * 使用したチケット、閲覧したチケットログを送信するAPIを取得する
     *
     * @param uuid     UUID
     * @param consumes 使用したチケットログ
     * @param views    閲覧したチケットログ
     */
    public SendLogsApi(String uuid
            , List<UsedTicketInfoTable.Consume> consumes
            , List<ViewedTicketInfoTable.Viewed> views) {
        mUuid = uuid;
        mConsumes = consumes;
        mViews = views;
    }

    @Override
    protected SendLogsApiResult parse(String data) {
        return SendLogsApiResult.fromJSON(data, SendLogsApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        Map<String, Object> parameters = new HashMap<String, Object>();

        // Both log lists go into one map that Gson turns into a JSON object string such as
        // {"consumes":[...],"views":[...]}. The server therefore receives the two lists together
        // as a single "data" value, next to the plain "uuid" value.
        Map<String, Object> jsonObject = new HashMap<String, Object>();
        jsonObject.put(KEY_JSON_CONSUMES, mConsumes);
        jsonObject.put(KEY_JSON_VIEWS, mViews);

        parameters.put(KEY_UUID, mUuid);
        parameters.put(KEY_DATA, new Gson().toJson(jsonObject));

        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_send_logs;
    }
}
