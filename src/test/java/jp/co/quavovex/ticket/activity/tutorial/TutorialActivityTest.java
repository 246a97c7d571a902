/*
 * Drives the seven-page tutorial pager and the ticket tutorial under Robolectric, checking page
 * moves, the activities they start and the saved tutorial-viewed flag. Every assertion goes
 * through currentPage, and click presses a labelled button on that page and then settles, so each
 * check reads the page the last click left. The last test begins at the home ticket list with
 * BackendServer running and depends on the sample ticket, which is listed only while the flag is
 * unset.
 */
package jp.co.quavovex.ticket.activity.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.home.HomeTestSupport;
import jp.co.quavovex.ticket.activity.home.tickets.TicketListFragment;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.widget.AdaptableLinearLayout;

/** The tutorials. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /** The view of the page the pager shows. */
    private static View currentPage(TutorialActivity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // Finds the page fragment by the tag FragmentPagerAdapter gives the fragment at a
        // position, made of the pager id and the current index; if the pager tags its pages
        // another way this returns null and getView below throws.
        Fragment page = tutorial.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tutorial_pager + ":" + pager.getCurrentItem());
        return page.getView();
    }

    /** Clicks the button with the text on the page the pager shows. */
    private static void click(TutorialActivity tutorial, String text) {
        TestSupport.viewWithText(currentPage(tutorial), text).performClick();
        // Settles so the page change or activity start the click triggers has run before the next
        // currentPage call reads the pager.
        TestSupport.settle(300);
    }

    @Test
    public void pagesMoveAndCloseSavesTheTutorialAsViewed() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Six clicks of the forward button take the pager from 1 / 7 to 7 / 7.
        for (int page = 1; page < 7; page++) {
            click(tutorial, "次へ");
        }
        assertTrue(TestSupport.visibleTexts(currentPage(tutorial)).contains("7 / 7"));

        // From the last page this button goes back to the first; then two steps forward and one
        // back leave 2 / 7.
        click(tutorial, "最初から");
        assertTrue(TestSupport.visibleTexts(currentPage(tutorial)).contains("1 / 7"));
        click(tutorial, "次へ");
        click(tutorial, "次へ");
        click(tutorial, "戻る");
        assertTrue(TestSupport.visibleTexts(currentPage(tutorial)).contains("2 / 7"));

        // Paging alone leaves the flag unset; only the close below sets it and finishes the
        // screen.
        assertFalse(PreferenceHelper.getTutorialViewed(tutorial));
        click(tutorial, "閉じる");
        assertTrue(PreferenceHelper.getTutorialViewed(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void lastPageOpensTheFaqAndStarts() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).setCurrentItem(6, false);
        // Index 6 is the seventh and last page; the jump skips the animation, and the settle lets
        // the page's view exist before click looks for it.
        TestSupport.settle(300);
        click(tutorial, "よくある質問");
        // The FAQ button starts a view of link_faq without finishing the tutorial, so the start
        // button can still be pressed.
        assertEquals(tutorial.getString(R.string.link_faq), shadowOf(tutorial).getNextStartedActivity().getDataString());
        click(tutorial, "はじめる");
        assertTrue(PreferenceHelper.getTutorialViewed(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void myTicketsSampleOpensTheTicketTutorialUntilTheTutorialIsViewed() {
        TestSupport.startBackend();
        HomeTestSupport.login(HomeTestSupport.UUID);
        HomeActivity home = HomeTestSupport.start(null, false).get();
        TicketListFragment fragment = HomeTestSupport.fragment(home, TicketListFragment.class);
        ListView tickets = HomeTestSupport.list(fragment);
        // Waits because the list loads asynchronously; this row shows only while the tutorial flag
        // is unset.
        TestSupport.await("sample", () -> TestSupport.viewWithText(tickets, "メモリアルコンサート") != null);
        // The click goes to the row's AdaptableLinearLayout ancestor rather than to the text view.
        HomeTestSupport.parent(TestSupport.viewWithText(tickets, "メモリアルコンサート"), AdaptableLinearLayout.class).performClick();
        // Creates the ticket tutorial from the intent the home screen actually started.
        TutorialTicketActivity tutorial = Robolectric.buildActivity(TutorialTicketActivity.class,
                HomeTestSupport.nextStarted(home, TutorialTicketActivity.class.getName())).setup().get();
        View root = tutorial.getWindow().getDecorView();
        TestSupport.viewWithText(root, "利用履歴を確認").performClick();
        Intent browser = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tutorial.getString(R.string.url_mypage_ticket), browser.getDataString());

        TestSupport.viewWithText(root, "使い方を見る").performClick();
        // One press both starts the full tutorial and finishes the ticket tutorial.
        Activity help = TestSupport.startNext(tutorial);
        assertTrue(help instanceof TutorialActivity);
        assertTrue(tutorial.isFinishing());
        // closing the help marks the tutorial viewed: the next load (a pull to refresh) drops the sample
        click((TutorialActivity) help, "閉じる");
        fragment.onRefresh();
        TestSupport.await("no sample", () -> TestSupport.viewWithText(tickets, "サンプルチケット") == null);
        // A regular ticket is still listed, so the wait above did not pass on an empty list.
        assertNotNull(TestSupport.viewWithText(tickets, "公式戦 ホームゲーム"));

        for (String button : new String[] {"閉じる", "戻る"}) {
            // A new ticket tutorial for each button; the label is the assertion message, so a
            // failure names the button that did not finish it.
            tutorial = Robolectric.buildActivity(TutorialTicketActivity.class).setup().get();
            TestSupport.viewWithText(tutorial.getWindow().getDecorView(), button).performClick();
            assertTrue(button, tutorial.isFinishing());
        }
    }
}
