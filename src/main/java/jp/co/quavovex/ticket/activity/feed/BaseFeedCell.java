/*
 * Renders a feed entry's description into a vertical area of text views and inline image
 * thumbnails, either folded to a short excerpt with an expand label or in full. bind sets the
 * section decorations and picks the folded or full path. Both paths split the description on img
 * tags matched by IMAGE_TAG_PATTERN and hand the text pieces to createLinkifiedTextView. Tapping
 * the expand label re-renders the same cell in full through setAllDescription and reports the feed
 * to the listener, so bind must have set mFeed first.
 */
package jp.co.quavovex.ticket.activity.feed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.bootstrap.utils.link.MutableLinkMovementMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.model.Feed;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

public class BaseFeedCell extends FrameLayout {

	/**
	 * Appended to folded text; its label part is also what both link patterns and the transform
	 * filter look for, so the four must stay in step.
	 */
	protected static final String TEXT_EXPAND_SUFFIX = " …さらに表示";
	/**
	 * Character caps for folded text: 60 after a leading image or in a gap between images, 200
	 * when text comes before the first image.
	 */
	protected static final int SMALL_SUBSTRING_SLESHOLD = 60;
	protected static final int LARGE_SUBSTRING_SLESHOLD = 200;
	protected static final String SCHEME_EXPAND = "expand";
	/**
	 * Link target substituted for the expand label; onUrlClick tests its scheme.
	 */
	protected static final String URL_EXPAND = SCHEME_EXPAND + "://";
	/**
	 * Group numbers in IMAGE_TAG_PATTERN for the width, URL and height values.
	 */
	protected static final int REGEX_WIDTH_INDEX = 5;
	protected static final int REGEX_URL_INDEX = 2;
	protected static final int REGEX_HEIGHT_INDEX = 8;
	/**
	 * Needs quoted src, width and height in that order; the width and height groups take only the
	 * number and leave a trailing non-digit unit to the next group, so src="a.png" width="300px"
	 * height="150" gives groups 2, 5 and 8 as a.png, 300 and 150.
	 */
	protected static final Pattern IMAGE_TAG_PATTERN = Pattern
			.compile("<img.*?src=([\\\"'])(.*?)([\\\"'])\\swidth=([\\\"'])(.*?)([^0-9>]*?[\\\"'])\\sheight=([\\\"'])(.*?)([^0-9>]*?[\\\"']).*?>");
	/**
	 * Links the expand label or an http(s) URL followed by whitespace or the end of the text; the
	 * transform filter keeps only group 1, so the trailing space is not part of the target.
	 */
	protected static final Pattern LINK_PATTERN = Pattern
			.compile("(" + "…さらに表示" + "|" + "https?://[^\\s]*)(\\s|$)");
	/**
	 * Used for cut text: the possessive run takes the whole URL, and the lookahead then rejects a
	 * URL sitting right before the expand suffix, since the cut may have split it.
	 */
	protected static final Pattern LINK_TRUCNATED_PATTERN = Pattern
			.compile("(" + "…さらに表示" + "|" + "https?://[^\\s]++(?!\\s" + "…さらに表示" + "))");

	public interface OnExpandLabelClickedListener {
		public void onExcpandLabelClicked(Feed feed);
	}

	private TextView mRibbon;
	private View mMargin;
	private View mShadow;
	protected LinearLayout mDescriptionArea;
	/**
	 * Set by bind and read later by the link click handler.
	 */
	protected Feed mFeed;
	protected int mContentWidth;
	protected OnExpandLabelClickedListener mListener;


	public BaseFeedCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after the layout is inflated, because it looks the child views up by id.
	 */
	protected void initViews() {
		mRibbon = (TextView) findViewById(R.id.cell_feed_ribbon);
		mMargin = findViewById(R.id.cell_feed_top_margin);
		mShadow = findViewById(R.id.cell_feed_shadow);
		mDescriptionArea = (LinearLayout) findViewById(R.id.cell_feed_description_area);
		mContentWidth = getResources().getDimensionPixelSize(R.dimen.feed_content_width);
	}

	public void bind(Feed feed, boolean isSectionTop, boolean isExpanded, boolean isArtistSpecified,
			boolean isLast, OnExpandLabelClickedListener listener) {
		mFeed = feed;

		final int visible;
		if (isSectionTop) {
			visible = View.VISIBLE;
		} else {
			visible = View.GONE;
		}
		mRibbon.setVisibility(visible);
		mMargin.setVisibility(visible);
		// Ribbon and margin show only at a section top; the shadow follows them but stays hidden
		// whenever isLast is set.
		mShadow.setVisibility(isLast ? View.GONE : visible);

		if (isExpanded) {
			setAllDescription(feed.getDescription());
		} else {
			setFoldedDescription(feed.getDescription());
		}

		mListener = listener;
	}

