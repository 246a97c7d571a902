/*
 * Shows the support menu page and intercepts three exact hook URLs taken from string resources.
 * The version-info and stamp-check hooks open other screens, and the logout hook asks for
 * confirmation before running a logout loader with id 0. The logout result either shows an alert
 * and keeps the screen open, or drops the stored login data and finishes. The loader is destroyed
 * on pause, so leaving the screen drops a pending logout result.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.VersionActivity;
import jp.co.quavovex.ticket.activity.stampcheck.StampCheckActivity;
import jp.co.quavovex.ticket.api.logout.LogoutApiResult;
import jp.co.quavovex.ticket.loader.LogoutApiLoader;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * サポートNavi
 */
public class SupportActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LogoutApiResult> {

	/**
	 * バージョン情報
	 */
	private static final String URL_VERSION = TicketApplication.getStringResource(R.string.url_fook_support_version_info);
	
	/**
	 * スタンプチェック 使い方
	 */
	private static final String URL_STMAP_CHECK = TicketApplication.getStringResource(R.string.url_fook_support_stamp_check);
	
	/**
	 * ログアウト
	 */
	private static final String URL_LOGOUT = TicketApplication.getStringResource(R.string.url_fook_support_logout);

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreen(this, Analytics.Screen.MENU);
	}	

	@Override
	protected void onPause() {
		super.onPause();
		
		// ログアウト ローダー破棄
		getSupportLoaderManager().destroyLoader(0);
	}
	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// バージョン情報を判定
		if (URL_VERSION.equals(url)) {
			startActivity(new Intent(this, VersionActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
			return true;
		}
		
		// スタンプチェックを判定
		if (URL_STMAP_CHECK.equals(url)) {
			startActivity(new Intent(SupportActivity.this, StampCheckActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
			return true;
		}

		// ログアウトを判定
		if (URL_LOGOUT.equals(url)) {
			// Returning true right after showing the dialog keeps the WebView on the menu page;
			// work only starts if the positive button is chosen.
			this.showConfirm(R.string.dialog_message_logout_confirm, R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Without a connection no request is made, and an offline alert is shown
						// instead.
						if (SystemInfo.isConnectInternet(SupportActivity.this)) {
							// Uses id 0, the same id destroyed in onPause and onLoaderReset.
							getSupportLoaderManager().restartLoader(0, null, SupportActivity.this);
						} else {
							showAlert(R.string.alert_message_logout_offline, null);
						}
					}
				}
			});

			return true;
		}

		// 継承
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	void onInitialLoad() { 
		load(R.string.api_support);
	}
	
	
	@Override
	public Loader<LogoutApiResult> onCreateLoader(int id, Bundle args) {
		// The overlay is turned off again in onLoadFinished and onLoaderReset.
		setProgressOverlayVisible(true);
		return new LogoutApiLoader(this);
	}
	
	/**
	 * ログアウトAPIの取得結果
	 */
	@Override
	public void onLoadFinished(Loader<LogoutApiResult> loader, LogoutApiResult result) {
		setProgressOverlayVisible(false);
		// A null result is shown as a timeout.
		if (result == null) {
			showAlert(R.string.alert_message_logout_timeout, null);
			return;
		}
		
		// リトライ可能なエラー
		if (result.needRetry()) {
			// A retryable error keeps both the login data and the screen, so the user can confirm
			// logout again.
			showAlert(result.getMessage(), null);
			return;
		}
		
		// ログイン情報を消す
		dropLoginInformation();
		
		// 正常完了時のみ本画面を終了させる
		finish();
	}
	
	@Override
	public void onLoaderReset(Loader<LogoutApiResult> loader) {
		getSupportLoaderManager().destroyLoader(0);
		setProgressOverlayVisible(false);
	}	
}
