/*
 * Shows the top ticket feed as a list with a swipeable banner header. setupListView adds the
 * banner pager and starts the banner loader from the local database. Each banner result records
 * whether any banners exist and then starts the feed API loader. The feed loader pages with
 * mOffset and merges new items into runs of consecutive same-category feeds, dropping ids already
 * received. onRefresh resets the offset so the next result replaces the list, and onLoadMore
 * requests the next page only while more pages exist and no load is running. When an artist id is
 * given, every query is filtered to that artist.
 */
package jp.co.quavovex.ticket.activity.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.home.BannerPager;
import jp.co.quavovex.ticket.activity.home.tickets.TicketListFragment;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.api.feed.FeedApiResult;
import jp.co.quavovex.ticket.db.BannerTable;
import jp.co.quavovex.ticket.db.base.DBProvider;
import jp.co.quavovex.ticket.loader.FeedApiLoader;
import jp.co.quavovex.ticket.model.Banner;
import jp.co.quavovex.ticket.model.Feed;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.DateUtil;

/**
 * TOPフィード
 */
public class TopFragment extends TicketListFragment {

    /**
     * Bundle key used both for the creation arguments and for the saved instance state.
     */
    private static final String ARG_ARTISTID = "arg_artistid";

    private BannerPager mBannerPager;
    /**
     * True when the last banner cursor had zero rows; passed to the adapter on every feed result.
     */
    private boolean mIsNoBanner;

    /**
     * Set when a feed loader is created and cleared when it finishes or resets, so onLoadMore
     * never overlaps a second page request.
     */
    private boolean mRefreshing;
    private static final int LOADER_ID_FEED = 1;
    private static final int LOADER_ID_BANNER = 2;
    private String mArtistId;
    /**
     * Count of feed items received from the API so far, sent as the offset of the next page. Zero
     * means the next result starts a fresh list.
     */
    private int mOffset;
    /**
     * Each inner list is a run of consecutive feeds with the same category. No inner list is ever
     * empty, because each run is created holding its first feed.
     */
    private ArrayList<List<Feed>> mItems = new ArrayList<>();
    /**
     * Item ids already placed in mItems, so an item repeated on a later page is skipped.
     */
    private ArrayList<String> mReceivedIds = new ArrayList<>();
    private boolean mHasMore;

    private LoaderManager.LoaderCallbacks<FeedApiResult> mFeedLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<FeedApiResult>() {

        @Override
        public Loader<FeedApiResult> onCreateLoader(int id, Bundle args) {
            mRefreshing = true;
            return new FeedApiLoader(getActivity(), mArtistId, mOffset);
        }

        @Override
        public void onLoadFinished(Loader<FeedApiResult> loader, FeedApiResult data) {
            try {
                if (data == null) {
                    return;
                }

                if (!data.getStatus()) {
                    return;
                }

                // An offset of zero means a refresh, so the new page replaces all earlier runs
                // instead of being appended.
                if (mOffset == 0) {
                    mItems.clear();
                    mReceivedIds.clear();
                }

                List<Feed> feeds = data.getFeeds();

                List<Feed> items = null;
                // The last run is taken back out so the new page can extend it. Example: runs
                // [A,A],[B] plus a page B,B,C gives [A,A],[B,B,B],[C].
                if (mItems.size() > 0) {
                    items = mItems.get(mItems.size() - 1);
                    mItems.remove(mItems.size() - 1);
                }

                Feed.Category prevCategory = items != null ? items.get(0).getCategory() : null;

                for (Feed feed : feeds) {
                    if (mReceivedIds.contains(feed.getItemId())) {
                        continue;
                    }

                    // A change of category closes the current run and opens a new one that holds
                    // this feed.
                    if (prevCategory == null || !prevCategory.equals(feed.getCategory())) {

                        if (items != null) {
                            mItems.add(items);
                        }

                        items = new ArrayList<Feed>();
                        items.add(feed);

                        prevCategory = feed.getCategory();

                    } else {
                        items.add(feed);
                    }

                    mReceivedIds.add(feed.getItemId());
                }

                if (items != null) {
                    mItems.add(items);
                }
                // Advances by the raw page size, skipped duplicates included. Example: offset 20
                // and a page of 10 with 2 repeats gives offset 30, with 8 items added.
                mOffset += feeds.size();

                TopAdapter adapter = (TopAdapter) getListAdapter();
                mHasMore = data.hasMore();
                adapter.setFeedList(mItems, mHasMore);
                adapter.setIsNoBanner(mIsNoBanner);
                // The scroll listener stays attached only while the server reports more pages, so
                // scrolling past the last page requests nothing.
                getListView().setOnScrollListener(mHasMore ? TopFragment.this : null);
                adapter.notifyDataSetChanged();
            } finally {
                // Runs for null and failed results too. Destroying the loader makes the next
                // restartLoader build a new FeedApiLoader with the current mOffset.
                getLoaderManager().destroyLoader(loader.getId());
                finishRefreshing();
                mRefreshing = false;
            }
        }

        @Override
        public void onLoaderReset(Loader<FeedApiResult> loader) {
            finishRefreshing();
            mRefreshing = false;
        }
    };

