/*
 * Fits a TextView's text into its width by choosing a line count and a pixel text size after
 * layout. onLayout, and setText once a first layout has happened, call updateShrinkView. It scales
 * the padded width by mWordWrapRatio, asks calc for a TextViewSetting, and applies its max lines,
 * size and vertical gravity before notifying the listener. calcTextViewSetting holds the
 * arithmetic as a static method, and subclasses can replace calc to choose another setting.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import jp.co.quavovex.ticket.R;

/**
 * 文字サイズを自動で縮小するテキストビュー.<br>
 * 最大文字サイズで表示した文字列の幅が、表示幅 * 最大行数を超えた時、
 * 最大行数に収まるように文字サイズを縮小して表示します<br>
 */
public class AutoShrinkTextView extends TextView {
    /** 文字列サイズの初期値 */
    private static final int DEFAULT_MAX_TEXTSIZE = 100;

    /** 文字列サイズの初期値 */
    private static final int DEFAULT_MIN_TEXTSIZE = 0;

    /** 縮小される行数の初期値 */
    private static final int DEFAULT_MAX_ROWCOUNT = 1;

    /** レイアウトサイズに合わせて再構築された時の大きさの初期値 */
    private static final float DEFAULT_WORDWRAP_RATIO = 0.8f;

    /** 設定サイズをそのまま 1 行にした場合のおおよそのサイズになります */
    private int mMaxTextSize = DEFAULT_MAX_TEXTSIZE;

    /**
     * 縮小する時の一番小さくなるサイズになります
     */
    private int mMinTextSize = DEFAULT_MIN_TEXTSIZE;

    /**
     *  置き換え可能な行数になります
     *  例):2行以下しかなれない設定だとMAX文字サイズの3倍長のテキストを表示しても
     *  2行までしか表示されません
     */
    private int mMaxRowCount = DEFAULT_MAX_ROWCOUNT;

    /**
     * 画面サイズ(テキストの幅)に照らし合わせて再構築された時に、テキストサイズを合わせる幅です
     * 画面端いっぱいにまでサイズを変更されるとぎちぎちになるので余裕をもたせます
     */
    private float mWordWrapRatio = DEFAULT_WORDWRAP_RATIO;

    /**
     * Vertical bits that are combined with the horizontal bits of the current gravity each time
     * the size is applied.
     */
    private int mVerticalGravity = Gravity.CENTER_VERTICAL;

    /**
     * リスナー.
     * リサイズが完了した際に呼ばれます
     */
    private OnTextResizeListener mListener = null;

    /**
     * False until the end of the first onLayout; setText uses it to skip recalculation while the
     * view may not have a width yet.
     */
    private boolean mAfterFirstLayout;

    public AutoShrinkTextView(Context context) {
        super(context);
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sizes are read as pixel dimensions, and any attribute left out keeps the default
        // assigned above; the one-argument constructor reads none of them.
        TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.CustomView, defStyle, 0);
        mMaxTextSize = ta.getDimensionPixelSize(R.styleable.CustomView_maxTextSize, mMaxTextSize);
        mMaxRowCount = ta.getInt(R.styleable.CustomView_maxRowCount, mMaxRowCount);
        mMinTextSize = ta.getDimensionPixelSize(R.styleable.CustomView_minTextSize, mMinTextSize);
        mWordWrapRatio = ta.getFloat(R.styleable.CustomView_wordWrapRatio, mWordWrapRatio);
        ta.recycle();
    }

    /**
     * 文字サイズ計算.<br>
     * 指定サイズで測ったテキスト幅が 表示幅 * 最大行数 を超える場合は、
     * 収まるように文字サイズを縮小します(ただし最小サイズ未満にはしません)
     */
    public static TextViewSetting calcTextViewSetting(
            final String line, final int rectWidth, final int textSize,
            final int maxRowCount, final int minTextSize) {
        TextViewSetting ts = new TextViewSetting();
        // A fresh Paint carries only the size, so the width is measured without this view's
        // typeface.
        Paint textPaint = new Paint();
        float nextTextSize = textSize;
        textPaint.setTextSize(nextTextSize);

        // 1行分のテキストサイズを計算
        float textWidth = textPaint.measureText(line);
        // 許容サイズよりもテキストサイズが大きい場合は合うように縮小
        float rowAvailableWidth = rectWidth * maxRowCount;
        if (textWidth > rowAvailableWidth) {
            // Scales the size by the ratio of available to measured width, truncated to an int.
            // Example: a width of 300 at size 40, with rectWidth 100 and maxRowCount 2, gives 300
            // > 200, so 40*100*2/300 = 26.67 becomes 26.
            nextTextSize = (int) (textSize * rectWidth * maxRowCount / textWidth);
        }

        // The line count comes from the width at the original size: in the example (int)300/100 +
        // 1 = 4, capped at 2. rectWidth must be non-zero here, and updateShrinkView returns early
        // for widths of zero or less.
        ts.lines = Math.min(maxRowCount, (int) textWidth / rectWidth + 1);
        // minTextSize is a floor applied after shrinking, so text held at the floor may still be
        // wider than the rows allow.
        ts.textSizePixel = Math.max((int) nextTextSize, minTextSize);
        return ts;
    }

    /**
     * 初回レイアウト以降はテキスト変更時に文字サイズを再計算します
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        if (mAfterFirstLayout) {
            updateShrinkView();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass, not only on size changes, so the listener fires each time.
        updateShrinkView();

        // 初回更新以降かどうか
        mAfterFirstLayout = true;
    }

    public void setOnTextResizeListener(OnTextResizeListener listener) {
        mListener = listener;
    }

    public void setVerticalGravity(int verticalGravity) {
        mVerticalGravity = verticalGravity;
        // & binds tighter than |, so the current horizontal bits are kept and mVerticalGravity
        // replaces any vertical bits.
        setGravity(getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | mVerticalGravity);
    }

    public int getVerticalGravity() {
        return mVerticalGravity;
    }

    /**
     * TextView自体のサイズ取得して文字列サイズ計算
     * セット
     */
    private void updateShrinkView() {
        int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: a width of 500 with padding 10 and 10 leaves 480, and a ratio of 0.8 gives 384
        // pixels for calc.
        drawWidth = (int) (drawWidth * mWordWrapRatio);
        if (drawWidth <= 0) {
            return;
        }
        TextViewSetting setting = calc(drawWidth);
        setMaxLines(setting.lines);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, setting.textSizePixel);
        setGravity(getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | mVerticalGravity);

        // サイズ変更完了を通知
        if (mListener != null) {
            mListener.onTextResized();
        }
    }

    /**
     * 矩形の幅から、表示する行数と文字サイズを計算します
     */
    protected TextViewSetting calc(final int rectWidth) {
        return calcTextViewSetting(getText().toString(), rectWidth,
                mMaxTextSize, mMaxRowCount, mMinTextSize);
    }

    /**
     * サイズ変更完了リスナー
     */
    public interface OnTextResizeListener {

        void onTextResized();
    }

    /**
     * Result of calc: the max lines to set and the text size in pixels.
     */
    protected static class TextViewSetting {
        public int lines;

        public int textSizePixel;
    }
}
