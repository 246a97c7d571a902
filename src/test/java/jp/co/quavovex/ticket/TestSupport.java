package jp.co.quavovex.ticket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import stub.backend.BackendServer;

/** Test helpers: the backend stand-in on loopback, and the main looper run until something holds. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in (once) with the state of its data file. */
    public static void startBackend() {
        BackendServer.start();
        BackendServer.reset();
    }

    /** Runs the main looper (its clock moving on) and waits for background work until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        await(what, Duration.ofSeconds(20), condition);
    }

    /** As await, with a longer or shorter limit. */
    public static void await(String what, Duration limit, BooleanSupplier condition) {
        long end = System.nanoTime() + limit.toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time (half of it in real time for threads), for work with no end to wait for. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the given one started, created and resumed as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown text views under the view, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown web views under the view. */
    public static List<WebView> webViews(View view) {
        List<WebView> views = new ArrayList<WebView>();
        if (view.getVisibility() == View.VISIBLE && view instanceof WebView) {
            views.add((WebView) view);
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** What a web view was given last: the URL it loaded, or the HTML with its base URL. */
    public static String webContent(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        String url = shadow.getLastLoadedUrl();
        return data != null ? "base " + data.baseUrl + "\n" + data.data : url;
    }

    /** The first shown text view (a label, a button) under the view with the given text, or null. */
    public static TextView viewWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for an alert dialog to show and gives it (the one shown last). */
    public static AlertDialog awaitDialog() {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the activity the intent resolves to, as the launcher or a link would, and grants the permissions it asks for. */
    @SuppressWarnings("unchecked")
    public static Activity startApp(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        try {
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup().get();
            await("a permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            shadowOf(activity).getNextStartedActivity(); // the permission dialog, answered
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the manifest's content providers, as Android does when the app's process starts (Robolectric
     * creates them only on first use). FirebaseInitProvider then brings up FirebaseApp from the
     * google-services strings, as PreferenceHelper.GCMHelper needs.
     */
    public static void installProviders() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a button of the dialog (BUTTON_POSITIVE …) and runs the main looper, where the dialog calls its listener. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the app open a new, empty database: DBOpenHelper's instance is static and keeps the last test's rows. */
    public static void freshDatabase() {
        try {
            Field helper = DBOpenHelper.class.getDeclaredField("sDBOpenHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
