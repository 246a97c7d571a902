/*
 * Value object for one x/y point tied to a stamp group id, with created, updated and deleted
 * timestamps. The constructor sets every field, and no method here changes them afterwards. Gson
 * annotations map the fields to snake_case JSON keys, while the row id goes to the base class.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampCoordinates extends AbstractModel {
    @SerializedName("stamp_group_id")
    private long mStampGroupId;
    @SerializedName("x")
    private float mX;
    @SerializedName("y")
    private float mY;
    @SerializedName("created_at")
    private long mCreatedAt;
    @SerializedName("updated_at")
    private long mUpdatedAt;
    @SerializedName("deleted_at")
    private long mDeletedAt;

    /**
     * The base class gets the row id and a null item id, so this type has no string id of its own.
     */
    public StampCoordinates(long rowId, long stampGroupId, float x, float y, long createdAt, long updatedAt, long deletedAt) {
        super(rowId, null);
        this.mStampGroupId = stampGroupId;
        this.mX = x;
        this.mY = y;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    public long getStampGroupId() {
        return mStampGroupId;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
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
