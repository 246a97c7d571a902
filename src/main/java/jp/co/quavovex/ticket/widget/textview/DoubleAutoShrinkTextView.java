/*
 * Extends AutoShrinkTextView with a first, larger size. calc measures the whole text at
 * mBigMaxTextSize and, when it fits in mBigMaxRowCount rows, uses that size with that many lines.
 * Otherwise it falls back to the parent's shrinking calculation, which uses the parent's own max
 * size, row count and floor.
 */
package jp.co.quavovex.ticket.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import jp.co.quavovex.ticket.R;

/**
 * 特別: 表示テキストを拡大して表示できるテキストビュー.<br>
 * 初めに拡大したい時のサイズ設定が出来るようになります<br>
 * それが無理な場合は、AutoShrinkTextView と同じ仕組みで、行数に合わせて縮小します
 */
public class DoubleAutoShrinkTextView extends AutoShrinkTextView {

    /** 拡大時の文字列サイズの初期値 */
    private static final int DEFAULT_BIG_MAX_TEXTSIZE = 100;

    /** 拡大時の行数の初期値 */
    private static final int DEFAULT_BIG_MAX_ROWCOUNT = 1;

    /**
     * 拡大時の文字サイズ
     **/
    private int mBigMaxTextSize = DEFAULT_BIG_MAX_TEXTSIZE;

    /** 拡大時に置き換え可能な行数になります */
    private int mBigMaxRowCount = DEFAULT_BIG_MAX_ROWCOUNT;

    public DoubleAutoShrinkTextView(Context context) {
        super(context);
    }

    public DoubleAutoShrinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleAutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta =
                context.obtainStyledAttributes(
                        attrs, R.styleable.AutoShrinkTextView_Double, defStyle, 0);
        // Both values keep the defaults above when the attributes are absent, and the one-argument
        // constructor reads neither.
        mBigMaxTextSize = ta.getDimensionPixelSize(
                R.styleable.AutoShrinkTextView_Double_bigMaxTextSize, mBigMaxTextSize);
        mBigMaxRowCount =
                ta.getInt(R.styleable.AutoShrinkTextView_Double_bigMaxRowCount, mBigMaxRowCount);
        ta.recycle();
    }

    /**
     * 文字サイズ計算.<br>
     * 拡大サイズで拡大時の行数に収まる場合は拡大サイズで表示し、
     * 収まらない場合は AutoShrinkTextView と同じ計算で縮小します
     */
    @Override
    protected TextViewSetting calc(final int rectWidth) {
        TextViewSetting ts = new TextViewSetting();
        Paint textPaint = new Paint();
        textPaint.setTextSize(mBigMaxTextSize);

        // BIG の場合で 1行分のテキストサイズを計算
        float textWidth = textPaint.measureText(getText().toString());
        // Example: with rectWidth 300 and mBigMaxRowCount 1, a text measuring 250 at the big size
        // keeps it, while one measuring 350 goes to the parent calc.
        if (textWidth > rectWidth * mBigMaxRowCount) {
            // BIG の場合でオーバーした場合は差異を計算
            ts = super.calc(rectWidth);
        } else {
            // BIG の場合でオーバーしなかった場合
            ts.lines = mBigMaxRowCount;
            // This branch applies neither shrinking nor the parent's minimum size, and the line
            // count is mBigMaxRowCount however short the text is.
            ts.textSizePixel = mBigMaxTextSize;
        }

        return ts;
    }
}
