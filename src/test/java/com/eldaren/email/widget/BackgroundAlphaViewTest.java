/*
 * Checks that a BackgroundAlphaView can draw before it is attached, and that once it is shown its
 * fade raises alpha above zero, taking the highest alpha seen on any animator update while the
 * main looper runs.
 */
package com.eldaren.email.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAlphaViewTest {
    @Test
    public void drawsAndFadesOnceShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackgroundAlphaView view = new BackgroundAlphaView(activity);
        // A 10 by 10 bitmap canvas lets onDraw run on a detached view.
        view.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        int[] highest = new int[1];
        // The one-element array lets the lambda write a result; keeping the maximum means a fade
        // that drops back to zero still passes.
        view.alphaAnimator.addUpdateListener(animation -> highest[0] = Math.max(highest[0], view.alpha));
        // attaching a visible view posts the first fade 1800 ms later
        activity.setContentView(view);
        // 2100 ms covers the 1800 ms delay plus 300 ms of the fade itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue("alpha " + highest[0], highest[0] > 0);
    }
}
