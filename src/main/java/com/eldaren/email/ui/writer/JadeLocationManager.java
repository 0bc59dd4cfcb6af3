/*
 * Resolves one coarse location for any number of waiting listeners by running two sources side by
 * side: the Baidu location client and the platform LocationManager, with one 15-second timeout
 * covering both. Each side marks itself finished by nulling its field (baiduClient or
 * systemLocationManager), and notifyListeners delivers only once both are null. It prefers the
 * Baidu result, then the system result, then a FAIL result. A system fix is not final until
 * GeocodeTask has fetched an address for it; the task's onPostExecute then ends the system side.
 * The public methods throw unless called on the main looper, and the Baidu callbacks, the system
 * updates and the timeout are all run there.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JadeLocationManager {
    /**
     * Callers waiting for the current request. An entry here means the caller still expects
     * exactly one onLocationResolved.
     */
    private List<JadeLocationListener> listeners = new ArrayList<JadeLocationListener>();
    /**
     * Non-null only while the Baidu side is still running; stopBaiduClient nulls it. Together with
     * systemLocationManager, it is the in-flight marker that requestLocation and notifyListeners
     * test.
     */
    LocationClient baiduClient;
    /**
     * Non-null only while the system side, including its geocoding, is still pending. It is nulled
     * by stopSystemLocation and by every failure path.
     */
    LocationManager systemLocationManager;
    /**
     * Per-side results kept until delivery; null means that side produced nothing usable.
     */
    JadeLocation baiduLocation;
    JadeLocation systemLocation;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The listener objects are created once and reused, so unRegisterLocationListener and
     * removeUpdates receive the same instances that were registered.
     */
    private BDLocationListener baiduListener = new BaiduListener(this);

    private LocationListener systemListener = new SystemLocationListener(this);

    private Runnable timeoutRunnable = new TimeoutRunnable(this);

    private JadeLocationManager() {
    }

    /**
     * Runs on the main thread through BaiduResultRunnable. The null check drops results that
     * arrive after the side was stopped, and stopping first means only the first result is used,
     * even though the client scans every 1000 ms.
     */
    void handleBaiduLocation(BDLocation location) {
        if (baiduClient != null) {
            stopBaiduClient();
            // Baidu location result codes
            switch (location.getLocType()) {
            case 61:
            case 66:
            case 161:
                // A fix is kept only when the address country code equals "0". In that case the
                // system side is stopped too, because notifyListeners would prefer the Baidu
                // result anyway. Otherwise baiduLocation stays null so the system result can win.
                if (TextUtils.equals(location.getAddress().countryCode, "0")) {
                    // Source 1 selects the Baidu URL formats in getStaticMapUrl and getMarkerUrl.
                    baiduLocation = new JadeLocation(JadeLocation.Type.SUCCEED,
                            location.getLongitude(), location.getLatitude(), location.getLocationDescribe(), 1);
                    stopSystemLocation();
                } else {
                    baiduLocation = null;
                }
                break;
            // Code 62 becomes a NO_PERMISSION result; any code not listed leaves no Baidu result.
            case 62:
                baiduLocation = new JadeLocation(JadeLocation.Type.NO_PERMISSION);
                break;
            default:
                baiduLocation = null;
                break;
            }
            // This delivers only if the system side has already finished; otherwise the result
            // waits in baiduLocation.
            notifyListeners();
        }

    }

    private static JadeLocationManager instance;

    /**
     * A cached platform fix younger than 30000 ms is reused instead of asking for a new one.
     */
    private static final long maxLastKnownAgeMs = TimeUnit.SECONDS.toMillis(30);
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(15);

    /**
     * Lazy singleton; only creation is synchronized, and all other state relies on main-thread
     * use.
     */
    public static synchronized JadeLocationManager getInstance() {
        if (instance == null) {
            instance = new JadeLocationManager();
        }
        return instance;
    }

    /**
     * A null or already-registered listener is ignored. A listener added while a request is in
     * flight joins it and gets the same result without starting new sources.
     */
    public void requestLocation(JadeLocationListener listener) {
        checkMainThread();
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(listener);
        if (baiduClient == null && systemLocationManager == null) {
            // The timeout is posted before either source starts, so it bounds both.
            mainHandler.postDelayed(timeoutRunnable, timeoutMs);
            baiduClient = new LocationClient(UIEnvironmentUtils.getContext());
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            // bd09ll coordinates are stored with source 1 and fed to the Baidu URL formats.
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            // The address is needed for the country-code check in handleBaiduLocation, and the
            // location description becomes the result's description.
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
            // With no system service, only the DISABLED result is recorded here, because
            // baiduClient was just started and notifyListeners waits for it.
            if (systemLocationManager == null) {
                systemLocation = new JadeLocation(JadeLocation.Type.DISABLED);
                notifyListeners();
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setSpeedRequired(false);
                String provider = systemLocationManager.getBestProvider(criteria, true);
                // Only a network or GPS provider is accepted; a null provider or any other one
                // counts as DISABLED.
                if (!LocationManager.NETWORK_PROVIDER.equals(provider)
                        && !LocationManager.GPS_PROVIDER.equals(provider)) {
                    systemLocation = new JadeLocation(JadeLocation.Type.DISABLED);
                    systemLocationManager = null;
                    notifyListeners();
                    return;
                } else {
                    try {
                        Location location = systemLocationManager.getLastKnownLocation(provider);
                        // For example, a fix taken 45 s ago gives 45000 >= 30000, so one fresh
                        // update is requested on the main looper. A 10-second-old fix goes
                        // straight to onLocationChanged, which starts geocoding.
                        if (location == null
                                || (System.currentTimeMillis() - location.getTime() >= maxLastKnownAgeMs)) {
                            systemLocationManager.requestSingleUpdate(provider, systemListener, mainHandler.getLooper());
                        } else {
                            systemListener.onLocationChanged(location);
                        }
                    } catch (SecurityException ex) {
                        systemLocation = new JadeLocation(JadeLocation.Type.NO_PERMISSION);
                        systemLocationManager = null;
                        notifyListeners();
                    }
                }
            }
        }
    }

    /**
     * Unknown listeners are ignored. Only removing the last listener tears down both sources and
     * the timeout, discarding pending results without notifying anyone.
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
     * Called from every completion path, but it does nothing until both sides are finished. For
     * example, if Baidu timed out while the system side succeeded, the Baidu TIME_OUT is
     * delivered, since any non-null baiduLocation wins whatever its type.
     */
    final void notifyListeners() {
        if (baiduClient == null && systemLocationManager == null) {
            JadeLocation location = null;
            if (baiduLocation != null) {
                location = baiduLocation;
            } else if (systemLocation != null) {
                location = systemLocation;
            } else {
                location = new JadeLocation(JadeLocation.Type.FAIL);
            }
            // The list and results are copied and cleared before calling out, so a listener may
            // call requestLocation or removeListener from its callback. A new request then starts
            // from fresh state.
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

    /**
     * Safe to call repeatedly; the null check makes later calls no-ops.
     */
    final void stopBaiduClient() {
        if (baiduClient != null) {
            baiduClient.unRegisterLocationListener(baiduListener);
            baiduClient.stop();
            baiduClient = null;
        }
    }

    /**
     * Also cancels any running geocode task, so that its onPostExecute sees isCancelled and leaves
     * the manager state alone.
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

    /**
     * The task receives the current systemLocation. Its result is written into
     * manager.systemLocation.description when it finishes.
     */
    final void startGeocoding() {
        geocodeTask = new GeocodeTask(this);

        geocodeTask.executeOnExecutor(true, new JadeLocation[]{systemLocation});
    }

    private JAsyncTask<JadeLocation, Void, String> geocodeTask;

    /**
     * Throws RuntimeException when called off the main looper.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must call on main thread");
        }
    }

    public interface JadeLocationListener {
        public void onLocationResolved(JadeLocation location);
    }

    /**
     * Result value handed to listeners. Type is always set; coordinates and source are set only by
     * the five-argument constructor. Status-only results keep source 0, so both URL builders
     * return null for them.
     */
    public static class JadeLocation {
        private JadeLocation.Type type;
        double longitude;
        double latitude;
        String description;
        private int source;

        JadeLocation(final JadeLocation.Type type, final double longitude,
                final double latitude, final String discription, final int source) {
            this.type = type;
            this.longitude = longitude;
            this.latitude = latitude;
            description = discription;
            this.source = source;
        }

        JadeLocation(final JadeLocation.Type type) {
            this.type = type;
        }

        public JadeLocation.Type getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Either dimension above 640 throws; for example, width 800 fails. Source 1 puts longitude
         * first in the Baidu format and source 2 puts latitude first in the Google one.
         */
        public String getStaticMapUrl(final int width, final int height,
                final int zoom) {
            if (width > 640 || height > 640) {
                throw new RuntimeException("width or height is too large");
            }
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

        /**
         * Source 1 builds a Baidu marker page with a localized title string and the description;
         * source 2 builds a Google maps query, and any other source returns null.
         */
        public String getMarkerUrl(final int zoom) {
            if (source == 1) {
                return String
                        .format(Locale.US, "http://api.map.baidu.com/marker?location=%f,%f&zoom=%d&title=%s&content=%s&output=html&src=jademail",
                                latitude,
                                longitude,
                                zoom,
                                UIEnvironmentUtils.getResources().getString(
                                        R.string.location_iHere), description);
            } else if (source == 2) {
                return String.format(Locale.US,
                        "http://maps.google.com?q=%f,%f&ll=%f,%f&z=%d", latitude,
                        longitude, latitude, longitude, zoom);
            } else {
                return null;
            }
        }

        public enum Type {
            SUCCEED, DISABLED, NO_PERMISSION, TIME_OUT, FAIL
        }
    }

    static class BaiduListener implements BDLocationListener {
        final JadeLocationManager manager;

        BaiduListener(final JadeLocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // The Baidu callback is re-posted to the main looper so all state changes happen on
            // one thread.
            manager.mainHandler.post(new BaiduResultRunnable(this, location));
        }

        static class BaiduResultRunnable implements Runnable {
            final BaiduListener outer;
            final BDLocation location;

            BaiduResultRunnable(final BaiduListener listener,
                    final BDLocation location) {
                outer = listener;
                this.location = location;
            }

            @Override
            public void run() {
                outer.manager.handleBaiduLocation(location);
            }
        }
    }

    static class SystemLocationListener implements LocationListener {
        final JadeLocationManager manager;

        SystemLocationListener(final JadeLocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Each callback checks systemLocationManager so that events arriving after the system
            // side was stopped are ignored.
            if (SystemLocationListener.this.manager.systemLocationManager != null) {
                // The fix starts with a null description and source 2; the side stays open until
                // geocoding fills in the address.
                SystemLocationListener.this.manager.systemLocation = new JadeLocation(
                        JadeLocation.Type.SUCCEED,
                        location.getLongitude(), location.getLatitude(),
                        null, 2);
                SystemLocationListener.this.manager.startGeocoding();
            }
        }

        @Override
        public void onStatusChanged(final String s, final int status,
                final Bundle bundle) {
            // Any status other than AVAILABLE ends the system side with no result, so the Baidu
            // result or FAIL is delivered.
            if (SystemLocationListener.this.manager.systemLocationManager != null
                    && status != LocationProvider.AVAILABLE) {
                manager.stopSystemLocation();
                SystemLocationListener.this.manager.systemLocation = null;
                SystemLocationListener.this.manager.notifyListeners();
            }
        }

        @Override
        public void onProviderEnabled(final String s) {
        }

        @Override
        public void onProviderDisabled(final String s) {
            // A provider turned off mid-request ends the system side as DISABLED.
            if (SystemLocationListener.this.manager.systemLocationManager != null) {
                SystemLocationListener.this.manager.stopSystemLocation();
                SystemLocationListener.this.manager.systemLocation = new JadeLocation(
                        JadeLocation.Type.DISABLED);
                SystemLocationListener.this.manager.notifyListeners();
            }
        }
    }

    static class TimeoutRunnable implements Runnable {
        final JadeLocationManager manager;

        TimeoutRunnable(final JadeLocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Only sides still running are marked TIME_OUT, and finished sides keep their results.
            // Because both sides are then stopped, notifyListeners always delivers here.
            if (TimeoutRunnable.this.manager.baiduClient != null) {
                TimeoutRunnable.this.manager.baiduLocation = new JadeLocation(
                        JadeLocation.Type.TIME_OUT);
            }
            if (TimeoutRunnable.this.manager.systemLocationManager != null) {
                TimeoutRunnable.this.manager.systemLocation = new JadeLocation(
                        JadeLocation.Type.TIME_OUT);
            }
            TimeoutRunnable.this.manager.stopBaiduClient();
            TimeoutRunnable.this.manager.stopSystemLocation();
            TimeoutRunnable.this.manager.notifyListeners();
        }
    }

    static class GeocodeTask extends JAsyncTask<JadeLocation, Void, String> {
        final JadeLocationManager manager;

        GeocodeTask(final JadeLocationManager manager) {
            this.manager = manager;
        }

        @Override
        protected String doInBackground(final JadeLocation... params) {
            final JadeHttpRequest httpRequest = new JadeHttpRequest();
            // Reverse-geocodes the fix through the Google geocode JSON endpoint, asking for the
            // app locale's language.
            httpRequest.setUrl(String.format(Locale.US,
                    "https://maps.google.com/maps/api/geocode/json?latlng=%f,%f",
                    params[0].latitude, params[0].longitude));
            httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
            final StringBuilder builder = new StringBuilder();
            httpRequest.setResponseHandler(new GeocodeResponseHandler(this, builder));
            httpRequest.addHeader("Accept-Language", UIEnvironmentUtils
                    .getLocale().toString());
            httpRequest.execute();
            // Returns "" when the request or parsing fails, since the builder is then never
            // appended.
            return builder.toString();
        }

        /**
         * Returns the first result's formatted_address. Empty results, a missing key or malformed
         * JSON give ""; for example, {"results":[]} yields "".
         */
        String parseFormattedAddress(final String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final JSONArray results = jsonObject.getJSONArray("results");
                if (results.length() > 0) {
                    return results.getJSONObject(0).getString("formatted_address");
                }
            } catch (final JSONException e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            // A cancelled task changes nothing. Otherwise the description, possibly "", is stored
            // and the system side is ended so delivery can happen.
            if (!isCancelled()) {
                GeocodeTask.this.manager.systemLocation.description = result;
                GeocodeTask.this.manager.stopSystemLocation();
                GeocodeTask.this.manager.notifyListeners();
            }
        }

        /**
         * Set by the response handler so that cancel can disconnect a request in flight.
         */
        volatile HttpURLConnection connection;

        @Override
        public void cancel() {
            // Disconnecting makes a blocking read fail with IOException, which onResponse
            // swallows.
            super.cancel();
            final HttpURLConnection current = this.connection;
            if (current != null) {
                current.disconnect();
            }
        }

        static class GeocodeResponseHandler implements JadeHttpRequest.HttpResponseHandler {
            final GeocodeTask outer;
            final StringBuilder builder;

            GeocodeResponseHandler(final GeocodeTask task,
                    final StringBuilder builder) {
                outer = task;
                this.builder = builder;
            }

            @Override
            public boolean onResponse(final HttpURLConnection c) {
                // The connection is stored before reading so that cancel can interrupt it.
                outer.connection = c;
                InputStream stream = null;
                try {
                    stream = c.getInputStream();
                    // Checked after the stream opens, so a task cancelled meanwhile skips reading;
                    // the finally block still closes the stream.
                    if (outer.isCancelled()) {
                        return false;
                    }
                    final String json = JadeHttpRequest.readStreamAsString(stream,
                            "UTF-8");
                    if (json != null) {
                        builder.append(outer.parseFormattedAddress(json));
                    }
                } catch (final IOException e) {
                } finally {
                    IOUtils.closeQuietly(stream);
                }
                return true;
            }

            @Override
            public void onProgress(final long progress, final long total) {
            }

            @Override
            public void onError(final HttpRequestException exception) {
            }
        }
    }
}
