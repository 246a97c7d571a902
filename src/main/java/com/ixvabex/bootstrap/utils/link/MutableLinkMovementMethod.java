/*
 * Routes taps on spans in a TextView's text. On ACTION_DOWN it finds the ClickableSpan under the
 * finger and selects its range as a pressed highlight. On ACTION_UP it either passes a URLSpan's
 * address to the registered OnUrlClickListener or calls the span's own onClick, and then clears
 * the selection. Touches that miss every span, and all other actions, go on to LinkMovementMethod.
 */
package com.ixvabex.bootstrap.utils.link;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {
    /**
     * While null, URLSpans are handled by their own onClick, like any other span.
     */
    OnUrlClickListener listener = null;

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates: padding is removed, then scroll is
            // added, so text scrolled out of view still maps to the right offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width query returns every span that covers the offset; when spans overlap,
            // only the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (link[0] instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                    Selection.removeSelection(buffer);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Both DOWN and UP are consumed here, so the base class never sees a tap that
                // landed on a span.
                return true;
            } else {
                // Tapping outside every span also drops any highlight left by an earlier press.
                Selection.removeSelection(buffer);
                return super.onTouchEvent(widget, buffer, event);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public interface OnUrlClickListener {
        void onUrlClick(TextView widget, Uri uri);
    }
}
