package com.eldaren.email.ui.writer;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Listener for the platform provider. Every callback is ignored once systemLocationManager is
 * null, that is, after the source was stopped or timed out.
 */
class JadeLocationManager$2 implements LocationListener {
    final JadeLocationManager manager;

    JadeLocationManager$2(final JadeLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (JadeLocationManager$2.this.manager.systemLocationManager != null) {
            JadeLocationManager$2.this.manager.systemLocation = new JadeLocationManager$JadeLocation(
                    JadeLocationManager$JadeLocation$Type.SUCCEED,
                    location.getLongitude(), location.getLatitude(),
                    null, 2);
            JadeLocationManager$2.this.manager.startGeocoding();
        }
    }

    @Override
    public void onStatusChanged(final String s, final int status,
            final Bundle bundle) {
        if (JadeLocationManager$2.this.manager.systemLocationManager != null
                && status != LocationProvider.AVAILABLE) {
            manager.stopSystemLocation();
            JadeLocationManager$2.this.manager.systemLocation = null;
            JadeLocationManager$2.this.manager.notifyListeners();
        }
    }

    @Override
    public void onProviderEnabled(final String s) {
    }

    @Override
    public void onProviderDisabled(final String s) {
        if (JadeLocationManager$2.this.manager.systemLocationManager != null) {
            JadeLocationManager$2.this.manager.stopSystemLocation();
            JadeLocationManager$2.this.manager.systemLocation = new JadeLocationManager$JadeLocation(
                    JadeLocationManager$JadeLocation$Type.DISABLED);
            JadeLocationManager$2.this.manager.notifyListeners();
        }
    }
}
