/*
 * Frame that shows an image loaded from a URL, with a small centred spinner while loading. setUrl
 * stores the fallback resource, clears the image, shows the spinner and passes the inner ImageView
 * to UrlImageProvider with mCallback. mCallback hides the spinner and, on failure, shows the
 * fallback resource. Subclasses change the inner image view by overriding setContentImageView.
 */
package jp.co.quavovex.ticket.widget.urlimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.quavovex.ticket.widget.urlimageview.UrlImageProvider.ImageProvideCallback;

public class UrlImageView extends FrameLayout {

	protected ImageView mImageView;
	private ProgressBar mProgressBar;

	/**
	 * Called synchronously from setUrl on a cache hit or an invalid URL, and otherwise later on
	 * the main thread.
	 */
	private final ImageProvideCallback mCallback = new ImageProvideCallback() {

		@Override
		public void onProvidTaskFinished(boolean isSuccess) {
			if (!isSuccess) {
				mImageView.setImageResource(mNoImageResourceId);
			}
			mProgressBar.setVisibility(View.GONE);
		};
	};

    public UrlImageView(final Context context ) {
        super(context);
        initializeSubViews(context);
    }

    public UrlImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initializeSubViews(context);
    }

	/**
	 * NoImage 用のリソースID
	 */
	private int mNoImageResourceId;

    /**
     * After starting the request, replaces the layout params with LinearLayout params of the given
     * pixel size and stretches the image with FIT_XY.
     */
    public void setUrlWithSize(final String url, int noImageResourceId, final int width, final int height) {
        setUrl(url, noImageResourceId);
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void setDefaultImage(int resourceId ){
        mImageView.setImageResource(resourceId);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void setUrlWithSize(final String url, final int width, final int height) {
        setUrlWithSize(url, 0, width, height);
    }

    public void setUrl(final String url) {
        setUrl(url, 0);
    }

    public void setUrl(final String url, int noImageResourceId) {
        mNoImageResourceId = noImageResourceId;

        // Clearing first keeps the previous URL's image from showing while the new one loads.
        mImageView.setImageDrawable(null);
        mProgressBar.setVisibility(View.VISIBLE);

        UrlImageProvider.request(mImageView, url, mCallback);
    }

    /**
     * Called from both constructors before the spinner is added, so the spinner stays above the
     * image. Overrides run before the subclass's own fields are initialised.
     */
    protected void setContentImageView(final Context context) {
    	mImageView = new ImageView(context);

    	addView(mImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void initializeSubViews(final Context context) {

    	setContentImageView(context);

    	// Hidden until setUrl starts a load.
    	mProgressBar = new ProgressBar(context, null,
    			android.R.attr.progressBarStyleSmall);
    	mProgressBar.setVisibility(GONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mProgressBar, lp);
    }

    public void setImageScaleType(ImageView.ScaleType type){
        mImageView.setScaleType(type);
    }
}
