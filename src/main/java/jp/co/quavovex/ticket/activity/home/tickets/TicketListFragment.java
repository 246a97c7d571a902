/*
 * Shows the user's tours as a list of expandable ticket cells, with a header row on top and a thin
 * footer at the bottom. A CursorLoader queries the ticket list view, and before the rows reach the
 * anonymous CursorAdapter, a one-row tutorial sample cursor may be merged in front of them. The
 * adapter shifts every position by one for the header and caps the row count at mTourOffset, which
 * the refresh and load-more hooks advance. Clicks from TicketCell open ticket screens and record
 * the scroll position and offset. That state is saved across instance state and reapplied when
 * HomeActivity reports an offset change. Subclasses can switch to immediate-day mode, the empty
 * header, or ribbons.
 */
package jp.co.quavovex.ticket.activity.home.tickets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.home.AbstractHomeFragment;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.activity.tutorial.TutorialTicketActivity;
import jp.co.quavovex.ticket.activity.web.DistributionActivity;
import jp.co.quavovex.ticket.activity.web.QrTicketActivity;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.base.DBProvider;
import jp.co.quavovex.ticket.db.ticketlist.TicketListRowData;
import jp.co.quavovex.ticket.db.ticketlist.TicketsHelper;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.DateUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.widget.AdaptableLinearLayout;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

