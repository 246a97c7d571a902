/*
 * Fetches one page of an artist's feed in the background, starting at the given offset.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.api.feed.FeedApi;
import jp.co.quavovex.ticket.api.feed.FeedApiResult;

public class FeedApiLoader extends AsyncTaskLoader<FeedApiResult> {

    private String mArtistId;
    /**
     * Fixed for the loader's lifetime, so fetching a different page needs a loader built with a
     * new offset.
     */
    private int mOffset;

    public FeedApiLoader(Context context, String artistId, int offset) {
        super(context);
        mArtistId = artistId;
        mOffset = offset;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public FeedApiResult loadInBackground() {
        return new FeedApi(mArtistId, mOffset).request(getContext());
    }
}
