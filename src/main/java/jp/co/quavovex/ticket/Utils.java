package jp.co.quavovex.ticket;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.activity.menu.MenuActivity_;

/**
 * アプリ共通のユーティリティ
 */
public final class Utils {

    private Utils() {
    }

    /**
     * スプラッシュの次に起動するメイン画面
     */
    public static Class<?> getMainActivityClass(Context context) {
        // The context is not used; the answer is always MenuActivity_.
        return MenuActivity_.class;
    }

    /**
     * アプリのバージョン名（versionName）
     */
    public static String getVersionName(Context context) {
        return SystemInfo.getAppVersion(context);
    }

    /**
     * Every call returns null, so callers must handle a missing id.
     */
    public static String getAdId(Context context) {
        // Ad services are not rebuilt, so there is no advertising id to read.
        return null;
    }
}
