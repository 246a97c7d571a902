/*
 * TextView that turns every match of a regular expression in its current text into a clickable
 * span, and each span reports to one shared listener. setLink reads the text as it is at that
 * moment, so it must run after the text is set. A later setText replaces the spans.
 */
package com.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkClickableTextView extends TextView {
    public interface OnLinkClickListener {
        void onLinkClick(LinkClickableTextView self);
    }

    public LinkClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLink(String regex, OnLinkClickListener listener) {
        CharSequence text = getText();

        // An invalid expression throws PatternSyntaxException here, before the text has been
        // changed.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        Spannable span = new SpannableString(text);
        while (matcher.find()) {
            int start = matcher.start();
            int stop = matcher.end();

            span.setSpan(new Span(listener), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(span);
        // Without a movement method, taps never reach the ClickableSpans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class Span extends ClickableSpan {
        private OnLinkClickListener mListener;

        public Span(OnLinkClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            // With a null listener the span can still be tapped, but the tap does nothing.
            if (mListener != null) {
                mListener.onLinkClick(LinkClickableTextView.this);
            }
        }
    }
}
