/*
 * Sends the restart broadcast, limited to the app's own package, while a bare FragmentActivity is
 * resumed. It then finds the ConfirmDialog that was added to that activity, clicks the dialog's
 * positive button and checks that the next activity started from it is Welcome.
 */
package com.eldaren.email.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.Welcome;
import com.eldaren.email.ui.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The restart broadcast shows its confirm dialog over the activity in front; confirming it
 * relaunches the app through Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartAppBroadcastReceiverTest {
    @Test
    public void confirmingTheRestartDialogStartsWelcome() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.eldaren.email.third.RestartAppBroadcastReceiver.ACTION_RESTART_APP")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Runs the main looper so the broadcast is delivered and the dialog's fragment transaction
        // is committed before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();

        ConfirmDialog dialog = null;
        // If several ConfirmDialog fragments were added, the last one in the list is used.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                dialog = (ConfirmDialog) f;
            }
        }
        assertNotNull("no restart dialog", dialog);
        View positive = dialog.getDialog().findViewById(R.id.positiveButton);
        positive.performClick();
        // Work the click posts runs here, before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Welcome.class.getName(), started.getComponent().getClassName());
    }
}
