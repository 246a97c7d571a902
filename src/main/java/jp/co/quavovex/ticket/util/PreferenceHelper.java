/*
 * Wraps one private SharedPreferences file, named after the package plus .preferences, that holds
 * credentials, device identifiers, stamp-check results and app-state flags behind static getters
 * and setters. Every accessor opens the file again through getPreferences, so any Context of the
 * app reaches the same data. Stamp results are stored as int codes and mapped back to
 * ResultFragment.ResultType. saveStampResult also raises a changed flag, which callers read with
 * isStampStatusChanged and reset with clearStampStatusChanged. The nested GCMHelper returns the
 * cached FCM token, or, when none is stored, starts an asynchronous fetch that saves the token and
 * sends it to the server.
 */
package jp.co.quavovex.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.stampcheck.ResultFragment;
import jp.co.quavovex.ticket.service.UpdateFCMDeviceTokenTask;

public final class PreferenceHelper {

    private static final String KEY_TGUARD_ID = "KEY_TGUARD_ID";
    private static final String KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN";
    private static final String KEY_TOKEN = "KEY_TOKEN";
    private static final String KEY_UUID = "KEY_UUID";
    private static final String KEY_USER_AGENT = "KEY_USER_AGENT";
    private static final String KEY_FACE_PICTURE_STATUS = "KEY_FACE_PICTURE_STATUS";
    /**
     * The stored key string differs from the constant's name. Existing files hold values under
     * this exact string, so renaming it would reset the tutorial flag.
     */
    private static final String KEY_TUTORIAL_VIEWED = "KEY_TUTORIAL_VIEWD";
    private static final String KEY_NEW_INFO = "KEY_NEW_INFO";
    private static final String KEY_STAMP_STATUS = "KEY_STAMP_STATUS";
    private static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    private static final String KEY_FACE_PICTURE_API_RESULT_MESSAGE = "KEY_FACE_PICTURE_API_RESULT_MESSAGE";
    private static final String KEY_LAST_CONTENTS_API_REFRESH_TIME = "KEY_LAST_CONTENTS_API_REFRESH_TIME";
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
    private static final String KEY_SPLASH_STARTED = "KEY_SPLASH_STARTED";
    private static final String KEY_MAIL_SESSION = "KEY_MAIL_SESSION";

    private static final String KEY_APP_VERSION_NAME = "KEY_APP_VERSION_NAME";

    private static final String KEY_STAMP_STATUS_CHANGED = "KEY_STAMP_STATUS_CHANGED";

    private static final String KEY_HAS_LOADED_CONTENTS = "KEY_HAS_LOADED_CONTENTS";
    private static final String KEY_DEVICE_CHANGED = "KEY_DEVICE_CHANGED";
    private static final String KEY_REQUIRED_FORCE_RELOAD = "KEY_REQUIRED_FORCE_RELOAD";

    private static final String PREFERENCES_SUFFIX = ".preferences";

    /**
     * This result code means no result or error.
     */
    private static final int STAMP_STATUS_NOT_CHECKED = -1;

    /**
     * Codes 0 to 3 persist the four ResultType values. Any other stored int reads back as null
     * from getStampResult.
     */
    private static final int STAMP_STATUS_OK = 0;

    private static final int STAMP_STATUS_FAILURE = 1;

    private static final int STAMP_STATUS_NO_TOUCH = 2;

    private static final int STAMP_STATUS_UNSUPPORTED = 3;

    /**
     * Reads stamp status and device token first, then clears every other key, including the
     * stamp-changed flag, and writes the two back in one commit. A missing status comes back as -1
     * and a missing token as an empty string.
     */
    public static void dropWithoutStampStatusAndToken(Context context) {
        SharedPreferences sp = getPreferences(context);
        int stampStatus = sp.getInt(KEY_STAMP_STATUS, STAMP_STATUS_NOT_CHECKED);
        String deviceToken = sp.getString(KEY_DEVICE_TOKEN, "");
        sp.edit().clear().putInt(KEY_STAMP_STATUS, stampStatus).putString(KEY_DEVICE_TOKEN, deviceToken).commit();
    }

    /**
     * A null result throws NullPointerException at the switch. A ResultType not listed here
     * returns without writing anything.
     */
    public static void saveStampResult(Context context, ResultFragment.ResultType result) {
        int saveResult = STAMP_STATUS_NOT_CHECKED;
        switch (result) {
            case SUCCESS:
                saveResult = STAMP_STATUS_OK;
                break;
            case FAILURE:
                saveResult = STAMP_STATUS_FAILURE;
                break;
            case NO_TOUCH:
                saveResult = STAMP_STATUS_NO_TOUCH;
                break;
            case UNSUPPORTED:
                saveResult = STAMP_STATUS_UNSUPPORTED;
                break;
            default:
                return;
        }

        // The changed flag is written with apply, and the code is then written with commit. So
        // both are in memory by the time this method returns.
        getPreferences(context).edit().putBoolean(KEY_STAMP_STATUS_CHANGED, true).apply();
        getPreferences(context).edit().putInt(KEY_STAMP_STATUS, saveResult).commit();
    }

