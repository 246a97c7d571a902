package jp.co.quavovex.ticket.widget.urlimageview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import jp.co.quavovex.ticket.api.CommonHttpClient;

@RunWith(RobolectricTestRunner.class)
public class UrlImageProviderTest {

    @Test
    public void anImageServerThatNeverAnswersFailsTheLoad() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Boolean[] loaded = {null};
            UrlImageProvider.request(new ImageView(RuntimeEnvironment.getApplication()),
                    "http://127.0.0.1:" + silent.getLocalPort() + "/img/silent.png", isSuccess -> loaded[0] = isSuccess);
            long end = System.nanoTime() + Duration.ofMillis(CommonHttpClient.TIMEOUT_MILLIS + 10000).toNanos();
            while (loaded[0] == null && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertEquals(Boolean.FALSE, loaded[0]);
        }
    }
}
