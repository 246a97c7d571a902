/*
 * Holds the status, code and message fields shared by backend JSON replies, which Gson fills in
 * through the serialized names. It also sorts codes into ones that call for a retry and ones that
 * force a logout. JSON_ERROR is a ready-made failure body for replies that are not valid JSON.
 */
package jp.co.quavovex.ticket.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BaseApiResult {
    public static final int STATUS_CODE_SUCCESS = 200;
    public static final int STATUS_CODE_ERROR = 801;
    public static final int STATUS_CODE_PARAMETER_ERROR = 802;
    public static final int STATUS_CODE_NO_DATA = 803;
    public static final int STATUS_CODE_NOT_LOGIN = 804;
    public static final int STATUS_CODE_RESTRICTION_LOGIN = 805;
    public static final int STATUS_CODE_LOGIN_PASSWORD_ERROR1 = 806;
    public static final int STATUS_CODE_LOGIN_ID_ERROR = 807;
    public static final int STATUS_CODE_LOGIN_PASSWORD_ERROR2 = 808;
    public static final int STATUS_CODE_LOGIN_ERROR = 809;
    public static final int STATUS_CODE_INVALID_DEVICE_ID = 810;
    public static final int STATUS_CODE_INVALID_VERSION = 811;
    public static final int STATUS_CODE_INVALID_DEVICE = 812;
    public static final int STATUS_CODE_INVALID_UUID = 813;
    public static final int STATUS_CODE_INVALID_TIMESTAMP = 901;
    /**
     * Same code as the one inside JSON_ERROR, so callers can tell a local parse failure from a
     * server code.
     */
    public static final int STATUS_CODE_JSON_ERROR = -999999;
    /**
     * Package-private; AbstractApi passes it to the subclass's parse(), which yields status false,
     * code -999999 and a restart message.
     */
    static final String JSON_ERROR = "{\"status\":false,\"code\":-999999, \"message\":\"エラーが発生しました。\n" +
            "アプリを再起動させて、もう一度お試しください。\"}";

    @SerializedName("status")
    private boolean mStatus;
    @SerializedName("code")
    private int mCode;
    @SerializedName("message")
    private String mMessage;

    protected BaseApiResult(){

    }

    /**
     * Status follows from the code: 200 gives true, and any other code, for example 803, gives
     * false.
     */
    protected BaseApiResult(int code, String message) {
        mStatus = (code == STATUS_CODE_SUCCESS);
        mCode = code;
        mMessage = message;
    }

    /**
     * Creates a new Gson on each call; malformed input makes Gson throw JsonSyntaxException.
     */
    public static <T extends BaseApiResult> T fromJSON(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    public boolean getStatus(){
        return mStatus;
    }

    public int getCode(){
        return mCode;
    }

    public String getMessage(){
        return mMessage;
    }

    /**
     * True only for 801, 811 and 812; 802, 803 and 901 return false.
     */
    public boolean needRetry() {
        int code = getCode();
        if (code == BaseApiResult.STATUS_CODE_ERROR
                || code == BaseApiResult.STATUS_CODE_INVALID_VERSION
                || code == BaseApiResult.STATUS_CODE_INVALID_DEVICE) {
            return true;
        }
        return false;
    }

    /**
     * True for each code from 804 to 810 and for 813. For example 807 gives true here and false in
     * needRetry, while 811 and 812 are handled by needRetry instead.
     */
    public boolean needLogout() {
        int code = getCode();
        if (code == BaseApiResult.STATUS_CODE_NOT_LOGIN
                || code == BaseApiResult.STATUS_CODE_RESTRICTION_LOGIN
                || code == BaseApiResult.STATUS_CODE_LOGIN_PASSWORD_ERROR1
                || code == BaseApiResult.STATUS_CODE_LOGIN_ID_ERROR
                || code == BaseApiResult.STATUS_CODE_LOGIN_PASSWORD_ERROR2
                || code == BaseApiResult.STATUS_CODE_LOGIN_ERROR
                || code == BaseApiResult.STATUS_CODE_INVALID_DEVICE_ID
                || code == STATUS_CODE_INVALID_UUID) {
            return true;
        }
        return false;
    }

}
