/*
 * Logs the user out in the background after trying to flush pending ticket logs. Unsent used and
 * viewed ticket records go out in one SendLogsApi call inside a database transaction. That
 * transaction commits only when the server reports success, and failed IDs are kept for a resend.
 * The logout request then runs whatever the outcome of the log send.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.co.quavovex.ticket.api.logout.LogoutApi;
import jp.co.quavovex.ticket.api.logout.LogoutApiResult;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApi;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApiResult;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class LogoutApiLoader extends AsyncTaskLoader<LogoutApiResult> {

    public LogoutApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public LogoutApiResult loadInBackground() {
        Context context = getContext();
        // Unlike the contents loader, a null or empty UUID is not checked here and is passed on as
        // it is.
        String uuid = PreferenceHelper.getUuid(context);

        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();

            List usedTicketInfos = usedTicketInfoTable.getApiRequestData(context);
            List viewedTicketInfos = viewedTicketInfoTable.getApiRequestData(context);

            // 終了チケットとステータス状況のすべての送信が完了してからログアウトを行う。
            boolean shouldCommit = false;
            // The log send happens only if at least one of the two lists has entries.
            if ((usedTicketInfos != null && usedTicketInfos.size() > 0) ||
                    (viewedTicketInfos != null && viewedTicketInfos.size() > 0)) {
                SendLogsApiResult sendLogsApiResult = new SendLogsApi(uuid, usedTicketInfos, viewedTicketInfos).request(context);
                if (sendLogsApiResult != null && sendLogsApiResult.getStatus()) {
                    shouldCommit = true;
                    // 送信に失敗したチケットIDを再送対象として残す。
                    usedTicketInfoTable.updateWithResendIds(db, sendLogsApiResult.getFailedConsumedIds());
                    viewedTicketInfoTable.updateWithResendIds(db, sendLogsApiResult.getFailedViewedIds());
                }
            }

            // Without success, endTransaction rolls back whatever ran inside the transaction.
            if (shouldCommit) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        // Runs even when the log send failed, and reads the UUID from preferences again instead of
        // reusing the local value.
        return new LogoutApi(PreferenceHelper.getUuid(context)).request(context);
    }
}
