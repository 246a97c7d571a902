/*
 * Stamp record pairing a remote image URL and its update time with a local image path and local
 * update time, plus the owning group id and lifecycle timestamps. The string stamp id is handed to
 * the base class as the item id and returned by getStampId. The two local fields carry no
 * SerializedName annotation, unlike the rest, and are set through the constructor.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class Stamps extends AbstractModel {
    @SerializedName("stamp_group_id")
    private long mStampGroupId;
    @SerializedName("stamp_image_url")
    private String mStampImageUrl;
    /**
     * Unlike the neighbouring fields, this has no JSON key annotation.
     */
    private String mLocalStampImageUrl;
    @SerializedName("stamp_image_updated_at")
    private long mStampImageUpdatedAt;
    /**
     * Local image update time, kept beside mStampImageUpdatedAt; also unannotated.
     */
    private long mLocalStampImageUpdatedAt;
    @SerializedName("created_at")
    private long mCreatedAt;
    @SerializedName("updated_at")
    private long mUpdatedAt;
    @SerializedName("deleted_at")
    private long mDeletedAt;

    public Stamps(long rowId, String stampId, long stampGroupId, String stampImageUrl, String localStampImageUrl, long stampImageUpdatedAt, long localStampImageUpdatedAt, long createdAt, long updatedAt, long deletedAt) {
        super(rowId, stampId);
        this.mStampGroupId = stampGroupId;
        this.mStampImageUrl = stampImageUrl;
        this.mLocalStampImageUrl = localStampImageUrl;
        this.mStampImageUpdatedAt = stampImageUpdatedAt;
        this.mLocalStampImageUpdatedAt = localStampImageUpdatedAt;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    /**
     * Delegates to getItemId since the stamp id is stored only in the base class.
     */
    public String getStampId() {
        return getItemId();
    }

    public long getStampGroupId() {
        return mStampGroupId;
    }

    public String getStampImageUrl() {
        return mStampImageUrl;
    }

    public String getLocalStampImageUrl() {
        return mLocalStampImageUrl;
    }

    public long getStampImageUpdatedAt() {
        return mStampImageUpdatedAt;
    }

    public long getLocalStampImageUpdatedAt() {
        return mLocalStampImageUpdatedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public long getDeletedAt() {
        return mDeletedAt;
    }
}
