/*
 * Fetches one of two server pages, chosen by Type, with a signed POST and returns the body text.
 * request takes the current time in seconds and signs the tid parameter with it through
 * EmtgRestfulApi.createEasySignature. It then posts the same parameters as a UTF-8 form to
 * getUrl's address, adding signature, timestamp and user-agent headers. It builds its own
 * DefaultHttpClient with the shared timeouts and adds Basic authentication only when a host is
 * configured.
 */
package jp.co.quavovex.ticket.api.devicechange;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.api.EmtgRestfulApi;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class DeviceChangePageApi
{
    private static final long SEC_MILLIS = 1000;
    private static final String USER_AGENT = "User-Agent";

    private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";
    private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";
    private static final int STRETCH_COUNT = 1001;
    private static final String HTTP_PARAM_TID = "tid";
    private static final String HTTP_ENCODING = "UTF-8";

    /**
     * Each constant carries the string resource ID of its page path, which getUrl appends to the
     * API domain.
     */
    public enum Type
    {
        NUMBER_CHANGE_LIMIT(R.string.api_number_change_limit),
        LOGIN_LIMIT(R.string.api_login_limit);

        private int mPathId;

        private Type(int pathId)
        {
            mPathId = pathId;
        }
    }

    private DeviceChangePageApi() {}

    public static String request(Context context, String tid, Type pageType)
    {
        try
        {
            // タイムスタンプ
            long timestamp = System.currentTimeMillis() / SEC_MILLIS;

            // 署名
            Map<String, Object> apiParameter = new HashMap<String, Object>();
            apiParameter.put(HTTP_PARAM_TID, tid);
            String signature = EmtgRestfulApi.createEasySignature(apiParameter, timestamp, HTTP_ENCODING, STRETCH_COUNT);

            // ヘッダ
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS);

            // The cookie policy is set on this client only. Because a new client is made on every
            // call, no cookies carry over between requests.
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            //この時のみBasic認証
            if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals(""))
            {
                AuthScope scope = new AuthScope(TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host),
                        TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
                httpClient.getCredentialsProvider().setCredentials(scope, credentials);
            }
            // ボディ
            HttpPost httpPost = new HttpPost(getUrl(context, pageType));
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // TreeMap yields the form fields in key order. With only tid present, the body holds
            // just that field, the same map that was signed.
            for (Map.Entry<String, Object> param : new TreeMap<String, Object>(apiParameter).entrySet())
            {
                // Signature作成用のパラメータを文字列にしてリクエストのパラメータにセット
                nvps.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP_ENCODING));
            httpPost.addHeader(X_EMTG_SIGNATURE, signature);
            httpPost.addHeader(X_EMTG_TIMESTAMP, String.valueOf(timestamp));
            httpPost.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));

            HttpResponse response = httpClient.execute(httpPost);

            return EntityUtils.toString(response.getEntity());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The domain constant and the resource path are joined directly, with no separator added
     * between them.
     */
    public static String getUrl(Context context, Type pageType)
    {
        return AppConfig.EMTG_API_DOMAIN + context.getString(pageType.mPathId);
    }
}
