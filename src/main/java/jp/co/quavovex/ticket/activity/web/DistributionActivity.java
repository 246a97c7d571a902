/*
 * Runs the ticket distribution screen: a loader fetches the distribution page HTML for an order
 * number and optional ticket id, and the WebView shows it. When the page navigates to a URL whose
 * scheme and host match one of two hook URLs, its query string is kept and a second loader calls
 * the distribute or transfer API, chosen by the path. A successful call finishes with RESULT_OK
 * carrying the cid and a share message; failures show an alert and leave the screen open. The
 * loaders read the fields filled by onCreate and shouldOverrideUrlLoading.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.api.distribute.DistributeApi;
import jp.co.quavovex.ticket.api.distribute.DistributeApiResult;
import jp.co.quavovex.ticket.api.distribute.DistributionPageApi;
import jp.co.quavovex.ticket.loader.DistributeApiLoader;
import jp.co.quavovex.ticket.loader.DistributionPageApiLoader;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * チケット分配
 */
public class DistributionActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<DistributeApiResult> {
	
	// インテントパラメータ
	private static final String ARG_CID = "ARG_CID";
	private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
	private static final String ARG_TICKET_ID = "ARG_TICKET_ID";
	
	/**
	 * API呼び出しを示すURL
	 */
	private static final String URL_DISTRIBUTE = TicketApplication.getStringResource(R.string.url_fook_distribution_distribute);
	private static final String URL_TRANSFER = TicketApplication.getStringResource(R.string.url_fook_distribution_transfer);
	
	// Loader ID
	private static final int LOADER_ID_PAGE = 0;
	private static final int LOADER_ID_API = 1;
	
	// 引数
	private String mCid;	
	private String mOrderNo;
	private String mTicketId;
	
	// API呼び出しパラメータ
	private String mApiQuery;
	/**
	 * Set by shouldOverrideUrlLoading just before the API loader is restarted and read in
	 * onCreateLoader; neither is written to the saved state.
	 */
	private DistributeApi.Type mApiType;

	/**
	 * チケット分配画面を起動
	 * @param activity 呼び出しActivity
	 */
	public static final void start(AbstractBaseActivity activity, String cid,String oderNo, String qid) {
		// cid and order number are required; qid is optional and only put when non-empty, so a
		// missing ticket id reads back as null.
		if (activity != null && !TextUtils.isEmpty(cid) && !TextUtils.isEmpty(oderNo)) {
			Intent intent = new Intent(activity, DistributionActivity.class);
			intent.putExtra(ARG_CID, cid);
			intent.putExtra(ARG_ORDER_NO, oderNo);
			if (!TextUtils.isEmpty(qid)){
				intent.putExtra(ARG_TICKET_ID, qid);
			}
			activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.MODAL, REQUEST_CODE_DISTRIBUTION);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 引数取得
		if (savedInstanceState != null) {
			mCid = savedInstanceState.getString(ARG_CID);
			mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
			mTicketId = savedInstanceState.getString(ARG_TICKET_ID);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mCid = intent.getStringExtra(ARG_CID);
				mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
				mTicketId = intent.getStringExtra(ARG_TICKET_ID);
			}
		}
		
		super.onCreate(savedInstanceState);
		
		// 不正な呼び出し
		if (TextUtils.isEmpty(mCid) || TextUtils.isEmpty(mOrderNo)) {
			// An empty cid or order number closes the screen at once, skipping the toolbar setup.
			finish();
			return;
		}
		