	/**
	 * Adds at most one thumbnail and one text view; with no image, 250 chars of text keep the
	 * first 200 plus the expand suffix, while 150 chars are shown whole with no suffix.
	 */
	protected void setFoldedDescription(String fulldescription) {
		mDescriptionArea.removeAllViews();

		String description = fulldescription;
		final Matcher m = IMAGE_TAG_PATTERN.matcher(description);
		boolean hasDescription = true;
		boolean needCut = false;

		if (m.find()) {
			// Text comes before the first image: keep up to the image or 200 chars, with the
			// suffix on even when uncut because the image is not shown; an image at 120 keeps 120
			// chars uncut, one at 250 keeps 200 and marks them cut.
			if (m.start() != 0) {
				needCut = m.start() > LARGE_SUBSTRING_SLESHOLD ? true : false;
				description = description.substring(0, needCut ? LARGE_SUBSTRING_SLESHOLD : m.start());
			} else {
				final int width = Integer.parseInt(m.group(REGEX_WIDTH_INDEX));
				final int height = Integer.parseInt(m.group(REGEX_HEIGHT_INDEX));
				final UrlImageView thumbnail = new UrlImageView(this.getContext());
				// Scales the image to the content width and keeps the tag's aspect: content width
				// 600 and a 300x150 tag give 600x300.
				thumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, mContentWidth * height / width);
				mDescriptionArea.addView(thumbnail);

				int index = m.end();
				// Another image follows, so at most 60 chars of the text between the two are
				// shown, always with the expand suffix.
				if (m.find(index)) {
					needCut = m.start() - index > SMALL_SUBSTRING_SLESHOLD ? true : false;
					description = description.substring(index, needCut ? index + SMALL_SUBSTRING_SLESHOLD : m.start());
				} else {
					description = description.substring(index);
					needCut = description.length() > SMALL_SUBSTRING_SLESHOLD ? true : false;
					if (needCut) {
						description = description.substring(0, SMALL_SUBSTRING_SLESHOLD);
					} else {
						hasDescription = false;
					}
				}
			}
		} else {
			needCut = description.length() > LARGE_SUBSTRING_SLESHOLD ? true : false;
			if (needCut) {
				description = description.substring(0, LARGE_SUBSTRING_SLESHOLD);
			} else {
				hasDescription = false;
			}
		}

		mDescriptionArea.addView(createLinkifiedTextView(description, hasDescription, needCut));
	}

	/**
	 * Walks every img match in order, adding the text before it when non-empty and then its
	 * thumbnail, and finally the text after the last match; an empty description adds no views.
	 */
	protected void setAllDescription(String fulldescription) {
		mDescriptionArea.removeAllViews();

		int offset = 0;
		String description = "";
		final Matcher m = IMAGE_TAG_PATTERN.matcher(fulldescription);

		while (m.find(offset)) {
			description = fulldescription.substring(offset, m.start());

			if (!TextUtils.isEmpty(description)) {
				mDescriptionArea.addView(createLinkifiedTextView(description, false, false));
			}

			final int width = Integer.parseInt(m.group(REGEX_WIDTH_INDEX));
			final int height = Integer.parseInt(m.group(REGEX_HEIGHT_INDEX));
			final UrlImageView thumbnail = new UrlImageView(this.getContext());
			thumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, mContentWidth * height / width);
			mDescriptionArea.addView(thumbnail);

			offset = m.end();
		}

		description = fulldescription.substring(offset);
		if (!TextUtils.isEmpty(description)) {
			mDescriptionArea.addView(createLinkifiedTextView(description, false, false));
		}
	}

	/**
	 * expandable adds the suffix; cutted selects the pattern that leaves a split trailing URL
	 * unlinked.
	 */
	protected TextView createLinkifiedTextView(String text, boolean expandable, boolean cutted) {
		final TextView description = new TextView(getContext());

		// 展開可能であれば~\u2026さらに表示と表示する
		if (expandable) {
			description.setText(text + TEXT_EXPAND_SUFFIX);
		} else {
			description.setText(text);
		}

		// リンクに反応するようにMovementMethodを設定し、展開ラベルを押された時にアクションを実行する
		final MutableLinkMovementMethod movementMethod = new MutableLinkMovementMethod();
		movementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {

			@Override
			public void onUrlClick(TextView view, Uri uri) {
				// The expand link re-renders this cell in full in place, then tells the listener
				// so the expansion can be remembered.
				if (SCHEME_EXPAND.equals(uri.getScheme())) {
					setAllDescription(mFeed.getDescription());
					if (mListener != null) {
						mListener.onExcpandLabelClicked(mFeed);
					}
					Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_EXPAND, mFeed.getItemId());
				} else {
					// Expects the view's context to be an AbstractBaseActivity; the cast throws
					// for any other context.
					AbstractBaseActivity activity = (AbstractBaseActivity) getContext();
					String urlString = uri.toString();
					// URLs carrying the external-link flag open in the browser with the flag
					// stripped; others open in the in-app web activity.
					if (LinkUrlUtil.hasExternalLinkFlag(urlString)) {
						activity.startBrowser(LinkUrlUtil.removeExternalLinkFlag(urlString), false);
					} else {
						if (activity != null) {
							DefaultWebActivity.start(activity, urlString);
						}
					}
					Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_LINK, mFeed.getItemId());
				}
			}
		});
		description.setMovementMethod(movementMethod);
		description.setLongClickable(false);

		// スキームを変換するためのTransformFilterを作成
		final Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

			@Override
			public String transformUrl(Matcher match, String url) {
				if ("…さらに表示".equals(url)) {
					return URL_EXPAND;
				} else {
					return match.group(1);
				}
			}
		};
		// パターンはLINK_TRUCNATED_PATTERNかLINK_PATTERNで分岐する
		final Pattern pattern = cutted ? LINK_TRUCNATED_PATTERN : LINK_PATTERN;

		Linkify.addLinks(description, pattern, null, null, transformFilter);
		return description;
	}
}
