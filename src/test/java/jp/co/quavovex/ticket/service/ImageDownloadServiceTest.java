/*
 * Checks that loading the home screen's contents marks ticket backgrounds and stamp images for
 * download, and that the services the app then starts write the files under files/ticket and clear
 * those marks. load() brings HomeActivity up until its sync is done and tears it down again.
 * runStartedServices() then creates each service the app asked for, since Robolectric only records
 * startService calls without running them, so it must come after load(). The second test reports
 * both services as already running through the ActivityManager shadow and expects no start request
 * at all.
 */
package jp.co.quavovex.ticket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.home.HomeTestSupport;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** After the home screen's contents load, ticket backgrounds and stamp images fetched into files/ticket. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadServiceTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = HomeTestSupport.login(HomeTestSupport.UUID);
    }

    @Test
    public void theContentsLoadFetchesEachBackgroundOnceAndTheStampImages() {
        load();
        runStartedServices();
        // The file alone is not enough to stop waiting: both tables must also report nothing left
        // to fetch, so stamp downloads are finished too.
        TestSupport.await("the images", () -> new File(app.getFilesDir(), "ticket/bg/500001").length() > 0
                && new TicketTable().getBgUpdateRequired(app).isEmpty()
                && new StampsTable().getBgUpdateRequired(app).isEmpty());
        // Checked only after the wait, because an empty stamp list means stamp 31 has already been
        // handled.
        assertTrue(new File(app.getFilesDir(), "ticket/stamps/31").length() > 0);

        // the next sync keeps what was fetched; a newer background on the server is fetched again
        load();
        // With unchanged server data, a second sync marks no ticket again, so what was fetched
        // counts as current.
        assertTrue(new TicketTable().getBgUpdateRequired(app).isEmpty());
        BackendServer.state().tickets.get("500001").addProperty("ticketbg_updated_at", 1800000000);
        load();
        List<String> required = new ArrayList<>();
        for (Ticket ticket : new TicketTable().getBgUpdateRequired(app)) {
            required.add(ticket.getItemId());
        }
        // Only 500001 is listed, so a changed timestamp marks just that ticket rather than
        // refetching every background.
        assertEquals(Arrays.asList("500001"), required);
        runStartedServices();
        TestSupport.await("the new background", () -> new TicketTable().getBgUpdateRequired(app).isEmpty());
    }

    @Test
    public void aRunningServiceIsNotStartedAgain() {
        // Each entry needs only its ComponentName; this list is what the shadowed ActivityManager
        // reports as running services.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : Arrays.asList(ImageDownloadService.class, StampImageDownloadService.class)) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(running);

        ImageDownloadService.start(app);
        StampImageDownloadService.start(app);
        // A start request that got through would be queued on the shadow application; null means
        // neither start() call reached startService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** HomeActivity's contents load. */
    private void load() {
        ActivityController<HomeActivity> home = HomeTestSupport.start(null, false);
        // Both conditions are needed: loader 0 must be gone and the loaded-contents flag set
        // before the sync counts as finished.
        TestSupport.await("contents", () -> home.get().getSupportLoaderManager().getLoader(0) == null
                && PreferenceHelper.hasLoadedContents(app));
        // Taking the activity down means each load() call drives a fresh HomeActivity and a fresh
        // sync.
        home.pause().stop().destroy();
    }

    /** Creates the services the app started, as Android does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // getNextStartedService removes the intent it returns, so the loop ends once every
        // recorded start has been run, including any recorded while running earlier ones.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            try {
                // The service class is looked up from the intent's component name, and the cast is
                // unchecked, hence the suppression; startCommand(0, 1) passes flags 0 and start id
                // 1 as Android would.
                Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // An unknown class name fails the test instead of being skipped silently.
                throw new AssertionError(e);
            }
        }
    }
}
