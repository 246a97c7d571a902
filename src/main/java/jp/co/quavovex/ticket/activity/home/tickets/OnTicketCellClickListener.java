/*
 * Callbacks a ticket cell raises when a concert is tapped or its expand or distribute button is
 * pressed.
 */
package jp.co.quavovex.ticket.activity.home.tickets;

public interface OnTicketCellClickListener {

    void onConcertClick(long recordId, String cid, String orderId, boolean isStampTicket);

    void onCellExpandButtonClick(String tourId, boolean expanded);

    void onCellDistributeButtonClick(String tourName, String tourId);
}
