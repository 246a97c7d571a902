/*
 * Holds the Gson-mapped reply of the stamp check: flag, opcode, consumption time and stamp number,
 * each read back through a getter.
 */
package jp.co.quavovex.ticket.api.checkstamp;

import com.google.gson.annotations.SerializedName;

import jp.co.quavovex.ticket.api.BaseApiResult;

public final class CheckStampApiResult extends BaseApiResult
{
    public static final int STATUS_CODE_CHECK_STAMP_CONNECTION_FAILD = -1;

    @SerializedName("flg")
    private String mFlg;
    @SerializedName("opcode")
    private String mOpCode;
    @SerializedName("consumed_at")
    private String mConsumedAt;
    @SerializedName("stamp_no")
    private String mStampNo;

    private CheckStampApiResult(int code)
    {
        super(code, null);
    }

    public String getOpCode()
    {
        return mOpCode;
    }

    public String getStampNo()
    {
        return mStampNo;
    }

    public String getConsumedAt()
    {
        // Appends three zeros to the raw string, so "12345" becomes "12345000", a value a thousand
        // times larger.
        return mConsumedAt + "000";
    }

    public String getFlg()
    {
        return mFlg;
    }
}
