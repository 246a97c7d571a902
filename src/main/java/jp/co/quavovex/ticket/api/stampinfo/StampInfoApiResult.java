/*
 * Gson-mapped reply of the stamp info request. It holds five lists of stamp models, each bound to
 * one JSON key by @SerializedName and exposed through a plain getter.
 */
package jp.co.quavovex.ticket.api.stampinfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.model.StampCoordinates;
import jp.co.quavovex.ticket.model.StampGroupRelations;
import jp.co.quavovex.ticket.model.StampGroups;
import jp.co.quavovex.ticket.model.StampRelations;
import jp.co.quavovex.ticket.model.Stamps;

public class StampInfoApiResult extends BaseApiResult {


    /**
     * Fields are matched to JSON keys only by these annotations. A field can be renamed without
     * changing parsing, but editing an annotation string stops that list from being filled.
     */
    @SerializedName("app_stamp_group_relations")
    private List<StampGroupRelations> mStampGroupRelations;

    @SerializedName("app_stamp_groups")
    private List<StampGroups> mStampGroups;

    @SerializedName("app_stamp_coordinates")
    private List<StampCoordinates> mStampCoordinates;

    @SerializedName("app_stamp_relations")
    private List<StampRelations> mStampRelations;

    @SerializedName("app_stamps")
    private List<Stamps> mStamps;


    /**
     * Each getter returns the stored list itself, which stays null when the reply lacks its key.
     */
    public List<StampGroupRelations> getStampGroupRelations() {
        return mStampGroupRelations;
    }

    public List<StampGroups> getStampGroups() {
        return mStampGroups;
    }

    public List<StampCoordinates> getStampCoordinates() {
        return mStampCoordinates;
    }

    public List<StampRelations> getStampRelations() {
        return mStampRelations;
    }

    public List<Stamps> getStamps() {
        return mStamps;
    }
}
