/*
 * Reads a stored account id and password from the EMTG preferences file, and can wipe that file.
 */
package jp.co.quavovex.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

public final class V1PreferenceHelper {

    private static final String PREFERENCES_NAME = "EMTG";

    private static final String KEY_ID = "m_strEMTG_ID";
    private static final String KEY_PASSWORD = "m_strEMTG_Password";

    private V1PreferenceHelper() {
        // Deny to call.
    }

    /**
     * Returns a pair only when both id and password are non-empty. If either is missing or empty,
     * it returns null.
     */
    public static Pair<String, String> getAccount(Context context) {
        SharedPreferences sp = getPreferences(context);
        String id = sp.getString(KEY_ID, "");
        String password = sp.getString(KEY_PASSWORD, "");
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(password)) {
            return new Pair<>(id, password);
        }
        return null;
    }

    /**
     * Clears every key in EMTG, including the values SharepreferencesBK keeps in the same file.
     */
    public static void drop(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
