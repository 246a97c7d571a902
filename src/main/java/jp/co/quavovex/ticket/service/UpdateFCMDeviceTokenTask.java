/*
 * Sends the uuid and FCM token to the server through LoginCheckApi on the AsyncTask background
 * thread. The outcome is reported through the empty onSuccess and onFailure hooks, which
 * subclasses override. The hooks are called from doInBackground, so they run on the worker thread,
 * not the UI thread.
 */
package jp.co.quavovex.ticket.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jp.co.quavovex.ticket.api.logincheck.LoginCheckApi;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;

public class UpdateFCMDeviceTokenTask extends AsyncTask<Void, Void, Void> {

    Context context;
    String token;
    String uuid;

    public UpdateFCMDeviceTokenTask(String token,String uuid,Context context){
        // コンストラクタ
        this.token = token;
        this.uuid = uuid;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // 非同期処理
        try {
            Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground START");

            // A network or parsing error thrown here goes to the catch below and counts as a
            // failure.
            LoginCheckApiResult result = new LoginCheckApi(uuid,token).request(context);
            // A null result and a false status are both treated as failures.
            if (result == null) {
                Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground Failure ");
                onFailure();
            } else {
                if (result.getStatus()) {
                    Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground Success ");
                    onSuccess();
                } else {
                    Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground Failure ");
                    onFailure();
                }
            }
        } catch (Exception e) {
            Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground ERROR " + e.getMessage());
            onFailure();
        }
        Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground FINISH");
        // Nothing is passed to onPostExecute; the only results are the hook calls above.
        return null;
    }

    protected void onSuccess() {
        // 成功時
    }

    protected void onFailure() {
        // 失敗時
    }
}