public class TicketListFragment extends AbstractHomeFragment implements
        OnTicketCellClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle keys for the remembered offset, first visible position and its top pixel offset,
     * written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ARG_PREV_POSITION = "ARG_PREV_POSITION";
    private static final String ARG_PREV_SCROLL_Y = "ARG_PREV_SCROLL_Y";
    private static final String ARG_PREV_OFFSET = "ARG_PREV_OFFSET";

    /**
     * Shared TourTable that turns cursor rows into Tour models and runs the tour queries used for
     * paging.
     */
    private static final TourTable TABLE = new TourTable();
    protected CursorAdapter mAdapter = null;
    /**
     * Tour ids whose cells are drawn expanded. bindView adds an id on its first bind, so a cell
     * starts expanded and then stays as its expand button leaves it.
     */
    private List<String> mExpandedCellIds = new ArrayList<>();
    /** Tour ids bound since the last refresh. */
    private Set<String> mBoundCellIds = new HashSet<>();

    private static final int LOADER_ID_CURSOR = 0;
    /**
     * Number of tours added to the visible range by each load-more step.
     */
    private static final int LIMIT = 5;

    /**
     * Day handed to TicketsHelper.getRowsByTourId when building sub-rows; it stays -1 unless
     * immediate mode has computed a target day.
     */
    private long mTargetDayMillis = -1;

    /**
     * Count of tours the adapter may show. At 0, only the header (and the sample, if merged) is
     * listed, until refresh or load-more sets it.
     */
    private int mTourOffset = 0;
    private int mPreviousOffset = 0;
    /**
     * Set by a concert click or restored from saved state, and consumed by the offset-change
     * listener so the list returns to where the user left it.
     */
    private int mPreviousPosition = 0;
    private int mPreviousScrollY = 0;

    private View mHeaderView;
    private View mHeaderViewEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mPreviousOffset = savedInstanceState.getInt(ARG_PREV_OFFSET);
            mPreviousPosition = savedInstanceState.getInt(ARG_PREV_POSITION);
            mPreviousScrollY = savedInstanceState.getInt(ARG_PREV_SCROLL_Y);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each header is inflated once and the same instance is returned for position 0 on every
        // getView call.
        mHeaderView = View.inflate(getActivity(), R.layout.fragment_feed_button, null);
        mHeaderViewEmpty = View.inflate(getActivity(), R.layout.fragment_feed_button_empty, null);

        // Runs before setListAdapter below, so the footer is already on the ListView when the
        // adapter is attached.
        setupListView();

        // List position 0 is the header; every later list position p maps to adapter position p-1,
        // which getRealPosition then turns into a cursor position.
        mAdapter = new CursorAdapter(getActivity(), null, 0) {

            // Sub-rows per tour id, so each tour queries TicketsHelper once per cursor; cleared in
            // swapCursor so a new cursor reloads them.
            Map<String, List<TicketListRowData>> mConcertRowsMap = new HashMap<>();

            // Cursor positions of tours that have a concert on the immediate day, ordered by that
            // concert; only read when isRequiredOnlyImmediateTicket is true.
            List<Integer> mImmediageTicketCursorPositions = new ArrayList<>();

            @Override
            public View getView(int listPosition, View convertView, ViewGroup parent) {
                // Example: listPosition 0 gives -1 and returns a header; listPosition 3 gives 2,
                // which is then mapped to a cursor row.
                int position = listPosition - 1;
                if (position == -1) {
                    if(isSubClassCall()) {
                        return mHeaderViewEmpty;
                    }
                    return mHeaderView;
                }

                // A recycled header view is not a TicketCell, so it is dropped and super.getView
                // calls newView instead of binding tour data into the header.
                convertView = (convertView instanceof TicketCell) ? convertView : null;
                return super.getView(getRealPosition(position), convertView, parent);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                TicketCell tc = TicketCell.inflate(getActivity());
                tc.setOnTicketCellClickListener(TicketListFragment.this);
                return tc;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // MergeCursor answers column lookups from the sub-cursor it is positioned in, so
                // the lookup finds isDummy while the cursor is on the merged sample row.
                if (cursor.getColumnIndex("isDummy") != -1) {
                    bindDummyTicket(view, context);
                    return;
                }
                if (view instanceof TicketCell) {
                    TicketCell tc = (TicketCell) view;

                    Tour tour = TABLE.createModel(cursor);
                    String tid = tour.getItemId();
                    // Set.add is true only on the first bind of an id since the last refresh, so a
                    // tour starts expanded once; later binds keep whatever state the expand button
                    // left.
                    if (mBoundCellIds.add(tid)) {
                        mExpandedCellIds.add(tid);
                    }
                    List<TicketListRowData> rows = mConcertRowsMap.get(tid);
                    if (rows == null) {
                        rows = TicketsHelper.getRowsByTourId(context, tid, mTargetDayMillis);
                        mConcertRowsMap.put(tid, rows);
                    }
                    boolean showRibbon = isTicketCellRibbonVisible();
                    tc.bind(tour, rows, showRibbon, mExpandedCellIds.contains(tid));
                }
            }

            @Override
            public Object getItem(int position) {
                position -= 1;
                if (position == -1) {
                    return null;
                }

                return super.getItem(getRealPosition(position));
            }

            @Override
            public long getItemId(int position) {
                position = position - 1;
                if (position == -1) {
                    return 0;
                }

                return super.getItemId(getRealPosition(position));
            }

            @Override
            public Cursor swapCursor(Cursor newCursor) {
                mConcertRowsMap.clear();
                if (isRequiredOnlyImmediateTicket()) {
                    updateImmediateTickets(newCursor);
                }

                return super.swapCursor(newCursor);
            }

            @Override
            public int getCount() {
                // Worked example: 12 tours plus the merged sample gives a super count of 13; with
                // mTourOffset 5 the result is min(14, 5+1+1) = 7, meaning header, sample and five
                // tours.
                int count;
                if (isRequiredOnlyImmediateTicket()) {
                    count = mImmediageTicketCursorPositions.size();
                } else {
                    count = super.getCount();
                }

                // for header view and the tutorial sample, which the tour offset does not count
                return Math.min(count + 1, mTourOffset + 1 + (getCursor() instanceof MergeCursor ? 1 : 0));
            }

            // Fills a TicketCell with fixed sample content, hides its ribbon and expander, and
            // shows one sub-row that opens the tutorial when tapped.
            private void bindDummyTicket(View view, Context context) {
                UrlImageView icon = (UrlImageView) view.findViewById(R.id.cell_ticket_thumbnail);
                TextView artistName = (TextView) view.findViewById(R.id.cell_ticket_artist_name);
                TextView tourName = (TextView) view.findViewById(R.id.cell_ticket_tour_name);
                View ribbonArea = view.findViewById(R.id.ribbon_ticket);
                View expander = view.findViewById(R.id.expander);
                AdaptableLinearLayout subCellContainer = (AdaptableLinearLayout) view.findViewById(R.id.subcell_container);

                icon.setUrl("dummy", R.drawable.dummy_ticket_thumnail);
                artistName.setText("サンプルチケット");
                tourName.setText("電子チケットツアー");

                ribbonArea.setVisibility(View.GONE);
                expander.setVisibility(View.GONE);

                // The backing list is empty; getCount forces exactly one sub-row, built without
                // reading any item.
                subCellContainer.setAdapter(new ArrayAdapter<TicketListRowData>(context, 0) {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(context, R.layout.view_sub_ticket_list_cell, null);
                        }

                        TextView day = (TextView) convertView.findViewById(R.id.cell_sub_ticket_day);
                        TextView place = (TextView) convertView.findViewById(R.id.cell_sub_ticket_place);
                        Button shareButton = (Button) convertView.findViewById(R.id.cell_sub_ticket_share_button);
                        ImageView stamp = (ImageView) convertView.findViewById(R.id.cell_sub_ticket_stamp);

                        day.setText("2015/3/13(金)");
                        place.setText("メモリアルコンサート");
                        shareButton.setText(1 + "枚");
                        stamp.setVisibility(View.INVISIBLE);

                        return convertView;
                    }
                });

                subCellContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), TutorialTicketActivity.class));
                    }
                });

            }

            // In immediate mode, the position after the header indexes the sorted list. Example:
            // positions [4, 1] map adapter position 1 to cursor row 1, while adapter position 0
            // maps to row 4. Otherwise the position is used as is.
            private int getRealPosition(int position) {
                return isRequiredOnlyImmediateTicket() ? mImmediageTicketCursorPositions.get(position) : position;
            }

            // Reads every tour in the new cursor and asks ConcertTable for the immediate concert
            // day, starting from the current time adjusted by DateUtil.zeroAdjust, in seconds. It
            // keeps only tours with a concert on that day, sorted by their first such concert.
            private void updateImmediateTickets(Cursor cursor) {
                mImmediageTicketCursorPositions.clear();

                // A null or empty cursor leaves the list cleared, so getCount reports only the
                // header.
                if (cursor == null || cursor.getCount() < 1 || !cursor.moveToFirst()) {
                    return;
                }
                List<Tour> tours = new ArrayList<>();
                List<String> tids = new ArrayList<>();

                do {
                    Tour tour = TABLE.createModel(cursor);
                    tours.add(tour);
                    tids.add(tour.getItemId());
                } while (cursor.moveToNext());

                mTargetDayMillis = System.currentTimeMillis();
                ConcertTable concertTable = new ConcertTable();
                long nowSeconds = DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000;
                long targetDay = concertTable.getImmediateConcertDaySeconds(
                        getActivity(), nowSeconds, tids);
                // ConcertTable works in seconds, while TicketsHelper is given milliseconds.
                mTargetDayMillis = targetDay * 1000;

                List<TourRowInfo> tourRow = new ArrayList<>();
                // pos advances for every tour, including skipped ones, so stored values stay true
                // cursor indices.
                int pos = 0;
                for (Tour tour : tours) {
                    List<Concert> concerts = concertTable.getByTourIdAndDay(getActivity(), tour.getItemId(), targetDay);
                    if (concerts != null && concerts.size() > 0) {
                        tourRow.add(new TourRowInfo(pos, concerts.get(0)));
                    }
                    pos++;
                }

                Collections.sort(tourRow);

                for (TourRowInfo info : tourRow) {
                    mImmediageTicketCursorPositions.add(info.mCursorPosition);
                }
            }

            // Pairs a tour's cursor position with its first concert on the target day, so sorting
            // orders tours by that concert.
            final class TourRowInfo implements Comparable<TourRowInfo> {
                int mCursorPosition;
                Concert mFirstConcert;

                TourRowInfo(int position, Concert first) {
                    mCursorPosition = position;
                    mFirstConcert = first;
                }

                @Override
                public int compareTo(TourRowInfo another) {
                    return mFirstConcert.compareTo(another.mFirstConcert, true);
                }
            };
        };

        setListAdapter(mAdapter);

        // Applies the position restored in onCreate; the offset-change listener applies it again
        // once rows exist.
        getListView().setSelectionFromTop(mPreviousPosition, mPreviousScrollY);

        // restartLoader rather than initLoader, so each new view runs a fresh query.
        getLoaderManager().restartLoader(LOADER_ID_CURSOR, null, this);

        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setTicketListOffsetChangeListener(new HomeActivity.TicketListOffsetChangeListener() {
                @Override
                public void onTicketListOffsetChange(int nextOffset, boolean first) {
                    final ListView listView = getListView();
                    listView.setOnScrollListener(TicketListFragment.this);
                    if (first) {
                        mPreviousOffset = 0;
                        mPreviousPosition = 0;
                        mPreviousScrollY = 0;
                    }

                    if (mPreviousOffset != 0) {
                        setTourOffset(mPreviousOffset);
                        mPreviousOffset = 0;
                    } else {
                        setTourOffset(nextOffset);
                    }

                    listView.setSelectionFromTop(mPreviousPosition, mPreviousScrollY);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARG_PREV_OFFSET, mPreviousOffset);
        outState.putInt(ARG_PREV_POSITION, mPreviousPosition);
        outState.putInt(ARG_PREV_SCROLL_Y, mPreviousScrollY);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The loader and adapter are released with the view; onActivityCreated builds both again.
        getLoaderManager().destroyLoader(LOADER_ID_CURSOR);
        setListAdapter(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row of the provider's ticket list view with no projection, filter or sort
        // order.
        return new CursorLoader(getActivity(), DBProvider.getUri("view_ticket_list"), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After a refresh, every tour is treated as new again, so each one starts expanded on its
        // next bind.
        if (isRefreshing()) {
            mExpandedCellIds.clear();
            mBoundCellIds.clear();
        }

        // Until the tutorial is viewed, the tutorial sample comes first in the My tickets list.
        if (!isSubClassCall() && !PreferenceHelper.getTutorialViewed(getActivity())) {
            // CursorAdapter needs an _id column, so the sample row carries _id 0 plus the isDummy
            // marker that bindView checks.
            MatrixCursor dummy = new MatrixCursor(new String[]{"_id", "isDummy"});
            dummy.addRow(new Object[]{0, 1});
            // The sample becomes cursor position 0 ahead of the real rows; getCount adds one slot
            // for it when the cursor is a MergeCursor.
            data = new MergeCursor(new Cursor[]{dummy, data});
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onConcertClick(long recordId, String cid, String orderNo, boolean isStampTicket) {
        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();

        // Stamp tickets open TicketActivity by record id. Other tickets are looked up by cid and
        // order number, and the QR screen opens for the first match; nothing opens when no ticket
        // is found.
        if(isStampTicket) {
            TicketActivity.start(activity, recordId, orderNo);
        } else {
            List<Ticket> ticketList = new TicketTable().getByCidAndOrderNo(activity, cid, orderNo);
            if (ticketList != null && ticketList.size() > 0) {
                QrTicketActivity.start(activity, ticketList.get(0).getItemId());
            }
        }

        // Remembers the first visible row, its top pixel offset and the tour offset, for the
        // offset-change listener to restore.
        ListView listView = getListView();
        mPreviousPosition = listView.getFirstVisiblePosition();
        mPreviousScrollY = listView.getChildAt(0).getTop();
        mPreviousOffset = mTourOffset;
    }

    @Override
    public void onCellDistributeButtonClick(String cid, String orderNo) {
        DistributionActivity.start((AbstractBaseActivity) getActivity(), cid, orderNo, null);

        // Logs the distribution start with the cid as its label.
        Analytics.sendEvent(getActivity(), Analytics.EventWithLabel.DISTRIBUTE_START_FROM_LIST, cid);
    }

    @Override
    public void onCellExpandButtonClick(String tid, boolean isExpanded) {
        // Keeps the expanded-id list in step with the cell's toggle; the contains check prevents
        // duplicate ids.
        if (!isExpanded) {
            mExpandedCellIds.remove(tid);
        } else if (!mExpandedCellIds.contains(tid)) {
            mExpandedCellIds.add(tid);
        }
    }

    protected void setupListView() {
        ListView listView = getListView();

        View footerView = new View(getActivity());
        // A 20-pixel spacer footer that cannot be selected and has no divider above it.
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
        listView.addFooterView(footerView, null, false);
        listView.setFooterDividersEnabled(false);
    }

    @Override
    protected void onLoadMore() {
        // No paging while a refresh is in progress.
        if (isRefreshing()) {
            return;
        }

        // Requests the next page starting at the current offset; for example, offset 5 asks
        // TourTable for the range 5 to 10.
        List<Tour> tours = TABLE.getRequestTours(getActivity(), mTourOffset, mTourOffset + LIMIT);

        ArrayList<String> tids = new ArrayList<>();
        for (Tour elem : tours) {
            tids.add(elem.getItemId());
        }
        startMoreContentLoader(tids, mTourOffset);
    }

    @Override
    protected void finishRefreshing() {
        super.finishRefreshing();
        List<Tour> tours = TABLE.getFutureTours(getActivity());
        // After a refresh, the visible range is reset to the number of future tours.
        setTourOffset(tours.size());
    }

    @Override
    protected void finishMoreLoading() {
        super.finishMoreLoading();
        List<Tour> tours = TABLE.get(getActivity());
        int tourSize = tours.size();
        // Example: offset 10 with 12 tours gives min(15, 12) = 12. When the offset cannot grow,
        // the method returns without notifying the adapter.
        int newOffset = Math.min(mTourOffset + LIMIT, tourSize);
        if (mTourOffset == newOffset) {
            return;
        }

        setTourOffset(newOffset);
    }

    private void setTourOffset(int offset) {
        mTourOffset = offset;
        // getCount depends on mTourOffset, so the adapter must be told to recount.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getEmptyStringResId() {
        return R.string.empty_home_myticket;
    }

    /**
     * 直近の公演日のチケットのみ表示する場合にオーバーライドします。
     * @return true : Show only immediate concerts
     */
    protected boolean isRequiredOnlyImmediateTicket() {
        // Default: every cursor row is listed, and mTargetDayMillis stays -1.
        return false;
    }

    /**
     * サブクラスを利用する場合にオーバーライドします。
     * @return true: Use the empty header view
     */
    protected boolean isSubClassCall() {
        // Default: the full header is used, and the tutorial sample is merged in until the
        // tutorial has been viewed.
        return false;
    }

    protected boolean isTicketCellRibbonVisible() {
        // Passed to TicketCell.bind for each tour; false by default.
        return false;
    }
}
