package jp.co.quavovex.ticket.widget.textview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Vertical text shrunk to fit the height it is laid out in (text is measured, so real fonts). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerticalAutoShrinkTextViewTest {

    @Test
    public void textKeepsItsSizeWhenLaidOutAgainAndFitsTheGivenHeight() {
        String text = "電子チケットツアー";
        VerticalAutoShrinkTextView view = new VerticalAutoShrinkTextView(RuntimeEnvironment.getApplication());
        float[] sizes = new float[2];
        for (int i = 0; i < sizes.length; i++) {
            // setText asks for a new layout, as a bind does
            view.setText(text);
            layOut(view, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            sizes[i] = view.getTextSize();
        }
        assertEquals(sizes[0], sizes[1], 0);

        layOut(view, MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(500, view.getHeight());
        // the wrap ratio 0.8 leaves 400 px of the 500
        float width = view.getPaint().measureText(text);
        assertTrue(width + " px", 360 < width && width <= 400);
    }

    private static void layOut(VerticalAutoShrinkTextView view, int heightSpec) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
