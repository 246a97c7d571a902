/*
 * Holds one tours-log entry: a request id, ticket ids, a status and an error code, where the
 * status and error code are the only fields that can change after construction.
 */
package jp.co.quavovex.ticket.model;

public class ApiToursLog extends AbstractModel {

    private String mRequestId;
    private String mTicketIds;
    private String mStatus;
    private String mErrorCode;

    public ApiToursLog(long id, String requestId, String ticketIds, String status, String errorCode) {
        super(id, null);
        mRequestId = requestId;
        mTicketIds = ticketIds;
        mStatus = status;
        mErrorCode = errorCode;
    }

    /**
     * The constructor passes null as the base item id, so the request id stands in as this model's
     * item id.
     */
    @Override
    public String getItemId() {
        return mRequestId;
    }

    public String getTicketIds() {
        return mTicketIds;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }
}
