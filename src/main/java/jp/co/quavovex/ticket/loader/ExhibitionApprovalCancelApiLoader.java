/*
 * Sends the cancellation of an exhibition approval for one ticket in the background. The UUID is
 * read from preferences at load time and sent with the ticket ID.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalCancelApi;
import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalCancelApiResult;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * Executes the ExhibitionApprovalCancelApi.
 */
public class ExhibitionApprovalCancelApiLoader extends AsyncTaskLoader<ExhibitionApprovalCancelApiResult> {
    private String ticketId;

    public ExhibitionApprovalCancelApiLoader(Context context, String ticketId) {
        super(context);
        this.ticketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // Each start re-sends the cancel request, because the loader holds no earlier result.
        forceLoad();
    }

    @Override
    public ExhibitionApprovalCancelApiResult loadInBackground() {
        Context context = getContext();
        String uuid = PreferenceHelper.getUuid(context);
        return new ExhibitionApprovalCancelApi(ticketId, uuid).request(context);
    }
}
