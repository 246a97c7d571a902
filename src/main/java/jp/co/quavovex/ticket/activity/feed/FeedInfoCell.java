/*
 * Feed cell for information entries that reuses the base description rendering and adds the
 * publication date.
 */
package jp.co.quavovex.ticket.activity.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.model.Feed;

public class FeedInfoCell extends BaseFeedCell {

	private TextView mDay;

	/**
	 * Inflates the layout and runs initViews, which fills the view fields bind writes to.
	 */
	public static FeedInfoCell inflate(Context context) {
		FeedInfoCell cell = (FeedInfoCell) View
				.inflate(context, R.layout.view_feed_info_cell, null);
		cell.initViews();
		return cell;
	}

	public FeedInfoCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mDay = (TextView) findViewById(R.id.cell_feed_info_day);
	}

	@Override
	public void bind(Feed feed, boolean isSectionTop, boolean isExpanded, boolean isArtistSpecified,
			boolean isLast, OnExpandLabelClickedListener listener) {
		super.bind(feed, isSectionTop, isExpanded, isArtistSpecified, isLast, listener);

		mDay.setText(feed.getPubDate());
	}
}
