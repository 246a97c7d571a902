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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.loader.StampInfoApiLoader;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * J40: stamp images fetched into files/ticket/stamps. (The ticket backgrounds are not fetched: the contents
 * save stores a null local URL, and Ticket.needBgUpdate skips those.)
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadServiceTest {

    private static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";

    private Application app;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveUuid(app, UUID);
    }

    @Test
    public void stampImagesAreFetchedAfterStampInfo() {
        // the stamp info loader saves the stamps and starts the service
        new StampInfoApiLoader(app, Arrays.asList("500001")).loadInBackground();
        run(StampImageDownloadService.class);

        TestSupport.await("the stamp image", () -> new StampsTable().getBgUpdateRequired(app).isEmpty());
        assertTrue(new File(app.getFilesDir(), "ticket/stamps/31").length() > 0);
    }

    @Test
    public void aRunningServiceIsNotStartedAgain() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : Arrays.asList(ImageDownloadService.class, StampImageDownloadService.class)) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(running);

        ImageDownloadService.start(app);
        StampImageDownloadService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Creates the service the app started, as Android does. */
    private void run(Class<? extends Service> cls) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }
}
