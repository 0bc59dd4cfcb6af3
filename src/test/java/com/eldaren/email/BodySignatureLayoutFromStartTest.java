/*
 * Sets up an account, opens the composer, types a body and taps the signature, then compares the
 * edges of the laid-out views in the top activity.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cn.eldaren.himail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The composer's body and signature don't overlap (jobs 37, 39): the signature lies below the body,
 * and its pick and clear icons beside it, not over its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodySignatureLayoutFromStartTest {
    @Test
    public void theSignatureLiesBelowTheBody() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        try {
            app.start();
            // The body is typed first so the body editor holds text before its size is measured.
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;tap:Compose;wait:2000;type:msg_body_text=Meet me at noon;tap:body_editor_signature");
            Activity top = app.top();
            View signature = top.findViewById(R.id.body_editor_signature);
            // Equal edges pass, so a signature touching the body's bottom still counts as below
            // it.
            assertTrue(signature.getTop() >= top.findViewById(R.id.body_editor_text).getBottom());
            // The signature's right edge must not pass the pick icon's left edge.
            assertTrue(signature.getRight() <= top.findViewById(R.id.body_editor_pick_signature).getLeft());
        } finally {
            // Stops the server whether or not an assertion failed.
            app.mail.stop();
        }
    }
}
