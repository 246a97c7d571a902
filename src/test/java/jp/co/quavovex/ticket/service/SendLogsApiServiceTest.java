package jp.co.quavovex.ticket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.model.ViewedTicketInfo;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** The log upload service, run by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsApiServiceTest {

    private static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";

    private Context app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // The shadow is used both to read what the service scheduled and to see the alarm
        // disappear when it is cancelled.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void sendsTheLogsAndKeepsWhatTheServerAsksToResend() {
        PreferenceHelper.saveUuid(app, UUID);
        // as the ticket screen records a stamp and a view; 999xxx are tickets the server does not know
        long now = System.currentTimeMillis();
        new UsedTicketInfoTable().insertOrUpdate(app, "500001", now, true);
        new UsedTicketInfoTable().insertOrUpdate(app, "999001", now, true);
        new ViewedTicketInfoTable().save(app, new ViewedTicketInfo(-1L, "500002", now / 1000));
        new ViewedTicketInfoTable().save(app, new ViewedTicketInfo(-1L, "999002", now / 1000));

        SendLogsApiService.start(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 5 * 60 * 1000 = 300000 ms, a five-minute repeat.
        assertEquals(5 * 60 * 1000, alarm.interval);
        // The PendingIntent must carry FLAG_IMMUTABLE.
        assertTrue(alarm.operation.isImmutable());
        run(alarm.operation);

        TestSupport.await("the logs sent", () ->
                new UsedTicketInfoTable().getUsedIds(app).equals(Collections.singletonList("999001"))
                        && new ViewedTicketInfoTable().getUsedIds(app).equals(Collections.singletonList("999002")));
        assertEquals(1, BackendServer.state().tickets.get("500001").get("consumption_status").getAsInt());
        assertEquals("500002", BackendServer.state().views.get(0).get("tkid").getAsString());
        // The one recorded view is 500002; 999002 went to the resend list and was not added to the
        // server's views.
        assertEquals(1, BackendServer.state().views.size());
        // logs are left to resend, so the alarm stays
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void stopsWithoutUserOrWhenNothingIsLeft() {
        long now = System.currentTimeMillis();
        new UsedTicketInfoTable().insertOrUpdate(app, "500001", now, true);

        // no user: the alarm is cancelled and the logs stay
        SendLogsApiService.start(app, false);
        // No uuid has been saved in this test, so the service has no user to send for.
        run(alarms.peekNextScheduledAlarm().operation);
        TestSupport.await("the alarm cancelled", () -> alarms.peekNextScheduledAlarm() == null);
        // The used entry survives the cancelled run unchanged.
        assertEquals(Arrays.asList("500001"), new UsedTicketInfoTable().getUsedIds(app));

        // all sent: nothing is left and the alarm is cancelled
        PreferenceHelper.saveUuid(app, UUID);
        SendLogsApiService.start(app, true);
        run(alarms.peekNextScheduledAlarm().operation);
        TestSupport.await("the alarm cancelled", () -> alarms.peekNextScheduledAlarm() == null);
        assertTrue(new UsedTicketInfoTable().getUsedIds(app).isEmpty());
        assertEquals(1, BackendServer.state().tickets.get("500001").get("consumption_status").getAsInt());
    }

    /** Starts the service as the alarm's PendingIntent makes Android start it. */
    private static void run(PendingIntent operation) {
        // isService confirms the PendingIntent was made to start a service; getSavedIntent is the
        // intent it wraps, which is passed to the built service.
        assertTrue(shadowOf(operation).isService());
        Robolectric.buildService(SendLogsApiService.class, shadowOf(operation).getSavedIntent())
                .create().startCommand(0, 1);
    }
}
