/*
 * Runs the cancel-distribute request for one session ID on a background thread and returns its
 * BaseApiResult.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.api.distribute.CancelDistributeApi;

public class CancelDistributeApiLoader extends AsyncTaskLoader<BaseApiResult> {

    private String mSessionId;

    public CancelDistributeApiLoader(Context context, String sessionId) {
        super(context);
        mSessionId = sessionId;
    }

    @Override
    protected void onStartLoading() {
        // No earlier result is reused, so every start sends the request again.
        forceLoad();
    }

    @Override
    public BaseApiResult loadInBackground() {
        return new CancelDistributeApi(mSessionId).request(getContext());
    }
}