		// リロードボタンは無効
		findViewById(R.id.toolbar_reload).setEnabled(false);  
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so returning to this screen from another counts as a new view.
		Analytics.sendScreen(this, Analytics.Screen.TICKET_SEND);
	}	

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// ローダー 破棄
		getSupportLoaderManager().destroyLoader(LOADER_ID_API);
		getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(ARG_CID, mCid);
		outState.putString(ARG_ORDER_NO, mOrderNo);
		// このパラメータは空の場合がある
		if (!TextUtils.isEmpty(mTicketId)) {
			outState.putString(ARG_TICKET_ID, mTicketId);	
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// API呼び出しを判定

		Uri distribute = Uri.parse(URL_DISTRIBUTE);
		Uri transfer = Uri.parse(URL_TRANSFER);

		String uriScheme1 = distribute.getScheme();
		String uriHost1 = distribute.getHost();
		String uriPath1 = distribute.getPath();

		String uriScheme2 = transfer.getScheme();
		String uriHost2 = transfer.getHost();
		String uriPath2 = transfer.getPath();

		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String parameter = uri.getQuery();
		
		// Scheme and host are each matched against either hook, so a URL with the first hook's
		// scheme and the second's host also qualifies; once the scheme matches, true is returned
		// even when the host or path does not.
		if (url != null && (uriScheme1.equals(scheme) || uriScheme2.equals(scheme))) {
			if (uriHost1.equals(host) ||uriHost2.equals(host)) {

				// Resetting the type keeps a path that matches neither hook from reusing the type
				// left by an earlier call; in that case no loader starts and the URL is still
				// swallowed.
				mApiType = null;
				mApiQuery = parameter;
				
				if (uriPath1.equals(uri.getPath())) {
					mApiType = DistributeApi.Type.DISTRIBUTE;
				}else if(uriPath2.equals(uri.getPath())){
					mApiType =DistributeApi.Type.TRANSFER;
				}
				
				if (mApiType != null) {
					// restartLoader replaces any running API call so it uses the query just
					// captured.
					getSupportLoaderManager().restartLoader(LOADER_ID_API, null, this);
				}
			}
			
			// 該当スキームのURLはWebViewで読み込まない
			return true;
		}
		
		// 継承
		return super.shouldOverrideUrlLoading(webView, url);
	}
	
	@Override
	void onInitialLoad() {
		if (TextUtils.isEmpty(mOrderNo)) { return;  }
		getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
	}
	
	
	@Override
	public Loader<DistributeApiResult> onCreateLoader(int id, Bundle args) {
		// The overlay shown here is hidden in the finally block of onLoadFinished or in
		// onLoaderReset.
		setProgressOverlayVisible(true);
		return new DistributeApiLoader(this, mApiType, mApiQuery);
	}
	
	@Override
	public void onLoadFinished(Loader<DistributeApiResult> loader, DistributeApiResult result) {
		// Destroying the loader first makes the next restart build a new one from the current
		// mApiType and mApiQuery.
		getSupportLoaderManager().destroyLoader(loader.getId());
		try {
			// 取得失敗
			if (result == null) {
				showAlert(R.string.alert_message_network_error, null);
				return;
			}
			
			// 失敗
			if (!result.getStatus()) {
				// The server's message is preferred, and an empty one falls back to the generic
				// network error; the null listener leaves the screen open for another try.
				String message = result.getMessage();
				
				if (TextUtils.isEmpty(message)) {
					showAlert(R.string.alert_message_network_error, null);
				} else {
					showAlert(message, null);
				}
				return;
			}

			// Only a successful status reaches here, and the overloaded finish hands the result
			// back to the caller.
			finish(result.getShareMessage());

		} finally {
			// The finally block runs on each return above, so the overlay is hidden on all three
			// outcomes.
			setProgressOverlayVisible(false);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<DistributeApiResult> loader) {
		setProgressOverlayVisible(false);
	}
	
	
	/**
	 * 分配完了
	 * @param shareMessage 共有メッセージ
	 */
	private void finish(String shareMessage) {
		// The caller receives RESULT_CID and RESULT_MESSAGE with RESULT_OK; the message is
		// whatever getShareMessage returned.
		Intent intent = new Intent();
		intent.putExtra("RESULT_CID", mCid);
		intent.putExtra("RESULT_MESSAGE", shareMessage);
		setResult(RESULT_OK, intent);

		// 完了
		finish();
	}
	
	
	/**
	 * ページ読み込み ローダーコールバック
	 */
	private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			// mTicketId is null here when start was given no qid.
			return new DistributionPageApiLoader(DistributionActivity.this, mOrderNo, mTicketId); 
		}
		
		@Override
		public void onLoadFinished(Loader<String> loader, String data) {
			// ローダーを破棄
			getSupportLoaderManager().destroyLoader(loader.getId());
			
			// 取得失敗
			if (data == null) {
				// Unlike an API failure, a failed page fetch closes the screen once the alert's
				// button is pressed.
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
					DistributionPageApi.getUrl(DistributionActivity.this), data, "text/html", "utf-8", null);
		}
		
		@Override
		public void onLoaderReset(Loader<String> loader) {}
	};
}
