/*
 * Shows a WebView's custom view, such as fullscreen video. The view goes into a black FrameLayout
 * laid over the activity's decor view, FLAG_FULLSCREEN is set and a new orientation is requested.
 * onHideCustomView undoes each step and then tells the WebView through the saved callback. A
 * non-null mCustomView marks the shown state and guards both paths. isFullscreen and
 * finishFullscreen let the host check for fullscreen and end it.
 */
package com.ixvabex.bootstrap.widget.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenVideoWebChromeClient extends WebChromeClient {

    private Activity mActivity;
    private View mCustomView;
    private FullscreenHolder mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Saved on entry so that hiding can put the activity's orientation back.
     */
    private int mOriginalOrientation;

    public FullscreenVideoWebChromeClient(Activity activity){
    	mActivity = activity;
    }

    @Override
    public void onShowCustomView( View view, CustomViewCallback callback) {
    	// When no orientation is given, fullscreen defaults to sensor landscape.
    	onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // On releases older than Ice Cream Sandwich the request is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only one custom view can show at a time: a second request is declined at once
            // through its own callback, and the current view stays.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mOriginalOrientation = mActivity.getRequestedOrientation();

            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            // Any key reaching the decor view, down or up, ends fullscreen; returning false lets
            // the key go on to other handlers.
            decor.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    onHideCustomView();
                    return false;
                }
            });
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            decor.addView(mFullscreenContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mCustomView = view;
            setFullscreen(true);
            mCustomViewCallback = callback;
            mActivity.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null)
            return;

        // This runs while mCustomView is still set, so the visible system UI flag is applied to
        // the video view rather than the content view.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // Tells the WebView that its custom view has been removed.
        mCustomViewCallback.onCustomViewHidden();

        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    public boolean isFullscreen() {
    	return (mFullscreenContainer != null);
    }

    public void finishFullscreen() {
    	onHideCustomView();
    }

    /**
     * Changes to the returned attributes take effect only after setAttributes writes them back to
     * the window.
     */
    private void setFullscreen(boolean enabled) {
        Window win = mActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            if (mCustomView != null) {
	                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            } else {
	                // When no custom view is shown, the content view gets the flag instead.
	                mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            }
            }
        }
        win.setAttributes(winParams);
    }

    private static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Every touch is consumed, so taps never reach the web page beneath the black holder.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
