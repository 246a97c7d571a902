/*
 * Text view that sets its typeface once at construction: the platform default on API 19, and a
 * bundled font file loaded through Typefaces.get otherwise.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.quavovex.ticket.widget.Typefaces;

/**
 * ヒラギノ角ゴ Pro Bタイプ
 */
public class HiraKakuGothicProBTextView extends TextView {
  private boolean isBold;

  public HiraKakuGothicProBTextView(Context context) {
    super(context);
    init(context);
  }

  public HiraKakuGothicProBTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public HiraKakuGothicProBTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    // The check is an equality, so API levels both above and below 19 load the font file.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      setTypeface(Typeface.DEFAULT);
    } else {
      setTypeface(Typefaces.get(getContext(), "fonts/hiragino-kaku-gothic-pro-w6.otf"));
    }
  }
}
