/*
 * Makes a ListView measure itself tall enough for every row instead of the height its parent
 * offers.
 */
package jp.co.quavovex.ticket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListviewCustomer extends ListView {

    public ListviewCustomer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListviewCustomer(Context context) {
        super(context);
    }

    public ListviewCustomer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 fits the size bits of a MeasureSpec, whose top two bits hold the
     * mode, and AT_MOST lets ListView sum all row heights.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 全項目を表示できる高さまで広げる
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    };
}
