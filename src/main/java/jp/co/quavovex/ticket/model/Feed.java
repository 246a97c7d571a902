/*
 * Holds one feed entry read from JSON via Gson annotations and turns its raw strings into app
 * values. Category codes become the Category enum, the publish date is reformatted for display,
 * and the thumbnail URL's width and height query values give an aspect ratio. Each derived getter
 * returns a fallback instead of throwing on missing or malformed input.
 */
package jp.co.quavovex.ticket.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public final class Feed extends AbstractModel {

    public enum Category { UNKNOWN, INFORMATION, NEWS }

    /**
     * Category codes as sent in the category field; any other value, null included, maps to
     * UNKNOWN.
     */
    private static final String CATEGORY_INFORMATION = "1";
    private static final String CATEGORY_NEWS = "2";

    private static final String QUERY_KEY_WIDTH = "width";
    private static final String QUERY_KEY_HEIGHT = "height";

    private static final SimpleDateFormat FORMAT_INPUT = new
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat FORMAT_OUTPUT = new
            SimpleDateFormat("yyyy/MM/dd(E)", Locale.getDefault());

    public static final float VIDEO_THUMBNAIL_RATIO_UNKNOWN = -1f;

    @SerializedName("artistImageUrl")
    private String mArtistImageUrl;

    @SerializedName("artistname")
    private String mArtistName;

    @SerializedName("category")
    private String mCategory;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("androidVideoUrl")
    private String mVideoUrl;

    @SerializedName("videoThumbnail")
    private String mVideoThumbnailUrl;

    @SerializedName("link")
    private String mLinkUrl;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("pubDate")
    private String mPubDate;

    /**
     * With no other constructor, instances come only from reflective deserialization, which fills
     * the annotated fields after the base class receives row id -1 and a null item id.
     */
    private Feed() {
        super(-1, null);
    }

    /**
     * Valid only with a non-empty item id and a category code of 1 or 2.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getItemId()) && getCategory() != Category.UNKNOWN;
    }

    public String getArtistImageUrl() {
        return mArtistImageUrl;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public Category getCategory() {
        if (CATEGORY_INFORMATION.equals(mCategory)) {
            return Category.INFORMATION;
        }
        if (CATEGORY_NEWS.equals(mCategory)) {
            return Category.NEWS;
        }
        return Category.UNKNOWN;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public String getVideoThumbnailUrl() {
        return mVideoThumbnailUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Reparses the stored pattern and reformats it, so yyyy-MM-dd HH:mm:ss becomes yyyy/MM/dd with
     * the weekday name in parentheses; a null or unparsable value yields an empty string.
     */
    public String getPubDate() {
        String pubDate = "";
        try {
            Date d = FORMAT_INPUT.parse(mPubDate);
            pubDate = FORMAT_OUTPUT.format(d);
        } catch (ParseException | NullPointerException e) {
            // Ignore exception
        }
        return pubDate;
    }

    /**
     * Returns height over width taken from the thumbnail URL's query, e.g. width=640 and
     * height=360 give 0.5625; a missing, non-numeric, zero, negative or NaN dimension gives
     * VIDEO_THUMBNAIL_RATIO_UNKNOWN.
     */
    public float getVideoThumbnailAspectRatio() {
        try {
            Uri u = Uri.parse(mVideoThumbnailUrl);
            float width = Float.valueOf(u.getQueryParameter(QUERY_KEY_WIDTH));
            float height = Float.valueOf(u.getQueryParameter(QUERY_KEY_HEIGHT));
            if (!(width > 0f && height > 0f)) {
                return VIDEO_THUMBNAIL_RATIO_UNKNOWN;
            }
            return height / width;
        } catch (Exception e) {
            return VIDEO_THUMBNAIL_RATIO_UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
