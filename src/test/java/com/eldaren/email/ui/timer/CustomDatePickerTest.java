/*
 * Sets the default time zone to Europe/Berlin and shows a noon time on the day after the next
 * spring-forward change in the timer's date picker. It then checks that the date wheel's value
 * equals the number of calendar days from today to that day. The old default zone is saved when
 * the test class is created and put back after the test, so later tests do not run in Berlin time.
 */
package com.eldaren.email.ui.timer;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import cn.eldaren.himail.R;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timer's date wheel shows the day of a time set on it, also past a spring-forward change.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomDatePickerTest {
    /**
     * Read once per test instance, before the test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dateWheelShowsTheDayPastASpringForward() {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        TimeZone.setDefault(TimeZone.getTimeZone(berlin));
        CustomDatePicker picker = new CustomDatePicker(RuntimeEnvironment.getApplication());
        // the day after the next change to summer time, at noon
        ZoneOffsetTransition change = berlin.getRules().nextTransition(Instant.now());
        if (!change.isGap()) {
            change = berlin.getRules().nextTransition(change.getInstant());
        }
        // getDateTimeAfter is the local time just after the change. Taking the next day puts the
        // chosen date wholly past it; a change on a Sunday gives the Monday.
        LocalDate day = change.getDateTimeAfter().toLocalDate().plusDays(1);
        // Noon on that day lies well away from the skipped hour.
        picker.setCurrentDate(day.atTime(12, 0).atZone(berlin).toInstant().toEpochMilli());
        NumberPicker dateWheel = picker.findViewById(R.id.custom_date_picker_month);
        // The wheel's value is expected to count calendar days from today. For example, a date 10
        // days on gives 10, even though the spring day in between lasts only 23 hours.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(berlin), day), dateWheel.getValue());
    }
}
