/*
 * Sends one HTTP POST or GET through the Apache client and wraps the reply so its body, headers
 * and cookie can be read afterwards. RHttpRequestExecute takes a DocRHttpRequest, sets connect and
 * read timeouts on the request, adds the cookie and extra headers, and returns a DocRHttpResponse,
 * or null after a caught exception, whose kind it leaves in mnRequestStatus. The readers take that
 * response and act only on status 200. SetCookieFromResponseInfo goes through
 * GetCookieFromResponseInfo and GetHeaderFromResponseInfo to put the first Set-Cookie value into
 * the WebView cookie store for the request URL.
 */
package jp.co.quavovex.ticket.v1;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.v1.doc.DocRHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpResponse;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RHttpRequest {

    /** クラス格納値 */
    public static final int RHTTPREQUEST_REQUEST_TYPE_POST = 0 ;
    public static final int RHTTPREQUEST_REQUEST_TYPE_GET = 1 ;

    public static final int REQUEST_STATUS_OK = 200 ;
    public static final int REQUEST_STATUS_UNKNOW_PAGE = 404 ;
    /**
     * Both timeout codes hold -9999, so mnRequestStatus reads the same after a connect timeout as
     * after a read timeout.
     */
    public static final int REQUEST_STATUS_SOCKET_TIMEOUT = -9999 ;
    public static final int REQUEST_STATUS_CONNECT_TIMEOUT = -9999 ;
    public static final int REQUEST_STATUS_NO_NETWORK = -9995 ;
    public static final int REQUEST_STATUS_IOEXCEPTION = -9996 ;
    public static final int REQUEST_STATUS_UNSUPPORT_ENCODING = -9997 ;

    /** メンバ格納値 */
    public int mnRequestStatus = REQUEST_STATUS_IOEXCEPTION ;

    public RHttpRequest() {
    }

    /**
     * HTTPデータを送受信する
     * @param stRHttpRequest 送信するHTTPデータ
     * @param nRequestType 送信種別(POST/GET)
     * @return 受信データ(失敗時はnull)
     */
    public DocRHttpResponse RHttpRequestExecute(DocRHttpRequest stRHttpRequest, int nRequestType) {
        // The holder is built before sending so it carries the context and URL that
        // SetCookieFromResponseInfo needs later.
        DocRHttpResponse stRHttpResponse = new DocRHttpResponse(stRHttpRequest.mcsContext, stRHttpRequest.mstrRequestURL);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = new BasicHttpParams();
        // Both limits use the same CommonHttpClient value and reach the request through setParams
        // below, not through the client.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CommonHttpClient.TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParameters, CommonHttpClient.TIMEOUT_MILLIS);
        try {
            // Any type other than 0 takes the GET branch, so an unknown value is sent as a GET.
            if (nRequestType == RHTTPREQUEST_REQUEST_TYPE_POST) {
                HttpPost httpPost = new HttpPost(stRHttpRequest.mstrRequestURL);
                //HTTPヘッダ
                if (stRHttpRequest.mstrCookie.length() > 0) {
                    // The constructors keep the empty default unless given a non-empty cookie, and
                    // an empty value sends no Cookie header.
                    httpPost.addHeader("Cookie", stRHttpRequest.mstrCookie);
                }
                //HTTPヘッダ複数対応
                for(DocRHttpRequest.StHttpHeader stHttpHeader : stRHttpRequest.m_stHederList){
                    httpPost.addHeader(stHttpHeader.m_strkey, stHttpHeader.m_strValue);
                }
                //送信データ
                if (stRHttpRequest.maryNameValue != null) {
                    // The "UTF-8" form entity can throw UnsupportedEncodingException, caught
                    // below; a null pair list sends the POST with no body.
                    httpPost.setEntity(new UrlEncodedFormEntity(stRHttpRequest.maryNameValue, "UTF-8"));
                }
                httpPost.setParams(httpParameters);
                // サーバーへリクエスト
                stRHttpResponse.mhttpResponse = httpClient.execute(httpPost);

            } else {
                HttpGet httpGet = new HttpGet(stRHttpRequest.mstrRequestURL);
                //HTTPヘッダ
                if (stRHttpRequest.mstrCookie.length() > 0) {
                    httpGet.addHeader("Cookie", stRHttpRequest.mstrCookie);
                }
                //HTTPヘッダ
                if(stRHttpRequest.m_strKey.length() > 0) {
                    // Only the GET branch sends the single key and value from the six-argument
                    // constructor; a POST ignores them.
                    httpGet.addHeader(stRHttpRequest.m_strKey, stRHttpRequest.m_strValue);
                }
                //HTTPヘッダ複数対応
                for(DocRHttpRequest.StHttpHeader stHttpHeader : stRHttpRequest.m_stHederList){
                    httpGet.addHeader(stHttpHeader.m_strkey, stHttpHeader.m_strValue);
                }
                httpGet.setParams(httpParameters);
                // サーバーへリクエスト
                stRHttpResponse.mhttpResponse = httpClient.execute(httpGet);
            }
            return stRHttpResponse;
        } catch (ConnectTimeoutException e) {
            // mnRequestStatus is written only in these catch blocks, so after a success it keeps
            // its previous code, starting from the I/O error default.
            mnRequestStatus = REQUEST_STATUS_CONNECT_TIMEOUT;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            mnRequestStatus = REQUEST_STATUS_SOCKET_TIMEOUT;
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            mnRequestStatus = REQUEST_STATUS_UNSUPPORT_ENCODING;
            e.printStackTrace();
        } catch (IOException e) {
            mnRequestStatus = REQUEST_STATUS_IOEXCEPTION;
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions; any other runtime exception propagates
        // to the caller.
        return null;
    }

    /**
     * DocRHttpResponseInfoから受信データを取得する
     * @param docRHttpResponseInfo 文字列を取得する情報
     * @return 文字列
     */
    public String GetStringFromResponseInfo(DocRHttpResponse docRHttpResponseInfo) {
        // A null response, a non-200 status and a read failure all return the empty string, never
        // null, so callers can't tell them from an empty body.
        String strRes = "";
        int iStatus = -1;

        if(docRHttpResponseInfo == null) {
            return strRes;
        }

        //レスポンスコードチェック(200OK)
        iStatus = docRHttpResponseInfo.mhttpResponse.getStatusLine().getStatusCode();
        // mhttpResponse must be set, which holds for any response RHttpRequestExecute returns,
        // since its failures give null instead.
        if (iStatus != REQUEST_STATUS_OK) {
            return strRes;
        }

        //データ取得
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // writeTo copies the whole entity into memory, and toString decodes those bytes with
            // the platform default charset rather than one named in the response.
            docRHttpResponseInfo.mhttpResponse.getEntity().writeTo(baos);
            strRes = baos.toString();
            if(strRes != null) {
                return strRes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * DocRHttpResponseInfoからcookie受信データを取得する
     * @param docRHttpResponseInfo クッキーを取得する情報
     * @return クッキー
     */
    public Header GetCookieFromResponseInfo(DocRHttpResponse docRHttpResponseInfo) {
        // With one key the result has one slot, so slot 0 holds the first Set-Cookie header or
        // stays null when none came; later Set-Cookie headers are dropped, and a non-200 status
        // gives a null array.
        Header[] headerArray = GetHeaderFromResponseInfo(docRHttpResponseInfo, new String[]{"Set-Cookie"});
        if (headerArray != null && headerArray.length > 0) {
            return headerArray[0];
        } else {
            return null;
        }
    }

    public void SetCookieFromResponseInfo(DocRHttpResponse docRHttpResponseInfo) {
        Header header = GetCookieFromResponseInfo(docRHttpResponseInfo);
        // createInstance must run before CookieSyncManager.getInstance() below, and needs the
        // context kept in the response holder; sync then writes the stored cookie out.
        CookieSyncManager.createInstance(docRHttpResponseInfo.mcsContext);
        CookieManager cookieManager;
        if (header != null) {
            cookieManager = CookieManager.getInstance();
            // Only one header value is stored, keyed by the URL the request was sent to.
            cookieManager.setCookie(docRHttpResponseInfo.mstrRequestURL, header.getValue());
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * DocRHttpResponseInfoからheaderデータを取得する
     * @param docRHttpResponseInfo ヘッダを取得する情報
     * @param keys 取得するヘッダ名
     * @return ヘッダ
     */
    public Header[] GetHeaderFromResponseInfo(DocRHttpResponse docRHttpResponseInfo, String[] keys) {
        //レスポンスコードチェック(200OK)
        int iStatus = docRHttpResponseInfo.mhttpResponse.getStatusLine().getStatusCode();
        // Any status other than 200 returns null instead of an array, so callers must check before
        // indexing.
        if (iStatus != REQUEST_STATUS_OK) {
            return null;
        }

        int currentIndex = 0;
        // The result has one slot per key and fills in the order headers appear in the response,
        // not key order; matches past keys.length are dropped and unused slots stay null. Example:
        // keys {"A","B"} against headers B, A, B gives [B, A].
        Header[] retHeaderArray = new Header[keys.length];
        Header[] headerArray = docRHttpResponseInfo.mhttpResponse.getAllHeaders();

        for (Header header : headerArray) {
            String headerName = header.getName();
            for (String key : keys) {
                if (key.equals(headerName) && currentIndex < retHeaderArray.length) {
                    retHeaderArray[currentIndex] =  header;
                    currentIndex++;
                }
            }
        }

        return retHeaderArray;
    }
}
