/*
 * Checks that a TimeItem under the Persian locale, whose digits are written with other characters,
 * hands back the same milliseconds it was given.
 */
package com.eldaren.email.widget.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.eldaren.email.StartApp;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A time row on a phone whose language writes other digits (Persian) keeps the time it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Phone.class)
public class TimeItemTest {
    @Test
    public void aTimeSetInPersianReadsBackTheSame() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("fa-IR"));
            TimeItem item = new TimeItem(Robolectric.buildActivity(Activity.class).setup().get(), null);
            // 5400000 ms is 5400 s, 90 minutes, so the row holds 1:30.
            item.setTimeMillis(5400000L);
            assertEquals(5400000L, item.getTimeMillis());
        } finally {
            // Restoring in finally keeps fa-IR from staying the default for later tests in the
            // same JVM when the assertion fails.
            Locale.setDefault(locale);
        }
    }
}
