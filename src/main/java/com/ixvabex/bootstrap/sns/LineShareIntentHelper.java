package com.ixvabex.bootstrap.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * LINE シェアインテント生成クラス
 * <p>
 * メッセージ本文とURLを連結した文字列をシェアします
 * </p>
 */
public class LineShareIntentHelper implements BaseShareIntentHelper {
	@Override
	public void share(Activity activity, String messageTitle, String messageBody, String url, String pictureUrl) {

		String shareMessage = "";
		try {
			// A null body makes encode throw NullPointerException, which is not caught here. If
			// the charset is unsupported, the message falls back to "".
			shareMessage = URLEncoder.encode(messageBody, "utf-8");
		} catch (UnsupportedEncodingException ignore) {}

		String shareUrl = String.format("%s %s", shareMessage, url != null ? url : "");

		// If LINE is not installed, startActivity throws ActivityNotFoundException, which is not
		// caught here.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + shareUrl));
		activity.startActivity(intent);

	}
}
