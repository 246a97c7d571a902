/*
 * Sends the return-distribute request for one ticket ID in the background and returns its
 * BaseApiResult.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.api.distribute.ReturnDistributeApi;

public class ReturnDistributeApiLoader extends AsyncTaskLoader<BaseApiResult> {

    private String mTicketId;

    public ReturnDistributeApiLoader(Context context, String ticketId) {
        super(context);
        mTicketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // No previous result is reused, so each start repeats the request.
        forceLoad();
    }

    @Override
    public BaseApiResult loadInBackground() {
        return new ReturnDistributeApi(mTicketId).request(getContext());
    }
}
