/*
 * A list row that shows one artist's name above a divider line. inflate looks up the child views
 * once, so bind can then be called again each time the row is reused.
 */
package jp.co.quavovex.ticket.activity.home.mylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.model.Artist;
import jp.co.quavovex.ticket.widget.textview.AutoShrinkTextView;

public class MyListCell extends FrameLayout {

    private AutoShrinkTextView mTitle;
    private View mDivider = null;

    public MyListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static MyListCell inflate(Context context) {
        final MyListCell cell =
                (MyListCell) View.inflate(context, R.layout.view_my_list_cell, null);
        cell.findViews();
        return cell;
    }

    private void findViews() {
        mTitle = (AutoShrinkTextView) findViewById(R.id.mylist_title);
        mDivider = findViewById(R.id.divider);
    }

    public void bind(Artist artist, boolean hideDivider) {
        mTitle.setText(artist.getName());
        // The divider becomes INVISIBLE rather than GONE, so the row keeps the same height with or
        // without it.
        mDivider.setVisibility(hideDivider ? View.INVISIBLE : View.VISIBLE);
    }
}
