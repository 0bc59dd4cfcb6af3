package com.eldaren.email.ui.reader.multiple;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's item animator once its animations are ended.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseItemAnimatorTest {
    private static RecyclerView.ViewHolder holder() {
        return new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {};
    }

    @Test
    public void endingAWaitingChangeStopsTheAnimator() {
        BaseItemAnimator animator = new BaseItemAnimator();
        // A removal first makes the change batch wait for its delayed start.
        animator.animateRemove(holder());
        animator.animateChange(holder(), holder(), 0, 0, 0, 0);
        animator.runPendingAnimations();
        animator.endAnimations();
        assertFalse(animator.isRunning());
    }
}
