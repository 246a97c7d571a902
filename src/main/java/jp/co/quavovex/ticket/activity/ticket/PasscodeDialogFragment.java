/*
 * Shows a non-cancelable dialog that collects a passcode and gives it, with the asConsumed flag,
 * to a PasscodeListener when OK is tapped. show first dismisses any instance found under the
 * class-name tag, then adds a new one under that tag and runs pending transactions at once. The
 * flags and listener are held in fields set by createInstance, not in fragment arguments.
 */
package jp.co.quavovex.ticket.activity.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.quavovex.ticket.R;

public class PasscodeDialogFragment extends DialogFragment {

	private PasscodeListener mListener;
	private boolean mNeedInputPasscode;
	private boolean mAsConsumed;

	/**
	 * インスタンスを生成し、ダイアログを表示します。
	 * @param manager フラグメントマネージャ
	 * @param listener リスナー
	 */
	public static void show(FragmentManager manager, boolean asConsumed,
			boolean needInputPasscode, PasscodeListener listener) {
		dismiss(manager);

		// A null listener still removes the old dialog but shows no new one.
		if (listener != null) {
			PasscodeDialogFragment dialog = createInstance(asConsumed,
					needInputPasscode, listener);
			dialog.show(manager,
					PasscodeDialogFragment.class.getName());
			// Running pending transactions attaches the dialog before show returns, so an
			// immediate dismiss can find it by tag.
			manager.executePendingTransactions();
		}
	}

	/**
	 * ダイアログを破棄します。
	 * @param manager フラグメントマネージャ
	 */
	public static void dismiss(FragmentManager manager) {
		if (manager == null)
			return;
		Fragment fragment = manager
				.findFragmentByTag(PasscodeDialogFragment.class.getName());
		if (fragment instanceof PasscodeDialogFragment) {
			PasscodeDialogFragment dialog = (PasscodeDialogFragment) fragment;
			dialog.dismissAllowingStateLoss();
			manager.executePendingTransactions();
		}
	}

	/**
	 * インスタンスを生成します。
	 * @param needInputPasscode パスコード要求フラグ
	 * @param listener リスナー
	 * @return インスタンス
	 */
	private static PasscodeDialogFragment createInstance(boolean asConsumed,
			boolean needInputPasscode, PasscodeListener listener) {
		PasscodeDialogFragment dialog = new PasscodeDialogFragment();
		dialog.setStyle(STYLE_NO_TITLE, R.style.Dialog);
		// Back presses and outside taps do not close the dialog; only OK or Cancel do.
		dialog.setCancelable(false);
		dialog.mAsConsumed = asConsumed;
		dialog.mListener = listener;
		dialog.mNeedInputPasscode = needInputPasscode;
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Commits with state loss allowed, so showing the dialog after the activity has saved its
		// state does not throw.
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_passcode, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final EditText editText = (EditText) view
				.findViewById(R.id.edittext_passcode);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the keyboard open each time the field gains focus.
				if (hasFocus) {
					getDialog().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		if (!mNeedInputPasscode) {
			// INVISIBLE keeps the field's space in the layout, and OK still passes whatever text
			// the field holds.
			editText.setVisibility(View.INVISIBLE);
		}

		view.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener runs before dismiss, while Cancel dismisses without calling
						// it.
						if (mListener != null) {
							mListener.onPasscodeInput(
									editText.getText().toString(), mAsConsumed);
						}
						dismiss();
					}
				});

		view.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	public interface PasscodeListener {
		void onPasscodeInput(String passcode, boolean asConsumed);
	}
}
