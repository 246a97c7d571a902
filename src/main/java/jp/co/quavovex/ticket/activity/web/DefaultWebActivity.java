/*
 * Opens a web screen as a modal with request code 258, passing the given URL unchanged as
 * "ARG_URL"; the initial load shows that URL only when it is non-empty, and start does nothing for
 * a null activity or a null or empty URL.
 */
package jp.co.quavovex.ticket.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.co.quavovex.ticket.activity.AbstractBaseActivity;

/**
 * 指定URLを表示するWeb画面
 */
public class DefaultWebActivity extends AbstractBaseWebActivity {

	/**
	 * @param activity 呼び出しActivity
	 * @param url 表示するURL
	 */
	public static void start(final AbstractBaseActivity activity, String url) {
		if (activity != null && url != null && !url.isEmpty()) {
			Intent intent = new Intent(activity, DefaultWebActivity.class);
			intent.putExtra("ARG_URL",url);
			activity.startActivityForResult(
					intent, AbstractBaseActivity.ActivityMode.MODAL, 258);
		}
	}

	@Override
	void onInitialLoad() {
		if (!TextUtils.isEmpty(mUrl))
			load(mUrl, false);
	}
}
