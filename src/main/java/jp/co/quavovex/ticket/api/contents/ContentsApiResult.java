/*
 * Carries the content catalogue reply. Gson fills the lists of artists, tours, concerts, tickets,
 * banners and stamp data from the app_* keys, along with a request ID. Beyond plain getters, it
 * derives ID lists and a comma-joined ticket string from those lists. It reads the status code
 * inherited from BaseApiResult to decide success or logged-out state. Expiry is a separate flag
 * that only createAsExpired sets.
 */
package jp.co.quavovex.ticket.api.contents;

import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.api.BaseApiResult;
import jp.co.quavovex.ticket.model.Artist;
import jp.co.quavovex.ticket.model.Banner;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.StampCoordinates;
import jp.co.quavovex.ticket.model.StampGroupRelations;
import jp.co.quavovex.ticket.model.StampGroups;
import jp.co.quavovex.ticket.model.StampRelations;
import jp.co.quavovex.ticket.model.Stamps;
import jp.co.quavovex.ticket.model.Ticket;
import jp.co.quavovex.ticket.model.Tour;

public class ContentsApiResult extends BaseApiResult {

    private static final String STATUS_OK = "1";
    private static final String STATUS_NG = "0";
    private static final String TICKET_SEPARATOR = ",";

    @SerializedName("app_artists")
    private List<Artist> mArtists;

    @SerializedName("app_concert_tours")
    private List<Tour> mTours;

    @SerializedName("app_concerts")
    public List<Concert> mConcerts;

    @SerializedName("app_tickets")
    private List<Ticket> mTickets;

    @SerializedName("app_banners")
    private List<Banner> mBanners;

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

    @SerializedName("request_id")
    private String mRequestId;

    /**
     * A reply parsed from JSON keeps false here, so isExpired never depends on the status code.
     */
    private boolean mIsExpired = false;

    /**
     * Every list on the returned instance stays null, and only isExpired marks it apart from a
     * parsed reply.
     */
    public static ContentsApiResult createAsExpired()
    {
        ContentsApiResult result = new ContentsApiResult();
        result.mIsExpired = true;
        return result;
    }

    public List<Tour> getTours()
    {
        return mTours;
    }

    /**
     * Collects each tour's item ID in the order Gson read the tours.
     */
    public List<String> getTourIds()
    {
        List<String> tourIds = new ArrayList<String>();
        for (Tour tour : mTours)
        {
            tourIds.add(tour.getItemId());
        }
        return tourIds;
    }

    public List<Concert> getConcerts()
    {
        return mConcerts;
    }

    /**
     * A missing app_concerts key leaves mConcerts null, and in that case this returns an empty
     * list rather than null.
     */
    public List<String> getConcertIds()
    {
        List<String> ConcertIds = new ArrayList<String>();
        if (mConcerts == null) {
            return ConcertIds;
        }
        for (Concert concert : mConcerts)
        {
            ConcertIds.add(concert.getItemId());
        }
        return ConcertIds;
    }

    public List<Ticket> getTickets()
    {
        return mTickets;
    }

    public List<Artist> getArtists()
    {
        return mArtists;
    }

    public List<Banner> getBanners()
    {
        return mBanners;
    }

    public List<StampGroupRelations> getStampGroupRelations()
    {
        return mStampGroupRelations;
    }

    public List<StampGroups> getStampGroups()
    {
        return mStampGroups;
    }

    public List<StampCoordinates> getStampCoordinates()
    {
        return mStampCoordinates;
    }

    public List<StampRelations> getStampRelations()
    {
        return mStampRelations;
    }

    public List<Stamps> getStamps()
    {
        return mStamps;
    }

    public boolean isExpired()
    {
        return mIsExpired;
    }

    /**
     * True for the ten login and token status codes listed below. Every other code, success
     * included, gives false.
     */
    public boolean isLoggdOut(){
        //TOKENエラー（８０４，８０５、８０６，８０７、８０８，８０９，８１０，８１１，８１２，８１３）の場合
        switch(getCode()){
            case STATUS_CODE_NOT_LOGIN:
            case STATUS_CODE_RESTRICTION_LOGIN:
            case STATUS_CODE_LOGIN_PASSWORD_ERROR1:
            case STATUS_CODE_LOGIN_ID_ERROR:
            case STATUS_CODE_LOGIN_PASSWORD_ERROR2:
            case STATUS_CODE_LOGIN_ERROR:
            case STATUS_CODE_INVALID_DEVICE_ID:
            case STATUS_CODE_INVALID_VERSION:
            case STATUS_CODE_INVALID_DEVICE:
            case STATUS_CODE_INVALID_UUID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Success means the inherited code equals HttpURLConnection.HTTP_OK, which is 200.
     */
    public boolean isSuccess()
    {
        return (getCode() == HttpURLConnection.HTTP_OK);
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    /**
     * The separator is added only when something is already written, so tickets 7 and 9 give "7,9"
     * with no leading or trailing comma. Null or empty tickets give "".
     */
    public String getTkids() {
        StringBuilder tkids = new StringBuilder();
        if(getTickets() == null) return tkids.toString();
        if (!getTickets().isEmpty())
        {
            for (Ticket ticket : getTickets())
            {
                if (tkids.length() > 0)
                {
                    tkids.append(TICKET_SEPARATOR);
                }
                tkids.append(ticket.getItemId());
            }
        }
        return tkids.toString();
    }

    /**
     * Maps getStatus to "1" when true and "0" when false.
     */
    public String getStrStatus() {
        return getStatus() ? STATUS_OK : STATUS_NG;
    }

    /**
     * Empty when getStatus is true. Otherwise it is the numeric code as text, so 805 becomes
     * "805".
     */
    public String getErrorCode() {
        return (getStatus()) ? "" : String.valueOf(getCode());
    }
}
