/*
 * Checks that WaterView, stopped and then started twice, asks for exactly one redraw once the main
 * looper runs, counting invalidate calls through an anonymous subclass.
 */
package com.eldaren.email.widget.progress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaterViewTest {
    /**
     * A field rather than a local so the anonymous subclass can increment it.
     */
    private int redraws;

    @Test
    public void animationRestartsAfterStop() {
        WaterView view = new WaterView(RuntimeEnvironment.getApplication()) {
            @Override
            public void invalidate() {
                redraws++;
                super.invalidate();
            }
        };
        view.setAnimating(false);
        // Reset after the stop so only redraws caused by the restart count.
        redraws = 0;
        view.setAnimating(true);
        // A second start while already animating must not add a redraw; the expected count stays
        // 1.
        view.setAnimating(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, redraws);
    }
}
