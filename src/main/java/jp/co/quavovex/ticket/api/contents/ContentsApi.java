/*
 * Requests the content catalogue with a POST and parses the JSON into ContentsApiResult. The
 * constructor keeps the UUID and an optional list of tour IDs. getParameters builds the form from
 * these plus a fixed device value and an image size taken from the Context, so it needs a valid
 * Context each time it runs.
 */
package jp.co.quavovex.ticket.api.contents;

import android.content.Context;
import android.util.Log;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class ContentsApi extends AbstractApi<ContentsApiResult>
{
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TOUR_IDS = "tour_ids";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_SIZE = "image_size";
    private static final String KEY_BANNER = "banner";

    private static final String VALUE_DEVICE = "android";
    private static final String VALUE_SIZE_XHDPI = "xhdpi";
    private static final String VALUE_SMALL = "small";

    private String mUuid;
    private List<String> mTourIds;

    public ContentsApi(String uuid, List<String> tourIds)
    {
        mUuid = uuid;
        mTourIds = tourIds;

    }
    private void log(String text){
        int max = 1000;
        String spanText;
        for (int i = 0; i <= text.length() / max; i++) {
            int start = i * max;
            int end = (i + 1) * max;
            end = end > text.length() ? text.length() : end;
            spanText = text.substring(start, end);
            Log.e("TAG", spanText);
        }
    }

    @Override
    protected ContentsApiResult parse(String json)
    {
        return ContentsApiResult.fromJSON(json, ContentsApiResult.class);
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
        params.put(KEY_DEVICE, VALUE_DEVICE);
        // Screens at least 360dp wide ask for xhdpi images, and narrower ones ask for small.
        params.put(KEY_SIZE, (SystemInfo.is360dpWidthOrOver(context)) ? VALUE_SIZE_XHDPI : VALUE_SMALL);

        // Joins the IDs with commas and cuts off the trailing one, so ["12","34"] builds "12,34,"
        // and sends "12,34". An empty list builds "", which leaves tour_ids out of the form
        // entirely.
        if (mTourIds != null)
        {
            StringBuilder sb = new StringBuilder("");
            for (String id : mTourIds)
            {
                sb.append(id).append(",");
            }
            String tourIds = sb.toString();
            if (tourIds.length() > 0)
            {
                params.put(KEY_TOUR_IDS, tourIds.substring(0, tourIds.length() - 1));
            }
        }

        // The banner is requested (1) only when no tour IDs were given, whether the list is null
        // or empty. Any tour ID turns it off (0).
        params.put(KEY_BANNER, (mTourIds == null || mTourIds.size() < 1) ? 1 : 0);

        return params;
    }

    @Override
    protected int getApiNameStringId()
    {
        return R.string.api_contents;
    }
}
