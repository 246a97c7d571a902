/*
 * Shows a dialog with two share targets, Line and Mail, each tied to an app package in
 * ShareTargetApp. Tapping an entry asks the PackageManager whether that package is installed, then
 * reports onShareSuccess or onShareError to the ShareTargetSelectedListener. Any click handled
 * here, including close, dismisses the dialog. The message, URL and picture URL travel in the
 * fragment arguments and are read back in onViewCreated. The listener receives only the
 * ShareTargetApp value.
 */
package jp.co.quavovex.ticket.activity.ticket;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.ixvabex.bootstrap.sns.BaseShareIntentHelper;
import com.ixvabex.bootstrap.sns.LineShareIntentHelper;
import com.ixvabex.bootstrap.sns.MailShareIntentHelper;

import java.util.EnumSet;

import jp.co.quavovex.ticket.R;

/**
 * シェアダイアログ
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String ARG_MESSAGE_TITLE = "messageTitle";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_URL = "url";
	private static final String ARG_PICTURE_URL = "pictureUrl";
	private static final String ARG_DIALOG_TITLE = "dialogTitle";
	private static final String ARG_TARGET_APPS = "targetApps";

	/**
	 * Values returned by ShareTargetApp.getVal, one for each target.
	 */
	public static final int TYPE_LINE = 0;
	public static final int TYPE_MAIL = 1;

	private ShareTargetSelectedListener mShareTargetSelectedListener;

	private String mMessageTitle;
	private String mMessage;
	private String mUrl;
	private String mPictureUrl;

	/**
	 * インスタンスを生成します。
	 * @param messageTitle メッセージタイトル
	 * @param message メッセージ
	 * @param url URL
	 * @param targetApps 共有対象アプリ種別セット
	 * @return インスタンス
	 */
	public static ShareDialogFragment createInstance(String messageTitle, String message, String url, String pictureUrl,
			EnumSet<ShareTargetApp> targetApps) {
		ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
		shareDialogFragment.setStyle(STYLE_NO_TITLE, R.style.Dialog);

		// The framework restores arguments when it recreates the fragment, and onViewCreated reads
		// them back from there.
		Bundle arguments = new Bundle();
		arguments.putString(ARG_MESSAGE_TITLE, messageTitle);
		arguments.putString(ARG_MESSAGE, message);
		arguments.putString(ARG_URL, url);
		arguments.putString(ARG_PICTURE_URL, pictureUrl);
		arguments.putSerializable(ARG_TARGET_APPS, targetApps);
		shareDialogFragment.setArguments(arguments);

		return shareDialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_share, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		mMessageTitle = arguments.getString(ARG_MESSAGE_TITLE);
		mMessage = arguments.getString(ARG_MESSAGE);
		mUrl = arguments.getString(ARG_URL);
		mPictureUrl = arguments.getString(ARG_PICTURE_URL);

		view.findViewById(R.id.txt_share_line).setOnClickListener(this);
		view.findViewById(R.id.txt_share_email).setOnClickListener(this);
		view.findViewById(R.id.txt_close).setOnClickListener(this);
	}

	public void setShareTargetSelectedListener(ShareTargetSelectedListener listener) {
		mShareTargetSelectedListener = listener;
	}

	// Interface: OnClickListener
	@Override
	public void onClick(View v) {
		// Only the two share entries reach the listener; close and any other id fall through to
		// dismiss. With no listener set, every tap just closes the dialog.
		switch (v.getId()) {
		case R.id.txt_share_line:
			if (hasApplication(ShareTargetApp.Line.mPackageName)) {
				if (mShareTargetSelectedListener != null) {
					mShareTargetSelectedListener.onShareSuccess(ShareTargetApp.Line);
				}
			} else {
				if (mShareTargetSelectedListener != null) {
					mShareTargetSelectedListener.onShareError(ShareTargetApp.Line);
				}
			}
			break;
		case R.id.txt_share_email:
			if (hasApplication(ShareTargetApp.Mail.mPackageName)) {
				if (mShareTargetSelectedListener != null) {
					mShareTargetSelectedListener.onShareSuccess(ShareTargetApp.Mail);
				}
			} else {
				if (mShareTargetSelectedListener != null) {
					mShareTargetSelectedListener.onShareError(ShareTargetApp.Mail);
				}
			}
			break;
		default:
			break;
		}
		dismiss();
	}

	/**
	 * パッケージがインストールされているかをチェックします。
	 * @param packageName パッケージ名
	 * @return インストールされているか
	 */
	private boolean hasApplication(String packageName) {
		// getApplicationInfo throws NameNotFoundException for a package that is not installed, and
		// that exception maps to false.
		try {
			getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	//=========================================================================
	/**
	 * シェア選択リスナー
	 */
	public interface ShareTargetSelectedListener {
		void onShareSuccess(ShareTargetApp shareType);

		void onShareError(ShareTargetApp shareType);
	}

	/**
	 * 共有対象アプリ種別
	 */
	public enum ShareTargetApp {

		/**
		 * Each target keeps its package name for the install check, its share helper, and an int
		 * value.
		 */
		Line(R.string.share_app_line, "jp.naver.line.android", new LineShareIntentHelper(), R.drawable.ic_share_app_line_gray, TYPE_LINE),
		Mail(R.string.share_app_mail, "com.google.android.gm", new MailShareIntentHelper(), R.drawable.ic_share_app_gmail_gray, TYPE_MAIL);

		private String mPackageName;
		private BaseShareIntentHelper mShareIntentHelper;
		private int mVal;

		private ShareTargetApp(int titleResId, String packageName, BaseShareIntentHelper shareIntentHelper,
				int iconResId, int val) {
			this.mPackageName = packageName;
			this.mShareIntentHelper = shareIntentHelper;
			this.mVal = val;
		}

		/**
		 * Returns TYPE_LINE for Line and TYPE_MAIL for Mail.
		 */
		public int getVal() {
			return mVal;
		}

		public BaseShareIntentHelper getShareIntentHelper() {
			return mShareIntentHelper;
		}
	}
}
