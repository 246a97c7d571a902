/*
 * Runs the stamp check activity, a multi-touch test, through its fragments in
 * stampCheck_container: Ready, then Playing for three games, then Result. The result type is read
 * back from PreferenceHelper, and the result text, its FAQ link and the complete or retry buttons
 * are checked for success, an unsupported model and games with no touch. The activity is started
 * from the support page's link, as root through StampCheckActivity.start, or directly. As root,
 * its complete button leads to Home or Login depending on whether a uuid is stored. Games are
 * played by waiting for each mark and dispatching a three-finger touch.
 */
package jp.co.quavovex.ticket.activity.stampcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.LoginActivity;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.web.SupportActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** The stamp check (multi-touch test), against the model check of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StampCheckActivityTest {

    /**
     * Stored so the root case counts as logged in, then cleared to test the Login path.
     */
    private static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";
    /**
     * Marks shown one per game in game order; playThreeGames waits for MARKS[n] before touching in
     * game n+1.
     */
    private static final int[] MARKS = {R.id.touch_mark_first, R.id.touch_mark_second, R.id.touch_mark_third};

    private Context app;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Held in a field so the preference and string lookups in each test share one context.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void supportLinkOpensTheCheckAndThreeFingersPassIt() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        WebView web = support.findViewById(R.id.webview);
        // The client must take over the stamp check URL, which starts StampCheckActivity from the
        // support page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                support.getString(R.string.url_fook_support_stamp_check)));
        StampCheckActivity check = (StampCheckActivity) TestSupport.startNext(support);
        assertTrue(current(check) instanceof ReadyFragment);

        check.findViewById(R.id.start_check).performClick();
        // The games start after the Ready button, and playThreeGames waits for each one itself.
        playThreeGames(check);

        TestSupport.await("the result", () -> current(check) instanceof ResultFragment);
        // The result is stored in preferences as well as shown on screen.
        assertEquals(ResultFragment.ResultType.SUCCESS, PreferenceHelper.getStampResult(app));
        assertTrue(texts(check).contains(app.getString(R.string.stampcheck_caption_ok)));
        check.findViewById(R.id.complete).performClick();
        assertTrue(check.isFinishing());
        // Started from the support page, complete only finishes, and no Home or Login activity
        // follows.
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void unsupportedModelAsRootGoesOnToHomeOrLogin() {
        // The model is set before the check runs, so the check treats it as unsupported.
        ShadowBuild.setModel("UNSUPPORTED-MODEL-1");
        PreferenceHelper.saveUuid(app, UUID);
        StampCheckActivity check = startAsRoot();

        // back asks first; "no" stays
        check.onBackPressed();
        AlertDialog confirm = TestSupport.awaitDialog();
        assertEquals(app.getString(R.string.dialog_title_finish), shadowOf(confirm).getMessage().toString());
        // The negative button means stay: the dialog closes and the activity keeps running.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any dismiss work run before isFinishing is read.
        TestSupport.settle(200);
        assertFalse(check.isFinishing());

        check.findViewById(R.id.start_check).performClick();
        // No games are played, because an unsupported model goes straight to the result.
        TestSupport.await("the result", () -> current(check) instanceof ResultFragment);
        assertEquals(ResultFragment.ResultType.UNSUPPORTED, PreferenceHelper.getStampResult(app));
        assertTrue(texts(check).contains(app.getString(R.string.stampcheck_caption_ng3)));
        // As root, the complete button is labelled as "next", since it leads on instead of just
        // closing.
        assertEquals(app.getString(R.string.stampcheck_next), ((TextView) check.findViewById(R.id.complete)).getText());
        assertFaqLink(check, R.string.link_faq_unsupported_device);

        check.findViewById(R.id.complete).performClick();
        // With a uuid stored, the root case goes to HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());

        // logged out: Login instead
        PreferenceHelper.saveUuid(app, "");
        // A new root instance with the uuid cleared, whose complete button leads to LoginActivity
        // instead.
        StampCheckActivity second = startAsRoot();
        second.findViewById(R.id.start_check).performClick();
        TestSupport.await("the result", () -> current(second) instanceof ResultFragment);
        second.findViewById(R.id.complete).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gamesWithoutTouchEndInNoTouchThenRetry() {
        // Built directly, with no caller, for the no-touch path.
        StampCheckActivity check = Robolectric.buildActivity(StampCheckActivity.class).setup().get();
        check.findViewById(R.id.start_check).performClick();
        TestSupport.await("the games", () -> current(check) instanceof PlayingFragment);

        // each game's ten seconds (a real-time timer) run out; the first two ask to go on
        for (int game = 1; game <= 2; game++) {
            // After games one and two time out, a dialog asks whether to go on; the third game
            // ends in the result instead.
            AlertDialog alert = TestSupport.awaitDialog();
            assertEquals(app.getString(R.string.stampcheck_alert_multitouch), shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TestSupport.await("the result", () -> current(check) instanceof ResultFragment);
        // NO_TOUCH is the result once the games run out without any touch.
        assertEquals(ResultFragment.ResultType.NO_TOUCH, PreferenceHelper.getStampResult(app));
        assertTrue(texts(check).contains(app.getString(R.string.stampcheck_caption_ng1)));
        assertFaqLink(check, R.string.link_faq_terminal_setting);

        // retry: the games again, with no second model check
        check.findViewById(R.id.retry).performClick();
        playThreeGames(check);
        TestSupport.await("the result", () -> current(check) instanceof ResultFragment);
        assertEquals(ResultFragment.ResultType.SUCCESS, PreferenceHelper.getStampResult(app));
    }

    private StampCheckActivity startAsRoot() {
        SupportActivity caller = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // true asks for the root behaviour, whose complete button leads on to Home or Login.
        StampCheckActivity.start(caller, true);
        StampCheckActivity check = (StampCheckActivity) TestSupport.startNext(caller);
        assertTrue(current(check) instanceof ReadyFragment);
        return check;
    }

    /** Waits for each game to start and passes it with a three-finger touch. */
    private static void playThreeGames(StampCheckActivity check) {
        for (int game = 0; game < 3; game++) {
            // Copied to a final local so the await lambda can capture it.
            final int mark = MARKS[game];
            // Waits until the Playing fragment shows this game's mark and the stamp is still
            // hidden, so the touch lands on a fresh game.
            TestSupport.await("game " + (game + 1), () -> current(check) instanceof PlayingFragment
                    && check.findViewById(mark).getVisibility() == View.VISIBLE
                    && check.findViewById(R.id.stamp).getVisibility() == View.GONE);
            touch(current(check).getView(), 3);
            // The stamp appears at once after a three-finger touch, which passes the game.
            assertEquals(View.VISIBLE, check.findViewById(R.id.stamp).getVisibility());
        }
    }

    /** The FAQ link of the result text opens the browser after a confirm. */
    private static void assertFaqLink(StampCheckActivity check, int linkId) {
        TextView text = check.findViewById(R.id.result_2);
        Spanned spanned = (Spanned) text.getText();
        // Clicks the first clickable span in result_2, the FAQ link; its confirm dialog must be
        // accepted before the browser intent is started.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        TestSupport.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(200);
        Intent browser = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(check.getString(linkId), browser.getDataString());
    }

    private static Fragment current(StampCheckActivity check) {
        // The fragment now in the container, which is Ready, Playing or Result in these tests.
        return check.getSupportFragmentManager().findFragmentById(R.id.stampCheck_container);
    }

    private static List<String> texts(StampCheckActivity check) {
        // The visible texts of the whole window, including the result captions.
        return TestSupport.visibleTexts(check.getWindow().getDecorView());
    }

    /** One finger down, then the others: a touch with that many pointers. */
    private static void touch(View view, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit 100 px apart in one row: x 100, 200 and 300 for three.
            coords[i].x = 100 + 100 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        for (int count = 1; count <= fingers; count++) {
            // The first pointer sends ACTION_DOWN, and each later one sends ACTION_POINTER_DOWN
            // with its index shifted in, e.g. 5 | (1 << 8) = 261 for the second and 517 for the
            // third.
            int action = count == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // Each event carries the first count pointers, so the last event has all fingers down;
            // no UP is sent, which leaves the touch held.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }
}
