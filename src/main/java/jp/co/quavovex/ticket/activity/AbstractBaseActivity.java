/*
 * Serves as the shared base for the app's screens. It reads an ActivityMode from the launching
 * intent to pick a theme and the navigation bar's close button. It routes the showConfirm,
 * showAlert and showDialog overloads into one static showDialog that wraps the confirm dialog
 * library. It adds slide animations to starting, finishing and going back. A successful result
 * from the distribution screen stores a cid and share message that startShare later uses once and
 * clears. Logout handling wipes preferences, the local tables listed in dropLoginInformation,
 * cookies and stored images.
 */
package jp.co.quavovex.ticket.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import com.ixvabex.bootstrap.sns.ShareChooserDialogFragment;

import java.util.EnumSet;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.db.BannerTable;
import jp.co.quavovex.ticket.db.ConcertTable;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.db.TicketTable;
import jp.co.quavovex.ticket.db.TourTable;
import jp.co.quavovex.ticket.db.UsedTicketInfoTable;
import jp.co.quavovex.ticket.file.FacePictureManager;
import jp.co.quavovex.ticket.file.StampImageManager;
import jp.co.quavovex.ticket.file.TicketImageManager;
import jp.co.quavovex.ticket.util.Analytics;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public abstract class AbstractBaseActivity extends FragmentActivity {

	/**
	 * Carried between screens as a serializable intent extra. MODAL and PUSHED each select their
	 * own theme in onCreate, and MODAL also forces the close button in setNavigationBarResource.
	 */
	public enum ActivityMode {
		/**
		 * デフォルトアクティビティモード
		 */
		DEFAULT,
		/**
		 * モーダルアクティビティモード
		 */
		MODAL,
		/**
		 * プッシュアクティビティモード
		 */
		PUSHED;
	}

	public static final String ARG_MESSAGEID = "ARG_MESSAGEID";
	public static final String ARG_URL = "ARG_URL";
	/**
	 * Intent extra key under which startActivity(intent, mode) stores the next screen's
	 * ActivityMode and onCreate reads it back.
	 */
	private static final String ARGS_ACTIVITY_MODE = "ARGS_ACTIVITY_MODE";
	/**
	 * Extra keys read from the distribution screen's result intent in onActivityResult.
	 */
	protected static final String RESULT_CID = "RESULT_CID";
	protected static final String RESULT_MESSAGE = "RESULT_MESSAGE";
	/**
	 * 追加ボタンを指定しない場合のID
	 */
	protected static final int NAVIGATIONBAR_BUTTON_DEFAULT = 0;
	/**
	 * Stays DEFAULT when the launching intent has no mode extra, as for a screen started with the
	 * plain one-argument startActivity.
	 */
	private ActivityMode mActivityMode = ActivityMode.DEFAULT;
	/**
	 * Set together with mDistributionShareMessage from a successful distribution result, and
	 * cleared by startShare so a given share is offered only once.
	 */
	private String mDistributionCid;
	private String mDistributionShareMessage;
	/**
	 * Starts true so a mode can be attached to a screen launched before the first onResume.
	 * onResume and onPause flip it afterwards.
	 */
	private boolean mIsResume = true;

	/** ナビゲーションバー右ボタンの非表示指定 */
	protected static final int NAVIGATIONBAR_BUTTON_HIDE = -1;

	/**
	 * Request codes checked in onActivityResult. Only DISTRIBUTION and MYAPP_CALL are handled in
	 * this class.
	 */
	protected static final int REQUEST_CODE_DISTRIBUTION = 0x0101;
	/**
	 * Static, so one value is shared by every instance of every subclass and stays set until other
	 * code resets it. It is set whenever a MYAPP_CALL request returns.
	 */
	public static boolean mIsMyAppCall = false;
	public static final int REQUEST_CODE_MYAPP_CALL = 0x0102;
	public static final int REQUEST_CODE_TICKET = 0x0103;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final Intent intent = getIntent();
		if (intent.hasExtra(ARGS_ACTIVITY_MODE))
			mActivityMode = (ActivityMode) intent.getSerializableExtra(ARGS_ACTIVITY_MODE);
		// The theme has to be set before super.onCreate, or it is not applied to the views the
		// activity inflates.
		switch (mActivityMode) {
			case MODAL:
				setTheme(R.style.ModalActivity);
				break;
			case PUSHED:
				setTheme(R.style.PushedActivity);
				break;
			default:
				break;
		}
		super.onCreate(savedInstanceState);
		/* 前画面の確認ダイアログを閉じる */
		IxvabexConfirmDialogFragment.dismiss(this.getSupportFragmentManager());
		// The sync manager started here is stopped in onDestroy. Cookies are accepted and expired
		// ones removed before any screen content loads.
		CookieSyncManager.createInstance(this.getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful distribution result flags a forced reload in preferences and keeps the cid
		// and share message for a later startShare call. isRequiredSharing reports whether a share
		// is pending.
		if (requestCode == REQUEST_CODE_DISTRIBUTION && resultCode == Activity.RESULT_OK) {
			/* 配布画面からの戻り */
			PreferenceHelper.setRequiredForceReload(this, true);
			mDistributionCid = data.getStringExtra(RESULT_CID);
			mDistributionShareMessage = data.getStringExtra(RESULT_MESSAGE);
		} else if (requestCode == REQUEST_CODE_MYAPP_CALL) {
			mIsMyAppCall = true;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.glpgslib_ios_slide_dont_move, R.anim.glpgslib_ios_slide_out_down);
		switch (mActivityMode) {
			case MODAL:
				overridePendingTransition(R.anim.glpgslib_ios_slide_dont_move, R.anim.glpgslib_ios_slide_out_down);
				break;
			case PUSHED:
				overridePendingTransition(R.anim.glpgslib_ios_slide_dont_move, R.anim.glpgslib_ios_slide_out_down);
				break;
			default:
				break;
		}
	}

	/**
	 * アクティビティモードを指定して次の画面へ遷移する。
	 * 
	 * @param intent
	 * @param activityMode
	 *            遷移後画面のアクティビティモード
	 */
	public final void startActivity(final Intent intent, final ActivityMode activityMode) {
		// While paused the mode extra is left off, so the next screen opens in DEFAULT mode. The
		// launch still goes through super.startActivity, which skips the slide animation that the
		// one-argument override adds.
		if (mIsResume) {
			intent.putExtra(ARGS_ACTIVITY_MODE, activityMode);
		}
		super.startActivity(intent);
	}

	public final void startActivityForResult(final Intent intent, final ActivityMode activityMode,
			final int requestCode) {
		// Unlike the method above, a call made while paused does nothing at all. No screen starts,
		// and onActivityResult never sees this request code.
		if (mIsResume) {
			intent.putExtra(ARGS_ACTIVITY_MODE, activityMode);
			super.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 確認ダイアログとともにアニメーション付きでfinishする finish()のコールバックはOK押下時
	 */
	public void finishWithConfirm() {
		// The title string is shown as the message under the confirm title. Only the positive
		// button finishes the screen, using the transitions set in finish().
		showConfirm(R.string.dialog_title_finish, R.string.dialog_button_yes, R.string.dialog_button_no,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) finish();
			}
		});
	}

	/**
	 * ブラウザ起動
	 * 
	 * @param url
	 */
	public void startBrowser(final String url, final boolean isConfirm) {
		// Null or empty URLs are ignored without a dialog.
		if (TextUtils.isEmpty(url)) return;
		if (!isConfirm) {
			// Goes through the overridden one-argument startActivity, so the browser opens with
			// the pull-in-right animation.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			IxvabexConfirmDialogFragment.show(this.getSupportFragmentManager(), R.string.dialog_title_confirm, this
					.getResources().getString(R.string.dialog_message_open_browser), R.string.dialog_button_ok,
					R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Re-enters with isConfirm false, so confirming opens the browser directly
					// instead of showing the dialog again.
					if (which == DialogInterface.BUTTON_POSITIVE) startBrowser(url, false);
				}
			}, null);
		}
	}

	public boolean startBrowerIfNeed(final String url) {
		// Returns true only when the URL carries LinkUrlUtil's external-link flag. The flag is
		// stripped before the URL is offered behind a confirm dialog. False means nothing was
		// opened.
		if (LinkUrlUtil.hasExternalLinkFlag(url)) {
			startBrowser(LinkUrlUtil.removeExternalLinkFlag(url), true);
			return true;
		}
		return false;
	}

	/**
	 * 確認ダイアログを表示
	 * 
	 * @param titleId
	 * @param positiveButtonId
	 * @param negativeButtonId
	 * @param listener
	 */
	public static void showConfirm(final FragmentActivity a, final int titleId, final int positiveButtonId,
			final int negativeButtonId, final DialogInterface.OnClickListener listener) {
		// Resolves the string id and passes the text as the dialog message. The dialog title is
		// always dialog_title_confirm.
		showConfirm(a, a.getResources().getString(titleId), positiveButtonId, negativeButtonId, listener);
	}

	public static void showConfirm(final FragmentActivity a, final String message, final int positiveButtonId,
			final int negativeButtonId, final DialogInterface.OnClickListener listener) {
		showDialog(a, R.string.dialog_title_confirm, message, positiveButtonId, negativeButtonId, listener);
	}

	/**
	 * 確認ダイアログを表示
	 * 
	 * @param titleId
	 * @param positiveButtonId
	 * @param negativeButtonId
	 * @param listener
	 */
	public void showConfirm(final int titleId, final int positiveButtonId, final int negativeButtonId,
			final DialogInterface.OnClickListener listener) {
		showConfirm(this, titleId, positiveButtonId, negativeButtonId, listener);
	}

	public void showConfirm(final String message, final int positiveButtonId, final int negativeButtonId,
			final DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_confirm, message, positiveButtonId, negativeButtonId, listener);
	}

	/**
	 * ネットワークエラーの確認ダイアログを表示
	 * 
	 * @param idString
	 * @param positiveButtonId
	 * @param negativeButtonId
	 * @param listener
	 */

	public void showConfirmNetwork(final int idString, final int positiveButtonId, final int negativeButtonId,
			final DialogInterface.OnClickListener listener) {
		// Unlike showConfirm, this uses the network-error title, and the message comes from a
		// string id.
		showDialog(R.string.dialog_title_network, idString, positiveButtonId, negativeButtonId, listener);
	}

	/**
	 * 警告ダイアログを表示
	 * 
	 * @param idString
	 * @param listener
	 */
	public void showAlert(final int idString, final DialogInterface.OnClickListener listener) {
		// Error-titled dialog with an OK button, passing NAVIGATIONBAR_BUTTON_DEFAULT (0) as the
		// negative button id.
		showDialog(R.string.dialog_title_error, getResources().getString(idString), R.string.dialog_button_ok,
				NAVIGATIONBAR_BUTTON_DEFAULT, listener);
	}

	public void showAlert(final String message, final DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_error, message, R.string.dialog_button_ok, NAVIGATIONBAR_BUTTON_DEFAULT,
				listener);
	}

	/**
	 * ダイアログを表示
	 * 
	 * @param titleId
	 * @param messageId
	 * @param positiveButtonId
	 * @param negativeButtonId
	 * @param listener
	 */
	public void showDialog(final int titleId, final int messageId, final int positiveButtonId,
			final int negativeButtonId, final DialogInterface.OnClickListener listener) {
		// Ids of 0 or less are skipped rather than looked up in resources.
		if (messageId <= 0) return;
		showDialog(titleId, getResources().getString(messageId), positiveButtonId, negativeButtonId, listener);
	}

	public static void showDialog(final FragmentActivity a, final int titleId, final String message,
			final int positiveButtonId, final int negativeButtonId, final DialogInterface.OnClickListener listener) {
		// Every dialog overload in this class ends here. A null or empty message shows nothing,
		// and the listener is never called.
		if (TextUtils.isEmpty(message)) return;
		IxvabexConfirmDialogFragment.show(a.getSupportFragmentManager(), titleId, message, positiveButtonId,
				negativeButtonId, listener, null);
	}

	public void showDialog(final int titleId, final String message, final int positiveButtonId,
			final int negativeButtonId, final DialogInterface.OnClickListener listener) {
		showDialog(this, titleId, message, positiveButtonId, negativeButtonId, listener);
	}

	protected void setNavigationBarResource(final int titleId) {
		// Title only and no left button. The right buttons keep their layout state unless the
		// screen is MODAL.
		setNavigationBarResource(titleId, false, NAVIGATIONBAR_BUTTON_DEFAULT);
	}

	/**
	 * ナビゲーションバーの設定
	 * 
	 * @param titleId
	 * @param showLeftButton
	 * @param rightButtonTextId
	 */
	protected void setNavigationBarResource(final int titleId, final boolean showLeftButton,
			final int rightButtonTextId) {
		// Layouts without a navigation bar make this a no-op.
		View nav = this.findViewById(R.id.navigation_bar);
		if (nav == null) {
			return;
		}
		// A titleId of 0 keeps the layout's title. The left button can be shown here but is never
		// hidden.
		if (titleId > 0) {
			((TextView) nav.findViewById(R.id.nav_bar_title)).setText(titleId);
		}
		if (showLeftButton) {
			((ImageButton) nav.findViewById(R.id.nav_bar_left_button)).setVisibility(View.VISIBLE);
		}
		ImageButton rightButtonClose = (ImageButton) nav.findViewById(R.id.nav_bar_right_button_close);
		TextView rightButtonForward = (TextView) nav.findViewById(R.id.nav_bar_right_button_forward);

		// Example: MODAL with rightButtonTextId 0 shows the close X. DEFAULT with a string id
		// hides the X and shows that text on the forward button. DEFAULT with 0 changes neither
		// button.
		if (mActivityMode == ActivityMode.MODAL) {
			/* モーダルは問答無用でXボタン */
			rightButtonClose.setVisibility(View.VISIBLE);
			rightButtonForward.setVisibility(View.GONE);
		} else if (rightButtonTextId != NAVIGATIONBAR_BUTTON_DEFAULT) {
			rightButtonClose.setVisibility(View.GONE);
			rightButtonForward.setVisibility(View.VISIBLE);
			rightButtonForward.setText(rightButtonTextId);
		}
		// Checked last so it overrides the MODAL branch: a MODAL screen given
		// NAVIGATIONBAR_BUTTON_HIDE ends with both right buttons gone.
		if (rightButtonTextId == NAVIGATIONBAR_BUTTON_HIDE) {
			rightButtonClose.setVisibility(View.GONE);
			rightButtonForward.setVisibility(View.GONE);
		}
	}

	/**
	 * Both navigation bar handlers only call finish(). Subclasses override them for other actions.
	 */
	public void onNavigationBarLeftButtonClick(final View v) {
		finish();
	}

	public void onNavigationBarRightButtonClick(final View v) {
		finish();
	}

	protected boolean isRequiredSharing() {
		// True between a successful distribution result and the next startShare call.
		return !TextUtils.isEmpty(mDistributionShareMessage);
	}

	/**
	 * 配布のシェア
	 */
	protected void startShare() {
		if (TextUtils.isEmpty(mDistributionShareMessage)) {
			return;
		}

		// Offers every ShareTargetApp value. Because setCancelable(false) follows, the dialog
		// cannot be dismissed with back or an outside tap.
		ShareChooserDialogFragment f = ShareChooserDialogFragment.createInstance(this.getString(R.string.share_dialog_title), this.getString(R.string.app_name), mDistributionShareMessage,
                "", "",
				EnumSet.allOf(ShareChooserDialogFragment.ShareTargetApp.class));
		f.setCancelable(false);
		f.setShareTargetSelectedListener(new ShareChooserDialogFragment.ShareTargetSelectedListener() {

			@Override
			public void onTargetSelected(final ShareChooserDialogFragment.ShareTargetApp target) {
				// Line and Mail picks each log their own analytics event. Every path, including
				// onOtherSelected, then calls onShared.
				switch (target) {
					case Line:
						Analytics.sendEvent(AbstractBaseActivity.this, Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_LINE, mDistributionCid);
						break;
					case Mail:
						Analytics.sendEvent(AbstractBaseActivity.this, Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_MAIL, mDistributionCid);
						break;
					default:
						break;
				}
				onShared();
			}

			@Override
			public void onOtherSelected() {
				onShared();
			}
		});
		f.show(this.getSupportFragmentManager(), AbstractBaseActivity.class.getName());

		// Cleared right after showing, so isRequiredSharing turns false and a repeated call shows
		// nothing.
		mDistributionShareMessage = null;
		mDistributionCid = null;
	}

	/**
	 * シェア後の処理
	 */
	protected void onShared() {

	}

	/**
	 * Created once on first use and kept for the activity's lifetime.
	 */
	private View mProgressOverlay = null;

	protected void setProgressOverlayVisible(final boolean visible) {
		// Inflated lazily and added to the window's content view, so it sits over the layout the
		// subclass set.
		if (mProgressOverlay == null) {
			mProgressOverlay = View.inflate(this, R.layout.view_progress_overlay, null);
			final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
			contentView.addView(mProgressOverlay);
		}
		mProgressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
		// FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the overlay shows. Hiding
		// the overlay clears the flag again.
		if (visible) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	//ログインチェック 現在はuuidで
	protected boolean isLoggedIn() {
		// Logged in means a non-empty uuid is stored in preferences.
		return !TextUtils.isEmpty(PreferenceHelper.getUuid(this));
	}

	protected void ensureUserAgent() {
		// A WebView is created only when no value is stored yet. It is used to read the platform's
		// default user-agent string, which is then cached in preferences.
		if (TextUtils.isEmpty(PreferenceHelper.getUserAgent(this))) {
			final WebView webView = new WebView(this);
			PreferenceHelper.saveUserAgent(this, webView.getSettings().getUserAgentString());
		}
	}

	protected void finishByLoggedOut() {
		// Any button on this alert clears the login data and closes the screen.
		showAlert(R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				/* ログイン情報とキャッシュ情報を破棄 */
				dropLoginInformation();
				finish();
			}
		});
	}

	public void dropLoginInformation() {
        // Clears preference state through PreferenceHelper and TicketActivity's face-picture alert
        // helper, then truncates each local table below in turn.
        PreferenceHelper.dropWithoutStampStatusAndToken(this);
        TicketActivity.ReadFacePictureAlertPreferenceHelper.drop(this);

        TourTable tourTable = new TourTable();
        tourTable.truncate(this);

        ConcertTable concertTable = new ConcertTable();
        concertTable.truncate(this);

        TicketTable ticketTable = new TicketTable();
        ticketTable.truncate(this);

        ArtistTable artistTable = new ArtistTable();
        artistTable.truncate(this);

        BannerTable bannerTable = new BannerTable();
        bannerTable.truncate(this);

        UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
        usedTicketInfoTable.truncate(this);

        StampRelationsTable stampRelationsTable = new StampRelationsTable();
        stampRelationsTable.truncate(this);

        StampsTable stampsTable = new StampsTable();
        stampsTable.truncate(this);

        StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
        stampGroupRelationsTable.truncate(this);

        StampGroupsTable stampGroupsTable = new StampGroupsTable();
        stampGroupsTable.truncate(this);

        StampCoordinatesTable stampCoordinatesTable = new StampCoordinatesTable();
        stampCoordinatesTable.truncate(this);

		// After the tables, removes all WebView cookies and deletes the stored face picture,
		// ticket images and stamp images.
		CookieManager.getInstance().removeAllCookie();
		FacePictureManager.delete(this);
		TicketImageManager.deleteAll(this);
		StampImageManager.deleteAll(this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// オーバーライド
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void startActivity(final Intent intent) {
		super.startActivity(intent);
		// Default forward transition. onBackPressed plays the mirror pair, pull-in-left and
		// push-out-right.
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}
	/**
	 * 遷移アニメーションを指定でstartActivity
	 * @param intent
	 * @param enterAnimationId
	 * @param exitAnimationId
	 */
	public void startActivity(final Intent intent, final int enterAnimationId, final int exitAnimationId) {
		// Calls super directly, so only the given pair plays and the default animation above is
		// not applied.
		super.startActivity(intent);
		overridePendingTransition(enterAnimationId, exitAnimationId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	public void onBackPressed(int enterAnimationId, int exitAnimationId) {
		super.onBackPressed();
		overridePendingTransition(enterAnimationId, exitAnimationId);
	}

	/**
	 * 遷移アニメーションを指定でfinish
	 * @param enterAnimationId
	 * @param exitAnimationId
	 */
	public void finish(int enterAnimationId, int exitAnimationId) {
		super.finish();
		overridePendingTransition(enterAnimationId, exitAnimationId);
	}

	/** 何もしない */
	protected void setNavigationBarResource(boolean isDisabledLeftButton) {
	}

	/** 何もしない */
	public void requestPagerDisallowInterceptTouchEvent() {
	}

}
