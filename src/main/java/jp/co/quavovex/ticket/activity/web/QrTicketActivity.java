/*
 * Shows a QR ticket page for a ticket id and keeps the screen on while the loaded URL contains the
 * backlight flag. The id comes from saved state or the intent before the base onCreate runs; the
 * initial load builds the page from api_qr_ticket and the id, or finishes when there is no id. The
 * keep-screen-on flag is added after a matching page finishes and again on resume, and it is
 * cleared on every pause.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;

import org.apache.http.util.TextUtils;

/**
 * QRイチケット
 */
public class QrTicketActivity extends AbstractBaseWebActivity {

	// インテントパラメータ
	private static final String ARG_ID = "ARG_ID";

	// URLパラメータ backlightフラグ
	private static final String URL_PARAM_BACKLIGHT_ON = "_backlight_=1";

	// 引数
	private String mTicketId;

	/**
	 * QRイチケットを起動
	 * @param activity 呼び出しActivity
	 * @param id チケットID
	 */
	public static void start(final AbstractBaseActivity activity, String id) {
		// This TextUtils is the Apache HTTP utility, whose isEmpty is true for null or zero-length
		// text.
		if (activity != null && !TextUtils.isEmpty(id)) {
			Intent intent = new Intent(activity, QrTicketActivity.class);
			intent.putExtra(ARG_ID, id);
			activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 引数取得
		if (savedInstanceState != null) {
			mTicketId = savedInstanceState.getString(ARG_ID);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mTicketId = intent.getStringExtra(ARG_ID);
			}
		}

		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// URLにbacklightをONにするパラメータが存在したら
		if(null != mWebView.getUrl()) {
			// Resume re-adds the flag that onPause cleared, as long as the current page still
			// carries the backlight parameter.
			if (mWebView.getUrl().contains(URL_PARAM_BACKLIGHT_ON)) {
				// windowにバックライトON設定を追加
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// バックライトOFF
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_ID, mTicketId);
	}

	@Override
	protected void onPageFinished(boolean status, String url) {
		super.onPageFinished(status, url);
		// URLにbacklightをONにするパラメータが存在したら
		if (!status) {
			// A plain substring test: "_backlight_=1" anywhere in the URL, as in
			// "?id=5&_backlight_=1", turns the flag on, and a later page without it does not
			// remove it before the next pause.
			if (url.contains(URL_PARAM_BACKLIGHT_ON)) {
				// windowにバックライトON設定を追加
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	void onInitialLoad() {
		if (mTicketId != null) {
			load(R.string.api_qr_ticket, mTicketId);  
		} else {
			finish();
		}
	}
}
