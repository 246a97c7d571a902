/*
 * Base list fragment that inflates a layout holding a SwipeRefreshLayout. It connects the pull
 * gesture to the subclass's onRefresh and styles the list. The empty text comes from the subclass
 * through getEmptyStringResId.
 */
package jp.co.quavovex.ticket.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.quavovex.ticket.R;

/**
 * PullToRefreshとListViewのセットアップを行う基底Fragment
 *
 */
public abstract class AbstractRefreshableListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout mRefreshableLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Declared final, so every subclass uses this layout. The layout is inflated without a
        // parent.
        View view = inflater.inflate(R.layout.fragment_refresh_list, null);
        mRefreshableLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment itself receives the pull gesture, so each concrete subclass supplies
        // onRefresh.
        mRefreshableLayout.setOnRefreshListener(this);
        mRefreshableLayout.setColorSchemeResources(R.color.loading_color1, R.color.loading_color2, R.color.loading_color3, R.color.loading_color4);

        ListView listView = getListView();
        // The layout's empty view is expected to be a TextView.
        TextView emptyView = (TextView)listView.getEmptyView();
        emptyView.setText(getEmptyStringResId());

        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setScrollingCacheEnabled(false);
        listView.setDividerHeight(0);
    }

    /**
     * Only hides the indicator; any busy state is kept by subclasses.
     */
    protected void stopRefreshingView() {
        mRefreshableLayout.setRefreshing(false);
    }

    protected abstract int getEmptyStringResId();
}
