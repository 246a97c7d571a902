/*
 * Loads a distribution page response as a String for one order number and ticket ID in the
 * background.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.distribute.DistributionPageApi;

public class DistributionPageApiLoader extends AsyncTaskLoader<String> {
    private String mOrderNo;
    private String mTicketId;

    public DistributionPageApiLoader(Context context, String orderNo, String ticketId) {
        super(context);
        mOrderNo = orderNo;
        mTicketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // No earlier response is reused, so each start fetches again.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        return DistributionPageApi.request(getContext(), mOrderNo, mTicketId);
    }
}