    @Override
    protected boolean isSubClassCall() {
        return true;
    }

    @Override
    protected int getEmptyStringResId() {
        return R.string.empty_home_top;
    }

    /**
     * Builds the fragment with the artist id in its arguments; a null or empty id means no artist
     * filter.
     */
    public static TopFragment createInstance(String artistId) {
        TopFragment fragment = new TopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ARTISTID, artistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The key is read from saved state, written by onSaveInstanceState.
            mArtistId = savedInstanceState.getString(ARG_ARTISTID);
        } else {
            if (getArguments() != null) {
                mArtistId = getArguments().getString(ARG_ARTISTID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ARTISTID, mArtistId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag passed to the adapter is true only when an artist id is set.
        setListAdapter(new TopAdapter(getActivity(), mAdapter, !TextUtils.isEmpty(mArtistId) ? true : false));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both loaders are tied to the list view, so they are dropped with it.
        getLoaderManager().destroyLoader(LOADER_ID_FEED);
        getLoaderManager().destroyLoader(LOADER_ID_BANNER);
    }

    @Override
    public void onRefresh() {
        // Offset zero makes onLoadFinished clear the old runs and received ids before adding the
        // first page.
        mOffset = 0;
        getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
    }

    @Override
    protected void onLoadMore() {
        // Ignored once the server reports no more pages or while a feed load is still running.
        if (mHasMore && !mRefreshing) {
            getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
        }
    }

    /**
     * Cursor loader over view_ticket_list. It keeps tickets whose end_date is not earlier than
     * DateUtil.zeroAdjust of the current time, converted from milliseconds to seconds. The
     * projection and sort order are null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String[] selectionArgs;

        // 終了日が過ぎていないものだけを対象にする
        if (TextUtils.isEmpty(mArtistId)) {
            selection = "? <= c.end_date";
            selectionArgs = new String[]{String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000)};
        } else {
            // アーティスト指定あり
            selection = "t.artist_id = ? AND (? <= c.end_date)";
            selectionArgs = new String[]{
                    mArtistId,
                    String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000)
            };

        }

        return new CursorLoader(
                getActivity(),
                DBProvider.getUri("view_ticket_list"),
                null,
                selection,
                selectionArgs, null
        );
    }

    /**
     * ヘッダーにバナーを追加する
     */
    @Override
    protected void setupListView() {
        super.setupListView();

        // ヘッダーにバナー一覧を追加する
        mBannerPager = (BannerPager) View.inflate(getActivity(), R.layout.view_home_banners, null);
        mBannerPager.setOnPagerActionListener(new BannerPager.OnPagerActionListener() {
            @Override
            public void onInterceptingTouchEvent() {

                ((AbstractBaseActivity) getActivity()).requestPagerDisallowInterceptTouchEvent();
            }

            @Override
            public void onSwipe() {
                // Stops the list view from taking over the gesture while the banner is being
                // swiped sideways.
                getListView().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onBannerClick(Banner banner) {
                String linkUrl = banner.getLinkUrl();
                AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();

                // The link is opened only when startBrowerIfNeed returns false. It opens in
                // DefaultWebActivity for internal-browser banners, otherwise in an external
                // browser. The analytics event is sent even when the link is empty.
                if (!TextUtils.isEmpty(linkUrl)
                        && !activity.startBrowerIfNeed(linkUrl)) {

                    if (banner.isInternalBrowserType()) {
                        DefaultWebActivity.start(activity, linkUrl);
                    } else {
                        activity.startBrowser(linkUrl, true);
                    }
                }

                // Analytics
                Analytics.sendEvent(activity, Analytics.EventWithLabel.HOME_BANNER, banner.getItemId());
            }
        });

        // Added as a non-selectable header.
        getListView().addHeaderView(mBannerPager, null, false);

        // The feed loader is started only from the banner result, so the first feed page waits for
        // the banners.
        getLoaderManager().restartLoader(LOADER_ID_BANNER, null, mBannerLoaderCallbacks);
    }

    /**
     * バナー表示用のローダー
     */
    private LoaderManager.LoaderCallbacks<Cursor> mBannerLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = null;
            String[] selectionArgs = null;
            // Without an artist id, every banner row is loaded.
            if (!TextUtils.isEmpty(mArtistId)) {
                selection = "artist_id = ?";
                selectionArgs = new String[]{mArtistId};
            }

            return new CursorLoader(
                    getActivity(),
                    new BannerTable().getUri(),
                    null, /* projection */
                    selection, /* selection */
                    selectionArgs, /* selectionArgs */
                    null /* sortOrder */
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // エラーハンドリングは特にしない
            mIsNoBanner = data.getCount() == 0;

            mBannerPager.swapCursor(data);
            getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the old cursor. BannerAdapter does not notify the pager on a null cursor.
            mBannerPager.swapCursor(null);
        }
    };


    @Override
    protected boolean isTicketCellRibbonVisible() {
        return true;
    }

    @Override
    protected boolean isRequiredOnlyImmediateTicket() {
        return true;
    }
}
