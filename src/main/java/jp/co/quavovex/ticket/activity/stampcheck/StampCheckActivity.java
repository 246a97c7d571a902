/*
 * Runs a stamp check as a series of screens: changeMode puts one fragment into the container for
 * each Mode and records the mode in mCurrentMode. Entering PLAYING first runs a one-time device
 * check through ModelCheckApiLoader, and onLoadFinished then calls changeMode again with PLAYING
 * or RESULT_UNSUPPORTED. Each result mode saves its outcome through PreferenceHelper before
 * showing ResultFragment. mUri and mIsRoot come from the start intent or from saved state. When
 * mIsRoot is set, back presses ask for confirmation and onCheckFinished forwards mUri to the home
 * or login screen.
 */
package jp.co.quavovex.ticket.activity.stampcheck;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.LoginActivity;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.api.modelcheck.ModelCheckApiResult;
import jp.co.quavovex.ticket.loader.ModelCheckApiLoader;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class StampCheckActivity extends AbstractBaseActivity implements
		LoaderManager.LoaderCallbacks<ModelCheckApiResult> {

	private static final int ID_FRAGMENT_CONTAINER = R.id.stampCheck_container;
	private static final int LOADER_ID_MODEL_CHECK = 0;
	private static final String ARG_URI = "ARG_URI";
	private static final String ARG_IS_ROOT = "ARG_IS_ROOT";

	/**
	 * Handoff URI that onCheckFinished passes on. It may be null, so onSaveInstanceState only
	 * stores it when it is present.
	 */
	private Uri mUri;
	/**
	 * True when this screen is the root of its task. It chooses the start mode and gates both the
	 * back-press confirmation and the onward navigation in onCheckFinished.
	 */
	private boolean mIsRoot = false;
	private Mode mCurrentMode = Mode.READY;
	/**
	 * Set once the device check succeeds, after which entering PLAYING skips the loader. It is not
	 * put in saved state, so a recreated activity runs the check again.
	 */
	private boolean mIsModelChecked = false;

	/**
	 * アクティビティを開始します。
	 * @param activity アクティビティ
	 * @param isRoot 初期化した結果がTOPになるかのフラグ
	 */
	public static void start(AbstractBaseActivity activity, boolean isRoot) {
		Intent intent = new Intent(activity, StampCheckActivity.class);
		intent.putExtra(ARG_IS_ROOT, isRoot);
		activity.startActivity(intent,
				isRoot ? ActivityMode.DEFAULT : ActivityMode.PUSHED);
	}

	/**
	 * アクティビティを開始します。
	 * @param activity アクティビティ
	 * @param uri 引き継ぎ情報URI
	 * @param isRoot 初期化した結果がTOPになるかのフラグ
	 */
	public static void start(AbstractBaseActivity activity, Uri uri,
			boolean isRoot) {
		Intent intent = new Intent(activity, StampCheckActivity.class);
		if (uri != null) {
			intent.putExtra(ARG_URI, uri);
		}
		intent.putExtra(ARG_IS_ROOT, isRoot);
		activity.startActivity(intent,
				isRoot ? ActivityMode.DEFAULT : ActivityMode.PUSHED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the intent, so a recreated activity keeps the values it had rather
		// than rereading the launch extras.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable(ARG_URI);
			mIsRoot = savedInstanceState.getBoolean(ARG_IS_ROOT);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mUri = intent.getParcelableExtra(ARG_URI);
				mIsRoot = intent.getBooleanExtra(ARG_IS_ROOT, false);
			}
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stampcheck);
		setNavigationBarResource(R.string.title_stampcheck, !mIsRoot, 0);

		// Every creation, fresh or recreated, starts at READY, and replace swaps out whatever
		// fragment the container held.
		changeMode(Mode.READY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreen(this, Analytics.Screen.STAMP_CHECK);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Leaving and coming back during PLAYING does not resume the run: any confirm dialog is
		// dismissed and the screen returns to READY.
		if (mCurrentMode == Mode.PLAYING) {
			IxvabexConfirmDialogFragment.dismiss(getSupportFragmentManager());
			changeMode(Mode.READY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Destroying the loader here drops a device check still in flight, so its result cannot
		// reach onLoadFinished after the user has left.
		getSupportLoaderManager().destroyLoader(LOADER_ID_MODEL_CHECK);
		if (mCurrentMode == Mode.PLAYING) {
			Analytics.sendEvent(this, Analytics.Event.CHECK_CANCEL);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUri != null) {
			outState.putParcelable(ARG_URI, mUri);
		}
		outState.putBoolean(ARG_IS_ROOT, mIsRoot);
	}

	@Override
	public void onBackPressed() {
		if (mIsRoot) {
			// A running device check is cancelled and its overlay hidden before the confirmation
			// appears.
			if (getSupportLoaderManager().hasRunningLoaders()) {
				getSupportLoaderManager().destroyLoader(LOADER_ID_MODEL_CHECK);
				setProgressOverlayVisible(false);
			}
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					ID_FRAGMENT_CONTAINER);
			// The timer is paused while the dialog is open. The negative button resumes it and the
			// positive one finishes the activity.
			if (fragment instanceof PlayingFragment) {
				((PlayingFragment) fragment).pauseCurrentTimer();
			}
			showConfirm(R.string.dialog_title_finish,
					R.string.dialog_button_yes, R.string.dialog_button_no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								finish();
								Analytics.sendEvent(StampCheckActivity.this,
										Analytics.Event.CHECK_CANCEL);
							} else {
								Fragment fragment = getSupportFragmentManager()
										.findFragmentById(ID_FRAGMENT_CONTAINER);
								if (fragment instanceof PlayingFragment) {
									((PlayingFragment) fragment)
											.resumeCurrentTimer();
								}
							}
						}
					});
			return;
		}
		// A pushed screen goes back normally, with no confirmation.
		super.onBackPressed();
	}

	@Override
	public Loader<ModelCheckApiResult> onCreateLoader(int id, Bundle args) {
		// The overlay shown here is hidden by the finally block in onLoadFinished or by
		// onLoaderReset.
		setProgressOverlayVisible(true);
		return new ModelCheckApiLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<ModelCheckApiResult> loader,
			final ModelCheckApiResult result) {
		try {
			// The loader is destroyed at once, so each check delivers a single result and a later
			// PLAYING request starts a fresh one through restartLoader.
			getSupportLoaderManager().destroyLoader(loader.getId());
			// A null result is shown as a network timeout, and a false status shows the server's
			// message. In both cases mIsModelChecked stays false and the mode is unchanged, so the
			// next PLAYING request checks again.
			if (result == null) {
				showAlert(R.string.alert_message_network_timeout, null);
				return;
			}
			if (!result.getStatus()) {
				showAlert(result.getMessage(), null);
				return;
			}
			mIsModelChecked = true;
			// Fragment transactions may not be committed inside a loader callback, so the mode
			// change is posted to run after this method returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					changeMode(result.isSupported() ? Mode.PLAYING
							: Mode.RESULT_UNSUPPORTED);
				}
			});
		} finally {
			setProgressOverlayVisible(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<ModelCheckApiResult> loader) {
		setProgressOverlayVisible(false);
	}

	//=========================================================================
	/**
	 * 終了処理
	 */
	void onCheckFinished() {
		// Only a root screen navigates onward: to HomeActivity when logged in, otherwise to
		// LoginActivity, both with mUri. A pushed screen just finishes and returns to the previous
		// one.
		if (mIsRoot) {
			if (isLoggedIn()) {
				HomeActivity.start(this, mUri, true);
			} else {
				LoginActivity.start(this, mUri);
			}
		}
		finish();
	}

	/**
	 * 現在の状態をもとにフラグメントを表示します。
	 * @param newMode 新しい状態
	 */
	void changeMode(Mode newMode) {
		Fragment newFragment = null;
		switch (newMode) {
		case READY:
			// 準備
			newFragment = ReadyFragment.newInstance();
			break;
		case PLAYING:
			// 実行中
			if (!mIsModelChecked) {
				// 端末機種チェック
				getSupportLoaderManager().restartLoader(LOADER_ID_MODEL_CHECK,
						null, this);
				return;
			}
			newFragment = PlayingFragment.newInstance();
			break;
		case RESULT_SUCCESS:
			// 成功
			PreferenceHelper.saveStampResult(this,
					ResultFragment.ResultType.SUCCESS);
			newFragment = ResultFragment.newInstance(ResultFragment.ResultType.SUCCESS,
					mIsRoot);
			Analytics.sendEvent(this, Analytics.Event.CHECK_FINISH_SUCCESS);
			break;
		case RESULT_FAILURE:
			// 失敗
			PreferenceHelper.saveStampResult(this,
					ResultFragment.ResultType.FAILURE);
			newFragment = ResultFragment.newInstance(ResultFragment.ResultType.FAILURE, mIsRoot);
			Analytics.sendEvent(this, Analytics.Event.CHECK_FINISH_FAILURE);
			break;
		case RESULT_NO_TOUCH:
			// タッチしていない
			PreferenceHelper.saveStampResult(this,
					ResultFragment.ResultType.NO_TOUCH);
			newFragment = ResultFragment.newInstance(ResultFragment.ResultType.NO_TOUCH,
					mIsRoot);
			Analytics.sendEvent(this, Analytics.Event.CHECK_FINISH_TOUCH);
			break;
		case RESULT_UNSUPPORTED:
			// 未対応機種
			PreferenceHelper.saveStampResult(this,
					ResultFragment.ResultType.UNSUPPORTED);
			newFragment = ResultFragment.newInstance(ResultFragment.ResultType.UNSUPPORTED,
					mIsRoot);
			break;
		default:
			return;
		}
		// commit is asynchronous, and mCurrentMode is updated straight away, before the new
		// fragment is attached.
		getSupportFragmentManager().beginTransaction()
				.replace(ID_FRAGMENT_CONTAINER, newFragment).commit();
		mCurrentMode = newMode;
	}

	//=========================================================================
	/**
	 * 画面の状態
	 */
	enum Mode {
		READY,
		PLAYING,
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_NO_TOUCH,
		RESULT_UNSUPPORTED,
	}
}
