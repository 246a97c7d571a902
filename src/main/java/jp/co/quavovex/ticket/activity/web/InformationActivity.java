/*
 * Shows the notices page from the api_information resource, reports the NOTICE screen on each
 * start, and resets the stored new-notice count to zero once a page finishes with status false.
 */
package jp.co.quavovex.ticket.activity.web;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;

/**
 * お知らせ
 */
public class InformationActivity extends AbstractBaseWebActivity {

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreen(this, Analytics.Screen.NOTICE);
	}	
	
	@Override
	protected void onPageFinished(boolean status, String url) {
		super.onPageFinished(status, url);
		
		// 表示後にカウントリセット
		if (!status) {
			PreferenceHelper.saveNewInfoCount(this, 0);
		}
	}
	
	@Override
	void onInitialLoad() {
		load(R.string.api_information);
	}
}
