/*
 * Builds a paged POST request for a feed and turns the JSON reply into a FeedApiResult. The
 * constructor fixes the artist filter and the starting offset. getParameters sends them along with
 * the uuid read through PreferenceHelper and a fixed page size. parse then marks whether another
 * page may exist.
 */
package jp.co.quavovex.ticket.api.feed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;
import jp.co.quavovex.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public final class FeedApi extends AbstractApi<FeedApiResult> {

	private static final String KEY_UUID = "uuid";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_LIMIT = "limit";
	private static final String KEY_ARTIST_ID = "artist_id";
	private static final int LIMIT_DEFAULT = 10;
	
	private String mArtistId;
	private int mOffset;
	
	public FeedApi(String artistId, int offset) {
		mArtistId = artistId;
		mOffset = offset;
	}

	@Override
	protected FeedApiResult parse(String response) {
		FeedApiResult result = FeedApiResult.fromJSON(response,
				FeedApiResult.class);
		// A full page means more may follow. With LIMIT_DEFAULT at 10, a reply of 10 items gives
		// true and one of 7 gives false. A reply without an item list gives an empty list, so the
		// flag is false.
		result.setHasMore(result.getFeeds().size() >= LIMIT_DEFAULT);
		return result;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> requests = new HashMap<String, Object>();
		
		requests.put(KEY_UUID, PreferenceHelper.getUuid(context));
		requests.put(KEY_OFFSET, mOffset);
		requests.put(KEY_LIMIT, LIMIT_DEFAULT);
		// artist_id is sent only when the id is neither null nor empty; otherwise the key is left
		// out.
		if(!TextUtils.isEmpty(mArtistId))requests.put(KEY_ARTIST_ID, mArtistId);
		return requests;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_feed;
	}
}
