package jp.co.quavovex.ticket.activity.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;

import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.model.Feed;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** Starting HomeActivity as the app does after a login, and finding what its tabs show. */
public final class HomeTestSupport {

    /** user01 of the backend stand-in's data. */
    public static final String UUID = "6f1c2a00-0000-4000-8000-000000000001";

    private HomeTestSupport() {
    }

    /**
     * The state a login leaves: the uuid and a device token stored, the permissions granted. The
     * database starts empty: DBOpenHelper's instance is static and would keep the last test's rows.
     */
    public static Application login(String uuid) {
        // Each login starts from an empty database before the uuid and token are stored, so no
        // rows are left from an earlier test.
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.freshDatabase();
        PreferenceHelper.saveUuid(app, uuid);
        PreferenceHelper.saveDeviceToken(app, "token-test");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        return app;
    }

    /** A screen that opens HomeActivity, as LoginActivity does. */
    public static class Caller extends AbstractBaseActivity {
    }

    /**
     * HomeActivity started by HomeActivity.start(caller, uri, needCheckLogin). Its window is shown
     * before the version check's result starts the contents load, so the pager's pages are there when
     * the load ends, as on a device.
     */
    public static ActivityController<HomeActivity> start(Uri uri, boolean needCheckLogin) {
        // The caller is fully set up first, so HomeActivity.start has a resumed activity to start
        // from; the start is only recorded, never run.
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        HomeActivity.start(caller, uri, needCheckLogin);
        // This takes the intent HomeActivity.start recorded, extras and all, so the activity is
        // built exactly as the app would build it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).create().start()
                .postCreate(null).visible().resume();
        // onResume's version check is an AsyncTask: a marker queued behind it runs once its result is posted
        CountDownLatch checked = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, which runs tasks one at a time in order, so
        // this marker cannot run before the version check's task ends.
        AsyncTask.execute(checked::countDown);
        TestSupport.await("the version check", () -> checked.getCount() == 0);
        // The result was posted to the main looper; idling runs it, which starts the contents
        // load.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The next activity the given one started that matches, skipping the others. */
    public static Intent nextStarted(Activity activity, String classOrAction) {
        // This loop takes intents off the list, so those that don't match are lost to later calls.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            // Implicit intents have no component, hence the null check before the class name is
            // compared.
            if (classOrAction.equals(i.getAction())
                    || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    /** The next activity started for a result of this class, once one is, skipping the others. */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, Class<?> cls) {
        // A one-element array, because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // await retries until a match turns up; each failed pass drops the intents it read.
        TestSupport.await(cls.getSimpleName(), () -> {
            for (ShadowActivity.IntentForResult i = shadowOf(activity).getNextStartedActivityForResult(); i != null;
                    i = shadowOf(activity).getNextStartedActivityForResult()) {
                // Every intent started for a result is expected to name a component.
                if (cls.getName().equals(i.intent.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The tab's fragment of exactly this class (TopFragment extends TicketListFragment). */
    public static <T extends Fragment> T fragment(HomeActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == cls) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    public static ListView list(Fragment fragment) {
        // Throws ClassCastException when the fragment is not a ListFragment.
        return ((ListFragment) fragment).getListView();
    }

    /** Scrolls the list to its end, as drags do (the list tells its scroll listener). */
    public static void scrollToEnd(ListView list) {
        // Capped at 50 half-height steps (25 list heights), so a list that keeps growing as it
        // loads cannot loop forever.
        for (int i = 0; i < 50 && list.canScrollList(1); i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // Lets the load that the scroll listener started finish.
        TestSupport.settle(200);
    }

    /** The feed items of a Top list. */
    public static int feedCount(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows of other types, such as headers, are not counted.
            n += list.getAdapter().getItem(i) instanceof Feed ? 1 : 0;
        }
        return n;
    }

    /** The nearest ancestor of the view (or the view) of this class. */
    public static <T extends View> T parent(View view, Class<T> cls) {
        // The topmost parent is a ViewParent that is not a View, so the walk stops there.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (cls.isInstance(v)) {
                return cls.cast(v);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " around " + view);
    }
}
