/*
 * Drives GestureManager with Fake gestures that differ only in priority and in whether they
 * consume a touch. One test finishes a NORMAL gesture while a HIGH one runs; the other dispatches
 * one touch to a consuming NORMAL gesture registered before two HIGH gestures.
 */
package com.eldaren.email.ui.gesture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A running HIGH gesture keeps the others off, and touches reach HIGH gestures first. */
@RunWith(RobolectricTestRunner.class)
public class GestureManagerTest {
    /**
     * Set by every consuming Fake that receives a touch, so it names the last one; JUnit builds a
     * new test instance for each test, so it starts null.
     */
    private AbsGesture consumer;

    private class Fake extends AbsGesture {
        final boolean consumes;

        Fake(Priority priority, boolean consumes) {
            super(priority);
            this.consumes = consumes;
        }

        @Override protected void onCancel() { }

        @Override public boolean onDispatchTouchEvent(MotionEvent ev) {
            if (consumes) consumer = this;
            return consumes;
        }

        @Override protected boolean onTouchAfterFinish(MotionEvent ev) { return false; }
    }

    @Test
    public void finishOfOtherGestureKeepsThemOffWhileHighRuns() {
        GestureManager manager = new GestureManager();
        Fake high = new Fake(AbsGesture.Priority.HIGH, false);
        Fake swipe = new Fake(AbsGesture.Priority.NORMAL, false);
        Fake scroll = new Fake(AbsGesture.Priority.NORMAL, false);
        manager.register(high);
        manager.register(swipe);
        manager.register(scroll);
        swipe.start();
        high.start();
        // swipe started before high, so its finish comes while high still runs and must not enable
        // scroll.
        swipe.finish();
        assertFalse(scroll.isEnabled());
    }

    @Test
    public void touchReachesHighGestureBeforeNormalOne() {
        GestureManager manager = new GestureManager();
        Fake normal = new Fake(AbsGesture.Priority.NORMAL, true);
        Fake high = new Fake(AbsGesture.Priority.HIGH, false);
        Fake zoom = new Fake(AbsGesture.Priority.HIGH, true);
        manager.register(normal);
        manager.register(high);
        manager.register(zoom);
        // The Fakes never read the event, so null is enough; zoom must be the last consumer
        // reached, which normal, registered first, would overwrite if the touch came to it later.
        manager.dispatchTouchEvent(null);
        assertSame(zoom, consumer);
    }
}
