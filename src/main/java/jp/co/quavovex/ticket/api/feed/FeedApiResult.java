/*
 * Holds a feed reply whose fields Gson maps from body.rss.channel.item, plus a has-more flag that
 * FeedApi sets after parsing.
 */
package jp.co.quavovex.ticket.api.feed;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.model.Feed;

public class FeedApiResult extends BaseApiResult {

	@SerializedName("body")
	private Body mBody;
	private boolean mHasMore;
	
	public FeedApiResult(){}

	/**
	 * Returns a new empty list and clears mHasMore when any level of the nested path is absent.
	 * Otherwise it returns the parsed list itself, so callers changing it change the result.
	 */
	public List<Feed> getFeeds(){
		if(mBody == null ||
		   mBody.mRss == null ||
		   mBody.mRss.mChannel == null ||
		   mBody.mRss.mChannel.mFeeds == null){
			mHasMore = false;
			return new ArrayList<Feed>();	
		}else{
			return mBody.mRss.mChannel.mFeeds;	
		}
	}

	public boolean hasMore() {
		return mHasMore;
	}

	void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
	}
	
	private class Body{
		@SerializedName("rss")
		Rss mRss;
		
		private class Rss{
			@SerializedName("channel")
			Channel mChannel;
			
			private class Channel{
				@SerializedName("item")
				List<Feed> mFeeds;
			}
		}
	}
}
