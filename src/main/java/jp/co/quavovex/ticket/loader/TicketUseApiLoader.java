/*
 * Uploads pending used-ticket and viewed-ticket log records in a single request. loadInBackground
 * gathers both tables' request data, sends it with the stored UUID, and on a successful status has
 * each table update the ids the server reports as failed so they can be resent. Null is returned
 * when there is nothing to send, on success, or when the request yields no result object;
 * otherwise the string is an error message.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApi;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApiResult;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class TicketUseApiLoader extends AsyncTaskLoader<String> {

    public TicketUseApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        String errMsg = null;
        Context context = getContext();
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        // The transaction is opened before the reads, and the early return and every other path
        // still reach endTransaction in the finally block.
        db.beginTransaction();
        try {
            UsedTicketInfoTable userTicketInfoTable = new UsedTicketInfoTable();
            ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
            List consumedApiRequestDataList = userTicketInfoTable.getApiRequestData(context);
            List viewedApiRequestDataList = viewedTicketInfoTable.getApiRequestData(context);
            // If both lists are null or empty nothing is sent and null is returned, as on success.
            if ((consumedApiRequestDataList == null || consumedApiRequestDataList.size()  < 1)
                    && (viewedApiRequestDataList == null || viewedApiRequestDataList.size()  < 1)) {
                return errMsg;
            }

            String uuid = PreferenceHelper.getUuid(context);
            SendLogsApi sendLogsApi = new SendLogsApi(uuid, consumedApiRequestDataList, viewedApiRequestDataList);
            SendLogsApiResult result = sendLogsApi.request(context);

            if (result != null) {
                if (result.getStatus()) {
                    userTicketInfoTable.updateWithResendIds(db, result.getFailedConsumedIds());
                    viewedTicketInfoTable.updateWithResendIds(db, result.getFailedViewedIds());
                    // Only this branch marks the transaction successful, so endTransaction commits
                    // both resend updates together; any other path ends it without committing.
                    db.setTransactionSuccessful();
                } else {
                    errMsg = result.getMessage();
                    // A null or empty server message falls back to the generic network error
                    // string, so a failed status always yields some text.
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = getContext().getString(R.string.alert_message_network_error);
                    }
                }
            }
        } finally {
            db.endTransaction();
        }
        return errMsg;
    }
}
