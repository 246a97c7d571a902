/*
 * Describes a banner with an image URL, a link URL, a link type and a related artist id, all
 * mapped from JSON by the Gson keys on each field. isInternalBrowserType reads the link type to
 * decide how the link is classed.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class Banner extends AbstractModel {

    private static final String LINK_TYPE_INTERNAL = "1";

    @SerializedName("artist_id")
    private String mArtistId;

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("link_url")
    private String mLinkUrl;

    @SerializedName("link_type")
    private String mLinkType;

    public Banner(long id, String itemId, String imageUrl, String linkUrl, String linkType, String artistId) {
        super(id, itemId);
        mImageUrl = imageUrl;
        mLinkUrl = linkUrl;
        mLinkType = linkType;
        mArtistId = artistId;
    }

    public String getArtistId() {
        return mArtistId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getLinkType() {
        return mLinkType;
    }

    /**
     * True only when the link type is exactly "1"; null, empty or any other value, including one
     * with spaces, returns false, because equals is called on the constant.
     */
    public boolean isInternalBrowserType() {
        return LINK_TYPE_INTERNAL.equals(mLinkType);
    }
}
