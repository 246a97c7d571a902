/*
 * Shows the ticket-receive web page for one UUID in a modal web screen. The UUID comes from the
 * saved state on recreation or from the start intent, and it is saved again in
 * onSaveInstanceState. onInitialLoad requests the page with it, or closes the screen when there is
 * none. A link starting with the home-reception URL is handed to HomeActivity and closes this
 * screen.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.home.HomeActivity;

/**
 * チケット受取
 */
public class TicketReceiveWebActivity extends AbstractBaseWebActivity {

	// インテントパラメータ
	private static final String ARG_UUID = "ARG_UUID";

	// 引数
	private String mUuid;

	/**
	 * チケット受取画面を起動
	 * @param activity 呼び出しActivity
	 * @param uuid UUID
	 */
	public static void start(final AbstractBaseActivity activity, String uuid) {
		// Nothing starts without an activity or with an empty uuid.
		if (activity != null && !TextUtils.isEmpty(uuid)) {
			Intent intent = new Intent(activity, TicketReceiveWebActivity.class);
			intent.putExtra(ARG_UUID, uuid);
			activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 引数取得
		if (savedInstanceState != null) {
			// Read before super.onCreate, because onInitialLoad depends on it.
			mUuid = savedInstanceState.getString(ARG_UUID);
		} else {
			// If there is no intent, mUuid stays null, which makes onInitialLoad finish the
			// screen.
			Intent intent = getIntent();
			if (intent != null) {
				mUuid = intent.getStringExtra(ARG_UUID);
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated screen reads the same uuid in onCreate.
		outState.putString(ARG_UUID, mUuid);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 受取リンクはホーム画面で受け取る
		if (url.startsWith(getString(R.string.url_fook_home_reception))) {
			// The whole URL is passed to HomeActivity, and this screen finishes so it does not
			// stay behind it. Returning true keeps the WebView from loading the link itself.
			HomeActivity.start(this, Uri.parse(url), false);
			finish();
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	void onInitialLoad() {
		// Without a uuid there is nothing to show, so the screen closes.
		if (mUuid != null) {
			load(R.string.api_ticket_receive, mUuid);
		} else {
			finish();
		}
	}
}
