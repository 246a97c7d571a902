/*
 * Builds a row of equal-width tabs, one per ViewPager page, each an icon over a title, and keeps
 * the highlight in step with the pager. setViewPager must come first: it reads the pager's
 * adapter, which must be an IconPagerAdapter and a HomeTabsAdapter, builds the tabs and highlights
 * page 0. A tap notifies the callback and jumps the pager; each page change notifies the callback
 * of the page left, moves the highlight and hides the soft keyboard. The static enableViewPager
 * flag turns both reactions off.
 */
package jp.co.quavovex.ticket.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.IconPagerAdapter;

import jp.co.quavovex.ticket.Callback.Callback;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.adapter.HomeTabsAdapter;

public class HomeTabsLayout extends LinearLayout {
    /**
     * Static, so setting it false silences taps and page changes for every instance; it doesn't
     * stop the pager itself from moving.
     */
    public static boolean enableViewPager = true;

    ViewPager mViewPager;
    IconPagerAdapter mAdapter;
    Callback.HomeTabs callback;

    public void setViewPager(ViewPager view){
        mViewPager = view;
        mAdapter = (IconPagerAdapter) mViewPager.getAdapter();
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        mViewPager.setOffscreenPageLimit(4);

        // Each tab has width 0 and weight 1 against a sum equal to the tab count, so 4 tabs each
        // take a quarter of the width.
        setWeightSum(mAdapter.getCount());
        for (int i=0; i<mAdapter.getCount(); i++){
            //RootLayout
            LinearLayout layout = new LinearLayout(getContext());
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.BOTTOM | Gravity.CENTER);

            //Child1
            ImageView child1 = new ImageView(getContext());
            child1.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            child1.setImageResource(mAdapter.getIconResId(i));
            layout.addView(child1);

            //Child2
            TextView child2 = new TextView(getContext());
            child2.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            child2.setText(mViewPager.getAdapter().getPageTitle(i));
            child2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
            child2.setTypeface(Typefaces.get(getContext(), "fonts/hiragino-kaku-gothic-pro-w3.otf"));
            // applyDimension scales by screen density, so at density 2.0 this 4 dp bottom margin
            // becomes 8 px.
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            int marginTop;
            if (i==1 || i==3)
                marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            else
                marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            ((ViewGroup.MarginLayoutParams)child2.getLayoutParams()).setMargins(0,marginTop,0,marginBottom);
            layout.addView(child2);

            //Added Event
            layout.setTag(i);
            layout.setOnClickListener(onChildClickListener);

            //Root Add Child
            addView(layout);
        }

        // Runs after the tabs exist, since setCurrentPage reads them by child index.
        setCurrentPage(0);
    }

    public HomeTabsLayout(Context context) {
        super(context);
    }

    public HomeTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeTabsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Jumps without animation; the pager's onPageSelected, fired only when the page changes, then
     * moves the highlight.
     */
    public void setCurrentPager(int position){
        if (mViewPager != null)
            mViewPager.setCurrentItem(position, false);
    }

    public void setCallback(Callback.HomeTabs callback){
        this.callback = callback;
    }

    /**
     * Resets every tab to its normal icon, white text and default typeface, then marks only the
     * chosen tab; position must be below the tab count, and the reset replaces the font set in
     * setViewPager.
     */
    public void setCurrentPage(int position){
        for (int i=0; i<mAdapter.getCount(); i++){
            LinearLayout layout = (LinearLayout) getChildAt(i);
            ImageView child1 = (ImageView) layout.getChildAt(0);
            child1.setImageResource(mAdapter.getIconResId(i));

            TextView child2 = (TextView) layout.getChildAt(1);
            child2.setTextColor(Color.WHITE);
            child2.setTypeface(Typeface.DEFAULT);

        }

        LinearLayout layout = (LinearLayout) getChildAt(position);
        ImageView child1 = (ImageView) layout.getChildAt(0);
        child1.setImageResource(((HomeTabsAdapter)mAdapter).getSelectedIconId(position));

        TextView child2 = (TextView) layout.getChildAt(1);
        child2.setTextColor(getResources().getColor(R.color.menu_selected));
    }

    OnClickListener onChildClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!enableViewPager) return;

            // callback must be set before the first tap or page change; it hears the tab index
            // before the pager moves.
            callback.onHomeTabClicked((Integer) v.getTag());
            mViewPager.setCurrentItem((Integer) v.getTag(), false);
        }
    };

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        // Holds the last page the pager rested on, reported as the previous page.
        int prevPosition;

        @Override
        public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
            // An offset of 0 means the pager rests on a page, so this holds the page being left
            // when onPageSelected fires; resting on 2 and swiping to 3 calls
            // onPrevPageSelected(2).
            if (positionOffset == 0)
                this.prevPosition = positon;
        }

        @Override
        public void onPageSelected(int i) {
            if (!enableViewPager) return;

            callback.onPrevPageSelected(prevPosition);
            setCurrentPage(i);
            //hide Keyboard
            View v = ((Activity)getContext()).getCurrentFocus();
            // The context is cast to Activity above, so this layout must live in an Activity; with
            // no focused view nothing is hidden.
            if (v != null){
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };
}
