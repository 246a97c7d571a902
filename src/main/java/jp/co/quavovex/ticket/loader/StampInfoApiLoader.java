/*
 * Downloads stamp data for a list of ticket IDs and stores it locally. After the StampInfoApi
 * request, each of the five stamp tables saves its part of the result through saveWithRollback on
 * one shared writable database. Only after that is StampImageDownloadService started. A null
 * result skips both the saves and the image download and is returned as it is.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.co.quavovex.ticket.api.stampinfo.StampInfoApi;
import jp.co.quavovex.ticket.api.stampinfo.StampInfoApiResult;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.base.DBOpenHelper;
import jp.co.quavovex.ticket.service.StampImageDownloadService;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class StampInfoApiLoader extends AsyncTaskLoader<StampInfoApiResult> {

    /**
     * Only the reference is stored; the list is sent to StampInfoApi with the UUID read at load
     * time.
     */
    private List<String> mTkids;

    public StampInfoApiLoader(Context context, List<String> tkids) {
        super(context);
        mTkids = tkids;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public StampInfoApiResult loadInBackground() {
        Context context = getContext();
        String uuid = PreferenceHelper.getUuid(context);
        StampInfoApiResult result = new StampInfoApi(uuid, mTkids).request(context);

        if (result != null) {
            // All five tables share this handle, and each save is its own call; no enclosing
            // transaction is opened here.
            SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
            new StampGroupRelationsTable().saveWithRollback(context, db, result.getStampGroupRelations());
            new StampGroupsTable().saveWithRollback(context, db, result.getStampGroups());
            new StampCoordinatesTable().saveWithRollback(context, db, result.getStampCoordinates());
            new StampRelationsTable().saveWithRollback(context, db, result.getStampRelations());
            new StampsTable().saveWithRollback(context, db, result.getStamps());

            // Started only after all five saves have returned.
            StampImageDownloadService.start(context);
        }

        // Returned whether or not the saves ran, so callers must handle null.
        return result;
    }
}