    /**
     * Returns null when no check has been saved (the stored default of -1) or when the stored code
     * is outside 0 to 3.
     */
    public static ResultFragment.ResultType getStampResult(Context context) {
        switch (getPreferences(context).getInt(KEY_STAMP_STATUS, STAMP_STATUS_NOT_CHECKED)) {
            case STAMP_STATUS_OK:
                return ResultFragment.ResultType.SUCCESS;
            case STAMP_STATUS_FAILURE:
                return ResultFragment.ResultType.FAILURE;
            case STAMP_STATUS_NO_TOUCH:
                return ResultFragment.ResultType.NO_TOUCH;
            case STAMP_STATUS_UNSUPPORTED:
                return ResultFragment.ResultType.UNSUPPORTED;
            default:
                return null;
        }
    }

    /**
     * Set by saveStampResult. It is reset only by clearStampStatusChanged or
     * dropWithoutStampStatusAndToken.
     */
    public static boolean isStampStatusChanged(Context context) {
        return getPreferences(context).getBoolean(KEY_STAMP_STATUS_CHANGED, false);
    }

    public static void clearStampStatusChanged(Context context) {
        getPreferences(context).edit().putBoolean(KEY_STAMP_STATUS_CHANGED, false).commit();
    }

    public static boolean isDeviceChanged(Context context) {
        return getPreferences(context).getBoolean(KEY_DEVICE_CHANGED, false);
    }

    public static void setDeviceChanged(Context context, boolean changed) {
        getPreferences(context).edit().putBoolean(KEY_DEVICE_CHANGED, changed).commit();
    }

    public static boolean isRequiredForceReload(Context context) {
        return getPreferences(context).getBoolean(KEY_REQUIRED_FORCE_RELOAD, false);
    }

    public static void setRequiredForceReload(Context context, boolean required) {
        getPreferences(context).edit().putBoolean(KEY_REQUIRED_FORCE_RELOAD, required).commit();
    }

    public static boolean hasLoadedContents(Context context) {
        return getPreferences(context).getBoolean(KEY_HAS_LOADED_CONTENTS, false);
    }

    /**
     * Only ever stores true. Clearing the file through dropWithoutStampStatusAndToken is what
     * makes hasLoadedContents return false again.
     */
    public static void setHasLoadedContents(Context context) {
        getPreferences(context).edit().putBoolean(KEY_HAS_LOADED_CONTENTS, true).commit();
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        getPreferences(context).edit().putString(KEY_DEVICE_TOKEN, deviceToken).commit();
    }

    /**
     * Returns an empty string when no token is stored; GCMHelper treats an empty token as absent
     * and starts a fetch.
     */
    public static String getDeviceToken(Context context) {
        return getPreferences(context).getString(KEY_DEVICE_TOKEN, "");
    }

    public static void saveFacePictureStatus(Context context, int status) {
        getPreferences(context).edit().putInt(KEY_FACE_PICTURE_STATUS, status).commit();
    }

    /**
     * Returns 0 when no status has ever been saved.
     */
    public static int getFacePictureStatus(Context context) {
        return getPreferences(context).getInt(KEY_FACE_PICTURE_STATUS, 0);
    }

    public static void saveUuid(Context context, String uuid) {
        getPreferences(context).edit().putString(KEY_UUID, uuid).commit();
    }

    public static String getUuid(Context context) {
        return getPreferences(context).getString(KEY_UUID, "");
    }

    public static void saveUserAgent(Context context, String userAgent) {
        getPreferences(context).edit().putString(KEY_USER_AGENT, userAgent).commit();
    }

    public static String getUserAgent(Context context) {
        return getPreferences(context).getString(KEY_USER_AGENT, "");
    }

    public static void saveTguardId(Context context, String tguardId) {
        getPreferences(context).edit().putString(KEY_TGUARD_ID, tguardId).commit();
    }

    public static String getTguardId(Context context) {
        return getPreferences(context).getString(KEY_TGUARD_ID, "");
    }

    public static void saveToken(Context context, String token) {
        getPreferences(context).edit().putString(KEY_TOKEN, token).commit();
    }

    public static String getToken(Context context) {
        return getPreferences(context).getString(KEY_TOKEN, "");
    }

    public static void saveTutorialViewed(Context context, boolean viewed) {
        getPreferences(context).edit().putBoolean(KEY_TUTORIAL_VIEWED, viewed).commit();
    }

    public static boolean getTutorialViewed(Context context) {
        return getPreferences(context).getBoolean(KEY_TUTORIAL_VIEWED, false);
    }

    /**
     * A nonzero count is added to the stored total: saving 3 and then 2 gives 5, and a negative
     * count subtracts. A count of zero resets the total to 0 rather than adding nothing.
     */
    public static void saveNewInfoCount(Context context, int count) {
        if (count != 0) {
            int oldCount = getNewInfoCount(context);
            int newCount = oldCount + count;
            getPreferences(context).edit().putInt(KEY_NEW_INFO, newCount).commit();
        } else {
            getPreferences(context).edit().putInt(KEY_NEW_INFO, 0).commit();
        }
    }

