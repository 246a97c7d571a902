/*
 * Sends one tours-log request built from a request id, a ticket id string and an error code on a
 * background thread, and hands the ToursLogApiResult unchanged to the loader's callbacks.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.tourslog.ToursLogApi;
import jp.co.quavovex.ticket.api.tourslog.ToursLogApiResult;

public class ToursLogApiLoader extends AsyncTaskLoader<ToursLogApiResult> {

    private String mRequestId;
    private String mTkids;
    private String mErrorCode;

    public ToursLogApiLoader(Context context, String requestId, String tkids, String errorCode) {
        super(context);
        mRequestId = requestId;
        mTkids = tkids;
        mErrorCode = errorCode;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start triggers a fresh request.
        forceLoad();
    }

    @Override
    public ToursLogApiResult loadInBackground() {
        return new ToursLogApi(mRequestId, mTkids, mErrorCode).request(getContext());
    }
}
