/*
 * Single-line shrinking text view that sets its typeface in each constructor, before the first
 * layout. It uses the platform default on API 17 and 19, and a bundled font file through
 * Typefaces.get on other levels. The parent's resize measures with getTypeface(), so the face set
 * here is the one used for fitting.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import jp.co.quavovex.ticket.widget.Typefaces;

/**
 * ヒラギノ角ゴ Pro M タイプ
 */
public class HiraKakuGothicProMSingleLineResizeTextView extends SingleLineResizeTextView {
  public HiraKakuGothicProMSingleLineResizeTextView(Context context) {
    super(context);
    init(context);
  }

  public HiraKakuGothicProMSingleLineResizeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public HiraKakuGothicProMSingleLineResizeTextView(Context context, AttributeSet attrs, int defStyle) {
    // The parent offers only one- and two-argument constructors, so defStyle is not passed on.
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    // Equality checks, so only API 17 and 19 get the default face.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
      setTypeface(Typeface.DEFAULT);
    } else {
      setTypeface(Typefaces.get(getContext(), "fonts/hiragino-kaku-gothic-pro-w3.otf"));
    }
  }
}
