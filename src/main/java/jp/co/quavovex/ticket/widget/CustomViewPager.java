/*
 * Extends ViewPager so swiping can be switched off and the height forced to equal the width, both
 * flags read once from XML attributes. With swiping off, both touch handlers return false, so the
 * pager neither intercepts nor consumes touches and they go to its pages and parents instead.
 */
package jp.co.quavovex.ticket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import jp.co.quavovex.ticket.R;

public class CustomViewPager extends ViewPager {

    // スワイプ可能か否かのフラグ
    private boolean swipeable;
    // 正方形表示するか否かのフラグ
    private boolean squareview;

    /**
     * Built this way both flags keep Java's false default, so swiping is disabled and the view is
     * not square.
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);

        try {
            // attrsに定義されている swipeable をgetし、falseであればタッチのイベントは無効にする
            swipeable = a.getBoolean(R.styleable.CustomViewPager_swipeable, true);
            // attrsのsquareviewをget(無い場合はデフォルト値でFalseを返す）
            squareview = a.getBoolean(R.styleable.CustomViewPager_squareview, false);

        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (swipeable) {
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (swipeable) {
            return super.onTouchEvent(motionEvent);
        } else {
            return false;
        }
    }

    /*
    swipeable      ”true” スワイプしらフラグ
    squareview     squareview”true” 縦横比が1:1フラグ
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures first so getMeasuredWidth is valid; the height is then replaced by the
        // width, so a 1080 px wide pager measures 1080 by 1080.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (squareview) {
            // squareviewが有効の場合、計測された横の値を縦の値に設定する
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width);
        }

    }
}
