/*
 * Feed cell for news entries, adding the artist name, the publication date and an optional video
 * thumbnail that opens the video page when tapped. bind calls the base bind first, which renders
 * the description through the overridden setFoldedDescription. That override reads mFeed, already
 * set by the base bind, so entries with a video get a shorter excerpt.
 */
package jp.co.quavovex.ticket.activity.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.model.Feed;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.widget.textview.AutoShrinkTextView;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

import org.apache.http.util.TextUtils;

public class FeedNewsCell extends BaseFeedCell {

	private TextView mDay;
	private AutoShrinkTextView mArtist;
	private UrlImageView mVideoThumbnail;
	/**
	 * Read when the thumbnail is tapped, so a recycled cell opens the URL from its latest bind.
	 */
	private String mVideoUrl;

	public static FeedNewsCell inflate(Context context) {
		FeedNewsCell cell = (FeedNewsCell) View.inflate(context,
				R.layout.view_feed_news_cell, null);
		cell.initViews();
		return cell;
	}

	public FeedNewsCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mArtist = (AutoShrinkTextView) findViewById(R.id.cell_feed_news_name);
		mDay = (TextView) findViewById(R.id.cell_feed_news_day);

		mVideoThumbnail = (UrlImageView) findViewById(R.id.cell_feed_video_thumbnail);
	}

	@Override
	public void bind(Feed feed, boolean isSectionTop, boolean isExpanded, boolean isArtistSpecified,
			boolean isLast, OnExpandLabelClickedListener listener) {
		super.bind(feed, isSectionTop, isExpanded, isArtistSpecified, isLast, listener);

		mArtist.setText(feed.getArtistName());
		// Hides the name when the list is already scoped to one artist.
		if (isArtistSpecified) {
			mArtist.setVisibility(View.GONE);
		}

		mDay.setText(feed.getPubDate());

		final int videoWidth = getResources().getDimensionPixelSize(R.dimen.feed_content_width);
		final int videoDefaultHeight = getResources().getDimensionPixelSize(
				R.dimen.feed_video_default_height);
		final String videoUrl = feed.getVideoThumbnailUrl();
		if (!TextUtils.isEmpty(videoUrl)) {
			final int videoHeight;
			// -1 marks an unknown ratio and falls back to the default height; otherwise the height
			// is width times ratio, truncated, so 600 and 0.5625 give 337.
			if (feed.getVideoThumbnailAspectRatio() != -1) {
				videoHeight = (int) (videoWidth * feed.getVideoThumbnailAspectRatio());
			} else {
				videoHeight = videoDefaultHeight;
			}
			mVideoThumbnail.setUrlWithSize(videoUrl, videoWidth, videoHeight);
			mVideoThumbnail.setVisibility(View.VISIBLE);
		} else {
			mVideoThumbnail.setVisibility(View.GONE);
		}

		mVideoUrl = feed.getVideoUrl();
		// A tap does nothing and sends no analytics event when the feed has no video URL.
		mVideoThumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(mVideoUrl)) {
					AbstractBaseActivity activity = (AbstractBaseActivity) getContext();
					if (activity != null) {
						DefaultWebActivity.start(activity, mVideoUrl);
					}

					Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_MOVIE, mFeed
							.getItemId());
				}
			}
		});
	}

	@Override
	protected void setFoldedDescription(String fulldescription) {
		mDescriptionArea.removeAllViews();

		String description = fulldescription;
		final Matcher m = IMAGE_TAG_PATTERN.matcher(description);
		boolean showExpand = true;
		boolean isCutted = false;

		if (!TextUtils.isEmpty(mFeed.getVideoThumbnailUrl())) {
			// 動画が含まれていたら説明を短く表示するようにする
			if (m.find()) {
				// An image at index 0 yields empty text with the expand suffix alone; an image at
				// 100 keeps the first 60 chars and marks them cut.
				isCutted = m.start() > SMALL_SUBSTRING_SLESHOLD ? true : false;
				description = description.substring(0, isCutted ? SMALL_SUBSTRING_SLESHOLD : m
						.start());
			} else {
				// No image: text longer than 60 chars is cut and gets the suffix; shorter text is
				// shown whole with no suffix.
				isCutted = description.length() > SMALL_SUBSTRING_SLESHOLD ? true : false;
				if (isCutted) {
					description = description.substring(0, SMALL_SUBSTRING_SLESHOLD);
				} else {
					showExpand = false;
				}
			}
		} else {
			// Without a video this matches BaseFeedCell.setFoldedDescription: a 200-char cap
			// before an image and 60 after a leading one.
			if (m.find()) {
				if (m.start() != 0) {
					isCutted = m.start() > LARGE_SUBSTRING_SLESHOLD ? true : false;
					description = description.substring(0, isCutted ? LARGE_SUBSTRING_SLESHOLD : m
							.start());
				} else {
					final int width = Integer.parseInt(m.group(REGEX_WIDTH_INDEX));
					final int height = Integer.parseInt(m.group(REGEX_HEIGHT_INDEX));
					final UrlImageView thumbnail = new UrlImageView(this.getContext());
					thumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, mContentWidth
							* height / width);
					mDescriptionArea.addView(thumbnail);

					int index = m.end();
					if (m.find(index)) {
						isCutted = m.start() - index > SMALL_SUBSTRING_SLESHOLD ? true : false;
						description = description.substring(index, isCutted ? index
								+ SMALL_SUBSTRING_SLESHOLD : m.start());
					} else {
						description = description.substring(index);
						isCutted = description.length() > SMALL_SUBSTRING_SLESHOLD ? true : false;
						if (isCutted) {
							description = description.substring(0, SMALL_SUBSTRING_SLESHOLD);
						} else {
							showExpand = false;
						}
					}
				}
			} else {
				isCutted = description.length() > LARGE_SUBSTRING_SLESHOLD ? true : false;
				if (isCutted) {
					description = description.substring(0, LARGE_SUBSTRING_SLESHOLD);
				} else {
					showExpand = false;
				}
			}
		}

		mDescriptionArea.addView(createLinkifiedTextView(description, showExpand, isCutted));
	}
}