    public static int getNewInfoCount(Context context) {
        return getPreferences(context).getInt(KEY_NEW_INFO, 0);
    }

    /**
     * Written with apply, so the disk write is asynchronous. getSessionId in the same process
     * still sees the new value at once.
     */
    public static void saveSessionId(Context context, String sessionId) {
        getPreferences(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public static String getSessionId(Context context) {
        return getPreferences(context).getString(KEY_SESSION_ID, "");
    }

    /**
     * Unlike the other string getters here, this returns null rather than an empty string when
     * nothing is stored.
     */
    public static String getFacePictureApiResultMessage(Context context) {
        return getPreferences(context).getString(KEY_FACE_PICTURE_API_RESULT_MESSAGE, null);
    }

    public static void saveFacePictureApiResultMessage(Context context, String message) {
        getPreferences(context).edit().putString(KEY_FACE_PICTURE_API_RESULT_MESSAGE, message).apply();
    }

    /**
     * Long.MIN_VALUE means no refresh has been recorded yet. Subtracting it from a current time
     * overflows a long.
     */
    public static long getLastContentsApiRefreshTime(Context context) {
        return getPreferences(context).getLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, Long.MIN_VALUE);
    }

    public static void setLastContentsApiRefreshTime(Context context, long millis) {
        getPreferences(context).edit().putLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, millis).apply();
    }

    /**
     * Opens the file named package name plus .preferences in private mode; for example, package
     * a.b gives a.b.preferences.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences((context.getPackageName() + PREFERENCES_SUFFIX), Context.MODE_PRIVATE);
    }

    private static void saveAppVersion(Context context, int versionCode) {
        getPreferences(context).edit().putInt(KEY_APP_VERSION, versionCode).apply();
    }

    private static int getAppVersion(Context context) {
        // Integer.MIN_VALUE means no version has been stored yet, so the first launch compares as
        // an update.
        return getPreferences(context).getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Compares the stored versionCode with the installed one. When they differ, it stores the new
     * code before returning true. It therefore returns true once per install or update, and a
     * second call in the same run returns false.
     */
    public static boolean isAppUpdated(Context context) {
        try {
            int oldVersion = getAppVersion(context);
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            int newVersion = info.versionCode;

            // First launch or launch after update
            if (oldVersion != newVersion) {
                // Save new app version
                saveAppVersion(context, newVersion);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception, so a failed lookup of the app's own package crashes the
            // caller instead of returning false.
            throw new RuntimeException("Could not get package name: " + e);
        }
        return false;
    }

    public static void saveSplashStarted(Context context, boolean started) {
        getPreferences(context).edit().putBoolean(KEY_SPLASH_STARTED, started).commit();
    }

    public static boolean getSplashStarted(Context context) {
        return getPreferences(context).getBoolean(KEY_SPLASH_STARTED, false);
    }

    public static void saveMailSession(Context context, String mailSession) {
        getPreferences(context).edit().putString(KEY_MAIL_SESSION, mailSession).apply();
    }

    public static String getMailSession(Context context) {
        return getPreferences(context).getString(KEY_MAIL_SESSION, "");
    }

    public static void saveAppVersionName(Context context, String versionName) {
        getPreferences(context).edit().putString(KEY_APP_VERSION_NAME, versionName).apply();
    }

    public static String getAppVersionName(Context context) {
        return getPreferences(context).getString(KEY_APP_VERSION_NAME, "");
    }

    public static class GCMHelper {

        /**
         * Returns a stored token right away. Otherwise it returns an empty string at once and
         * fetches the token asynchronously, so callers see the new token only on a later call.
         */
        public static  String getOrRegisterDeviceToken(final Context context) {
            String deviceToken = PreferenceHelper.getDeviceToken(context);
            if (TextUtils.isEmpty(deviceToken)) {
                final String TAG = "deviceToken";
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // On failure nothing is stored, so the next call still finds an
                                // empty token and fetches again.
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                Log.d(TAG,"FCMDeviceToken: " + token);

                                // Saved before the server update, so a failed upload does not
                                // trigger another fetch. Later calls return this cached token
                                // whether or not the server received it.
                                PreferenceHelper.saveDeviceToken(context, token);

                                // Sends the stored UUID along with the token. Both callbacks only
                                // log, so neither outcome changes any stored state.
                                final UpdateFCMDeviceTokenTask updateTokenTask = new UpdateFCMDeviceTokenTask(token, PreferenceHelper.getUuid(context),context) {
                                    @Override
                                    protected void onSuccess() {
                                        Log.d("fcm","UpdateFCMDeviceTokenTask onSuccess");
                                    }

                                    @Override
                                    protected void onFailure() {
                                        Log.d("fcm","UpdateFCMDeviceTokenTask onFailure");
                                    }
                                };

                                // The task is executed from a Runnable posted to the application's
                                // main handler, not directly inside the completion callback.
                                TicketApplication.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTokenTask.execute();
                                    }
                                });

                            }
                        });
                // Makes sure the caller gets an empty string, not null, while the fetch is
                // pending.
                deviceToken = "";
            }

            return deviceToken;
        }
    }

}
