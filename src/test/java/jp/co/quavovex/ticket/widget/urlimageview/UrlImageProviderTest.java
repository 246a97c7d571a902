/*
 * Checks that UrlImageProvider.request reports failure through its callback when the image host
 * accepts the connection but never answers. A loopback ServerSocket on a free port plays that
 * host, and TestSupport.await runs the main looper until the callback has fired, allowing the
 * client's TIMEOUT_MILLIS plus ten seconds.
 */
package jp.co.quavovex.ticket.widget.urlimageview;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.api.CommonHttpClient;

@RunWith(RobolectricTestRunner.class)
public class UrlImageProviderTest {

    @Test
    public void anImageServerThatNeverAnswersFailsTheLoad() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the lambda store the result; null means the callback has
            // not run yet.
            Boolean[] loaded = {null};
            UrlImageProvider.request(new ImageView(RuntimeEnvironment.getApplication()),
                    "http://127.0.0.1:" + silent.getLocalPort() + "/img/silent.png", isSuccess -> loaded[0] = isSuccess);
            TestSupport.await("the load to end", Duration.ofMillis(CommonHttpClient.TIMEOUT_MILLIS + 10000), () -> loaded[0] != null);
            assertEquals(Boolean.FALSE, loaded[0]);
        }
    }
}
