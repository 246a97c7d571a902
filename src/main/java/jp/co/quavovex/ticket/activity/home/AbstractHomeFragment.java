/*
 * Runs the Contents API loader either for a full refresh, with no arguments, or for paging, with a
 * list of tour ids and a tour offset. The result is passed to HomeActivity. mIsRefreshing is
 * shared by refresh, paging and onScroll, so that only one request runs at a time. The scroll
 * listener is detached while a request runs, and is put back only while the tour offset is below
 * the number of TourTable rows. Subclasses decide what onLoadMore requests, usually through
 * startMoreContentLoader.
 */
package jp.co.quavovex.ticket.activity.home;

import android.os.Bundle;
import android.widget.AbsListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.api.contents.ContentsApiResult;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.loader.ContentsApiLoader;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * Contents API コール
 */
public abstract class AbstractHomeFragment extends AbstractRefreshableListFragment implements AbsListView.OnScrollListener{

    private final static int LOADER_ID_API = 241;
    private final static String ARG_TOUR_LIST = "ARG_TOUR_LIST";
    private final static String ARG_TOUR_OFFSET = "ARG_TOUR_OFFSET";

    private final static TourTable TABLE = new TourTable();

    private boolean mIsRefreshing = false;

    private LoaderManager.LoaderCallbacks<ContentsApiResult> mContentAPICallbacks = new LoaderManager.LoaderCallbacks<ContentsApiResult>() {
        // Hold the ids and offset of the current request between onCreateLoader and
        // onLoadFinished.
        List<String> mTourIds;
        int mTourOffset;

        @Override
        public Loader<ContentsApiResult> onCreateLoader(int arg0, Bundle arg1) {

            //スクロール用のリスナーを一時的に無効にする
            getListView().setOnScrollListener(null);

            // Reset so that a refresh without arguments is never taken for a paging request.
            mTourIds = null;
            mTourOffset = 0;

            if (arg1!=null) {
                mTourIds = arg1.getStringArrayList(ARG_TOUR_LIST);
                mTourOffset = arg1.getInt(ARG_TOUR_OFFSET);
            }

            // A non-empty id list means a paging request; otherwise all contents are requested.
            if (mTourIds!=null && mTourIds.size()>=1) {
                return new ContentsApiLoader(getActivity(), false, mTourIds);
            }
            else {
                return new ContentsApiLoader(getActivity(), false);
            }
        }

        @Override
        public void onLoadFinished(Loader<ContentsApiResult> loader, ContentsApiResult result) {
            try {
                if (result!=null && result.getStatus()) {
                    ((HomeActivity)getActivity()).onContentsReceived(result, mTourIds);
                    // Only a full refresh records the last contents refresh time.
                    if (mTourIds==null || mTourIds.size()<1) {
                        PreferenceHelper.setLastContentsApiRefreshTime(getActivity(), System.currentTimeMillis());
                    }
                    ((HomeActivity)getActivity()).startFacePictureLorder();
                }
            } finally {

                //スクロール用のリスナーを再び有効にする
                if (mTourOffset<TABLE.get(getActivity()).size()) {
                    // The listener is not reattached once the offset reaches the stored tour
                    // count. Example: offset 20 with 20 tour rows means no further onLoadMore from
                    // scrolling.
                    getListView().setOnScrollListener(AbstractHomeFragment.this);
                }

                //dstroyLoader
                getLoaderManager().destroyLoader(loader.getId());

                //paging対応　追加読み込みかチェック
                if (mTourIds!=null && mTourIds.size()>=1) {
                    // A paging request only clears the busy flag, while a refresh also stops the
                    // swipe indicator.
                    finishMoreLoading();
                }
                else {
                    finishRefreshing();
                }
                // Cleared so a later onLoaderReset or refresh is not treated as paging.
                mTourIds = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<ContentsApiResult> loader) {
            finishRefreshing();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getLoaderManager().destroyLoader(LOADER_ID_API);
    }

    @Override
    public void onRefresh() {
        // A second pull while a request runs only hides the indicator and starts nothing new.
        if (mIsRefreshing) {
            stopRefreshingView();
        } else {
            mIsRefreshing = true;
            getLoaderManager().restartLoader(LOADER_ID_API, null, mContentAPICallbacks);
        }
    }

    protected void finishRefreshing() {
        mIsRefreshing = false;
        stopRefreshingView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //注意 0件の時は 0 == 0　になる
        if (!mIsRefreshing && totalItemCount == firstVisibleItem + visibleItemCount) {
            // Triggers when the last item is visible. The mIsRefreshing check keeps repeated
            // scroll events from starting a second load.
            onLoadMore();
        }
    }

    protected boolean isRefreshing() {
        return mIsRefreshing;
    }

    protected void finishMoreLoading() {
        mIsRefreshing = false;
    }

    /**
     * Marks the fragment busy before starting. A null or empty id list clears the flag at once and
     * makes no request.
     */
    protected void startMoreContentLoader(ArrayList<String> ids, int tourOffset) {
        mIsRefreshing = true;
        if (ids!=null && ids.size()>=1) {
            Bundle arg = new Bundle();
            arg.putStringArrayList(ARG_TOUR_LIST, ids);
            arg.putInt(ARG_TOUR_OFFSET, tourOffset);
            getLoaderManager().restartLoader(LOADER_ID_API, arg, mContentAPICallbacks);
        }
        else {
            finishMoreLoading();
        }
    }

    protected abstract void onLoadMore();

}
