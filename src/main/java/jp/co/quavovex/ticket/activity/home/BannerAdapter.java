/*
 * Pager adapter that creates one clickable image page per banner row in a Cursor. Each page holds
 * the Banner model read when it was created, and a tap reports it through the listener set by
 * BannerPager.
 */
package jp.co.quavovex.ticket.activity.home;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.db.BannerTable;
import jp.co.quavovex.ticket.model.Banner;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

class BannerAdapter extends PagerAdapter {

    private Cursor mCursor;
    private final BannerTable mTable = new BannerTable();
    private BannerPager.OnPagerActionListener mListener;

    @Override
    public int getCount() {
        // With no cursor the pager has no pages.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (mCursor == null){
            return null;
        }

        // The shared cursor is moved to the page position before the model is read, so each page
        // reads its own row.
        mCursor.moveToPosition(position);
        final Banner banner = mTable.createModel(mCursor);

        UrlImageView view = (UrlImageView) View.inflate(container.getContext(), R.layout.view_banner_cell, null);
        view.setUrl(banner.getImageUrl());
        // Each page's listener keeps its own Banner. The listener field is read at tap time, so a
        // listener set later still applies.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener!=null) {
                    mListener.onBannerClick(banner);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == (View)object);
    }

    public void swapCursor(Cursor cursor) {
        // The same cursor is ignored. A null cursor clears the data without notifying the pager.
        if (cursor == mCursor) {
            return;
        }

        mCursor = cursor;
        if (mCursor != null) {
            // Force the pager to update itself
            notifyDataSetChanged();
        }
    }

    public void setOnPagerActionListener(BannerPager.OnPagerActionListener listener) {
        mListener = listener;
    }
}
