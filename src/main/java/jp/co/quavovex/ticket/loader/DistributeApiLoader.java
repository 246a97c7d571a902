/*
 * Runs a distribute request of the given type with its query string in the background and returns
 * the DistributeApiResult.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.api.distribute.DistributeApiResult;

public class DistributeApiLoader extends AsyncTaskLoader<DistributeApiResult> {
    private DistributeApi.Type mApiType;
    private String mApiQuery;

    public DistributeApiLoader(Context context, DistributeApi.Type apiType, String apiQuery) {
        super(context);
        mApiType = apiType;
        mApiQuery = apiQuery;
    }

    @Override
    protected void onStartLoading() {
        // Every start triggers a new request, because the loader keeps no result between starts.
        forceLoad();
    }

    @Override
    public DistributeApiResult loadInBackground() {
        return new DistributeApi(mApiType, mApiQuery).request(getContext());
    }
}
