/*
 * Logs in in the background with the ID, password and phone number from the caller, plus the
 * device token that PreferenceHelper returns or registers.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.login.LoginApi;
import jp.co.quavovex.ticket.api.login.LoginApiResult;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class LoginApiLoader extends AsyncTaskLoader<LoginApiResult> {

    private String mId;
    private String mPassword;
    private String mPhoneNumber;

    public LoginApiLoader(Context context, String id, String password, String phoneNumber) {
        super(context);
        mId = id;
        mPassword = password;
        mPhoneNumber = phoneNumber;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public LoginApiResult loadInBackground() {
        // The token is fetched on the loader thread before the request, since the login call sends
        // it.
        String gcmToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(getContext());
        return new LoginApi(mId, mPassword, mPhoneNumber, gcmToken).request(getContext());
    }
}
