/*
 * Drives VoiceRecordView under the app's Phone application and Microphone shadow: press the record
 * button, slide up to cancel, press again, then end the second recording from the recorder side
 * with a written file. The listener gathers every result file, and the last one delivered must be
 * non-null, so the first recording's cancel must not reach the second.
 */
package com.eldaren.email.widget.audio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.eldaren.himail.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.eldaren.email.StartApp;

/**
 * A recording cancelled by sliding up, then a new one that ends without a move (the 60 s cut-off):
 * the new recording is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Phone.class, shadows = StartApp.Microphone.class)
public class VoiceRecordViewTest {
    @Test
    public void aRecordingAfterACancelledOneIsKept() throws Exception {
        // ArrayList accepts null, so a recording thrown away as cancelled still shows up here as a
        // null entry.
        final List<File> results = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceRecordView view = new VoiceRecordView(activity, new VoiceRecordView.RecordListener() {
            @Override public void onRecordResult(File file, VoiceRecordView v) {
                results.add(file);
            }

            @Override public void onRecordDismissed(VoiceRecordView v) {
            }
        });
        activity.setContentView(view);
        // Idling the main looper first lets layout and any work posted on attach run before the
        // touches.
        shadowOf(Looper.getMainLooper()).idle();
        View button = view.findViewById(R.id.audio_record_btn);

        view.onTouch(button, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // y = -50 is 60 pixels above the press at y = 10, outside the button; the test needs this
        // move to count as a slide-up cancel.
        view.onTouch(button, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, -50, 0));
        // A second DOWN with no UP in between starts the new recording on the same view.
        view.onTouch(button, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        File recorded = File.createTempFile("JadeAudio_", ".mp3");
        // The file is written before onStopped so it exists and holds bytes when the view receives
        // it.
        Files.write(recorded.toPath(), new byte[]{1, 2, 3});
        // the 60 s cut-off stops the recorder with no finger event
        view.onStopped(recorded, 3);

        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was delivered, get(-1) throws, so an empty list fails as well as a null last
        // result.
        assertNotNull("the second recording was thrown away as cancelled", results.get(results.size() - 1));
    }
}
