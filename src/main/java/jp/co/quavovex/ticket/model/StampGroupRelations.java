/*
 * Row linking a configuration id to a stamp group id, with created, updated and deleted
 * timestamps. Each field is set once in the constructor, read through getters, and mapped to
 * snake_case JSON keys by Gson annotations.
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampGroupRelations extends AbstractModel {
    @SerializedName("configuration_id")
    private long mConfigurationId;
    @SerializedName("stamp_group_id")
    private long mStampGroupId;
    @SerializedName("created_at")
    private long mCreatedAt;
    @SerializedName("updated_at")
    private long mUpdatedAt;
    @SerializedName("deleted_at")
    private long mDeletedAt;

    /**
     * Both linked ids stay numeric fields here, while the base class gets the row id and a null
     * item id.
     */
    public StampGroupRelations(long rowId, long configurationId, long stampGroupId, long createdAt, long updatedAt, long deletedAt) {
        super(rowId, null);
        this.mConfigurationId = configurationId;
        this.mStampGroupId = stampGroupId;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    public long getConfigurationId() {
        return mConfigurationId;
    }

    public long getStampGroupId() {
        return mStampGroupId;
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
