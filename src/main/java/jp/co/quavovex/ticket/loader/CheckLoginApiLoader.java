/*
 * Runs a login check in the background with the stored UUID and the device token that
 * PreferenceHelper returns or registers. When the caller asks for a device update, the update
 * value and app version are sent as well; otherwise the two-argument request is used.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.logincheck.LoginCheckApi;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class CheckLoginApiLoader extends AsyncTaskLoader<LoginCheckApiResult> {

    /**
     * Stays 0, and mAppVersion stays null, when the context-only constructor is used.
     */
    private int mDeviceUpdate;
    private String mAppVersion;

    public CheckLoginApiLoader(Context context) {
        super(context);
    }

    public CheckLoginApiLoader(Context context, int deviceUpdate, String appVersion) {
        super(context);
        mDeviceUpdate = deviceUpdate;
        mAppVersion = appVersion;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public LoginCheckApiResult loadInBackground() {
        // Only an exact match with CONST_DEVICE_UPDATE sends the version data; any other value
        // uses the short form.
        if (mDeviceUpdate == LoginCheckApi.CONST_DEVICE_UPDATE) {
            String uuid = PreferenceHelper.getUuid(getContext());
            String gcmToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(getContext());
            return new LoginCheckApi(uuid, gcmToken, mDeviceUpdate, mAppVersion).request(getContext());
        } else {
            String uuid = PreferenceHelper.getUuid(getContext());
            String gcmToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(getContext());
            return new LoginCheckApi(uuid, gcmToken).request(getContext());
        }
    }
}
