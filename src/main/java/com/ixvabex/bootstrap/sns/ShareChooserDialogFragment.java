/*
 * Shows a two-column grid of share targets and an "other" button. createInstance packs the texts
 * and the target set into arguments, onCreate unpacks them and builds the adapter, and
 * onCreateDialog places the grid in an AlertDialog. Clicking the cell of an installed app shares
 * through that target's helper, dismisses the dialog and notifies the listener. An app that is not
 * installed gets a fallback icon, and its cell gets no click listener. The other button sends the
 * message and URL as a plain-text ACTION_SEND.
 */
package com.ixvabex.bootstrap.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.EnumSet;

import jp.co.quavovex.ticket.R;

/**
 * ソーシャルシェア共通シェアダイアログです。
 * <p>
 * 対象アプリのシェアボタンを1ウインドウ内に表示します。
 * その他のアプリは"その他"を選択し、標準のシェアインテントを起動します。
 * </p>
 */
public class ShareChooserDialogFragment extends DialogFragment {

	/**
	 * シェアダイアログタイトル
	 */
	private String mDialogTitle;
	/**
	 * シェアメッセージタイトル
	 */
	private String mMessageTitle;
	/**
	 * シェアメッセージ
	 */
	private String mMessage;
	/**
	 * リンク先URL
	 */
	private String mUrl;
	/**
	 * シェア画像URL
	 */
	private String mPictureUrl;
	/**
	 * シェアアプリリストAdapter
	 */
	private TargetAppAdapter mAdapter;
	/**
	 * シェアアプリ選択イベントリスナー
	 */
	private ShareTargetSelectedListener mShareTargetSelectedListener;

	/**
	 * Argument keys shared by createInstance and onCreate.
	 */
	private static final String ARG_DIALOG_TITLE = "dialogTitle";
	private static final String ARG_MESSAGE_TITLE = "messageTitle";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_URL = "url";
	private static final String ARG_PICTURE_URL = "pictureUrl";
	private static final String ARG_TARGET_APPS = "targetApps";

	public static ShareChooserDialogFragment createInstance(String dialogTitle, String messageTitle, String message, String url, String pictureUrl, EnumSet<ShareTargetApp> targetApps) {

		ShareChooserDialogFragment fragment = new ShareChooserDialogFragment();
		Bundle args = new Bundle();

		args.putString(ARG_DIALOG_TITLE, dialogTitle);
		args.putString(ARG_MESSAGE_TITLE, messageTitle);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_URL, url);
		args.putString(ARG_PICTURE_URL, pictureUrl);
		// targetApps must not be null, because onCreate converts it straight to an array.
		args.putSerializable(ARG_TARGET_APPS, targetApps);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Values come from the arguments, so they survive fragment re-creation. The listener does
		// not, because it lives only in a field.
		Bundle args = getArguments();
		mDialogTitle = args.getString(ARG_DIALOG_TITLE);
		mMessageTitle = args.getString(ARG_MESSAGE_TITLE);
		mMessage = args.getString(ARG_MESSAGE);
		mUrl = args.getString(ARG_URL);
		mPictureUrl = args.getString(ARG_PICTURE_URL);

