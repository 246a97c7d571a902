/*
 * Shows the saved artists as a list fed by a CursorLoader query on the artist table, sorted by the
 * table's sort order. onActivityCreated adds spacer header and footer views, builds a
 * CursorAdapter that renders each row as a MyListCell, and starts the loader. The loader callbacks
 * swap the cursor in or out and end the refresh state. Tapping a row opens the artist's top
 * screen, passing the artist id.
 */
package jp.co.quavovex.ticket.activity.home.mylist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.ArtistTopActivity;
import jp.co.quavovex.ticket.activity.home.AbstractHomeFragment;
import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.model.Artist;

public class MyListFragment extends AbstractHomeFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One shared table helper supplies the query URI and turns cursor rows into Artist models.
     */
    private static final ArtistTable TABLE = new ArtistTable();

    private static final int LOADER_ID_CURSOR = 0;

    private CursorAdapter mAdapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeaderFooterView();
        mAdapter = new CursorAdapter(getActivity(), null, 0) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                if (view instanceof MyListCell) {
                    final Artist model = TABLE.createModel(cursor);
                    final MyListCell cell = (MyListCell) view;
                    // cursor.isLast() is true only on the final row, so only the last artist shows
                    // no divider beneath it.
                    cell.bind(model, cursor.isLast());
                    // The listener is replaced on every bind; a reused cell would otherwise still
                    // open the artist it showed before.
                    cell.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final Intent intent =
                                    new Intent(getActivity(), ArtistTopActivity.class);
                            intent.putExtra("arg_artistid", model.getItemId());
                            ((AbstractBaseActivity) getActivity())
                                    .startActivityForResult(intent,
                                            AbstractBaseActivity.ActivityMode.PUSHED, AbstractBaseActivity.REQUEST_CODE_MYAPP_CALL);
                        }
                    });
                }
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return MyListCell.inflate(context);
            }
        };
        setListAdapter(mAdapter);
        // restartLoader drops any earlier loader with this id and runs the query again each time
        // the activity is created.
        getLoaderManager().restartLoader(LOADER_ID_CURSOR, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader when the view goes away releases its cursor. Clearing the adapter
        // detaches the list from it.
        getLoaderManager().destroyLoader(LOADER_ID_CURSOR);
        setListAdapter(null);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), TABLE.getUri(), null, null, null,
                ArtistTable.SORT_ORDER);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        finishRefreshing();
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
        finishRefreshing();
    }

    private void setupHeaderFooterView() {
        final ListView list = getListView();
        View dummy = new View(getActivity());
        dummy.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                20));
        // The 20-pixel dummy header acts as top spacing. Passing false keeps both this header and
        // the footer from being selectable as items.
        list.addHeaderView(dummy, null, false);
        View footer = View.inflate(getActivity(), R.layout.view_list_footer, null);
        list.addFooterView(footer, null, false);
        list.setDividerHeight(0);
    }

    @Override
    protected int getEmptyStringResId() {
        return R.string.empty_home_mylist;
    }

    @Override
    protected void onLoadMore() {
    }
}
