/*
 * Text view that, after each layout, lowers its own text size one pixel at a time until the text
 * fits the view's height and width on one line, stopping at 10 pixels. resize measures with a
 * Paint that uses the view's current typeface and size, then applies the final size in pixels.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 縦横の領域に収まるよう文字サイズを縮小して一行で表示するテキストビュー.<br>
 * テキストサイズが縦横の領域内に収まる範囲でテキストのサイズを自動調整します
 */
public class SingleLineResizeTextView extends TextView {

  public SingleLineResizeTextView(Context context) {
    super(context);
  }

  public SingleLineResizeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    resize();
  }

  private void resize() {
    int height = getHeight();
    int width = getWidth();
    // Starts from the current size, which an earlier pass may have lowered, so across layouts the
    // size only stays or shrinks and never grows back for shorter text.
    float nextTextSize = getTextSize();
    final float MIN_TEXT_SIZE = 10;

    Paint textPaint = new Paint();
    textPaint.setTypeface(getTypeface());
    textPaint.setTextSize(nextTextSize);
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    // Height runs from the top of the tallest glyph to the descent line, both taken as absolute
    // values.
    float textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
    float textWidth = textPaint.measureText(getText().toString());
    // Example: size 20 in a view 14 pixels tall steps through 19, 18 and so on until both checks
    // pass, or until it reaches 10 and stops there.
    while (height < textHeight || width < textWidth) {
      // A start size already at or under 10 that does not fit is set to 10, which can raise it;
      // for example, 8 becomes 10.
      if (MIN_TEXT_SIZE >= nextTextSize) {
        nextTextSize = MIN_TEXT_SIZE;
        break;
      }

      nextTextSize -= 1;
      textPaint.setTextSize(nextTextSize);

      fontMetrics = textPaint.getFontMetrics();
      textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
      textWidth = textPaint.measureText(getText().toString());
    }
    // Called on every layout, even when the size did not change.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, nextTextSize);
  }
}
