/*
 * Sends one GET, form POST or multipart POST through Apache HttpClient and returns the raw
 * response entity. request() sets 20-second connect and read timeouts and a browser-compatible
 * cookie policy, then builds the request for the chosen method. It then asks EmtgRestfulApi for a
 * signature over the method, URL, parameters and the current time in seconds. A non-null signature
 * is sent along with the timestamp in two headers. A null signature sends the request unsigned,
 * and an exception from signing sends nothing. Transport errors give a null entity.
 */
package jp.co.quavovex.ticket.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public final class CommonHttpClient extends DefaultHttpClient {

    /**
     * Public so TopPageApi applies the same 20,000 ms limit.
     */
    public static final int TIMEOUT_MILLIS = 20 * 1000;

    private static final int PORT_HTTP = 80;
    private static final int PORT_HTTPS = 443;

    /**
     * EmtgRestfulApi signs only POST and GET by name, so MULTIPART_POST requests go out without
     * signature headers.
     */
    public enum Method {
        GET, POST,MULTIPART_POST
    }

    private static final String FILE_NAME = "file";
    private static final String USER_AGENT = "User-Agent";
    private static final String UTF_8 = "UTF-8";
    private static final String X_EMTG_TIME_STAMP = "X-Emtg-Timestamp";
    private static final String X_EMTG_SIGNATURE = "X-Emtg-Signature";


    private static final long SEC_MILLIS = 1000;

    /**
     * clientVersion becomes the User-Agent header. Signing receives the URL as given here, without
     * the query string that createHttpGet appends.
     */
    protected HttpEntity request(String url, String clientVersion,
                                 Method method, Map<String, Object> requestParameterMap,
                                 String encoding) throws UnsupportedEncodingException {

        // set parameters
        HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT_MILLIS);
        this.getParams().setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BROWSER_COMPATIBILITY);
        // create http method
        HttpUriRequest request;
        switch (method) {
            case GET:
                request = createHttpGet(url, requestParameterMap, encoding);
                break;
            case MULTIPART_POST:
                request = createMultipartHttpPost(url, requestParameterMap, encoding);
                break;
            case POST:
                request = createHttpPost(url, requestParameterMap, encoding);
                break;
            default:
                throw new IllegalArgumentException("Unknown method : " + method.name());
        }
        // Whole seconds: 12,345 ms becomes 12. The same value is signed and sent in the timestamp
        // header, so both come from this one variable.
        long now = System.currentTimeMillis() / SEC_MILLIS;
        String signature;
        try {
            signature = EmtgRestfulApi.createSignature(method.name(), url, requestParameterMap, now, UTF_8);
            // Null means signing did not apply to this method or URL; both headers are then left
            // out together.
            if(signature != null){
                request.addHeader(X_EMTG_SIGNATURE,signature);
                request.addHeader(X_EMTG_TIME_STAMP,String.valueOf(now));
            }
        } catch (Exception e) {
            return null;
        }
        // headers
        request.addHeader(USER_AGENT, clientVersion);
        // execute
        HttpEntity result = null;
        try {
            // ClientProtocolException and IOException leave result null. The entity is returned
            // unread, so the caller must consume it.
            HttpResponse response = execute(request);
            result = response.getEntity();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Values are sent through toString(), so none may be null. A null or empty map sends a POST
     * with no body.
     */
    private HttpPost createHttpPost(String url, Map<String, Object> requestParameterMap,
                                    String encoding) throws UnsupportedEncodingException {
        HttpPost result = new HttpPost(url);
        // init params
        if (requestParameterMap != null && requestParameterMap.size() >= 1) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (requestParameterMap != null) {
                Set<Map.Entry<String, Object>> entrySet = requestParameterMap.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()
                            .toString()));
                }
            }

            HttpEntity entity = new UrlEncodedFormEntity(params, encoding);
            result.setEntity(entity);
        }
        return result;
    }

    /**
     * Appends each URL-encoded pair followed by '&', then drops the last '&'. {q=a b} becomes
     * url?q=a+b. The pairs follow the map's iteration order.
     */
    private HttpGet createHttpGet(String url, Map<String, Object> requestParameterMap,
                                  String encoding) throws UnsupportedEncodingException {
        StringBuilder urlSb = new StringBuilder(url);
        if (requestParameterMap != null && requestParameterMap.size() > 0) {
            urlSb.append("?");
            Set<Map.Entry<String, Object>> entrySet = requestParameterMap.entrySet();
            for (Entry<String, Object> entry : entrySet) {
                String key = URLEncoder.encode(entry.getKey(), encoding);
                String value = URLEncoder.encode(entry.getValue().toString(), encoding);
                urlSb.append(key).append("=").append(value).append("&");
            }
            urlSb.deleteCharAt(urlSb.length() - 1);
        }
        return new HttpGet(urlSb.toString());
    }

    /**
     * Only String and byte[] values become parts. A String becomes a text part and a byte[] a
     * binary part with the file name 'file'; values of other types are left out.
     */
    private HttpPost createMultipartHttpPost(String url, Map<String, Object> requestParameterMap,
                                             String encoding) {
        HttpPost result = new HttpPost(url);
        // init params
        if (requestParameterMap != null && requestParameterMap.size() >= 1) {

            MultipartEntityBuilder multiBuilder = MultipartEntityBuilder.create();
            Set<Map.Entry<String, Object>> entrySet = requestParameterMap.entrySet();
            for (Entry<String, Object> entry : entrySet) {
                if (entry.getValue() instanceof String) {
                    multiBuilder.addTextBody(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof byte[]){
                    byte[] bytes = (byte[])entry.getValue();
                    multiBuilder.addBinaryBody(entry.getKey(),bytes, ContentType.DEFAULT_BINARY, FILE_NAME);
                }
            }
            HttpEntity entity = multiBuilder.build();
            result.setEntity(entity);
        }
        return result;
    }
}
