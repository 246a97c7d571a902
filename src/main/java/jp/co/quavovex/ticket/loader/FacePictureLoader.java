/*
 * Fetches the face picture status in the background and keeps the locally saved state in step with
 * it. A null result, an error code or a connection-failure code leaves stored state alone. Any
 * other code is saved together with its message, and every saved code except success also deletes
 * the stored face picture through FacePictureManager.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.facepicture.FacePictureApi;
import jp.co.quavovex.ticket.api.facepicture.FacePictureApiResult;
import jp.co.quavovex.ticket.file.FacePictureManager;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class FacePictureLoader extends AsyncTaskLoader<FacePictureApiResult> {

    public FacePictureLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public FacePictureApiResult loadInBackground() {
        FacePictureApiResult result = new FacePictureApi().request(getContext());
        if (result == null) {
            return result;
        }
        int code = result.getCode();
        // -1 と 801 のときは保存済みの状態を変えない
        if (code == FacePictureApiResult.STATUS_CODE_FACE_CONNECTION_FAILD ||
                code == FacePictureApiResult.STATUS_CODE_ERROR) {
            return result;
        }
        PreferenceHelper.saveFacePictureStatus(getContext(), code);
        PreferenceHelper.saveFacePictureApiResultMessage(getContext(), result.getMessage());
        // Success keeps the picture. Any other saved code falls through to the delete below, and
        // the result is still returned.
        if (code == FacePictureApiResult.STATUS_CODE_SUCCESS) {
            return result;
        }
        FacePictureManager.delete(getContext());
        return result;
    }
}
