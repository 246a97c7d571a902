/*
 * Sends an exhibition approval for one ticket in the background. The UUID is read from preferences
 * when the load runs, not when the loader is built.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalApi;
import jp.co.quavovex.ticket.api.trade.ExhibitionApprovalApiResult;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * Executes the ExhibitionApprovalApi.
 */
public class ExhibitionApprovalApiLoader extends AsyncTaskLoader<ExhibitionApprovalApiResult> {
    private String ticketId;

    public ExhibitionApprovalApiLoader(Context context, String ticketId) {
        super(context);
        this.ticketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // Every start sends the approval again, because no earlier result is reused.
        forceLoad();
    }

    @Override
    public ExhibitionApprovalApiResult loadInBackground() {
        Context context = getContext();
        String uuid = PreferenceHelper.getUuid(context);
        return new ExhibitionApprovalApi(ticketId, uuid).request(context);
    }
}
