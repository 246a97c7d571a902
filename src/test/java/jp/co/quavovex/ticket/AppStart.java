package jp.co.quavovex.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README), not a test: runs the backend stand-in, starts the activity that the
 * launcher intent (or a VIEW intent for -Duri=hawksticketapp://...) resolves to, follows the
 * activities it starts until the screen settles, and prints the one in front.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        // Android creates the manifest's providers (FirebaseInitProvider among them) at process start
        TestSupport.installProviders();
        Context app = RuntimeEnvironment.getApplication();
        // An empty property means the launcher intent. Otherwise a VIEW intent is used, limited to
        // this package so that it resolves only to the app's own activities.
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        Activity activity = TestSupport.startApp(intent);
        ShadowActivity.PermissionsRequest answered = shadowOf(activity).getLastRequestedPermission();
        // The loop stops after 20 rounds or after 3 quiet rounds in a row, a quiet round having no
        // new permission request and no started activity. Each round settles for 2000ms.
        for (int round = 0, quiet = 0; round < 20 && quiet < 3; round++) {
            TestSupport.settle(2000);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // This compares by identity, because an answered request stays the last one, so only a
            // new object counts as a new request.
            if (request != null && request != answered) {
                // the user allows what is asked
                answered = request;
                // A new int array is all zeros and PERMISSION_GRANTED is 0, so every requested
                // permission is granted.
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                quiet = 0;
                continue;
            }
            Activity next = TestSupport.startNext(activity);
            if (next == null) {
                quiet++;
            } else {
                activity = next;
                quiet = 0;
            }
        }
        // A final settle lets the front activity finish loading before it is printed.
        TestSupport.settle(2000);
        System.out.println("activity: " + activity.getClass().getName());
        for (String text : TestSupport.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("text: " + text);
        }
        for (WebView webView : TestSupport.webViews(activity.getWindow().getDecorView())) {
            System.out.println("web view: " + TestSupport.webContent(webView));
        }
    }
}
