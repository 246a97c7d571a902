/*
 * Lays out every row of a ListAdapter at once in a vertical LinearLayout, without scrolling or
 * view recycling. setAdapter swaps the data-set observer and rebuilds; each later change or
 * invalidation the adapter reports rebuilds all children through reCreateList, which puts a
 * divider view between rows. Divider drawable and height come from XML attributes or the setters,
 * and the setters take effect only at the next rebuild.
 */
package jp.co.quavovex.ticket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * LinearLayoutベースのListView。
 */
public class AdaptableLinearLayout extends android.widget.LinearLayout {

    private ListAdapter mAdapter;
    private Drawable mDivider = new ColorDrawable(Color.TRANSPARENT);
    private int mDividerHeight = 1;
    /**
     * Registered only on the current adapter; both callbacks discard and recreate every row view.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reCreateList();
        }

        @Override
        public void onInvalidated() {
            reCreateList();
        }
    };

    /**
     * The code-only constructor skips loadAttribute, so the transparent 1 px divider default
     * stays.
     */
    public AdaptableLinearLayout(Context context) {
        super(context);
        init();
    }

    public AdaptableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttribute(context, attrs);
        init();
    }

    private void loadAttribute(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.divider, android.R.attr.dividerHeight});
            // getDrawable returns null when the divider attribute is absent, replacing the
            // transparent default and turning dividers off in reCreateList.
            mDivider = typedArray.getDrawable(0);
            mDividerHeight = typedArray.getDimensionPixelSize(1, mDividerHeight);
            typedArray.recycle();
        }
    }

    private void init() {
        setOrientation(android.widget.LinearLayout.VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter first stops its changes from rebuilding this layout after
        // the swap.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        reCreateList();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setDivider(Drawable divider) {
        mDivider = divider;
    }

    public Drawable getDivider() {
        return mDivider;
    }

    public void setDividerHeight(int dividerHeight) {
        mDividerHeight = dividerHeight;
    }

    public int getDividerHeight() {
        return mDividerHeight;
    }

    private void reCreateList() {
        removeAllViews();
        boolean hasDivider = mDivider != null && mDividerHeight > 0;
        android.widget.LinearLayout.LayoutParams layoutParams
                = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, mDividerHeight);
        if (mAdapter != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // convertView is always null, so the adapter builds a new view for every row on
                // each rebuild.
                addView(mAdapter.getView(i, null, this));
                if (hasDivider) {
                    View divider = new View(getContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        divider.setBackground(mDivider);
                    } else {
                        divider.setBackgroundDrawable(mDivider);
                    }
                    // Dividers go only between rows: with 3 rows the children are row, divider,
                    // row, divider, row.
                    if (i != count - 1) {
                        addView(divider, layoutParams);
                    }
                }
            }
        }
    }
}
