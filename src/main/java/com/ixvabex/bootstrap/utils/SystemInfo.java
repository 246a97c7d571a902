/*
 * Static helpers that ask the Android system, through the given Context, for the installed version
 * name, the network state, whether one of this app's services is running, and dp-based screen
 * sizes.
 */
package com.ixvabex.bootstrap.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.List;

/**
 * 端末・アプリの情報を取得するユーティリティ
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    /**
     * アプリのバージョン名（versionName）を取得する
     */
    public static String getAppVersion(Context context) {
        // If the package lookup throws NameNotFoundException, null is returned in place of a
        // version, so callers must allow for null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * インターネットに接続されているかどうか
     */
    public static boolean isConnectInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * このアプリの指定クラス名のサービスが動作中かどうか
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report. A match
        // needs both the class name and this app's package, so a service of the same class name in
        // another app is ignored.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (className.equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * dpをピクセルに変換する
     */
    public static int dipToPixel(Context context, int dp) {
        // The cast truncates the float result: 10 dp at density 1.5 gives 15 px, but 3 dp at 1.5
        // gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 画面幅が360dp以上かどうか
     */
    public static boolean is360dpWidthOrOver(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 is 360 dp
        // and passes, while 1080 px at 3.5 is about 308 dp and fails.
        return metrics.widthPixels / metrics.density >= 360;
    }
}
