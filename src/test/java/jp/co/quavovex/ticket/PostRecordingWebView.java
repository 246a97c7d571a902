package jp.co.quavovex.ticket;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's web view shadow with postUrl recorded (the stock one drops it): the URL and form
 * data of the last POST, and the URL becomes the current history entry as a real navigation would.
 * Use with @Config(shadows = PostRecordingWebView.class) and PostRecordingWebView.of(webView).
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {

    public String lastPostUrl;
    public String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        // The form data is read as UTF-8 text, and a null array would throw here.
        lastPostData = new String(postData, StandardCharsets.UTF_8);
        // The history ends with the posted URL, as it would after a real navigation.
        pushEntryToHistory(url);
    }

    public static PostRecordingWebView of(WebView webView) {
        // This only works when this class is registered in @Config. Otherwise the stock shadow
        // comes back and the cast fails.
        return Shadow.extract(webView);
    }
}
