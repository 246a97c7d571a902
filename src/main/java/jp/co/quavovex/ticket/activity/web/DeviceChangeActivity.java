/*
 * Shows an SMS authentication page whose HTML is fetched by a loader instead of by loading a URL
 * directly. start packs an id and a DeviceChangePageApi.Type into the intent, and onCreate reads
 * them back from saved state or the intent before the base onCreate runs. onCreate finishes at
 * once when the id is empty. The initial load restarts the page loader, and its HTML is given to
 * the WebView with a base URL from DeviceChangePageApi.getUrl. Navigation to the completion URL
 * closes the screen.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.api.devicechange.DeviceChangePageApi;
import jp.co.quavovex.ticket.loader.DeviceChangePageApiLoader;

/**
 * SMS認証
 */
public class DeviceChangeActivity extends AbstractBaseWebActivity {

	
	// インテントパラメータ
	private static final String ARG_TID = "ARG_TID";
	private static final String ARG_TYPE = "ARG_TYPE";
	/**
	 *　SMS認証完了を示すURL
	 */
	private static final String URL_COMPLETE
		= TicketApplication.getStringResource(R.string.url_fook_sms_auth_complete);
	
	// Loader ID
	private static final int LOADER_ID_PAGE = 0;
	
	// 引数
	private String mTguardId;
	private DeviceChangePageApi.Type mType;


	/**
	 * SMS認証を起動
	 * @param activity 呼び出しActivity
	 */
	public static final void start(final AbstractBaseActivity activity, String uid,DeviceChangePageApi.Type type) {
		// An empty uid launches nothing; type is not checked here, so a null type is passed along
		// as it is.
		if (activity != null && !TextUtils.isEmpty(uid)) {
			Intent intent = new Intent(activity, DeviceChangeActivity.class);
			intent.putExtra(ARG_TID, uid);
			intent.putExtra(ARG_TYPE, type);
			activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 引数取得
		if (savedInstanceState != null) {
			mTguardId = savedInstanceState.getString(ARG_TID);
			mType = (DeviceChangePageApi.Type) savedInstanceState.getSerializable(ARG_TYPE);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mTguardId = intent.getStringExtra(ARG_TID);
				mType = (DeviceChangePageApi.Type) intent.getSerializableExtra(ARG_TYPE);
			}
		}

		super.onCreate(savedInstanceState);

		// 不正な呼び出し
		if (TextUtils.isEmpty(mTguardId)) {
			// An empty id ends the screen, and the return skips the toolbar setup below.
			finish();
			return;
		}
		
		
		// リロードボタンは無効
		findViewById(R.id.toolbar_reload).setEnabled(false);  
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// ローダー 破棄
		getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys match the ones read in onCreate, which lets its restore branch find them.
		outState.putString(ARG_TID, mTguardId);
		outState.putSerializable(ARG_TYPE, mType);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// 完了を判定
		if (URL_COMPLETE.equals(url)) {
			// Returning true keeps the WebView from loading the completion URL itself; only an
			// exact string match counts, so the same URL with extra query text falls through to
			// the base handling.
			finish();
			return true;
		}
		
		// 継承
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	
	@Override
	void onInitialLoad() { 
		// restartLoader discards any earlier loader with the same id, so each initial load starts
		// a fresh page request.
		getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
	}
	
	/**
	 * ページ読み込み ローダーコールバック
	 */
	private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			return new DeviceChangePageApiLoader(DeviceChangeActivity.this, mTguardId, mType); 
		}
		
		@Override
		public void onLoadFinished(Loader<String> loader, String data) {
			// ローダーを破棄
			getSupportLoaderManager().destroyLoader(loader.getId());
			
			// 取得失敗
			if (data == null) {
				// With no page to show, the alert's button closes the screen.
				showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return;
			}
			
			// データ設定(htmlのurlを経由してアクセス)
			mWebView.loadDataWithBaseURL(
					DeviceChangePageApi.getUrl(DeviceChangeActivity.this, mType), data, "text/html", "utf-8", null);
		}
		
		@Override
		public void onLoaderReset(Loader<String> loader) {}
	};
}
