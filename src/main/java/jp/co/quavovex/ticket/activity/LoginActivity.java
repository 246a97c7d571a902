/*
 * Runs the login screen, which enables its login button only while both the ID and the password
 * fields contain a character other than a space. Each tap restarts loader 0, and a LoginApiLoader
 * is built from the current field text. onLoadFinished then handles the result: a null result
 * shows a timeout alert, a failure code picks an error dialog, and a success stores the session
 * values and opens HomeActivity with the carried URI. Stored login information is cleared each
 * time the activity is created. The URI survives recreation through the saved instance state.
 * Pausing destroys the loader, so a login still in flight is dropped.
 */
package jp.co.quavovex.ticket.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.regex.Pattern;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.home.HomeActivity;
import jp.co.quavovex.ticket.activity.web.DeviceChangeActivity;
import jp.co.quavovex.ticket.api.devicechange.DeviceChangePageApi;
import jp.co.quavovex.ticket.api.login.LoginApiResult;
import jp.co.quavovex.ticket.loader.LoginApiLoader;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class LoginActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<LoginApiResult> {

	/**
	 * Key used for both the Intent extra and the saved-state entry, so one lookup name covers a
	 * fresh start and a recreation.
	 */
	private static final String ARG_URI = "ARG_URI";

	/**
	 * Matches any single character that is neither an ASCII space nor the ideographic space
	 * U+3000; isValid uses find(), so one such character anywhere is enough.
	 */
	private static final Pattern VALIDATION_PATTERN = Pattern.compile("[^ \u3000]");

	private String mPhoneNumber;
	private View mLoginButton;
	private EditText mInputId;
	private EditText mInputPassword;

	private Uri mUri;

	/**
	 * パラメータなしで起動
	 *
	 * @param activity
	 */
	public static void start(AbstractBaseActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * URIを渡して起動
	 *
	 * @param activity
	 * @param uri
	 */
	public static void start(AbstractBaseActivity activity, Uri uri) {
		Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
		intent.putExtra(ARG_URI, uri);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the Intent extra; the Intent is read only on a first
		// creation.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable(ARG_URI);
		} else {
			// パラメータ取得
			Intent intent = getIntent();
			if (intent != null) {
				mUri = intent.getParcelableExtra(ARG_URI);
			}
		}

		// ログイン情報をクリア
		dropLoginInformation();

		// UA設定
		ensureUserAgent();

		setContentView(R.layout.activity_login);
		setNavigationBarResource(R.string.title_login);

		mLoginButton = findViewById(R.id.login_button_login);
		mInputId = (EditText) findViewById(R.id.login_input_id);
		mInputPassword = (EditText) findViewById(R.id.login_input_password);
		// One shared watcher on both fields, so editing either one re-evaluates the button against
		// both.
		mInputId.addTextChangedListener(mTextWatcher);
		mInputPassword.addTextChangedListener(mTextWatcher);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.sendScreen(this, Analytics.Screen.LOGIN);
	}

	@Override
	public void onPause() {
		super.onPause();

		// ローダーを破棄
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mUri != null) {
			outState.putParcelable(ARG_URI, mUri);
		}
	}

    @Override
    public void onBackPressed() {
        // Back goes through finishWithConfirm instead of the default finish.
        finishWithConfirm();
    }

	@Override
	public Loader<LoginApiResult> onCreateLoader(int id, Bundle args) {
		// The overlay shown here is hidden again in the finally block of onLoadFinished or in
		// onLoaderReset.
		setProgressOverlayVisible(true);
		// The field text is read at loader creation, which is why the click handler restarts the
		// loader: each tap captures the credentials as typed at that moment.
		return new LoginApiLoader(this, mInputId.getText().toString(), mInputPassword.getText().toString(), mPhoneNumber);
	}

	@Override
	public void onLoadFinished(Loader<LoginApiResult> loader, final LoginApiResult result) {
		// The finally block hides the progress overlay on every exit, including each early return
		// below.
		try {
			// A null result is treated as a timeout rather than as a failure with a code.
			if (result == null) {
				showAlert(R.string.alert_message_login_timeout, null); // ログインのタイムアウト時
				return;
			}

			if (!result.getStatus()) {
				DialogInterface.OnClickListener listener;
				// These button values are replaced in each handled case; the default case returns
				// before they are used.
				int positiveButton = 0;
				int negativeButton = 0;

				switch (result.getCode()) {
				case LoginApiResult.STATUS_CODE_LOGIN_LIMIT:
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: // よくある質問へ
								startBrowser(getString(R.string.link_faq_change_limit), false);
								break;
							case DialogInterface.BUTTON_POSITIVE: // 本人確認へ
								// The tguard ID comes from the failed result itself, because
								// nothing has been saved to preferences on this path.
								DeviceChangeActivity.start(LoginActivity.this, result.getTguardId(), DeviceChangePageApi.Type.LOGIN_LIMIT);
								break;
							}
						}
					};
					positiveButton = R.string.dialog_button_go_identification;
					negativeButton = R.string.dialog_button_faq;
					break;
				case LoginApiResult.STATUS_CODE_NUMBER_CHANGE_LIMIT:
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // よくある質問へ
								startBrowser(getString(R.string.link_faq_change_limit), false);
								break;
							}
						}
					};
					positiveButton = R.string.dialog_button_faq;
					negativeButton = R.string.dialog_button_close;
					break;
				case LoginApiResult.STATUS_CODE_NUMBER_CHANGE:
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // 本人確認へ
								DeviceChangeActivity.start(LoginActivity.this, result.getTguardId(), DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT);
								break;
							}
						}
					};
					positiveButton = R.string.dialog_button_identification;
					negativeButton = R.string.dialog_button_cancel;
					break;
				// Codes without a dedicated dialog show only the server message in a plain alert.
				default:
					showAlert(result.getMessage(), null);
					return;
				}
				showDialog(R.string.dialog_title_error, result.getMessage(), positiveButton, negativeButton, listener);
				return;
			}

			// ログイン情報を保持
			PreferenceHelper.saveUuid(this, result.getUuid());
			PreferenceHelper.saveTguardId(this, result.getTguardId());
			PreferenceHelper.clearStampStatusChanged(this);
			PreferenceHelper.setDeviceChanged(this, result.getDeviceChanged());

			// A non-empty message on a successful login means a notice is shown first, and
			// navigation waits for the dialog.
			if (!TextUtils.isEmpty(result.getMessage())) {
				// ログインのお知らせを表示
				showDialog(R.string.dialog_title_caution, result.getMessage(), R.string.dialog_button_confirm, R.string.dialog_button_faq, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Home is opened whichever button is pressed; the FAQ button also opens
						// the browser, started after Home so it appears on top.
						HomeActivity.start(LoginActivity.this, mUri, false);

						if (which == DialogInterface.BUTTON_NEGATIVE) {
							startBrowser(getString(R.string.link_faq_change_limit), false);
						}

						finish();
					}
				});
			} else {
				// ログイン完了
				HomeActivity.start(this, mUri, false);
				finish();
			}
		} finally {
			setProgressOverlayVisible(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<LoginApiResult> loader) {
		// ローダーを破棄
		getSupportLoaderManager().destroyLoader(0);
		// Hides the overlay as well, since a reset loader will never reach onLoadFinished.
		setProgressOverlayVisible(false);
	}

	public void onLoginButtonClick(View view) {
		Analytics.sendEvent(this, Analytics.Event.LOGIN_LOGIN);
		// restartLoader rather than initLoader, so a loader with id 0 left from an earlier tap is
		// replaced instead of returning its old result.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	public void onLinkButtonClick(View view) {
		switch (view.getId()) {
		case R.id.login_button_faq:
			startBrowser(getString(R.string.link_faq), true);
			Analytics.sendEvent(this, Analytics.Event.LOGIN_FAQ);
			break;
		}
	}

	/**
	 * Returns false for null or empty input, and for text made only of spaces; for example, two
	 * ideographic spaces give false, and " a" gives true.
	 */
	private boolean isValid(String target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		}
		return VALIDATION_PATTERN.matcher(target).find();
	}

	public void onGuideButtonClick(View view) {
		startBrowser(getString(R.string.link_guide), true);
	}

	/**
	 * ID/PASSテキストボックスのイベント
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Recomputed on every edit of either field, so the button tracks both values.
			mLoginButton.setEnabled(isValid(mInputId.getText().toString()) && isValid(mInputPassword.getText().toString()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
