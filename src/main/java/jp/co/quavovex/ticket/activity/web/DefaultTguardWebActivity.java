package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;

/**
 * APIドメイン配下のページを表示するWeb画面
 */
public class DefaultTguardWebActivity extends AbstractBaseWebActivity {

	public static void start(final AbstractBaseActivity activity, String url) {
		if (activity != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(activity, DefaultTguardWebActivity.class);
			// The argument is a path relative to the API domain, not a full URL; it is appended
			// under AppConfig.EMTG_API_DOMAIN and passed on as a String, which the base reads.
			intent.putExtra("ARG_URL", Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN), url).toString());
			activity.startActivityForResult(
					intent, AbstractBaseActivity.ActivityMode.MODAL, 258);
		}
	}

	@Override
	void onInitialLoad() {
		// Nothing is loaded when no URL was passed.
		if (!TextUtils.isEmpty(mUrl))
			load(mUrl,false);
	}
}
