package com.eldaren.email.ui.writer.attachment;

import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A phone set to a language that writes decimals with a comma still gets map links with the
 * coordinates as the map service reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUrlTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void mapUrlsUseDecimalPoints() {
        Locale.setDefault(Locale.GERMANY);
        LocationProvider.LocationResult fix = new LocationProvider.LocationResult(
                LocationProvider.LocationResult.Status.SUCCEED, 2.2945, 48.8584, "Champ de Mars, Paris", 2);
        String map = fix.getStaticMapUrl(300, 300, 15);
        assertTrue(map, map.contains("center=48.858400,2.294500"));
        String marker = fix.getMarkerUrl(15);
        assertTrue(marker, marker.contains("q=48.858400,2.294500"));
    }
}
