/*
 * Loads a device-change page response as a String in the background, passing the stored ID and
 * page type to the static DeviceChangePageApi.request.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.devicechange.DeviceChangePageApi;

public class DeviceChangePageApiLoader extends AsyncTaskLoader<String> {
    private String mTguardId;
    private DeviceChangePageApi.Type mType;

    public DeviceChangePageApiLoader(Context context, String tguardId, DeviceChangePageApi.Type type) {
        super(context);
        mTguardId = tguardId;
        mType = type;
    }

    @Override
    protected void onStartLoading() {
        // Each start runs the request again; no previous String is kept.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        return DeviceChangePageApi.request(getContext(), mTguardId, mType);
    }
}
