// Stand-in for the Baidu location SDK (com.baidu.location), which no Maven registry serves.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes fixes from the platform's LocationManager instead of Baidu's servers: the newest last
 * known location of the allowed providers (network, and GPS when the option opens it), with the
 * address from the platform Geocoder when one is present. Results go to the listeners on the main
 * thread, once or every scan span.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fixTask = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliver(makeFix());
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(fixTask);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fixTask);
    }

    private void deliver(BDLocation location) {
        List<BDLocationListener> copy;
        synchronized (this) {
            copy = new ArrayList<BDLocationListener>(listeners);
        }
        for (BDLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation makeFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String bestProvider = null;
        boolean denied = false;
        if (manager != null) {
            List<String> providers = new ArrayList<String>();
            providers.add(LocationManager.NETWORK_PROVIDER);
            if (option.openGps) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            for (String provider : providers) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    location = null;
                    denied = true;
                } catch (IllegalArgumentException e) {
                    location = null;
                }
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                    bestProvider = provider;
                }
            }
        }
        if (best == null) {
            // no permission to read a provider, else no fix: the service could not locate the phone
            return new BDLocation(denied ? BDLocation.TypeCriteriaException : BDLocation.TypeServerError, 0, 0, new Address(null, null), null);
        }
        String countryCode = null;
        String addressLine = null;
        if ((option.needAddress || option.needLocationDescribe) && Geocoder.isPresent()) {
            try {
                List<android.location.Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    android.location.Address a = found.get(0);
                    countryCode = "CN".equalsIgnoreCase(a.getCountryCode()) ? "0" : a.getCountryCode();
                    addressLine = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getLocality();
                }
            } catch (Exception e) {
                countryCode = null;
            }
        }
        int type = LocationManager.GPS_PROVIDER.equals(bestProvider)
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        // The coordinates are the platform's values as they stand, and coorType is never read,
        // unlike the Baidu SDK, which returns coordinates in the system the option names.
        return new BDLocation(type, best.getLatitude(), best.getLongitude(),
                new Address(countryCode, option.needAddress ? addressLine : null),
                option.needLocationDescribe ? addressLine : null);
    }
}
