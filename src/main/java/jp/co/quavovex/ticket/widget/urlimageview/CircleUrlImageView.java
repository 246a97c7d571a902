/*
 * Shows a URL-loaded image clipped to a circle. The inner image fills the frame with CENTER_CROP,
 * onSizeChanged builds a circle centred in the view, and dispatchDraw clips every child to that
 * path, the image and the progress spinner alike.
 */
package jp.co.quavovex.ticket.widget.urlimageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 円形に切り取るレイアウトです。
 */
public class CircleUrlImageView extends UrlImageView {

    private Path mCirclePath = new Path();

    public CircleUrlImageView(Context context) {
        super(context);
        // setLayerType exists from API 11, hence the version check; on those versions the view
        // renders in a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHardwareAccelerationOff();
        }
    }

    public CircleUrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHardwareAccelerationOff();
        }
    }

    /** TargetApi = 11 なので注意 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareAccelerationOff() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The radius is half the width whatever the height. A 120x80 view gets radius 60 centred
        // at (60, 40), so the view bounds cut off the circle's top and bottom.
        mCirclePath.addCircle(w / 2, h / 2, w / 2, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(mCirclePath);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void setContentImageView(Context context) {
        // Runs from the UrlImageView constructor, before this class's field initialisers, so it
        // touches only inherited state.
        super.setContentImageView(context);

        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