		// EnumSet iterates in declaration order, so when both targets are given, Line takes the
		// first cell and Mail the second.
		mAdapter = new TargetAppAdapter(getActivity(), ((EnumSet< ShareTargetApp >)args.getSerializable(ARG_TARGET_APPS)).toArray(new ShareTargetApp[0]));

	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		GridView gridView = new GridView(getActivity());
		gridView.setAdapter(mAdapter);
		// With two columns and the square cells from the adapter, the two targets fill one row.
		gridView.setNumColumns(2);

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}

		return builder
				.setTitle(mDialogTitle)
				.setView(gridView)
				.setPositiveButton(R.string.share_dialog_button_other, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						// A null URL leaves a trailing space. For example, message "Hi" gives the
						// text "Hi ".
						intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", mMessage, mUrl != null ? mUrl : ""));

						startActivity(intent);

						// The positive button closes the dialog on its own; this only tells the
						// listener.
						if (mShareTargetSelectedListener != null) {
							mShareTargetSelectedListener.onOtherSelected();
						}
					}
				})
				.create();
    }

	/**
	 * SNSシェアアプリ選択状態を通知する際のリスナーを登録します。
	 *
	 * @param l リスナー
	 */
	public void setShareTargetSelectedListener(ShareTargetSelectedListener l) {
		// The listener is not kept in arguments, so it must be set again on any new instance.
		mShareTargetSelectedListener = l;
	}

	/**
	 * シェアアプリ
	 */
	public enum ShareTargetApp {
		/**
		 * LINE
		 */
		Line(R.string.share_app_line, "jp.naver.line.android", new LineShareIntentHelper(), R.drawable.ic_share_app_line_gray),
		/**
		 * Google Mail・メール
		 */
		Mail(R.string.share_app_mail, "com.google.android.gm", new MailShareIntentHelper(), R.drawable.ic_share_app_gmail_gray);

		/**
		 * The adapter reads these private fields directly from the enclosing class.
		 */
		private int mLabelResId;
		private String mPackageName;
		/**
		 * Used in place of the installed app's icon when its package cannot be found.
		 */
		private int mDummyIconResId;
		private BaseShareIntentHelper mShareIntentHelper;

		ShareTargetApp(int labelResId, String packageName, BaseShareIntentHelper shareIntentHelper, int dummyIconResId) {
			mLabelResId = labelResId;
			mPackageName = packageName;
			mShareIntentHelper = shareIntentHelper;
			mDummyIconResId = dummyIconResId;
		}
	}

	/**
	 * SNSシェアアプリ選択状態を通知するイベントリスナー
	 */
	public static interface ShareTargetSelectedListener {
		/**
		 * ソーシャルアプリを選択した際のイベントです。
		 *
		 * @param targetApp ソーシャルアプリ
		 */
		public void onTargetSelected(ShareTargetApp targetApp);

		/**
		 * 未サポートのソーシャルアプリを選択した際のイベントです。
		 */
		public void onOtherSelected();
	}

	/**
	 * シェアアプリ描画アダプター
	 *
	 */
	private class TargetAppAdapter extends ArrayAdapter< ShareTargetApp > {
		/**
		 * Resource ids of 0 are passed because getView builds every cell itself instead of
		 * inflating a layout.
		 */
		public TargetAppAdapter(Context context, ShareTargetApp[] targetApps) {
			super(context, 0, 0, targetApps);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			FrameLayout container = null;
			Button itemView = null;
			// With no recycled view, a new cell is built: a FrameLayout that holds one transparent
			// Button.
			if (convertView == null) {
				container = new FrameLayout(getContext()) {

					// 幅に合わせて正方形にする
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						// The width spec is passed as the height spec, so each cell's height
						// equals the column width.
						super.onMeasure(widthMeasureSpec, widthMeasureSpec);
					}
				};

				itemView = new Button(getContext());
				itemView.setTextColor(Color.BLACK);
				itemView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.share_dialog_item_drawable_padding));
				itemView.setBackgroundColor(Color.TRANSPARENT);

				container.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			} else {
				// A recycled cell was built by this method, so its child 0 is always the Button.
				container = (FrameLayout) convertView;
				itemView = (Button) container.getChildAt(0);
			}

			final ShareTargetApp targetApp = getItem(position);

			try {

				PackageManager pm = getActivity().getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the package is not
				// installed, which sends control to the fallback branch below.
				ApplicationInfo applicationInfo = pm.getApplicationInfo(targetApp.mPackageName, PackageManager.GET_META_DATA);

				itemView.setCompoundDrawablesWithIntrinsicBounds(null, applicationInfo.loadIcon(pm), null, null);

				itemView.setText(getString(targetApp.mLabelResId));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The share is launched before the dialog is dismissed, and the listener
						// hears of it last.
						targetApp.mShareIntentHelper.share(getActivity(), mMessageTitle, mMessage, mUrl, mPictureUrl);

						dismiss();

						if (mShareTargetSelectedListener != null) {
							mShareTargetSelectedListener.onTargetSelected(targetApp);
						}
					}
				});

			} catch (PackageManager.NameNotFoundException ignore) {
				// アプリがインストールされていない場合は、ダミーアイコンを表示
				itemView.setCompoundDrawablesWithIntrinsicBounds(0, targetApp.mDummyIconResId, 0, 0);
				// This branch sets no click listener.
				itemView.setText(getString(targetApp.mLabelResId));
			}

			return container;
		}
	}
}
