/*
 * Builds one equal-width text tab per page of a ViewPager, passes the pager's page-change
 * callbacks on to an optional delegate, and paints dividers and a bar under the current tab.
 * setViewPager creates the tabs from the adapter's titles and registers the listener. Both page
 * selection and the initial sync go through selectTab, which stores mCurrentPosition and marks the
 * matching child selected before onDraw reads that position. Text colour and size are copied into
 * each tab only when it is built, so changing them later leaves existing tabs as they are.
 */
package jp.co.quavovex.ticket.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one text tab per page title, a tap selects the page, and a bar is
 * drawn under the current tab. Set the colours and the text size before setViewPager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds the tabs in page order; a child's index equals its page position, which selectTab and
     * onDraw rely on.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegateListener;
    /**
     * Index of the tab under the bar; if it is out of range, getChildAt returns null and onDraw
     * skips the bar.
     */
    private int mCurrentPosition;
    private int mTextColor = Color.WHITE;
    private int mTextSize;
    private int mDividerColor = Color.TRANSPARENT;
    private int mIndicatorColor = Color.WHITE;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the container to at least the visible width so the weighted tabs
        // share it, and setWillNotDraw(false) is needed because a ViewGroup otherwise skips
        // onDraw.
        setFillViewport(true);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Default size is 12sp converted to pixels, the same unit setTextSize takes.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        mIndicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setTextSize(int px) {
        mTextSize = px;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegateListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Clears earlier tabs so a second call does not append a duplicate set.
        mTabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Copied into a final local so each tab's click listener selects its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(mTextColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share; for example three tabs on a
            // 300px strip get 100px each.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        }
        // The delegate is read on each callback, so it can be set or replaced after this; on
        // selection the strip updates itself before the delegate is told.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegateListener != null) {
                    mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (mDelegateListener != null) {
                    mDelegateListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegateListener != null) {
                    mDelegateListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Marks the pager's current page right away, since the listener only reports later
        // changes.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        mCurrentPosition = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        mPaint.setColor(mDividerColor);
        // Starting at 1 puts a 1px divider at the left edge of every tab but the first, over the
        // middle half of the height; on a 100px strip that is 25 to 75.
        for (int i = 1; i < mTabsContainer.getChildCount(); i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + 1, height * 3 / 4, mPaint);
        }
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current != null) {
            mPaint.setColor(mIndicatorColor);
            // The bar is 3dp tall, converted to pixels on each draw, and runs from the current
            // tab's left edge to its right edge at the bottom of the strip.
            int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            canvas.drawRect(current.getLeft(), height - indicatorHeight, current.getRight(), height, mPaint);
        }
    }
}
