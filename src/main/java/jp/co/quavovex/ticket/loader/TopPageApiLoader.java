/*
 * Loads a string off the main thread by calling TopPageApi.request with the loader's context;
 * every start forces a fresh load, so no earlier result is reused.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.TopPageApi;

/**
 * Delivers the top page string.
 */
public class TopPageApiLoader extends AsyncTaskLoader<String> {

    public TopPageApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        return TopPageApi.request(getContext());
    }
}
