/*
 * Sends one stamp check in the background. The UUID, ticket ID, point list, passcode and flag
 * given at construction are passed to CheckStampApi as they are.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import jp.co.quavovex.ticket.api.checkstamp.CheckStampApi;
import jp.co.quavovex.ticket.api.checkstamp.CheckStampApiResult;

public class CheckStampApiLoader extends AsyncTaskLoader<CheckStampApiResult> {

    private String mUuid;
    private String mTkid;
    /**
     * Only the reference is stored, so changes the caller makes to the list before the load runs
     * are what get sent.
     */
    private ArrayList<Object> mPoints;
    private String mPasscode;
    private String mCheckStampFlg;

    public CheckStampApiLoader(Context context, String uuid, String tkid, ArrayList<Object> points, String passcode, String checkStampFlg) {
        super(context);
        mUuid = uuid;
        mTkid = tkid;
        mPoints = points;
        mPasscode = passcode;
        mCheckStampFlg = checkStampFlg;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public CheckStampApiResult loadInBackground() {
        return new CheckStampApi(mUuid, mTkid, mPoints, mPasscode, mCheckStampFlg).request(getContext());
    }
}
