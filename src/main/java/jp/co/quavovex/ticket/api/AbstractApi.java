/*
 * Runs one backend call whose result type is T. A subclass supplies the HTTP method, the URL
 * resource id, the parameters and a parser, and request() passes them through a fresh
 * CommonHttpClient. The saved session id is sent as a cookie only to URLs on the API domain. A
 * subclass that opts in has the returned session id saved to preferences and copied into the
 * WebView cookie jar. Transport and encoding failures end as null, while malformed JSON becomes
 * the shared error result.
 */
package jp.co.quavovex.ticket.api;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

public abstract class AbstractApi<T> {
    private static final String ENCODING = "UTF-8";
    private static final String KEY_SESSION_ID = "PHPSESSID";
    private static final String COOKIE_DOMAIN = TicketApplication
            .getStringResource(R.string.webview_cookie_domain);
    private static final String COOKIE_VALUE_FORMAT = "%s=%s;domain=%s";
    private static final String COOKIE_PATH = "/";
    private static final int STAMP_CHECK_STATUS_UNKNOWN = -1;
    private static final int STAMP_CHECK_STATUS_SUCCESS = 0;
    private static final int STAMP_CHECK_STATUS_FAILURE = 1;
    private static final int STAMP_CHECK_STATUS_NO_TOUCH = 2;
    private static final int STAMP_CHECK_STATUS_UNSUPPORTED = 3;

    /**
     * Synchronized on the instance, so threads sharing one API object take turns. The result is
     * null when the client returns no entity or when an encoding, parse, I/O or argument exception
     * is caught. A JsonSyntaxException instead yields parse(JSON_ERROR), which carries code
     * -999999.
     */
    public synchronized T request(Context context) {
        // parameters
        Map<String, Object> params = getParameters(context);
        // Subclasses may return null; an empty map makes the client send no query string or body
        // and sign an empty query.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // http method
        CommonHttpClient.Method method = getMethod();
        // url
        String url = createUrlString(context,getApiNameStringId());
        CommonHttpClient client = new CommonHttpClient();
        HttpEntity entity = null;
        try {
            // createUrlString prefixes every URL with this domain, so the check passes unless a
            // subclass builds URLs another way.
            if(url.contains(AppConfig.EMTG_API_DOMAIN)){
                loadCookie(context,client);
            }
            entity = client.request(url, PreferenceHelper.getUserAgent(context), method, params, ENCODING);
            if (entity == null) {
                return null;
            }

            // The body must be read here, inside the try, because the finally block shuts the
            // connection manager down.
            T result = parse(EntityUtils.toString(entity));
            // Cookies are copied only after a non-null parse, and only when the subclass returns
            // true from shouldOverrideCookie.
            if (result != null && shouldOverrideCookie()) {
                syncCookieIfNeed(client,context);
            }
            return result;
        } catch (JsonSyntaxException e) {
            return parse(BaseApiResult.JSON_ERROR);
        } catch (UnsupportedEncodingException e) {

        } catch (ParseException e) {

        } catch (IOException e) {

        } catch (IllegalArgumentException e) {

        } finally {
            // shutdown
            client.getConnectionManager().shutdown();
        }
        return null;
    }



    /**
     * Joins the API domain and the resource suffix, then runs the whole string through
     * String.format if arguments are given; a suffix ending in %s with one argument gets that
     * argument filled in.
     */
    protected String createUrlString(Context context, int apiNameResId, Object... formatArgs) {
        String urlSuffix = context.getString(apiNameResId);
        StringBuilder sb = new StringBuilder();
        sb.append(AppConfig.EMTG_API_DOMAIN);
        sb.append(urlSuffix);
        String urlString = sb.toString();
        if (formatArgs != null && formatArgs.length > 0) {
            urlString = String.format(urlString, formatArgs);
        }
        return urlString;
    }

    /**
     * Defaults to false, so request() leaves the stored session id untouched.
     */
    protected boolean shouldOverrideCookie(){
        return false;
    }

    /**
     * Maps the stored stamp result to codes 0 to 3. It returns -1 when nothing is stored or the
     * value matches none of the four cases.
     */
    protected int getStampCheckStatus(Context context) {
        if (PreferenceHelper.getStampResult(context) == null) {
            return STAMP_CHECK_STATUS_UNKNOWN;
        }
        switch (PreferenceHelper.getStampResult(context)) {
            case SUCCESS:
                return STAMP_CHECK_STATUS_SUCCESS;
            case FAILURE:
                return STAMP_CHECK_STATUS_FAILURE;
            case NO_TOUCH:
                return STAMP_CHECK_STATUS_NO_TOUCH;
            case UNSUPPORTED:
                return STAMP_CHECK_STATUS_UNSUPPORTED;
        }
        return STAMP_CHECK_STATUS_UNKNOWN;
    }

    /**
     * Puts the saved session id into the client's cookie store with the configured domain and path
     * /; a null or empty id adds no cookie.
     */
    private void loadCookie(Context context,CommonHttpClient client){
        String sessionId = PreferenceHelper.getSessionId(context);
        if(!TextUtils.isEmpty(sessionId)){
            BasicClientCookie cookie;
            cookie = new BasicClientCookie(KEY_SESSION_ID, sessionId);
            cookie.setDomain(COOKIE_DOMAIN);
            cookie.setPath(COOKIE_PATH);
            client.getCookieStore().addCookie(cookie);
        }

    }

    /**
     * Handles only the first cookie with the session key name. Its value is stored, and the
     * WebView gets a cookie string of the form key=value;domain=d, using that cookie's own domain.
     */
    private void syncCookieIfNeed(CommonHttpClient client,Context context){
        // 取得したセッションIDを保存し、WebViewのCookieに反映する
        List<Cookie> cookies = client.getCookieStore().getCookies();
        final String domain = AppConfig.EMTG_API_DOMAIN;
        for (Cookie cookie : cookies) {
            if (KEY_SESSION_ID.equals(cookie.getName())) {
                PreferenceHelper.saveSessionId(context, cookie.getValue());
                String value = String.format(COOKIE_VALUE_FORMAT, KEY_SESSION_ID, cookie.getValue(), cookie.getDomain());
                CookieManager.getInstance().setCookie(domain, value);
                CookieSyncManager.getInstance().sync();
                break;
            }
        }
    }

    protected abstract CommonHttpClient.Method getMethod();

    protected abstract int getApiNameStringId();

    protected abstract Map<String, Object> getParameters(Context context);

    protected abstract T parse(String response);


}
