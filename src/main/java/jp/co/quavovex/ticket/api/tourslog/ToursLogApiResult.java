/*
 * Reply to the tour log request, exposing only the "response_id" string from the JSON body.
 */
package jp.co.quavovex.ticket.api.tourslog;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class ToursLogApiResult extends BaseApiResult {

    @SerializedName("response_id")
    private String mResponseId;

    public String getResponseId() {
        return mResponseId;
    }
}
