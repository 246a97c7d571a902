/*
 * Shows one modal confirmation dialog at a time, registered in the FragmentManager under the class
 * name as its tag. show() first removes any dialog already under that tag, then builds a new
 * instance whose fields hold the title, message, button labels and listeners, and commits it while
 * allowing state loss. onCreateDialog reads those fields to build an AlertDialog: a title id of -1
 * removes the title area, and a negative label id of 0 leaves out the negative button. Both
 * buttons report to the same click listener, which tells them apart by its which argument.
 */
package com.ixvabex.bootstrap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 確認ダイアログです。
 */
public class IxvabexConfirmDialogFragment extends DialogFragment {
	/**
	 * タイトル
	 */
	private int mTitleId;
	/**
	 * メッセージ
	 */
	private String mMessage;
	/**
	 * ボタン クリックイベントリスナ
	 */
	private DialogInterface.OnClickListener mOnClickListener;
	/**
	 * ダイアログキャンセル時のイベントリスナ
	 */
	private DialogInterface.OnCancelListener mOnCancelListener;
	/**
	 * Positive ボタンの文言
	 */
	private int mPositiveButtonTextId;
	/**
	 * Negative ボタンの文言
	 */
	private int mNegativeButtonTextId;

	/**
	 * 確認ダイアログを生成、表示します。
	 *
	 * @param manager {@code FragmentManager}
	 * @param titleId タイトル（-1 の場合はタイトルなし）
	 * @param message メッセージ
	 * @param positiveButtonTextId Positive ボタンの文言
	 * @param negativeButtonTextId Negative ボタンの文言（0 の場合はボタンなし）
	 * @param onClickListener ボタン クリックイベントリスナ
	 * @param onCancelListener ダイアログにキャンセルされた時に受け取るリスナ
	 */
	public static void show(FragmentManager manager, int titleId, String message, int positiveButtonTextId, int negativeButtonTextId
			, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		// Removing the earlier instance first keeps at most one dialog under the shared tag, so a
		// later dismiss finds the current one.
		IxvabexConfirmDialogFragment.dismiss(manager);

		final IxvabexConfirmDialogFragment dialog = IxvabexConfirmDialogFragment.createInstance(titleId, message, positiveButtonTextId,
				negativeButtonTextId, onClickListener, onCancelListener);
		dialog.show(manager, IxvabexConfirmDialogFragment.class.getName());
		// Flushing attaches the dialog before show returns; if the flush fails, the exception is
		// dropped and show still returns normally.
		try{
			manager.executePendingTransactions();
		}catch (Exception ignore) {
		}
	}

	/**
	 * {@code FragmentManager}に格納された自画面fragmentを破棄します。
	 *
	 * @param manager {@code FragmentManager}
	 */
	public static void dismiss(FragmentManager manager) {
		// A null manager makes this a no-op.
		if (manager == null) {
			return;
		}
		Fragment fragment = manager.findFragmentByTag(IxvabexConfirmDialogFragment.class.getName());
		// instanceof is also false for a null lookup, so nothing happens when no dialog is
		// registered under the tag.
		if (fragment instanceof IxvabexConfirmDialogFragment) {
			((IxvabexConfirmDialogFragment)fragment).dismissAllowingStateLoss();
			// The flush finishes the removal before show adds a replacement under the same tag; a
			// failure is only logged.
			try{
				manager.executePendingTransactions();
			}catch (Exception e) {
				Log.e(IxvabexConfirmDialogFragment.class.getName(), e.getMessage());
			}
		}
	}

	/**
	 * Values go straight into fields, not into arguments. setCancelable(false) stops the back key
	 * and outside touches from cancelling the dialog.
	 */
	private static IxvabexConfirmDialogFragment createInstance(int titleId, String message, int positiveButtonTextId, int negativeButtonTextId
			, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		final IxvabexConfirmDialogFragment fragment = new IxvabexConfirmDialogFragment();
		fragment.mTitleId = titleId;
		fragment.mMessage = message;
		fragment.mOnCancelListener = onCancelListener;
		fragment.mPositiveButtonTextId = positiveButtonTextId;
		fragment.mNegativeButtonTextId = negativeButtonTextId;
		fragment.mOnClickListener = onClickListener;
		fragment.setCancelable(false);

		return fragment;
	}

	/**
	 * Overridden so that showing after the state is saved commits with commitAllowingStateLoss
	 * instead of throwing.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// ダイアログの生成・表示
		final AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The anonymous subclass turns setNegativeButton(0, ...) into a no-op, so a
			// negativeButtonTextId of 0 gives a dialog with only the positive button.
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT) {
				@Override
				public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
					if(textId == 0) {
						return this;
					}

					return super.setNegativeButton(textId, listener);
				}
			};
		}else {
			builder = new AlertDialog.Builder(getActivity()) {
				@Override
				public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
					if(textId == 0) {
						return this;
					}

					return super.setNegativeButton(textId, listener);
				}
			};
		}

		// -1 is the marker for no title; any other value is passed on as a resource id.
		if(mTitleId != -1) {
			builder.setTitle(mTitleId);
		}

		builder.setMessage(this.mMessage);
		builder.setPositiveButton(this.mPositiveButtonTextId, this.mOnClickListener);
		builder.setNegativeButton(this.mNegativeButtonTextId, this.mOnClickListener);

		final AlertDialog dialog = builder.create();
		// Requesting FEATURE_NO_TITLE as well keeps an empty title area from being shown when
		// there is no title.
		if(this.mTitleId == -1) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The cancel is forwarded only when a listener was supplied.
		if(this.mOnCancelListener != null) {
			this.mOnCancelListener.onCancel(dialog);
		}
	}
}
