/*
 * List adapter that shows a cursor adapter's rows first, then feed entries from a list of
 * sections, then a load-more footer when more pages exist. getCount, getItem and isSectionTop all
 * walk positions in that same order. Feed rows are bound as info or news cells, and expand-label
 * taps record the feed id so a recycled cell is rebound expanded. Changes in the cursor adapter
 * are forwarded as this adapter's own change notices.
 */
package jp.co.quavovex.ticket.activity.feed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.model.Feed;

public class TopAdapter extends ArrayAdapter<Object> {

	private CursorAdapter mCursorAdapter;
	private ArrayList<List<Feed>> mFeedsList = new ArrayList<List<Feed>>();
	/**
	 * Item ids of feeds whose expand label was tapped; checked on every bind.
	 */
	private ArrayList<String> mExpandedList = new ArrayList<String>();
	private boolean mIsArtistSpecified;
	private View mFooterView;
	private boolean mHasNext;
	private boolean mIsNoBanner;

	public TopAdapter(Context context, CursorAdapter cursorAdapter, boolean isArtistSpecified) {
		super(context, 0);

		mCursorAdapter = cursorAdapter;
		mIsArtistSpecified = isArtistSpecified;
		mFooterView = View.inflate(context, R.layout.view_listview_more, null);
		mCursorAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is clickable as a list item; links inside the cells handle taps.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The footer takes the last position only while mHasNext is set.
		if (mHasNext && position + 1 >= getCount()) {
			return mFooterView;
		} else if (position < mCursorAdapter.getCount()) {
			return mCursorAdapter.getView(position, convertView, parent);
		}

		final Object item = getItem(position);
		// True only for the first feed row after the cursor rows, which hides that cell's shadow.
		final boolean isLast = position - mCursorAdapter.getCount() == 0;
		if (item instanceof Feed) {
			BaseFeedCell.OnExpandLabelClickedListener listener = new BaseFeedCell.OnExpandLabelClickedListener() {

				@Override
				public void onExcpandLabelClicked(Feed feed) {
					mExpandedList.add(feed.getItemId());
				}
			};

			boolean sectionTop = isSectionTop(position);
			Feed feed = (Feed) item;
			if (Feed.Category.INFORMATION.equals(feed.getCategory())) {
				// Reuses the recycled view only if it is the same cell class, since footer and
				// cursor views come back here too.
				if (!(convertView instanceof FeedInfoCell)) {
					convertView = FeedInfoCell.inflate(getContext());
				}
				((FeedInfoCell) convertView).bind(feed, sectionTop, mExpandedList.contains(feed
						.getItemId()), mIsArtistSpecified, isLast, listener);
			} else {
				if (!(convertView instanceof FeedNewsCell)) {
					convertView = FeedNewsCell.inflate(getContext());
				}
				((FeedNewsCell) convertView).bind(feed, isSectionTop(position), mExpandedList
						.contains(feed.getItemId()), mIsArtistSpecified, isLast, listener);
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// Example: 2 cursor rows, sections of 3 and 4 feeds, and mHasNext give 2 + 3 + 4 + 1 = 10.
		int count = mHasNext ? 1 : 0;
		for (List<Feed> feeds : mFeedsList) {
			count += feeds.size();
		}
		return mCursorAdapter.getCount() + count;
	}

	@Override
	public Object getItem(int position) {
		final int cursorCount = mCursorAdapter.getCount();
		if (position < cursorCount) {
			return mCursorAdapter.getItem(position);
		}

		// Moves the position past each section in turn; the footer position falls through to null.
		position -= cursorCount;
		for (List<Feed> feeds : mFeedsList) {
			if (position < feeds.size()) {
				return feeds.get(position);
			}
			position -= feeds.size();
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		// Empty only when there are no rows and the no-banner flag is set.
		return super.isEmpty() && mIsNoBanner;
	}

	/**
	 * Sends no change notice itself.
	 */
	public void setFeedList(ArrayList<List<Feed>> list, boolean hasNext) {
		mFeedsList = list;
		mHasNext = hasNext;
	}

	void setIsNoBanner(boolean isNoBanner) {
		mIsNoBanner = isNoBanner;
	}

	/**
	 * True at position 0 and at each section's first position; with 2 cursor rows and sections of
	 * 3 and 4, the tops are 0, 2 and 5.
	 */
	private boolean isSectionTop(int position) {
		if (position == 0) {
			return true;
		}

		if (position + 1 > getCount()) {
			return false;
		}

		int offset = mCursorAdapter.getCount();
		for (List<Feed> feeds : mFeedsList) {
			if (offset == position) {
				return true;
			} else if (offset > position) {
				return false;
			}
			offset += feeds.size();
		}

		return false;
	}
}
