package com.eldaren.email.ui.writer;

import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.Locale;

/**
 * Result handed to listeners. Source 1 marks a Baidu fix and 2 a system fix. The type-only
 * constructor leaves source 0, which yields null map URLs.
 */
public class JadeLocationManager$JadeLocation {
    private JadeLocationManager$JadeLocation$Type type;
    double longitude;
    double latitude;
    String description;
    private int source;

    JadeLocationManager$JadeLocation(final JadeLocationManager$JadeLocation$Type type, final double longitude,
            final double latitude, final String discription, final int source) {
        this.type = type;
        this.longitude = longitude;
        this.latitude = latitude;
        description = discription;
        this.source = source;
    }

    JadeLocationManager$JadeLocation(final JadeLocationManager$JadeLocation$Type type) {
        this.type = type;
    }

    public JadeLocationManager$JadeLocation$Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A width or height above 640 throws. The Baidu URL takes the longitude first, the Google URL
     * the latitude first.
     */
    public String getStaticMapUrl(final int width, final int height,
            final int zoom) {
        if (width > 640 || height > 640) {
            throw new RuntimeException("width or height is too large");
        }
        // For a 400 by 300 map this gives width=400&height=300, while the Google form gives
        // size=400x300.
        if (source == 1) {
            return String
                    .format(Locale.US, "http://api.map.baidu.com/staticimage?center=%f,%f&width=%d&height=%d&zoom=%d&markers=%f,%f&markerStyles=l,A,0x0000ff",
                            longitude, latitude, width, height, zoom,
                            longitude, latitude);
        } else if (source == 2) {
            return String
                    .format(Locale.US, "http://maps.google.com/maps/api/staticmap?center=%f,%f&size=%dx%d&zoom=%d&markers=color:blue|label:A|%f,%f",
                            latitude, longitude, width, height, zoom, latitude,
                            longitude);
        } else {
            return null;
        }
    }

    public String getMarkerUrl(final int zoom) {
        // The title comes from a string resource, and the content is the Baidu location
        // description.
        if (source == 1) {
            return String
                    .format(Locale.US, "http://api.map.baidu.com/marker?location=%f,%f&zoom=%d&title=%s&content=%s&output=html&src=jademail",
                            latitude,
                            longitude,
                            zoom,
                            UIEnvironmentUtils.getResources().getString(
                                    R.string.location_iHere), description);
        } else if (source == 2) {
            // The Google link carries the point both as the query and as the map centre.
            return String.format(Locale.US,
                    "http://maps.google.com?q=%f,%f&ll=%f,%f&z=%d", latitude,
                    longitude, latitude, longitude, zoom);
        } else {
            return null;
        }
    }
}
