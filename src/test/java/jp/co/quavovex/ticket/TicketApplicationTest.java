/*
 * Checks that starting the process registers the application instance and composes the URL
 * constants from string resources.
 */
package jp.co.quavovex.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketApplicationTest {

    @Test
    public void processStartComposesUrlsFromResources() {
        TicketApplication app = (TicketApplication) RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The expected base is the API domain followed by the init-link suffix; HOME_URL adds the
        // ?_post_=1 query to it and URL_TICKET the calendar path.
        String base = res.getString(R.string.emtg_api_domain) + res.getString(R.string.suffix_init_link);
        assertTrue(TicketApplication.getInstance() == app);
        assertEquals(base, Consts.BASE_URL_);
        assertEquals(base + "?_post_=1", Consts.HOME_URL);
        assertEquals(base + res.getString(R.string.url_calendar), Consts.URL_TICKET);
        assertEquals(res.getString(R.string.emtg_api_domain), AppConfig.EMTG_API_DOMAIN);
    }
}
