/*
 * Holds the reply to the log upload. The server lists the ticket IDs to resend as single strings
 * joined by hyphens, and this class splits them into arrays when asked.
 */
package jp.co.quavovex.ticket.api.sendlogs;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class SendLogsApiResult extends BaseApiResult {

    @SerializedName("resend_consumed_tkids")
    private String mResendConsumedIds;

    @SerializedName("resend_received_tkids")
    private String mResendReceivedIds;

    public boolean hasResendId() {
        return !TextUtils.isEmpty(mResendConsumedIds) || !TextUtils.isEmpty(mResendReceivedIds);
    }

    /**
     * Returns null, not an empty array, when the field is absent or empty. For example, "12-34"
     * gives ["12","34"].
     */
    public String[] getFailedConsumedIds() {
        return TextUtils.isEmpty(mResendConsumedIds) ? null : mResendConsumedIds.split("-");
    }

    /**
     * Reads "resend_received_tkids" with the same null and splitting rules as the consumed IDs.
     */
    public String[] getFailedViewedIds() {
        return TextUtils.isEmpty(mResendReceivedIds) ? null : mResendReceivedIds.split("-");
    }
}
