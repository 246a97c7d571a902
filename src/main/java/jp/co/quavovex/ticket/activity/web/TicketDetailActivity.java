/*
 * Starts a modal web screen for one ticket's detail and loads the passed URL when the screen first
 * appears.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.co.quavovex.ticket.activity.AbstractBaseActivity;

/**
 * チケット詳細
 */
public class TicketDetailActivity extends AbstractBaseWebActivity {

	// インテントパラメータ 公演期間中フラグ
	private static final String ARG_IN_SESSION = "ARG_IN_SESSION";

	/**
	 * チケット詳細画面を起動
	 * @param activity 呼び出しActivity
	 * @param url 表示するURL
	 * @param inSession 公演期間中かどうか
	 */
	public static void start(final AbstractBaseActivity activity, String url, boolean inSession) {
		// A null activity or an empty url starts nothing. The url is stored under the key
		// "ARG_URL", and the in-session flag is stored alongside it.
		if (activity != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(activity, TicketDetailActivity.class);
			intent.putExtra("ARG_URL", url);
			intent.putExtra(ARG_IN_SESSION, inSession);
			activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
		}
	}

	@Override
	void onInitialLoad() {
		// A restored screen is not loaded again, and an empty mUrl loads nothing.
		if (!mRestored && !TextUtils.isEmpty(mUrl)) { load(mUrl, false); }
	}
}
