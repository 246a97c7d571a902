/*
 * Shows a privilege page for a given URL and sends how long that URL took to load to analytics.
 * onPageStarted records the start time only for the launch URL; onPageFinished sends the elapsed
 * time when status is false, then clears the start time so that one load is reported once.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * ユーザー特典
 */
public class PrivilegeActivity extends AbstractBaseWebActivity {

	private long mLoadStartedTime;

	/**
	 * 特典画面を起動
	 * @param activity 呼び出しActivity
	 */
	public static void start(final AbstractBaseActivity activity, String url, String cid) {
		if (activity != null && !TextUtils.isEmpty(url) &&!TextUtils.isEmpty(cid)) {
			Intent intent = new Intent(activity, PrivilegeActivity.class);
			intent.putExtra("ARG_URL", url);
			intent.putExtra("ARG_CID", cid);
			activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreen(this, Analytics.Screen.TICKET_PRIVILEGE);
	}	
	
	@Override
	protected void onPageStarted(String url) {
		super.onPageStarted(url);
		
		// ロード開始時刻を保持
		if (url.equals(mUrl)) {
			mLoadStartedTime = System.currentTimeMillis();
		}
	}
	
	@Override
	protected void onPageFinished(boolean status, String url) {
		super.onPageFinished(status, url);

		// ロード成功
		if (!status && url.equals(mUrl) && mLoadStartedTime != 0) {
			Analytics.sendTiming(this, Analytics.Timing.PRIVILEGE, System.currentTimeMillis() - mLoadStartedTime);
			mLoadStartedTime = 0;
		}
	}

	@Override
	void onInitialLoad() {
		// When mRestored is set, the initial load is skipped.
		if (!mRestored && !TextUtils.isEmpty(mUrl)) { load(mUrl, false); }
	}
}
