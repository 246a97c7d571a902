/*
 * Runs the launch screen that decides where the app goes after start-up. onCreate records
 * custom-scheme link data and sends launch analytics; a non-root launch jumps straight to the main
 * activity. Otherwise, after a one-second delay, it may request the notification permission, then
 * runs a version check, and on a pass either runs a login check (when logged in) or schedules a
 * 500 ms timed move to the main activity. The mVersionChecking and mLoginChecking flags and the
 * mTimer field record which step is pending, so onResume can restart work that onPause destroyed.
 */
package jp.co.quavovex.ticket.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.Utils;
import jp.co.quavovex.ticket.api.logincheck.LoginCheckApiResult;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.loader.CheckLoginApiLoader;
import jp.co.quavovex.ticket.loader.VersionCheckLoader;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class SplashActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<LoginCheckApiResult> {

	/**
	 * Static flag set to true whenever an update dialog is shown.
	 */
	protected static boolean mIsMyAppCall;
	private static final String TAG = "SplashActivity";

	/**
	 * Delay, in milliseconds, that startDelayedTransition waits before moving to the main
	 * activity.
	 */
	private static final int SPLASH_DISPLAY_TIME_MILLIS = 500;
	private static final int LOADER_ID_CHECK_VERSION = 0;
	private static final int LOADER_ID_CHECK_LOGIN = 1;

	/**
	 * Request code that onRequestPermissionsResult matches to continue start-up.
	 */
	private static final int REQUEST_PERMISSION_ID = 171;

	private Uri mUri = null;

	private Animation mFadeOutAnimation;

	/**
	 * Non-null while a timed transition is scheduled or was cancelled by onPause; onResume
	 * reschedules when it is set, and the task nulls it just before transitioning.
	 */
	private Timer mTimer;

	/**
	 * True from the start of the version check until its result arrives; onResume uses it to
	 * relaunch the check after onPause destroyed the loader.
	 */
	private boolean mVersionChecking;

	/**
	 * True while a login check is pending, so that onResume restarts it.
	 */
	private boolean mLoginChecking;

	private ImageView mSplashScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//URLスキーム有無のチェック
		checkUrlSchemeData();

		//プッシュ通知 有無のチェック
		String messageId = getIntent().getStringExtra("ARG_MESSAGEID");
		if (messageId != null) {
			// マーケティング用計測 プッシュ通知からアプリを起動
			Analytics.sendEvent(this, Analytics.EventWithLabel.LAUNCH_NOTIFICATION, messageId);
		} else {
			// マーケティング用計測 通常起動
			Analytics.sendEvent(this, Analytics.Event.LAUNCH_DEFAULT);
		}

		// タスクルートでない場合
		if (!isTaskRoot()) {
			// When the activity is not the task root, the app already has a task, so the splash,
			// permission and version steps are skipped.
			startNextActivityAndFinish();

			return;
		}

		setContentView(R.layout.activity_splash);
		mSplashScreen = (ImageView)findViewById(R.id.iv_splashscreen);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// On 6.0 through 12, requestPermissions builds an empty list and calls
				// launchMainActivity directly, so only 13 and later show a prompt.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0以上の場合は権限取得が必要
					requestPermissions();
				} else {
					launchMainActivity();
				}
			}
		}, 1000);

		// Create channel to show notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This runs right after the delayed task is posted, so the channel exists before the
			// permission or version steps begin.
			String channelId  = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);

			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableVibration(true);
			channel.enableLights(true);;
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void checkUrlSchemeData() {
		//URLスキームのチェック
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// Only VIEW intents carry link data. The change_mail_address host stores the path without
		// its leading slash, so "/abc" becomes "abc" and an empty path becomes ""; any other host
		// hands the URI to the application object and resets its counter.
		if (Intent.ACTION_VIEW.equals(action)) {
			mUri = intent.getData();
			if (mUri == null) return;
			if (!mUri.getScheme().equals("hawksticketapp")) return;

			if(mUri.getHost().equals("change_mail_address")){
				final String path = mUri.getPath();
				PreferenceHelper.saveMailSession(this, path.length() > 0 ? path.substring(1) : "");
			} else {
				TicketApplication.getInstance().setFromHome(false);
				TicketApplication.getInstance().setUri(mUri);
				TicketApplication.getInstance().openTicketCounter = 0;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * メインアクティビティを起動
	 */
	private void launchMainActivity() {
		mVersionChecking = true;
		// Version check results go to these separate callbacks; the login check uses the
		// activity's own callbacks under LOADER_ID_CHECK_LOGIN.
		getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_VERSION, null, new LoaderManager.LoaderCallbacks<String>() {
			@Override
			public Loader<String> onCreateLoader(int id, Bundle args) {
				return new VersionCheckLoader(getApplicationContext());
			}
			@Override
			public void onLoadFinished(Loader<String> loader, String data) {
				mVersionChecking = false;
				// Start-up continues only when processVersionCheckResult returns true; otherwise
				// the update dialog's buttons decide the next step.
				if (processVersionCheckResult(data)) {
					PreferenceHelper.saveSplashStarted(getApplicationContext(), true);
					onVersionCheckeProcessed();
				}
			}
			@Override
			public void onLoaderReset(Loader<String> loader) {
				getSupportLoaderManager().destroyLoader(loader.getId());
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Both loaders are destroyed inside one try, and any exception is only logged so that
			// the timer is still stopped below.
			getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_VERSION);
			getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
		} catch (Exception e) {
			Log.e("Login", "exception", e);
		}

		stopDelayedTransition();

		// The activity finishes on pause only when requestPermission is false or the device is
		// below 6.0.
		if(!requestPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check is relaunched only if it was still pending and its loader is gone, which is
		// the case after onPause destroyed it.
		if (mVersionChecking && getSupportLoaderManager().getLoader(LOADER_ID_CHECK_VERSION) == null) launchMainActivity();
		if (mLoginChecking) getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN, null, this);
		// onPause cancelled the timer without clearing the field, so a non-null mTimer here means
		// a transition still has to be rescheduled.
		if (mTimer != null) startDelayedTransition();
	}

	@Override
	public Loader<LoginCheckApiResult> onCreateLoader(int id, Bundle args) {
		return new CheckLoginApiLoader(this, 1, SystemInfo.getAppVersion(getApplicationContext()));
	}

	@Override
	public void onLoadFinished(Loader<LoginCheckApiResult> loader, LoginCheckApiResult data) {
		mLoginChecking = false;
		// A null result or a successful status falls through to the transition; a failure either
		// offers a retry or, when logged out, clears login data before moving on.
		if (data != null && !data.getStatus()) { // チェック失敗
			// リトライ表示
			if (data.needRetry()) {
				showAlert(data.getMessage(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLoginChecking = true;
						getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_VERSION, null, SplashActivity.this);
					}
				});
				return;
			}

			// ログアウト
			if (data.isLoggdOut()) {
				dropLoginInformation();
			}
		}

		// メイン画面へ遷移
		startNextActivityAndFinish();
	}

	@Override
	public void onLoaderReset(Loader<LoginCheckApiResult> loader) {
		getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
	}

	private void startNextActivityAndFinish() {
		//現在のアプリバージョンをプリファレンスに保持
		PreferenceHelper.saveAppVersionName(getApplicationContext(), SystemInfo.getAppVersion(getApplicationContext()));

		Intent intent = new Intent(SplashActivity.this, Utils.getMainActivityClass(this));
		// NEW_TASK together with CLEAR_TASK empties the task, so the main activity becomes its new
		// root.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void startDelayedTransition() {
		// A fresh Timer is created on each call, because a cancelled Timer cannot schedule again.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mTimer = null;
				startNextActivityAndFinish();
			}
		}, SPLASH_DISPLAY_TIME_MILLIS);
	}

	private void stopDelayedTransition() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void onVersionCheckeProcessed() {
		if (isLoggedIn()) {
			// UA内のアプリバージョンを更新
			final Context context = getApplicationContext();
			String userAgent = PreferenceHelper.getUserAgent(context);
			String versionNameBeforeUpdate = PreferenceHelper.getAppVersionName(context);
			String versionName = SystemInfo.getAppVersion(context);
			// When the version has changed, the user-agent suffix formatted with the old version
			// is swapped for the one formatted with the new version, and the result is saved.
			if (!versionNameBeforeUpdate.equals(versionName)) {
				userAgent = userAgent.replace(String.format(Consts.APPENDIX_USER_AGENT, versionNameBeforeUpdate), String.format(Consts.APPENDIX_USER_AGENT, versionName));
				PreferenceHelper.saveUserAgent(context, userAgent);
			}

			// バージョンチェックを通過すれば、ログインチェックを行う
			mLoginChecking = true;
			getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN, null, this);
		} else {
			// DBが残っている場合はログイン情報をクリアする
			ConcertTable mTable = new ConcertTable();
			// When the user is not logged in but the concert table still has rows, login data is
			// cleared and an alert is shown; the timed transition starts only after the alert is
			// dismissed.
			if (!mTable.get(this).isEmpty()) {
				dropLoginInformation();
				showAlert("再度ログインしてください。", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startDelayedTransition();
					}
				});
			} else {
				startDelayedTransition();
			}
		}
	}

	private boolean processVersionCheckResult(String data) {
		// "2" shows a one-button dialog that opens the store URL and finishes. "1" offers the
		// store or a way to continue. Any other value returns true, which lets start-up proceed at
		// once.
		if (data.compareTo("2") == 0) {
			mIsMyAppCall = true;
			showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googleplay))));
					finish();
				}
			});
		} else if (data.compareTo("1") == 0) {
			mIsMyAppCall = true;
			showDialog(R.string.newversion_title, R.string.newversion_message, R.string.newversion_update, R.string.newversion_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googleplay))));
						finish();
						break;
					default:
						// Declining the optional update continues along the same path a passing
						// check takes.
						PreferenceHelper.saveSplashStarted(getApplicationContext(), true);
						onVersionCheckeProcessed();
						break;
					}
				}
			});
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 必要なパーミッションの一括リクエスト
	 */
	boolean requestPermission = true;
	@SuppressLint("NewApi")
	protected void requestPermissions() {
		List<String> permissions = new ArrayList<String>();
		// POST_NOTIFICATIONS is the only permission added, and only on API 33 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 以降
			permissions.add(Manifest.permission.POST_NOTIFICATIONS); // プッシュ通知
		}

		// まとめて許諾リクエスト
		if (permissions.size() > 0) {
			String[] myPermissions = new String[permissions.size()];
			// toArray fills the presized array, so the returned array is the one passed in.
			myPermissions = permissions.toArray(myPermissions);
			try {
				// The outcome arrives in onRequestPermissionsResult under REQUEST_PERMISSION_ID,
				// which continues start-up from there.
				ActivityCompat.requestPermissions(this, myPermissions, REQUEST_PERMISSION_ID); // Push通知
			} catch (Exception e) {
				// 本体アプリに存在しない権限のリクエストは処理不要
			}
		} else {
			launchMainActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_ID:
				// 許可・拒否ダイアログによる処理
				if (grantResults != null) {
					for (int i = 0; grantResults.length > i; i++) {
						switch (permissions[i]) {
							case Manifest.permission.POST_NOTIFICATIONS:
								break;
						}
					}
				}
				// Start-up continues whether the permission was granted or denied.
				launchMainActivity();
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 権限許可のリクエストを終わらせる
	 */
	public void finishWithConfirmInsufficientPrivileges() {
		// The positive button opens this app's details page in the system settings and finishes;
		// any other button asks for the permissions again.
		showConfirm(R.string.dialog_title_finish_insufficient_privileges2, R.string.dialog_button_app_settings_open, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// アプリの権限設定画面を表示
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
						finish();
						break;
					default: // 再許可リクエスト
						requestPermissions();
						break;
				}
			}
		});
	}
}
