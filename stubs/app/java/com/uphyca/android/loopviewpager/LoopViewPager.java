// Stand-in for the outside library's com.uphyca.android.loopviewpager.LoopViewPager, with only
// what the app calls: the constructors; everything else is inherited from ViewPager.
package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages do not loop here, unlike the library's LoopViewPager, which wraps its adapter to wrap
 * around.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
