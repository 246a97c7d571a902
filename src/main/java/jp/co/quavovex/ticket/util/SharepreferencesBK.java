/*
 * Instance wrapper over the EMTG preferences file that stores a login string and two int positions
 * through private typed helpers. Each helper catches any exception, prints it, and falls back to
 * an empty string or 0, so callers never see a failure.
 */
package jp.co.quavovex.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreferencesBK {
    private static final String POSITION = "POSITION";
    private static final String LOGIN = "LOGIN";
    private static final String BACKHOME = "BACKHOME";
    SharedPreferences sharedPreferences;
    private static final String NAME_SPF = "EMTG";
    public SharepreferencesBK(Context context) {
        // Opens EMTG, the same file V1PreferenceHelper reads account data from; that class's drop
        // clears the values stored here as well.
        sharedPreferences = context.getSharedPreferences(NAME_SPF, Context.MODE_APPEND);
    }
    public void setlogin(String name){
        setpreferenStringValua(LOGIN,name);
    }
    public String getLogin(){
        return getpreferanStringvalua(LOGIN);
    }
    public void setposition(int position){
        setpreferenintValua(POSITION,position);
    }
    /**
     * Returns 0 when no position has been saved, which cannot be told apart from a stored 0.
     */
    public int getposition(){
       return getpreferanintvalua(POSITION);
    }
    public void setpositionBackhome(int position){
        setpreferenintValua(BACKHOME,position);
    }
    public int getpositionBackhome(){
       return getpreferanintvalua(BACKHOME);
    }
    private void setpreferenStringValua(String key,String VALUA) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, VALUA);
            // commit writes synchronously, so the value is on disk before the setter returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getpreferanStringvalua(String key) {
        // Preset so that an exception during the read still yields an empty string.
        String VALUA = "";
        try {
            VALUA = sharedPreferences.getString(key, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return VALUA;
    }
    private void setpreferenintValua(String key, int VALUA) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, VALUA);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getpreferanintvalua(String key) {
        // Preset so that an exception during the read still yields 0.
        int VALUA = 0;
        try {
            VALUA = sharedPreferences.getInt(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VALUA;
    }
}
