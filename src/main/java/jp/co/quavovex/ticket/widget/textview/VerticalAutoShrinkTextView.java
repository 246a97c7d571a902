/*
 * Draws its text turned a quarter turn clockwise, so it reads from top to bottom, and shrinks the
 * text size until the text fits the view's height. onMeasure makes the view one line height wide
 * and as tall as the text is long at the maximum size. onLayout, and each setText after the first
 * layout, runs updateShrinkView. That method passes the padded height times the wrap ratio to
 * calcTextViewSetting and applies the size and line count it returns. onDraw paints the text
 * itself with the paint captured in onMeasure, so a measure pass must come before drawing.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import jp.co.quavovex.ticket.R;

public class VerticalAutoShrinkTextView extends TextView {


    /**
     * Result of calcTextViewSetting: lines is the max-lines value to apply, and textSizePixel is
     * the fitted text size in pixels.
     */
    protected static class TextViewSetting {
        public int lines;
        public int textSizePixel;
    }

    /**
     * デフォルト値定義
     */
    private static final int DEFAULT_MAX_TEXTSIZE = 100;
    private static final int DEFAULT_MIN_TEXTSIZE = 0;
    private static final int DEFAULT_MAX_ROWCOUNT = 1;
    private static final float DEFAULT_WORDWRAP_RATIO = 0.8f;

    /**
     * Limits read from XML in the three-argument constructor. The sizes are pixels, mMaxRowCount
     * caps the line count, and mWordWrapRatio scales the available length before fitting.
     */
    private int mMaxTextSize = DEFAULT_MAX_TEXTSIZE;
    private int mMinTextSize = DEFAULT_MIN_TEXTSIZE;
    private int mMaxRowCount = DEFAULT_MAX_ROWCOUNT;
    private float mWordWrapRatio = DEFAULT_WORDWRAP_RATIO;

    /**
     * Stays false until the first onLayout, so setText calls made before the view has a height
     * skip the shrink step.
     */
    private boolean mAfterFirstLayout;

    public interface OnTextResizeListener {
        void onTextResized();
    }

    private OnTextResizeListener mListener = null;

    private TextPaint mTextPaint;
    private Rect mBounds = new Rect();
    /**
     * Colour that onDraw puts on the paint. It is kept here because onDraw bypasses TextView's own
     * drawing, so setTextColor has to update it as well.
     */
    private int mColor;

    public VerticalAutoShrinkTextView(Context context) {
        super(context);
        mColor = getCurrentTextColor();
    }

    public VerticalAutoShrinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalAutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ------------------------
        // XMLで定義されたパラメータを受け取る
        // ------------------------
        // 現在のテキストカラーを取得
        mColor = getCurrentTextColor();

        // Styleable indices 0 to 3 supply row count, maximum size, minimum size and wrap ratio;
        // any attribute that is absent keeps the current default.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomView, defStyle, 0);
        mMaxTextSize = a.getDimensionPixelSize(1, mMaxTextSize);
        mMaxRowCount = a.getInt(0, mMaxRowCount);
        mMinTextSize = a.getDimensionPixelSize(2, mMinTextSize);
        mWordWrapRatio = a.getFloat(3, mWordWrapRatio);
        a.recycle();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        mColor = color;
    }

    /**
     * static-method
     * @param text          テキスト
     * @param wordWrap      テキストエリアの横幅サイズ
     * @param maxTextSize   テキストサイズ最大値
     * @param maxRows       最大行数
     * @param minTextSize   テキストサイズ最小値
     * @return              縮小後のテキストサイズ情報等
     */
    public static TextViewSetting calcTextViewSetting(String text, int wordWrap,
                                                      int maxTextSize, int maxRows, int minTextSize) {
        TextViewSetting setting = new TextViewSetting();

        Paint p = new Paint();
        p.setTextSize(maxTextSize);

        float textSizePixel = maxTextSize;
        float textWidth = p.measureText(text);
        // Shrinks in proportion when the text at maxTextSize is longer than all rows combined.
        // Example: text 600 px wide at size 100, with wordWrap 200 and maxRows 1, gives
        // 100*200*1/600 = 33.
        if (textWidth > (wordWrap * maxRows)) {
            textSizePixel = (int)(maxTextSize * wordWrap * maxRows / textWidth);
        }

        // Line count comes from the width measured at the maximum size, not the shrunk size, and
        // is capped at maxRows; a wordWrap below 1 is treated as 1.
        int lines = Math.min(maxRows, (int)textWidth / Math.max(wordWrap, 1) + 1);

        setting.lines = lines;
        // The minimum wins over the fitted size, so a minTextSize larger than the fit leaves the
        // text longer than the space.
        setting.textSizePixel = Math.max((int)textSizePixel, minTextSize);
        return setting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (mAfterFirstLayout) {
            updateShrinkView();
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateShrinkView();
        mAfterFirstLayout = true;
    }

    public void setOnTextResizeListener(OnTextResizeListener listener) {
        this.mListener = listener;
    }

    private void updateShrinkView() {
        // The available length is the vertical extent, because the text runs downward after
        // rotation.
        int width = getHeight() - getPaddingTop() - getPaddingBottom();

        final TextViewSetting setting = calc((int) (width * mWordWrapRatio));
        setMaxLines(setting.lines);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, setting.textSizePixel);

        // Fires after every resize, including the one done on each layout pass.
        if (mListener != null) {
            mListener.onTextResized();
        }
    }

    protected TextViewSetting calc(int widthPixel) {
        return calcTextViewSetting(getText().toString(), widthPixel,
                mMaxTextSize,
                mMaxRowCount,
                mMinTextSize);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onDraw reads this field, so drawing depends on an earlier measure pass.
        mTextPaint = getPaint();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Measured width is one line height. Measured height is the height the layout gives, or
        // else the text's horizontal extent at the maximum size, so the size that onLayout fits to
        // it does not shrink it again, matching the rotated drawing.
        int width = (int) (fm.bottom - fm.top);
        Paint maxSizePaint = new Paint(mTextPaint);
        maxSizePaint.setTextSize(mMaxTextSize);
        maxSizePaint.getTextBounds(getText().toString(), 0, getText().length(),
                mBounds);
        setMeasuredDimension(width, resolveSize(mBounds.width(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTextPaint.setColor(mColor);
        // Rotating 90 degrees about the origin maps text x onto the view's downward axis and text
        // y onto its leftward axis. A baseline at minus the descent puts the descenders at the
        // left edge, and the glyph bodies extend across the one-line-height width.
        canvas.rotate(90);
        canvas.drawText(getText().toString(), 0, -(mTextPaint.descent()),
                mTextPaint);
    }

}
