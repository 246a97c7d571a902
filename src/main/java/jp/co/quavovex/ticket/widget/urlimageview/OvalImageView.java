/*
 * An ImageView whose own drawing is clipped to a rounded rectangle covering the whole view. The
 * path is built on each size change and applied in onDraw.
 */
package jp.co.quavovex.ticket.widget.urlimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class OvalImageView extends ImageView {
    private Path mOvalPath = new Path();

    public OvalImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public OvalImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // A software layer is used from API 11, where setLayerType is available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The corner radii are a fixed 20 pixels in both directions, whatever the screen density.
        mOvalPath.addRoundRect(new RectF(0, 0, w, h),20, 20, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(mOvalPath);
        super.onDraw(canvas);
    }
}
