/*
 * Drives LoginActivity against BackendServer. Each test types credentials, clicks the login
 * button, then waits for the activity to finish or for an alert dialog. It then checks what
 * PreferenceHelper saved and which activity or browser URL was started. Dialog buttons are pressed
 * through TestSupport.press, which also runs the main looper, so the listener's startActivity
 * shows up in getNextStartedActivity.
 */
package jp.co.quavovex.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.web.DeviceChangeActivity;
import jp.co.quavovex.ticket.api.devicechange.DeviceChangePageApi;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;
import stub.backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Runs before every test, and startBackend resets the server data, so a notice or device_id
     * edited in one test does not leak into the next.
     */
    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.installProviders();
    }

    /** Types the id and password and clicks the login button. */
    private static LoginActivity login(String id, String password) {
        // Each call builds a new activity, so one test can log in several times on separate
        // screens.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.login_button_login);
        ((EditText) activity.findViewById(R.id.login_input_id)).setText(id);
        ((EditText) activity.findViewById(R.id.login_input_password)).setText(password);
        // Confirms that the typed text enables the button before it is clicked.
        assertTrue(button.isEnabled());
        button.performClick();
        return activity;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loginSavesTheLoginAndOpensHome() {
        // the account was last used on another device (push tokens tell devices apart)
        BackendServer.state().users.get("user01").device_id = "token-of-the-old-device";
        // The local token differs from the server's device_id, so this login is expected to be
        // reported as a device change.
        PreferenceHelper.saveDeviceToken(RuntimeEnvironment.getApplication(), "token-of-this-device");
        LoginActivity activity = login("user01", "pass01");
        // Success shows as the activity finishing rather than as a dialog.
        TestSupport.await("login", activity::isFinishing);

        BackendState.User user = BackendServer.state().users.get("user01");
        assertEquals(user.uuid, PreferenceHelper.getUuid(activity));
        assertEquals("TG00000001", PreferenceHelper.getTguardId(activity));
        assertEquals("-1", user.stamp_check_status);
        assertTrue(PreferenceHelper.isDeviceChanged(activity));
        // The started home screen is read from the shadow's queue of started intents.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonNeedsANonBlankCharacterInBothFields() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText id = activity.findViewById(R.id.login_input_id);
        EditText password = activity.findViewById(R.id.login_input_password);
        id.setText("user01");
        assertFalse(activity.findViewById(R.id.login_button_login).isEnabled());
        // An ASCII space plus an ideographic space counts as blank and keeps the button disabled,
        // while one visible character after a space enables it.
        password.setText(" \u3000");
        assertFalse(activity.findViewById(R.id.login_button_login).isEnabled());
        password.setText(" x");
        assertTrue(activity.findViewById(R.id.login_button_login).isEnabled());
    }

    @Test
    public void noticeShowsAsCautionThenHomeAndFaq() {
        // Gives the account a notice so the login shows it in a caution dialog instead of going
        // straight to home.
        BackendServer.state().users.get("user01").notice = "お知らせです。";
        LoginActivity activity = login("user01", "pass01");
        AlertDialog dialog = TestSupport.awaitDialog();
        assertEquals(activity.getString(R.string.dialog_title_caution), shadowOf(dialog).getTitle().toString());
        assertEquals("お知らせです。", message(dialog));
        // The uuid is already saved while the dialog is still showing.
        assertEquals(BackendServer.state().users.get("user01").uuid, PreferenceHelper.getUuid(activity));

        // The negative button starts the FAQ link first and home second, so the two intents are
        // read from the queue in that order.
        TestSupport.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(activity.getString(R.string.link_faq_change_limit), shadow.getNextStartedActivity().getDataString());
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void identityCodesOpenDeviceChangeOrFaq() {
        // As these assertions show, user842 and user844 each get a dialog whose positive button
        // opens DeviceChangeActivity with the tguard id and a type, while user843 gets a message
        // and the FAQ link instead.
        LoginActivity activity = login("user842", "pass842");
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceChangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TG00000842", next.getStringExtra("ARG_TID"));
        assertEquals(DeviceChangePageApi.Type.LOGIN_LIMIT, next.getSerializableExtra("ARG_TYPE"));

        activity = login("user844", "pass844");
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("TG00000844", next.getStringExtra("ARG_TID"));
        assertEquals(DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT, next.getSerializableExtra("ARG_TYPE"));

        activity = login("user843", "pass843");
        AlertDialog dialog = TestSupport.awaitDialog();
        assertEquals("機種変更の回数が上限に達しました。", message(dialog));
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.link_faq_change_limit), shadowOf(activity).getNextStartedActivity().getDataString());
        // The FAQ path leaves the login screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failuresShowTheServerMessageOrTheTimeout() {
        LoginActivity activity = login("user01", "wrong");
        AlertDialog dialog = TestSupport.awaitDialog();
        // The server's own error text is shown as the dialog message.
        assertEquals("パスワードが正しくありません。", message(dialog));
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A failed login leaves the saved uuid empty.
        assertEquals("", PreferenceHelper.getUuid(activity));

        // With the server stopped, the request fails and the timeout message appears; the finally
        // block restarts the server for later tests.
        BackendServer.stop();
        try {
            login("user01", "pass01");
            assertEquals(activity.getString(R.string.alert_message_login_timeout), message(TestSupport.awaitDialog()));
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void linksOpenTheBrowserAfterAConfirmAndBackConfirmsTheFinish() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Links ask for confirmation first, and only the positive button starts the browser
        // intent.
        activity.findViewById(R.id.login_button_faq).performClick();
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.link_faq), shadowOf(activity).getNextStartedActivity().getDataString());

        TestSupport.viewWithText(activity.getWindow().getDecorView(), "ご利用ガイド").performClick();
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.link_guide), browser.getDataString());

        // Back does not finish at once; it shows a confirm dialog, and the activity finishes only
        // after that dialog's positive button.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TestSupport.press(TestSupport.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
