/*
 * Drives the Top tab of a newly started HomeActivity under Robolectric, checking what the tab's
 * list shows and what its taps start. Before each test, setUp starts the backend and logs the test
 * user into an emptied database. Each test then opens the home screen through
 * HomeTestSupport.start and gets the tab's ListView from its fragment. Results of background loads
 * are polled with TestSupport.await rather than asserted at once, and started activities are read
 * back in order with HomeTestSupport.nextStarted. Two private helpers let a test click a banner
 * page and tap a point inside a text span.
 */
package jp.co.quavovex.ticket.activity.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.home.HomeTestSupport;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;

/** The Top tab of HomeActivity: banners, the nearest concert day's tours and the feed. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

    /**
     * Runs before each test, so every test starts with the backend up and a logged-in user whose
     * database login has just emptied.
     */
    @Before
    public void setUp() {
        TestSupport.startBackend();
        HomeTestSupport.login(HomeTestSupport.UUID);
    }

    /** The pager's pages from left to right. */
    private static List<View> pages(ViewPager pager) {
        // A child's index need not match its page position, so the children are gathered first and
        // then ordered by their left edge.
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        // For example, a page at left 0 comes before one at the pager's width, so get(0) is the
        // leftmost page.
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages;
    }

    /**
     * The 1000dp height qualifier makes the screen tall, so the list can lay out the banner and
     * the tour rows at once and they can be searched without scrolling.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void bannersOpenTheirLinksAndAdvanceAndTheNearestDaysToursAreListed() {
        HomeActivity home = HomeTestSupport.start(null, false).get();
        ListView top = HomeTestSupport.list(HomeTestSupport.fragment(home, TopFragment.class));
        ViewPager banners = top.findViewById(R.id.banner_pager);
        // Waits for all three banners in the adapter and at least two laid-out pages, because the
        // test clicks pages 0 and 1 below.
        TestSupport.await("banners", () -> banners.getAdapter().getCount() == 3 && banners.getChildCount() >= 2);

        // today's concerts (C1001, C2001) are listed; C3001 two weeks on is not
        TestSupport.await("tours", () -> TestSupport.viewWithText(top, "公式戦 ホームゲーム") != null);
        assertTrue(TestSupport.viewWithText(top, "スタンプラリー") != null);
        assertNull(TestSupport.viewWithText(top, "ファン感謝イベント"));

        // banner 1 (link_type 1) opens in the app
        pages(banners).get(0).performClick();
        // nextStarted skips other started intents and fails the test if no DefaultWebActivity was
        // started; the link reaches it in the ARG_URL extra.
        Intent inApp = HomeTestSupport.nextStarted(home, DefaultWebActivity.class.getName());
        assertEquals("http://127.0.0.1:18080/appli/hawks_native/info/", inApp.getStringExtra("ARG_URL"));
        // banner 2 carries _nb_=1: the browser, after a confirm, without the flag
        pages(banners).get(1).performClick();
        // The confirm dialog can appear after the click returns, so the test polls for it before
        // reading it.
        TestSupport.await("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The ACTION_VIEW intent is looked for only after the positive press, so the browser opens
        // only once the confirm is accepted.
        Intent browser = HomeTestSupport.nextStarted(home, Intent.ACTION_VIEW);
        assertEquals("https://www.example.com/campaign/", browser.getDataString());

        // Nothing in this test swipes the pager, so reaching item 1 shows the carousel moving on
        // by itself.
        TestSupport.await("the carousel advances", () -> banners.getCurrentItem() == 1);
    }

    /**
     * Checks a first page of exactly ten feed items, then an info cell's fold and unfold and a
     * news cell's video tap, and finally that scrolling to the end loads the last two items
     * (twelve in all).
     */
    @Test
    public void feedShowsTenItemsThenTheRestAndItsCellsExpandAndPlay() {
        HomeActivity home = HomeTestSupport.start(null, false).get();
        TopFragment fragment = HomeTestSupport.fragment(home, TopFragment.class);
        ListView top = HomeTestSupport.list(fragment);
        // The check is at least ten because the repeated syncs may already have added more items.
        TestSupport.await("feed", () -> HomeTestSupport.feedCount(top) >= 10);
        // each contents sync reloads the banners and, with them, the feed; pull to refresh once they are done
        TestSupport.settle(2000);
        // onRefresh reloads from the first page, so the count goes back to exactly ten even if
        // more items had been added.
        fragment.onRefresh();
        TestSupport.await("first page", () -> HomeTestSupport.feedCount(top) == 10);

        // Scrolls in 100px steps, at most 20 times (2000px), until the news row is laid out,
        // because only laid-out rows can be found by their text.
        for (int i = 0; i < 20 && TestSupport.viewWithText(top, "ニュース") == null; i++) {
            top.scrollListBy(100);
            TestSupport.settle(100);
        }
        // Each cell is found by walking up the parents of a text view inside it.
        FeedInfoCell info = HomeTestSupport.parent(TestSupport.viewWithText(top, "お知らせ"), FeedInfoCell.class);
        FeedNewsCell news = HomeTestSupport.parent(TestSupport.viewWithText(top, "ニュース"), FeedNewsCell.class);
        assertEquals("ブルーバーズ", ((TextView) news.findViewById(R.id.cell_feed_news_name)).getText().toString());

        // the expand label shows the whole description: its text and its image
        LinearLayout description = info.findViewById(R.id.cell_feed_description_area);
        // Folded, the description is one TextView that ends with the expand label; unfolded, it
        // holds two children, the text and its image.
        assertEquals(1, description.getChildCount());
        TextView folded = (TextView) description.getChildAt(0);
        assertTrue(folded.getText().toString().contains("お知らせ 1の本文です。"));
        assertTrue(folded.getText().toString().endsWith("…さらに表示"));
        // Taps the label's first character, so the clickable span at that offset gets the touch.
        tap(folded, folded.getText().toString().indexOf("さらに表示"));
        assertEquals(2, description.getChildCount());
        assertFalse(((TextView) description.getChildAt(0)).getText().toString().contains("さらに表示"));

        news.findViewById(R.id.cell_feed_video_thumbnail).performClick();
        Intent video = HomeTestSupport.nextStarted(home, DefaultWebActivity.class.getName());
        assertEquals("http://127.0.0.1:18080/movie/clip2.mp4", video.getStringExtra("ARG_URL"));

        HomeTestSupport.scrollToEnd(top);
        // The scroll to the end loads the next page, which takes the count from ten to twelve.
        TestSupport.await("the rest of the feed", () -> HomeTestSupport.feedCount(top) == 12);
    }

    /** A tap on the text view's character at the offset, as its link movement method sees it. */
    private static void tap(TextView view, int offset) {
        // x is the character's horizontal position plus the total left padding plus 1px, and y is
        // its line's top plus the top padding plus 1px, so the point falls just inside the
        // character.
        int line = view.getLayout().getLineForOffset(offset);
        float x = view.getLayout().getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1;
        float y = view.getLayout().getLineTop(line) + view.getTotalPaddingTop() + 1;
        // A link movement method clicks a span on ACTION_UP, so a DOWN and then an UP are sent at
        // the same point to make one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.getMovementMethod().onTouchEvent(view, (Spannable) view.getText(), MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }
}
