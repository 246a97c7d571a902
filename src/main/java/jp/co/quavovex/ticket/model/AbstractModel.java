/*
 * Base for data models, holding a numeric record id and a string item id; Gson fills the item id
 * from the JSON key "id".
 */
package jp.co.quavovex.ticket.model;

import com.google.gson.annotations.SerializedName;

public abstract class AbstractModel {

    private long mId;
    @SerializedName("id")
    private String mItemId;

    protected AbstractModel(long id, String itemId) {
        mId = id;
        mItemId = itemId;
    }

    public long getRecordId() {
        return mId;
    }

    public String getItemId() {
        return mItemId;
    }
}
