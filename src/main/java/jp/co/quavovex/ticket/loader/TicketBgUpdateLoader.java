/*
 * Runs TicketImageManager.update for the given ticket on a background thread through the AndroidX
 * loader framework; the result type is Void, so callers learn only that the work has finished.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.quavovex.ticket.file.TicketImageManager;
import jp.co.quavovex.ticket.model.Ticket;

public class TicketBgUpdateLoader extends AsyncTaskLoader<Void> {

    private Ticket mTicket;

    public TicketBgUpdateLoader(Context context, Ticket ticket) {
        super(context);
        mTicket = ticket;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Void loadInBackground() {
        TicketImageManager.update(getContext(), mTicket);
        return null;
    }
}
