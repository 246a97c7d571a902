/*
 * Sends a stamp check as a POST request and parses the reply into CheckStampApiResult. The
 * constructor stores five values, and getParameters turns them into a form map. getMethod fixes
 * the verb as POST, parse hands the JSON to the result type's fromJSON, and getApiNameStringId
 * names the call with a string resource.
 */
package jp.co.quavovex.ticket.api.checkstamp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class CheckStampApi extends AbstractApi<CheckStampApiResult>
{
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TKID = "tkid";
    private static final String KEY_POINTES = "stamp_pins_axis";
    private static final String KEY_CHECK_STAMP_FLG = "check_stamp_flg";
    private static final String KEY_STSMP_PINS_AXIS_PASSCODE = "stamp_pins_axis_passcode";
    private String mUuid;
    /**
     * Raw point entries typed as Object, so whatever the caller stored is placed into the
     * parameters unchanged.
     */
    private ArrayList<Object> mPoints;
    private String mTkid;
    private String mPasscode;
    private String mCheckStampFlg;

    public CheckStampApi(String uuid, String tkid, ArrayList<Object> points, String passcode, String checkStampFlg)
    {
        mUuid = uuid;
        mTkid = tkid;
        mPoints = points;
        mPasscode = passcode;
        mCheckStampFlg = checkStampFlg;
    }

    @Override
    protected CheckStampApiResult parse(String json)
    {
        return CheckStampApiResult.fromJSON(json, CheckStampApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod()
    {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context)
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put(KEY_UUID, mUuid);
        params.put(KEY_TKID, mTkid);
        params.put(KEY_STSMP_PINS_AXIS_PASSCODE, mPasscode);
        // A null or empty points list is sent as an empty string under the same key, so the key is
        // always present. A non-empty list goes in as the list object itself.
        if(mPoints != null && mPoints.size() > 0) {
            params.put(KEY_POINTES, mPoints);
        } else {
            params.put(KEY_POINTES, "");
        }
        params.put(KEY_CHECK_STAMP_FLG, mCheckStampFlg);
        return params;
    }

    @Override
    protected int getApiNameStringId()
    {
        return R.string.check_stamp_points;
    }
}
