/*
 * Tests the Calendar tab (pager index 1), whose web view POSTs the stored uuid to its pages. setUp
 * signs in user01, starts MenuActivity and keeps the calendar web view for every test. The tests
 * check that a regist link changes the uuid sent on the next tab tap, and that horizontal swipes
 * post the next and the current month's page. They also check that resale pages get the login ids,
 * fetched first if missing, and that Back steps out of a detail page and then off the tab.
 */
package jp.co.quavovex.ticket.activity.screens.Ticket;

import static jp.co.quavovex.ticket.activity.menu.MenuScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** The Calendar tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class CalendarFragmentTest {

    /**
     * A resale page under the ticket site path; these pages are posted emtgid and mail instead of
     * the uuid.
     */
    private static final String RESALE = Consts.PIA_QR_PATH + "ResaleList.aspx?id=7";

    private MenuActivity activity;
    private WebView calendar;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        signIn();
        activity = start();
        calendar = web(activity, 1);
    }

    @Test
    public void openAndTabTapPostTheStoredUuidToTheCalendar() {
        assertEquals("uuid=" + UUID, awaitPost(calendar, Consts.URL_TICKET));
        // Clearing the recorded POST lets the same URL be awaited again after the uuid changes.
        forgetPost(calendar);
        // The regist link from the Home web view stores a new uuid, NEW-UUID, which the calendar
        // must pick up.
        assertTrue(open(web(activity, 0), "hawksticketapp://regist/NEW-UUID"));
        tapTab(activity, 1);
        assertEquals(1, activity.getVpHome().getCurrentItem());
        assertEquals("uuid=NEW-UUID", awaitPost(calendar, Consts.URL_TICKET));
    }

    @Test
    public void horizontalFlingPostsTheNextThenThePreviousMonth() {
        tapTab(activity, 1);
        assertTrue(open(web(activity, 0), "hawksticketapp://regist/NEW-UUID"));
        // The expected month is computed in the same zone that yearMonth formats in, so both agree
        // near a month boundary.
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        month.add(Calendar.MONTH, 1);
        String next = Consts.BASE_URL_ + Consts.URL_CALENDAR + yearMonth(month);
        // A right-to-left swipe, x 600 to 100, requests the month after the current one.
        fling(600, 100);
        assertEquals("uuid=NEW-UUID", awaitPost(calendar, next));

        // Stepping back one month gives the current month, which the left-to-right swipe must
        // post.
        month.add(Calendar.MONTH, -1);
        fling(100, 600);
        assertEquals("uuid=NEW-UUID", awaitPost(calendar, Consts.BASE_URL_ + Consts.URL_CALENDAR + yearMonth(month)));
        assertEquals(1, activity.getVpHome().getCurrentItem());
    }

    @Test
    public void resalePagesArePostedWithTheLoginIds() {
        assertTrue(open(calendar, RESALE));
        assertEquals("emtgid=" + TGUARD_ID + "&mail=" + TOKEN, awaitPost(calendar, RESALE));
    }

    @Test
    public void resalePageWithoutLoginIdsChecksTheLoginFirst() {
        PreferenceHelper.saveTguardId(app(), "");
        PreferenceHelper.saveToken(app(), "");
        assertTrue(open(calendar, RESALE));
        assertEquals("emtgid=" + TGUARD_ID + "&mail=" + TOKEN, awaitPost(calendar, RESALE));
        assertEquals(TGUARD_ID, PreferenceHelper.getTguardId(app()));
        assertEquals(TOKEN, PreferenceHelper.getToken(app()));
    }

    @Test
    public void backStepsThroughTheCalendarPagesThenReturnsToThePreviousTab() {
        tapTab(activity, 1);
        String detail = Consts.BASE_URL_ + "calendar/detail/?id=3";
        assertTrue(open(calendar, detail));
        // Detail pages get the device token and the app version instead of the uuid.
        assertEquals("device_id=" + DEVICE_TOKEN + "&v=2.6.2", awaitPost(calendar, detail));

        // The calendar's back button returns the web view to the calendar URL, and Back then
        // leaves the tab for tab 0.
        activity.findViewById(R.id.btnPrevCalendar).performClick();
        assertEquals(Consts.URL_TICKET, calendar.getUrl());
        activity.onBackPressed();
        assertEquals(0, activity.getVpHome().getCurrentItem());
    }

    private static String yearMonth(Calendar month) {
        // Formats as a four-digit year, a hyphen and a two-digit month, in the calendar's zone
        // rather than the JVM default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        format.setTimeZone(month.getTimeZone());
        return format.format(month.getTime());
    }

    /** A quick horizontal swipe across the screen. */
    private void fling(float fromX, float toX) {
        // All events share one down time and their event times step 10 ms apart, so the swipe
        // lasts 40 ms and reads as a fling.
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        for (int step = 1; step <= 3; step++) {
            // From 600 to 100 the moves land at x 475, 350 and 225, a quarter, a half and three
            // quarters of the way; y stays 400.
            float x = fromX + (toX - fromX) * step / 4;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }
}
