/*
 * TextView that labels itself with "Version " followed by the app's versionName from
 * PackageManager. Every constructor calls init, so the label is set during construction. If the
 * package lookup fails, the stack trace is printed and the text stays as the superclass
 * constructor left it.
 */
package com.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppVersionView extends TextView {
    public AppVersionView(Context context) {
        super(context);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        PackageManager pm = getContext().getPackageManager();
        try {
            setText("Version " + pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
