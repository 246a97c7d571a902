/*
 * Fetches the ticket contents list in the background after trying to flush pending ticket logs. It
 * needs a stored UUID and can first confirm that the login is still valid. Unsent used and viewed
 * ticket records go out in one SendLogsApi call inside a database transaction, and IDs the server
 * reports as failed are kept for a later resend. The contents request is made afterwards whatever
 * the outcome of the log send.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.api.contents.ContentsApi;
import jp.co.quavovex.ticket.api.contents.ContentsApiResult;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApi;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApi;
import jp.co.quavovex.ticket.api.sendlogs.SendLogsApiResult;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.db.ViewedTicketInfoTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class ContentsApiLoader extends AsyncTaskLoader<ContentsApiResult> {

    /**
     * Defaults to an empty list, so the shorter constructor still passes a list to ContentsApi;
     * the other constructor replaces it with the caller's list.
     */
    private List<String> mTourIds = new ArrayList<>();
    private boolean mNeedCheckLogin;

    public ContentsApiLoader(Context context, boolean needCheckLogin) {
        super(context);
        mNeedCheckLogin = needCheckLogin;
    }

    public ContentsApiLoader(Context context, boolean needCheckLogin, List<String> tourIds) {
        super(context);
        mNeedCheckLogin = needCheckLogin;
        mTourIds = tourIds;
    }


    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ContentsApiResult loadInBackground() {
        Context context = getContext();

        String uuid = PreferenceHelper.getUuid(context);
        // Without a UUID nothing is sent, and null tells the caller that the load produced no
        // result.
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        if (mNeedCheckLogin) {
            String gcmToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(context);
            LoginCheckApiResult loginCheckApiResult = new LoginCheckApi(uuid, gcmToken).request(context);
            // A failed login check yields null, while an expired login yields a separate expired
            // result, which lets callers tell the two apart.
            if (loginCheckApiResult == null) {
                return null;
            }

            if (loginCheckApiResult.isExpired()) {
                return ContentsApiResult.createAsExpired();
            }
        }

        // The resend-ID updates run inside this transaction and are committed only after the
        // server has accepted the send.
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();

            List usedTicketInfos = usedTicketInfoTable.getApiRequestData(context);
            List viewedTicketInfos = viewedTicketInfoTable.getApiRequestData(context);

            // 終了チケットとステータス状況のすべての送信が完了してからチケット一覧情報の取得を行う。
            boolean shouldCommit = false;
            // The send is skipped only when both lists are null or empty; for example, 0 used and
            // 2 viewed records still make one call.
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

            // With no pending logs or a failed send, endTransaction rolls back whatever ran inside
            // the transaction.
            if (shouldCommit) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction has closed, even when the log send failed or was skipped.
        return new ContentsApi(uuid, mTourIds).request(context);
    }
}
