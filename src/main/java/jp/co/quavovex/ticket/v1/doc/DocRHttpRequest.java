/*
 * Holds what RHttpRequest needs for one request: context, URL, form pairs for a POST, an optional
 * cookie, one optional extra header and a list of further headers. Each constructor creates its
 * own header list, so RHttpRequestExecute can iterate it without a null check, and the context and
 * URL are copied into the response holder.
 */
package jp.co.quavovex.ticket.v1.doc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DocRHttpRequest {

    public Context mcsContext = null ;
    public String mstrRequestURL = "" ;
    /**
     * Left null when no pairs are given; RHttpRequestExecute then sends the POST without a body.
     */
    public List<NameValuePair> maryNameValue = null ;
    public String mstrCookie = "" ;
    /** HTTPヘッダ 追加項目*/
    public String m_strKey = "";
    public String m_strValue = "";
    public ArrayList<StHttpHeader> m_stHederList;

    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, String strCookie){
        m_stHederList = new ArrayList<StHttpHeader>();
        mcsContext = context;
        mstrRequestURL = strRequestURL;
        maryNameValue = aryNameValue;
        // A null or empty cookie keeps the empty default, so the length check in
        // RHttpRequestExecute never sees null from here.
        if (strCookie != null && strCookie.length() > 0) {
            mstrCookie = strCookie;
        }
    }

    /**<br>
     * コンストラクタ<br>
     * @param context
     * @param strRequestURL
     * @param aryNameValue
     * @param strCookie
     */
    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, String strCookie, String key, String value){
        m_stHederList = new ArrayList<StHttpHeader>();
        mcsContext = context;
        mstrRequestURL = strRequestURL;
        maryNameValue = aryNameValue;
        if (strCookie != null && strCookie.length() > 0) {
            mstrCookie = strCookie;
        }
        // Only a GET sends this pair, and only when key is non-empty.
        m_strKey = key;
        m_strValue = value;
    }

    /**<br>
     * コンストラクタ<br>
     * @param context
     * @param strRequestURL
     * @param aryNameValue
     * @param stHttpHeader
     */
    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, ArrayList<StHttpHeader> stHttpHeader){
        m_stHederList = new ArrayList<StHttpHeader>();
        mcsContext = context;
        mstrRequestURL = strRequestURL;
        maryNameValue = aryNameValue;
        // Entries are copied into this object's own list, so later changes to the caller's list
        // don't reach the request, though the header objects are shared; the argument must not be
        // null, and the cookie stays empty.
        for(StHttpHeader head : stHttpHeader){
            m_stHederList.add(head);
        }
    }

    public static class StHttpHeader {

        /** Hhttpヘッダー key */
        public String m_strkey;
        /** Hhttpヘッダー value */
        public String m_strValue;

        /** StHttpHeader クラスコンストラクタ.
         * @param key キー.
         * @param value 値.
         */
        public StHttpHeader(String key, String value) {
            m_strkey = key;
            m_strValue = value;
        }
    }
}
