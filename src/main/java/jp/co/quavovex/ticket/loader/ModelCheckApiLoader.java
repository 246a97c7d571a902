/*
 * Runs the parameterless model check request in the background and returns its result.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.modelcheck.ModelCheckApi;
import jp.co.quavovex.ticket.api.modelcheck.ModelCheckApiResult;

public class ModelCheckApiLoader extends AsyncTaskLoader<ModelCheckApiResult> {

    public ModelCheckApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Every start sends a new check.
        forceLoad();
    }

    @Override
    public ModelCheckApiResult loadInBackground() {
        return new ModelCheckApi().request(getContext());
    }
}
