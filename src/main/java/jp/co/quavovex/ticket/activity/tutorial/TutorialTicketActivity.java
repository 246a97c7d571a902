/*
 * Static ticket-help screen whose buttons finish it, open the ticket history page in a browser, or
 * switch to the full TutorialActivity.
 */
package jp.co.quavovex.ticket.activity.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;

public class TutorialTicketActivity extends AbstractBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_ticket);
	}
	
	public void onCloseButtonClick(View v) {
		finish();
	}
	
	public void onPrevButtonClick(View v) {
		finish();
	}
	
	public void onCheckHistoryButtonClick(View v) {
		startBrowser(TicketApplication.getStringResource(R.string.url_mypage_ticket), false);
	}
	
	public void onShowHelpButtonClick(View v) {
		Intent intent = new Intent(this, TutorialActivity.class);
		startActivity(intent);
		// Finishing after starting the tutorial means backing out of the tutorial does not return
		// to this screen.
		finish();
	}
	
}
