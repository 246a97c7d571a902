/*
 * Builds a mail-compose intent from the share arguments and starts it from the given activity, so
 * a mail app opens with the subject and text already filled in.
 */
package com.ixvabex.bootstrap.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * メール シェアインテント生成クラス
 * <p>
 * 件名にタイトル、本文にメッセージ本文とURLを連結した文字列を入れてシェアします
 * </p>
 */
public class MailShareIntentHelper implements BaseShareIntentHelper {
	@Override
	public void share(Activity activity, String messageTitle, String messageBody, String url, String pictureUrl) {

		String text = messageBody;
		// An empty or null url adds nothing; otherwise the url goes on its own line, e.g. body
		// "Hi" and url "u" give "Hi", a newline, then "u".
		if (!TextUtils.isEmpty(url)) {
			text = text + "\n" + url;
		}

		// ACTION_SENDTO with a bare mailto: URI offers only mail apps and leaves the recipient
		// empty for the user to fill in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, messageTitle);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);

	}
}
