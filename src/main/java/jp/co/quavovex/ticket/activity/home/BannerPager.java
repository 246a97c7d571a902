/*
 * Banner header that wraps a LoopViewPager driven by BannerAdapter. It advances one page every
 * four seconds with a Timer whose task runs on the UI thread. Rotation stops while the user drags
 * or the pager settles, and starts again when idle. swapCursor hides the pager when there are no
 * banners. The action listener is passed on to the adapter, and onInterceptTouchEvent calls it
 * directly, so it is expected to be set before touches arrive.
 */
package jp.co.quavovex.ticket.activity.home;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.model.Banner;

/**
 * バナー表示を行うViewPager
 *
 */
public class BannerPager extends LinearLayout {

    /**
     * Used as both the first delay and the period of the rotation timer, in milliseconds.
     */
    private final static int PAGER_SWITCHING_INTERVAL = 4 * 1000;
    private LoopViewPager mPager;

    /**
     * Null while rotation is stopped, which lets startRotation avoid creating a second timer.
     */
    private Timer mPagerAutoScrollTimer;

    private OnPagerActionListener mListener;
    public interface OnPagerActionListener {
        void onInterceptingTouchEvent();
        void onBannerClick(Banner banner);
        void onSwipe();
    }

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mPager = (LoopViewPager) findViewById(R.id.banner_pager);

        // The margin is negative, computed from the cell width and the screen width.
        mPager.setPageMargin(getPageMarginPixels());

        mPager.setAdapter(new BannerAdapter());
        mPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reports only when the page offset is strictly between 0.01 and 0.99, not at rest
                // positions.
                if (mListener!=null && (0.01 < positionOffset && positionOffset < 0.99)) {
                    //動いた時だけ反応
                    mListener.onSwipe();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A user drag or settle stops auto-rotation; returning to idle starts it again.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        startRotation();
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        stopRotation();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mListener.onInterceptingTouchEvent();
        return super.onTouchEvent(ev);
    }

    /**
     * The host is expected to call onResume and onPause; rotation starts only when there is at
     * least one banner.
     */
    public void onResume() {
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            startRotation();
        }
    }

    public void onPause() {
        stopRotation();
    }

    public void setOnPagerActionListener(OnPagerActionListener listener) {
        mListener = listener;

        PagerAdapter adapter = mPager.getAdapter();
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter)adapter).setOnPagerActionListener(mListener);
        }
    }

    public void swapCursor(Cursor cursor) {
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter)adapter).swapCursor(cursor);
        }

        //バナーが1件もない時はバナーを非表示
        //cursorがnullの可能性があるのでadapterから件数を取得
        if (adapter.getCount() > 0) {
            // The count is read from the adapter because the cursor may be null.
            startRotation();
            mPager.setVisibility(View.VISIBLE);
        }
        else {
            stopRotation();
            mPager.setVisibility(View.GONE);
        }
    }

    private void startRotation() {
        if (mPagerAutoScrollTimer == null) {
            // A new Timer is made on each start, because a cancelled java.util.Timer cannot
            // schedule again.
            mPagerAutoScrollTimer = new Timer();

            mPagerAutoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The pager is changed on the UI thread, which requires the view's
                            // context to be an Activity.
                            int position = mPager.getCurrentItem();

                            // Wraps from the last page back to the first. Example: with 3 banners,
                            // pages go 0, 1, 2, 0.
                            if (position >= mPager.getAdapter().getCount() - 1) {
                                position = -1;
                            }
                            mPager.setCurrentItem(position + 1);
                        }
                    });
                }
            }, PAGER_SWITCHING_INTERVAL, PAGER_SWITCHING_INTERVAL);
        }
    }

    private void stopRotation() {
        if (mPagerAutoScrollTimer != null) {
            mPagerAutoScrollTimer.cancel();
            mPagerAutoScrollTimer = null;
        }
    }

    /**
     * セル幅(300dp)と画面幅から負のページマージンを求める
     */
    private int getPageMarginPixels() {
        // Example: density 2 and width 1080 px give a cell of 600 px and 3/4 × 480 = 360, so the
        // margin is −360 px.
        final int CELL_WIDTH = 300;
        final int dpWidth = (int)(CELL_WIDTH * getResources().getDisplayMetrics().density);
        final float interval = 3/4f * (getResources().getDisplayMetrics().widthPixels - dpWidth);
        return -Math.round(interval);
    }
}
