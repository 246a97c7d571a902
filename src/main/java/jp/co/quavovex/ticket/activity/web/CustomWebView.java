/*
 * WebView that applies the app's settings once at construction and reports each change of vertical
 * scroll direction to a single listener. Only the constructor taking an AttributeSet exists, so it
 * is meant to be inflated from a layout.
 */
package jp.co.quavovex.ticket.activity.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;

public class CustomWebView extends WebView {

    private static final String APPENDIX_USER_AGENT = TicketApplication
            .getStringResource(R.string.appendix_user_agent);
    private OnScrollDirectionChangeListener mDirectionChangeListener;
    /**
     * Null until the first scroll, which makes the first scroll event always notify the listener.
     */
    private Boolean mIsDown = null;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnScrollDirectionChangeListener(OnScrollDirectionChangeListener listener) {
        mDirectionChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only a larger top offset counts as down; with oldt 100 and t 120 it is down, and the
        // listener fires only if the last direction was up or none.
        boolean isDown = t > oldt;
        boolean changedFlag = (mIsDown == null) || (mIsDown.booleanValue() != isDown);
        mIsDown = isDown;
        if (changedFlag && mDirectionChangeListener != null) {
            mDirectionChangeListener.onScrollDirectionChanged(isDown);
        }
    }

    @Override
    public void addView(View child, int index) {
        // Compares the class name as a string and moves a SurfaceView child with that name below
        // the window instead of on top.
        if(child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
            ((SurfaceView)child).setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "NewApi"
    })
    private void init() {
        setVerticalScrollbarOverlay(true);
        WebSettings settings = getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends APPENDIX_USER_AGENT, formatted with the app version, to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString()
                + String.format(APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())));

        // API 11 and above draw with a software layer; older versions turn plugins on instead.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
    }

    /**
     * Implemented by AbstractBaseWebActivity to show or hide its toolbar.
     */
    public interface OnScrollDirectionChangeListener {
        public void onScrollDirectionChanged(boolean isDown);
    }

}
