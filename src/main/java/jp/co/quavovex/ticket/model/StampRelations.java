/*
 * Row linking a tkid value to a stamp id, with created, updated and deleted timestamps. All fields
 * come from the constructor and map to snake_case JSON keys through Gson annotations.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampRelations extends AbstractModel {
    @SerializedName("tkid")
    private long mTkid;
    @SerializedName("stamp_id")
    private long mStampId;
    @SerializedName("created_at")
    private long mCreatedAt;
    @SerializedName("updated_at")
    private long mUpdatedAt;
    @SerializedName("deleted_at")
    private long mDeletedAt;

    /**
     * The row id goes to the base class with a null item id; both linked ids stay numeric fields.
     */
    public StampRelations(long rowId, long tkid, long stampId, long createdAt, long updatedAt, long deletedAt) {
        super(rowId, null);
        this.mTkid = tkid;
        this.mStampId = stampId;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    public long getTkid() {
        return mTkid;
    }

    public long getStampId() {
        return mStampId;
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
