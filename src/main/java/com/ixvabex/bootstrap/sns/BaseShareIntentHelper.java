package com.ixvabex.bootstrap.sns;

import android.app.Activity;

/**
 * SNS シェアインテント生成クラスが実装すべきインタフェース
 */
public interface BaseShareIntentHelper {
	/**
	 * シェアインテントを生成/起動します。
	 *
	 * @param activity SNS連携アプリ起動Activity
	 * @param messageTitle タイトルまたは件名
	 * @param messageBody メッセージ本文
	 * @param url リンク先URL
	 * @param pictureUrl 画像URL
	 */
	public void share(Activity activity, String messageTitle, String messageBody, String url, String pictureUrl);
}
