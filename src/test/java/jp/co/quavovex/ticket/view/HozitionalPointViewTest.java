/*
 * Checks that HozitionalPointView keeps one child per point: drawPoint after setNumberPoint(3)
 * gives three children, and addPointView adds a fourth on top of them.
 */
package jp.co.quavovex.ticket.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HozitionalPointViewTest {

    @Test
    public void eachPointAddsADot() {
        HozitionalPointView view = new HozitionalPointView(RuntimeEnvironment.getApplication());
        view.setNumberPoint(3);
        view.drawPoint();
        assertEquals(3, view.getChildCount());
        view.addPointView(3);
        assertEquals(4, view.getChildCount());
    }
}
