/*
 * Describes an artist with a name, a kana reading, a detail page URL and a thumbnail URL. The Gson
 * keys on each field map it from JSON, while the constructor lets code build one directly, record
 * id included.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class Artist extends AbstractModel {

    @SerializedName("name")
    private String mName;

    @SerializedName("name_kana")
    private String mKana;

    @SerializedName("detail_url")
    private String mDetailUrl;

    @SerializedName("thumbnail_url")
    private String mThumbnailUrl;

    public Artist(long id, String itemId, String name, String kana, String detailUrl, String thumbnailUrl) {
        super(id, itemId);
        mName = name;
        mKana = kana;
        mDetailUrl = detailUrl;
        mThumbnailUrl = thumbnailUrl;
    }

    public String getName() {
        return mName;
    }

    public String getKana() {
        return mKana;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }
}
