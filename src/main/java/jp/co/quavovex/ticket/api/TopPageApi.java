/*
 * Fetches the initial page data with one signed POST that carries the stored UUID. It returns the
 * response body, or null if anything fails. The signature comes from createEasySignature with 1001
 * stretches over the timestamp and parameters, and is sent with the timestamp in two headers. The
 * client is built here rather than through CommonHttpClient but uses the same timeout. Basic auth
 * credentials are added only when a host is configured in resources.
 */
package jp.co.quavovex.ticket.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.Utils;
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

public final class TopPageApi {

    private static final String USER_AGENT = "User-Agent";
    private static final String HTTP_PARAM_UUID = "uuid";
    private static final String HTTP_ENCODING = "UTF-8";
    private static final String EM_IDENTIFY = "X-EM-IDENTIFY";
    private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";
    private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";

    /**
     * 署名のストレッチ回数
     */
    private static final int STRETCH_COUNT = 1001;

    private TopPageApi() {
    }

    private static final long SEC_MILLIS = 1000;

    public static String request(Context context){
        try {
            // Seconds since the epoch. The same value is signed and sent in the timestamp header,
            // so both must come from this variable.
            long now = System.currentTimeMillis() / SEC_MILLIS;
            Map<String,Object> paremtersMap = new HashMap<String, Object>();
            paremtersMap.put(HTTP_PARAM_UUID, PreferenceHelper.getUuid(context));
            String signature = EmtgRestfulApi.createEasySignature(paremtersMap,now,HTTP_ENCODING,STRETCH_COUNT);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            client.getParams().setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BROWSER_COMPATIBILITY);
            // With no host configured, Basic auth is skipped. When a host is set, the credentials
            // apply only to that host and port.
            if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals("")) {
                // basic auth
                AuthScope as = new AuthScope(
                        TicketApplication
                                .getStringResource(R.string.emtg_basic_auth_server_host),
                        TicketApplication
                                .getIntegerResource(R.integer.emtg_basic_auth_server_port));
                UsernamePasswordCredentials up = new UsernamePasswordCredentials(
                        TicketApplication
                                .getStringResource(R.string.emtg_basic_auth_user),
                        TicketApplication
                                .getStringResource(R.string.emtg_basic_auth_password));
                client.getCredentialsProvider().setCredentials(as, up);
            }
            HttpPost post = new HttpPost(getUrl(context));
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // Writes the body in sorted key order, the same order createJsonString uses for the
            // signed JSON.
            Map<String,Object> sortedParam = new TreeMap<String, Object>(paremtersMap);
            for(Entry<String,Object> entry : sortedParam.entrySet()){
                list.add(new BasicNameValuePair(entry.getKey(),entry.getValue().toString()));
            }
            post.setEntity(new UrlEncodedFormEntity(list,HTTP_ENCODING));
            post.addHeader(X_EMTG_SIGNATURE,signature);
            post.addHeader(X_EMTG_TIMESTAMP,String.valueOf(now));
            Utils.getAdId(context);
            post.addHeader(USER_AGENT,PreferenceHelper.getUserAgent(context));
            HttpResponse response = client.execute(post);
            return EntityUtils.toString(response.getEntity());


        } catch (Exception e) {
           // Any exception from signing, executing or reading the body is printed here and the
           // method returns null.
           e.printStackTrace();
        }
        return null;
    }
    public static String getUrl(Context context) {
        return Consts.getApiDomainHttp() + TicketApplication.getStringResource(R.string.suffix_init_link);
    }

}
