package com.eldaren.email.ui.writer;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main-thread singleton that runs a Baidu LocationClient and the platform LocationManager side by
 * side and hands one result to every waiting listener. A non-null baiduClient or
 * systemLocationManager means that source is still pending.
 */
public class JadeLocationManager {
    private List<JadeLocationListener> listeners = new ArrayList<JadeLocationListener>();
    LocationClient baiduClient;
    LocationManager systemLocationManager;
    JadeLocationManager$JadeLocation baiduLocation;
    JadeLocationManager$JadeLocation systemLocation;
    /**
     * Callbacks, the timeout and the geocoding result all run on this main-looper handler, so the
     * fields need no locking.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private BDLocationListener baiduListener = new JadeLocationManager$1(this);

    private LocationListener systemListener = new JadeLocationManager$2(this);

    private Runnable timeoutRunnable = new JadeLocationManager$3(this);

    private JadeLocationManager() {
    }

    /**
     * Stops the Baidu client after its first callback, whatever the outcome. A kept fix also stops
     * the system source, so the Baidu result wins. The callback is ignored if the client was
     * already stopped, for example by the timeout.
     */
    void handleBaiduLocation(BDLocation location) {
        if (baiduClient != null) {
            stopBaiduClient();
            // Baidu location result codes
            switch (location.getLocType()) {
            case 61:
            case 66:
            case 161:
                // A result is kept only when its address country code equals "0". Otherwise
                // baiduLocation stays null, so the system result or FAIL is used.
                if (TextUtils.equals(location.getAddress().countryCode, "0")) {
                    baiduLocation = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.SUCCEED,
                            location.getLongitude(), location.getLatitude(), location.getLocationDescribe(), 1);
                    stopSystemLocation();
                } else {
                    baiduLocation = null;
                }
                break;
            // Code 62 is reported as NO_PERMISSION rather than as a plain failure.
            case 62:
                baiduLocation = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.NO_PERMISSION);
                break;
            default:
                baiduLocation = null;
                break;
            }
            notifyListeners();
        }

    }

    private static JadeLocationManager instance;

    /**
     * A cached fix younger than 30,000 ms is used directly instead of requesting a new one.
     */
    private static final long maxLastKnownAgeMs = TimeUnit.SECONDS.toMillis(30);
    /**
     * Both sources share 15,000 ms before the timeout runnable reports TIME_OUT.
     */
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(15);

    public static synchronized JadeLocationManager getInstance() {
        if (instance == null) {
            instance = new JadeLocationManager();
        }
        return instance;
    }

    /**
     * Null or already-registered listeners are ignored. Later callers join the request already in
     * flight, and only the first caller starts both sources and the timeout.
     */
    public void requestLocation(JadeLocationListener listener) {
        checkMainThread();
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(listener);
        if (baiduClient == null && systemLocationManager == null) {
            mainHandler.postDelayed(timeoutRunnable, timeoutMs);
            baiduClient = new LocationClient(UIEnvironmentUtils.getContext());
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            option.setOpenGps(false);
            option.setLocationNotify(false);
            option.setIgnoreKillProcess(false);
            option.setEnableSimulateGps(false);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(false);
            baiduClient.setLocOption(option);
            baiduClient.registerLocationListener(baiduListener);
            baiduClient.start();

            systemLocationManager = (LocationManager) UIEnvironmentUtils.getContext().getSystemService(
                    Context.LOCATION_SERVICE);
            if (systemLocationManager == null) {
                systemLocation = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.DISABLED);
                notifyListeners();
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setSpeedRequired(false);
                // Only the network or GPS provider counts. Anything else, including null when no
                // provider is enabled, marks the system source DISABLED.
                String provider = systemLocationManager.getBestProvider(criteria, true);
                if (!LocationManager.NETWORK_PROVIDER.equals(provider)
                        && !LocationManager.GPS_PROVIDER.equals(provider)) {
                    systemLocation = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.DISABLED);
                    systemLocationManager = null;
                    notifyListeners();
                    return;
                } else {
                    try {
                        Location location = systemLocationManager.getLastKnownLocation(provider);
                        // A fix taken 45 s ago is 45,000 ms old, which is at least 30,000, so one
                        // fresh update is requested on the main looper.
                        if (location == null
                                || (System.currentTimeMillis() - location.getTime() >= maxLastKnownAgeMs)) {
                            systemLocationManager.requestSingleUpdate(provider, systemListener, mainHandler.getLooper());
                        } else {
                            // Passing the cached fix through the listener reuses its geocoding
                            // path.
                            systemListener.onLocationChanged(location);
                        }
                    } catch (SecurityException ex) {
                        systemLocation = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.NO_PERMISSION);
                        systemLocationManager = null;
                        notifyListeners();
                    }
                }
            }
        }
    }

    /**
     * Removing the last listener stops both sources and the timeout, so nothing is delivered
     * afterwards.
     */
    public void removeListener(JadeLocationListener listener) {
        checkMainThread();
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                stopBaiduClient();
                stopSystemLocation();
                baiduLocation = null;
                systemLocation = null;
                mainHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    /**
     * Delivers only after both sources have finished, preferring the Baidu result, then the system
     * result, then FAIL. The listener list is cleared, so each request is answered once.
     */
    final void notifyListeners() {
        if (baiduClient == null && systemLocationManager == null) {
            JadeLocationManager$JadeLocation location = null;
            if (baiduLocation != null) {
                location = baiduLocation;
            } else if (systemLocation != null) {
                location = systemLocation;
            } else {
                location = new JadeLocationManager$JadeLocation(JadeLocationManager$JadeLocation$Type.FAIL);
            }
            List<JadeLocationListener> pending = new ArrayList<JadeLocationListener>(listeners);
            listeners.clear();
            baiduLocation = null;
            systemLocation = null;
            mainHandler.removeCallbacks(timeoutRunnable);
            for (JadeLocationListener listener : pending) {
                listener.onLocationResolved(location);
            }
        }
    }

    final void stopBaiduClient() {
        if (baiduClient != null) {
            baiduClient.unRegisterLocationListener(baiduListener);
            baiduClient.stop();
            baiduClient = null;
        }
    }

    /**
     * Also cancels any geocoding task, so a late address lookup cannot deliver after the source
     * was stopped.
     */
    final void stopSystemLocation() {
        if (systemLocationManager != null) {
            systemLocationManager.removeUpdates(systemListener);
            systemLocationManager = null;
            if (geocodeTask != null) {
                geocodeTask.cancel();
            }
        }
    }

    final void startGeocoding() {
        geocodeTask = new JadeLocationManager$4(this);

        geocodeTask.executeOnExecutor(true, new JadeLocationManager$JadeLocation[]{systemLocation});
    }

    private JAsyncTask<JadeLocationManager$JadeLocation, Void, String> geocodeTask;

    /**
     * All state is unsynchronized, so the public entry points enforce the main thread.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must call on main thread");
        }
    }

    /**
     * Called once, from notifyListeners on the main thread, after which the listener is dropped.
     */
    public interface JadeLocationListener {
        public void onLocationResolved(JadeLocationManager$JadeLocation location);
    }
}
