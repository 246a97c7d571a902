package jp.co.quavovex.ticket.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TestSupport;
import jp.co.quavovex.ticket.activity.ArtistTopActivity;
import jp.co.quavovex.ticket.activity.home.mylist.MyListCell;
import jp.co.quavovex.ticket.activity.home.mylist.MyListFragment;
import jp.co.quavovex.ticket.activity.home.tickets.TicketCell;
import jp.co.quavovex.ticket.activity.home.tickets.TicketListFragment;
import jp.co.quavovex.ticket.activity.home.tickets.TicketSubCell;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.activity.web.QrTicketActivity;
import jp.co.quavovex.ticket.activity.web.TicketReceiveWebActivity;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import stub.backend.BackendServer;

/** The My list and My tickets tabs of HomeActivity, and ArtistTopActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // login stores the login for that uuid and returns the Application, which later checks
        // pass to the tables and PreferenceHelper.
        app = HomeTestSupport.login(HomeTestSupport.UUID);
    }

    @Test
    public void myListOpensTheArtistTopWhoseProfileButtonOpensTheDetailPage() {
        HomeActivity home = HomeTestSupport.start(null, false).get();
        ListView myList = HomeTestSupport.list(HomeTestSupport.fragment(home, MyListFragment.class));
        // Waits until this artist's row is shown, so the first shown text checked next comes from
        // a bound list.
        TestSupport.await("artists", () -> TestSupport.viewWithText(myList, "レッドフォックス") != null);
        assertEquals("ブルーバーズ", TestSupport.visibleTexts(myList).get(0));

        // parent walks up from the label to the MyListCell row, the view that takes the click.
        HomeTestSupport.parent(TestSupport.viewWithText(myList, "ブルーバーズ"), MyListCell.class).performClick();
        // nextStartedForResult checks the started class and hands back the intent with its request
        // code.
        ShadowActivity.IntentForResult started = HomeTestSupport.nextStartedForResult(home, ArtistTopActivity.class);
        assertEquals("1", started.intent.getStringExtra("arg_artistid"));
        assertEquals(258, started.requestCode);

        // The artist screen is built from the very intent the cell sent, so it gets arg_artistid
        // "1".
        ArtistTopActivity artist = Robolectric.buildActivity(ArtistTopActivity.class, started.intent).setup().get();
        assertEquals("ブルーバーズ", ((TextView) artist.findViewById(R.id.nav_bar_title)).getText().toString());
        // its Top shows that artist's banners and feed only
        ListView artistTop = HomeTestSupport.list(artist.getSupportFragmentManager().getFragments().get(0));
        // The feed loads in the background, so the wait is on the count of rows it binds.
        TestSupport.await("artist feed", () -> HomeTestSupport.feedCount(artistTop) == 8);
        assertEquals(2, ((ViewPager) artistTop.findViewById(R.id.banner_pager)).getAdapter().getCount());
        artist.findViewById(R.id.nav_bar_Image_button).performClick();
        Intent detail = HomeTestSupport.nextStarted(artist, DefaultWebActivity.class.getName());
        assertEquals("http://127.0.0.1:18080/appli/hawks_native/artist/1/", detail.getStringExtra("ARG_URL"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void myTicketsListsToursWithConcertRowsThatOpenTheirTickets() {
        HomeActivity home = HomeTestSupport.start(null, false).get();
        ListView tickets = HomeTestSupport.list(HomeTestSupport.fragment(home, TicketListFragment.class));
        TestSupport.await("tours", () -> TestSupport.viewWithText(tickets, "ファン感謝イベント") != null);

        // The tour cell is found by title first and the concert row is searched inside it, so the
        // click lands on that tour's row and not on a row with the same place in another tour.
        TicketCell game = HomeTestSupport.parent(TestSupport.viewWithText(tickets, "公式戦 ホームゲーム"), TicketCell.class);
        HomeTestSupport.parent(TestSupport.viewWithText(game, "中央スタジアム"), TicketSubCell.class).performClick();
        ShadowActivity.IntentForResult stamp = HomeTestSupport.nextStartedForResult(home, TicketActivity.class);
        // The extra carries the local record id of concert C1001, not its item id, so the test
        // reads that id back from ConcertTable.
        assertEquals(new ConcertTable().getByItemId(app, "C1001").getRecordId(), stamp.intent.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals("ORD-1001", stamp.intent.getStringExtra("ARG_ORDER_NO"));

        HomeTestSupport.parent(TestSupport.viewWithText(tickets, "南ホール"), TicketSubCell.class).performClick();
        // Another tour's row opens the QR ticket screen with the ticket id instead of the stamp
        // screen.
        assertEquals("500021", HomeTestSupport.nextStarted(home, QrTicketActivity.class.getName()).getStringExtra("ARG_ID"));

        TestSupport.viewWithText(tickets, "チケットを受け取る").performClick();
        Intent receive = HomeTestSupport.nextStarted(home, TicketReceiveWebActivity.class.getName());
        // The receive button passes the logged-in uuid to the web screen.
        assertEquals(HomeTestSupport.UUID, receive.getStringExtra("ARG_UUID"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aCollapsedTourStaysCollapsedWhenTheListBindsItAgain() {
        // a second concert of the same tour, a week on, makes its cell expandable
        JsonObject concert = BackendServer.state().concerts.get("C1001").deepCopy();
        concert.addProperty("cid", "C1002");
        concert.addProperty("start_day", 7);
        concert.addProperty("end_day", 7);
        concert.addProperty("place_name", "東スタジアム");
        BackendServer.state().concerts.put("C1002", concert);
        JsonObject ticket = BackendServer.state().tickets.get("500001").deepCopy();
        ticket.addProperty("tkid", "500002");
        ticket.addProperty("cid", "C1002");
        ticket.addProperty("order_no", "ORD-1002");
        // The copied ticket is tied to C1002 under its own id and order number, so the new concert
        // has a ticket to list.
        BackendServer.state().tickets.put("500002", ticket);
        HomeActivity home = HomeTestSupport.start(null, false).get();
        TicketListFragment fragment = HomeTestSupport.fragment(home, TicketListFragment.class);
        ListView tickets = HomeTestSupport.list(fragment);
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        // The flag marks the sync as done; the fixed settle then lets the list finish binding, as
        // there is no condition to wait on.
        TestSupport.settle(1000);
        assertNotNull(TestSupport.viewWithText(tickets, "東スタジアム"));

        // The expander on the tour cell collapses it, so the second concert's row loses its view.
        HomeTestSupport.parent(TestSupport.viewWithText(tickets, "東スタジアム"), TicketCell.class).findViewById(R.id.expander).performClick();
        assertNull(TestSupport.viewWithText(tickets, "東スタジアム"));
        ((BaseAdapter) fragment.getListAdapter()).notifyDataSetChanged();
        TestSupport.settle(100);
        assertNull(TestSupport.viewWithText(tickets, "東スタジアム"));
    }

    @Test
    public void pullToRefreshSyncsAgainAndScrollingToTheEndLoadsTheNextTours() {
        PreferenceHelper.saveTutorialViewed(app, true); // the counts below are of tours, without the tutorial sample
        // A copy of ticket 500091 under a new id gives its tour a second ticket, which the count
        // of 2 below relies on.
        JsonObject extra = BackendServer.state().tickets.get("500091").deepCopy();
        extra.addProperty("tkid", "500092");
        BackendServer.state().tickets.put("500092", extra);
        ActivityController<HomeActivity> controller = HomeTestSupport.start(null, false);
        HomeActivity home = controller.get();
        TicketListFragment fragment = HomeTestSupport.fragment(home, TicketListFragment.class);
        ListView tickets = HomeTestSupport.list(fragment);
        TestSupport.await("contents", () -> PreferenceHelper.hasLoadedContents(app));
        TestSupport.settle(1000);

        JsonObject received = BackendServer.state().tickets.get("500013");
        // Marking ticket 500013 as received by user01 puts a third ticket into C2001 on the next
        // sync.
        received.addProperty("receiver", "user01");
        // onRefresh is the call a pull-to-refresh gesture makes.
        fragment.onRefresh();
        TestSupport.await("refreshed tickets", () -> new TicketTable().getByCid(app, "C2001").size() == 3);

        // a forced reload shows the three future tours; the past one comes with the next page
        PreferenceHelper.setRequiredForceReload(app, true);
        // With the reload flag set, resuming the screen reloads it; the flag is cleared once that
        // is done, which the wait below watches.
        controller.pause().resume();
        TestSupport.await("reload", () -> !PreferenceHelper.isRequiredForceReload(app));
        TestSupport.settle(500);
        assertEquals(3 + 2, tickets.getCount());
        assertEquals(2, new TicketTable().getByCid(app, "C9001").size());
        // Giving the copied ticket to user02 means the next page no longer returns it for this
        // user.
        extra.addProperty("owner", "user02");
        // Reaching the end of the list triggers the load of the next page of tours.
        HomeTestSupport.scrollToEnd(tickets);
        TestSupport.await("next tours", () -> tickets.getCount() == 4 + 2);
        // the page replaced the past tour's tickets: the one given away is gone
        assertEquals(1, new TicketTable().getByCid(app, "C9001").size());
        // The item at position 4 is a cursor row of the tour table, read through TourTable to
        // check its title.
        assertEquals("昨シーズン 公式戦", new TourTable().createModel((Cursor) tickets.getItemAtPosition(4)).getTitle());
    }
}
