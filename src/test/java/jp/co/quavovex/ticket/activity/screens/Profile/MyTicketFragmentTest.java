/*
 * Checks the My ticket tab (pager index 2): the form data its web view POSTs in each login state,
 * the app links and client hooks its web client takes over, the share dialog, and the purchase and
 * ticket history sub-screens. Each test signs in or not, starts MenuActivity and reads the POST
 * that PostRecordingWebView records, through MenuScreen.awaitPost. Where the tguard id or the
 * token is missing, the tests expect the login check to fetch both from the backend and store them
 * before the page is posted.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import static jp.co.quavovex.ticket.activity.menu.MenuScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.PostRecordingWebView;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.activity.screens.Settings.SettingViewFragment;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/** The My ticket tab, sending a ticket, and the history pages it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class MyTicketFragmentTest {

    /**
     * The form body sent to ticket pages once logged in, e.g. emtgid=TG00000001&mail=tok-user01.
     */
    private static final String LOGIN_IDS = "emtgid=" + TGUARD_ID + "&mail=" + TOKEN;

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @Test
    public void signedInTicketPageIsPostedWithTheLoginIds() {
        signIn();
        MenuActivity activity = start();
        assertEquals(LOGIN_IDS, awaitPost(web(activity, 2), Consts.PIA_QR_TICKET));
    }

    @Test
    public void pageFollowsTheLoginStateAndAPendingReception() {
        // Started without signIn(), so no uuid is stored and the tab shows the login page.
        MenuActivity activity = start();
        WebView myTicket = web(activity, 2);
        assertEquals(Consts.EMTG_API_MYTICKET_LOGIN, shadowOf(myTicket).getLastLoadedUrl());

        // the login link without a uuid opens the mail registration page over the tab
        tapTab(activity, 2);
        // open() returns the client's override result, and true means the app handled the link
        // instead of loading it. The callback URL is encoded so it stays a single query value.
        assertTrue(open(myTicket, "hawksticketapp://login?cb=" + Uri.encode(Consts.PIA_QR_TICKET)));
        assertTrue(screen(activity, 2) instanceof SettingViewFragment);
        // With no uuid saved, the mail registration page is posted an empty uuid value.
        assertEquals("uuid=", awaitPost(web(activity, 2), Consts.URL_MAIL));
        back(activity);
        assertTrue(screen(activity, 2) instanceof MyTicketFragment);

        // a uuid without the tguard id and token: the login check fetches them first
        PreferenceHelper.saveUuid(app(), UUID);
        tapTab(activity, 2);
        assertEquals(LOGIN_IDS, awaitPost(myTicket, Consts.PIA_QR_TICKET));
        assertEquals(TGUARD_ID, PreferenceHelper.getTguardId(app()));
        assertEquals(TOKEN, PreferenceHelper.getToken(app()));

        // A pending reception URI makes the next tab tap post to the receive page, with its
        // ticketenckey placed before the login ids.
        TicketApplication.getInstance().setUri(Uri.parse(Consts.PIA_QR_URL_FOOK_RECEPTION + "?ticketenckey=ENC1"));
        tapTab(activity, 2);
        assertEquals("ticketenckey=ENC1&" + LOGIN_IDS, awaitPost(myTicket, Consts.PIA_QR_RECEIVE));
    }

    @Test
    public void screenHookSetsBrightnessUntilATabIsTapped() {
        signIn();
        MenuActivity activity = start();
        tapTab(activity, 2);

        // brightness=max becomes 1.0 and keep=yes sets FLAG_KEEP_SCREEN_ON on the activity window.
        open(web(activity, 2), "http://client-func/app/screen?brightness=max&keep=yes");
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertTrue(open(web(activity, 2), "hawksticketapp://buyticket"));
        assertEquals(1, activity.getVpHome().getCurrentItem());
        // -1 is the window's default, meaning no brightness override, so leaving the tab through a
        // link undoes the hook.
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void sendHookSharesTheTicketByMailWhenAMailAppIsThere() {
        signIn();
        MenuActivity activity = start();
        String send = "hawksticketapp://distributionqr/send?subject=Ticket&body=Take%20this";

        // The send hook opens the share dialog with the subject and body from the query; %20
        // decodes to a space in the mail text.
        open(web(activity, 2), send);
        tap(shareDialog(activity).requireView().findViewById(R.id.txt_share_email));
        // With no mail app installed, the email option shows an error instead of starting an
        // activity.
        assertEquals(activity.getString(R.string.share_mail_error),
                shadowOf(TestSupport.awaitDialog()).getMessage().toString());

        // Installing this package gives the email option a mail app to hand the share to.
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        shadowOf(activity.getPackageManager()).installPackage(gmail);
        open(web(activity, 2), send);
        tap(shareDialog(activity).requireView().findViewById(R.id.txt_share_email));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto: URI with no address leaves the recipient for the mail app to fill in.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Ticket", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Take this", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void historyRowsOpenThePurchaseAndTicketHistoryPages() {
        signIn();
        MenuActivity activity = start();
        tapTab(activity, 2);

        tap(activity.findViewById(R.id.tv_purchase_history));
        assertTrue(screen(activity, 2) instanceof PurchaseHistoryFragment);
        // The purchase page gets a signed post rather than the uuid; see assertSignedPurchasePost.
        assertSignedPurchasePost(awaitPost(web(activity, 2), Consts.URL_PURCHASE_HISTORY));
        back(activity);
        assertTrue(screen(activity, 2) instanceof MyTicketFragment);

        tap(activity.findViewById(R.id.tv_ticket_history));
        assertTrue(screen(activity, 2) instanceof TicketHistoryFragment);
        // The ticket history page gets the uuid instead of the login ids.
        assertEquals("uuid=" + UUID, awaitPost(web(activity, 2), Consts.URL_TICKET_HISTORY));
        // The sub-screen's own back button pops it, just as the Back key does.
        tap(screen(activity, 2).requireView().findViewById(R.id.btnPrevTicket));
        assertTrue(screen(activity, 2) instanceof MyTicketFragment);
    }

    @Test
    public void purchaseHistoryWithoutTguardIdChecksTheLoginFirst() {
        signIn();
        MenuActivity activity = start();
        // Blanking the tguard id after start makes the purchase history row run the login check.
        PreferenceHelper.saveTguardId(app(), "");
        tapTab(activity, 2);
        tap(activity.findViewById(R.id.tv_purchase_history));
        assertSignedPurchasePost(awaitPost(web(activity, 2), Consts.URL_PURCHASE_HISTORY));
        assertEquals(TGUARD_ID, PreferenceHelper.getTguardId(app()));
    }

    /** user_id, the time t and k = md5(user_id + t + secret). */
    private static void assertSignedPurchasePost(String data) {
        // Expects exactly three fields in the order user_id, t, k, e.g. user_id=TG00000001&t=<14
        // chars>&k=<md5>.
        String[] fields = data.split("&");
        assertEquals("user_id=" + TGUARD_ID, fields[0]);
        String time = fields[1].substring("t=".length());
        assertEquals(14, time.length());
        // The signature is recomputed from the same three parts, so a wrong order or time value
        // fails here.
        assertEquals("k=" + Consts.md5Encrypt(TGUARD_ID + time + Consts.MTG_SECRET_MD5_KEY), fields[2]);
    }

    private static DialogFragment shareDialog(MenuActivity activity) {
        // The share dialog is looked up under the tag named after AbstractBaseActivity's class.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AbstractBaseActivity.class.getName());
    }
}
