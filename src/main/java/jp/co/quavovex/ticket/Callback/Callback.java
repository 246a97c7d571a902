/*
 * Groups two nested listener interfaces, one for home tab paging and tab clicks and one reporting
 * a view interaction with a Ticket.
 */
package jp.co.quavovex.ticket.Callback;

import jp.co.quavovex.ticket.model.Ticket;

public interface Callback {

	public interface HomeTabs {

		public void onPrevPageSelected(final int position);

		public void onHomeTabClicked(final int index);
	}

	public interface MyTicket {

		public void onViewInteraction(final Ticket ticket);
	}
}
