/*
 * Stamp group record holding a threshold and passcode alongside created, updated and deleted
 * timestamps. Its string group id is not a field of this class but is handed to the base class as
 * the item id and read back from there.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampGroups extends AbstractModel {
    @SerializedName("threshold")
    private float mThreshold;
    @SerializedName("passcode")
    private String mPasscode;
    @SerializedName("created_at")
    private long mCreatedAt;
    @SerializedName("updated_at")
    private long mUpdatedAt;
    @SerializedName("deleted_at")
    private long mDeletedAt;

    /**
     * The stampGroupId argument becomes the base class item id, which getStampGroupId returns.
     */
    public StampGroups(long rowId, String stampGroupId, float threshold, String passcode, long createdAt, long updatedAt, long deletedAt) {
        super(rowId, stampGroupId);
        this.mThreshold = threshold;
        this.mPasscode = passcode;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    /**
     * Delegates to getItemId because the group id lives only in the base class.
     */
    public String getStampGroupId() {
        return getItemId();
    }

    public float getThreshold() {
        return mThreshold;
    }

    public String getPasscode() {
        return mPasscode;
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
