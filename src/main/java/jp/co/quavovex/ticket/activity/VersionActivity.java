/*
 * Shows the version screen with its navigation bar title and sends a VERSION screen-view analytics
 * event each time the activity starts.
 */
package jp.co.quavovex.ticket.activity;

import android.os.Bundle;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.util.Analytics;

public class VersionActivity extends AbstractBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_version);

		setNavigationBarResource(R.string.title_version, true, NAVIGATIONBAR_BUTTON_DEFAULT);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.sendScreen(this, Analytics.Screen.VERSION);
	}
}
