/*
 * Shows a horizontally scrolling strip of numbered round buttons, one per ticket, held in a
 * LinearLayout. setTicketList rebuilds the buttons and marks the first one selected. A tap, or a
 * call to setSelected, moves the selection, notifies the OnPageSelectionListener and scrolls so
 * the chosen button is in view. The container's left padding comes from getLeftPadding and is
 * recomputed whenever the view's size changes.
 */
package jp.co.quavovex.ticket.activity.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.model.Ticket;

/**
 * チケットのページインディケータ（その他多数）
 */
public final class PageIndicator extends HorizontalScrollView implements View.OnClickListener {

	private static final int RES_INDICATOR_RADIUS = R.dimen.indicator_radius;
	private static final int RES_INDICATOR_MARGIN = R.dimen.indicator_margin;
	private static final int DEFULT_TEXT_SIZE = 10;
	private static final int INITIAL_DISPLEY_COUNT = 4;
	private LinearLayout mContainer;
	private int mRadius;
	private int mMargin;
	private int mCount;

	private OnPageSelectionListener mListener;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public PageIndicator(Context context) {
		super(context);
		init(context);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 */
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	//=========================================================================
	// Interface: OnClickListener
	//=========================================================================
	@Override
	public void onClick(View v) {
		// Each label is its 1-based page number, so subtracting one gives the child index; the
		// label "3" selects position 2.
		setSelected(Integer.valueOf(((Button) v).getText().toString()) - 1);
	}

	//=========================================================================
	/**
	 * ページ選択リスナーをセットします。
	 * @param listener リスナー
	 */
	public void setOnPageSelectionListener(OnPageSelectionListener listener) {
		mListener = listener;
	}

	/**
	 * チケットリストを設定します。
	 * @param tickets チケットリスト
	 */
	public void setTicketList(List<Ticket> tickets) {
			mContainer.removeAllViews();
			// An empty list leaves no buttons. Disabled tickets still get a clickable button and
			// differ only in background and text colour.
			mCount = tickets.size();
			for (int i = 0; i < mCount; i++) {
				Button indicator = new Button(getContext());
				indicator.setBackgroundResource(R.drawable.bg_indicator);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						mRadius, mRadius);
				layoutParams.setMargins(0, 0, mMargin, 0);
				indicator.setLayoutParams(layoutParams);
				indicator.setText(String.valueOf(i + 1));
				indicator.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator));
				indicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						DEFULT_TEXT_SIZE);
				indicator.setGravity(Gravity.CENTER);
				indicator.setPadding(0, 0, 0, 0);
				indicator.setOnClickListener(this);
				mContainer.addView(indicator);
				if (!tickets.get(i).isEnable()) {
					indicator.setBackgroundResource(R.drawable.bg_indicator_disabled);
					indicator.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator_disable));
				}
				// Only the first button is marked here. The listener is not told and no scroll
				// happens, unlike in setSelected.
				if (i == 0) {
					indicator.setSelected(true);
				}
			}
			// The left padding depends on getWidth(). Before layout the width is 0, so the padding
			// here can be negative or wrong; onSizeChanged sets it again once the size is known.
			mContainer.setPadding(getLeftPadding(mCount), 0, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mContainer.setPadding(getLeftPadding(mCount), 0, 0, 0);
	}

	/**
	 * 選択位置情報を更新します。
	 * @param position 選択位置
	 */
	public void setSelected(int position) {
		// position must be a valid child index, because getChildAt returns null outside
		// 0..count-1.
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			View child = mContainer.getChildAt(i);
			child.setSelected(false);
		}
		mContainer.getChildAt(position).setSelected(true);

		// The listener is called even when the position was already selected.
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
		adjustIndicatorOffset(position);
	}

	/**
	 * ページ位置を補正します。
	 * @param position ページ位置
	 */
	private void adjustIndicatorOffset(int position) {
		// Each button takes mRadius + mMargin pixels. A button too far left is scrolled to sit
		// shadowLength in from the left edge, and one whose end passes the right edge is scrolled
		// so its end meets it. Example: radius 40, margin 10, padding 0, shadow 20, width 200,
		// scroll 0 gives position 4 an end of 250, which exceeds 200, so it scrolls to 50.
		int shadowLength = getResources().getDimensionPixelSize(
				R.dimen.indicator_shadow_length);

		if (((mRadius + mMargin) * position) + getLeftPadding(mCount) < getScrollX()
				+ shadowLength) {
			smoothScrollTo(
					((mRadius + mMargin) * position) - shadowLength + getLeftPadding(mCount), 0);
		} else if (((mRadius + mMargin) * (position + 1)) + getLeftPadding(mCount) > getScrollX()
				+ getWidth()) {
			smoothScrollTo(
					((mRadius + mMargin) * (position + 1)) - getWidth() + getLeftPadding(mCount), 0);
		}
	}

	/**
	 * 初期化処理
	 * @param context コンテキスト
	 */
	private void init(Context context) {
		mContainer = new LinearLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT;
		addView(mContainer, params);
		mContainer.setGravity(Gravity.LEFT);
		// getDimension returns pixels as a float and the cast truncates. mRadius serves as both
		// the width and the height of every button.
		mRadius = (int) getResources().getDimension(RES_INDICATOR_RADIUS);
		mMargin = (int) getResources().getDimension(RES_INDICATOR_MARGIN);
	}

	/**
	 * 初期表示時に均等にインジケータを配置するため左の余白を取得します。
	 * @param count インジケータ数
	 * @return 左側の余白
	 */
	private int getLeftPadding(int count) {
		// With up to four buttons, the padding is the width minus the row length, which
		// right-aligns the row. With more, four buttons plus half of the fifth fit in view.
		// Example: width 300, radius 40, margin 10 gives 300 - 150 = 150 for three buttons and 300
		// - 20 - 200 = 80 for ten.
		if (count <= INITIAL_DISPLEY_COUNT) {
			return getWidth() - ((mRadius + mMargin) * count);
		} else {
			return getWidth() - (mRadius / 2) - ((mRadius + mMargin) * INITIAL_DISPLEY_COUNT);
		}
	}

	//=========================================================================
	/**
	 * ページ選択リスナー
	 */
	public interface OnPageSelectionListener {

		/**
		 * ページが選択された際にコールされます。
		 * @param selected 選択位置
		 */
		void onPageSelected(int selected);
	}
}
