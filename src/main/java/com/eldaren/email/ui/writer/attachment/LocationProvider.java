/*
 * Main-thread singleton that gets one location fix from two sources at once, the Baidu location
 * SDK and the Android LocationManager, and hands a single LocationResult to every waiting
 * callback. The first addCallback starts both lookups and a 15 second timeout. Each source stores
 * its own result and stops itself on success, failure or timeout, then calls notifyCallbacks. That
 * method delivers only once both baiduClient and locationManager are null. A platform fix first
 * gets its address from the Google geocode service in a background task, and it counts only after
 * that. A Baidu success wins over the platform result, and after delivery all state is reset so
 * the next addCallback starts a fresh lookup.
 */
package com.eldaren.email.ui.writer.attachment;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;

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

public class LocationProvider {
    /**
     * Created lazily by getInstance and never released.
     */
    private static LocationProvider instance;
    /**
     * A last known platform fix younger than this (30000 ms) is reused instead of requesting a new
     * one.
     */
    private static final long GPS_MAX_AGE = TimeUnit.SECONDS.toMillis(30);
    /**
     * Counted from the addCallback call that starts a lookup; when it ends, timeoutTask forces
     * delivery with whatever has arrived.
     */
    private static final long LOCATION_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    /**
     * Non-null only while the platform lookup, including its geocoding step, is still pending.
     * Together with baiduClient it tells notifyCallbacks whether it may deliver yet.
     */
    private LocationManager locationManager;
    /**
     * Non-null only while the Baidu lookup is pending. It is cleared by stopBaidu after the first
     * report, on timeout, or when the last callback is removed.
     */
    private LocationClient baiduClient;
    /**
     * Callbacks waiting for the current lookup; the list is emptied after each delivery.
     */
    private List<LocationCallback> callbacks = new ArrayList<>();
    /**
     * Baidu reports are reposted here, the platform single update is delivered on this looper, and
     * the timeout is posted here, so state changes run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A null here or in gpsResult means that source has produced nothing usable (yet).
     * notifyCallbacks prefers baiduResult.
     */
    private LocationResult baiduResult;
    private LocationResult gpsResult;
    private BDLocationListener baiduListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // Hands the report to the main looper, the thread that addCallback and removeCallback
            // require, before any shared field is touched.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleBaiduLocation(location);
                }
            });
        }
    };

    private LocationProvider() {
    }

    private void handleBaiduLocation(BDLocation location) {
        // Reports that arrive after the client was stopped are ignored. This matters because the
        // 1000 ms scan span can deliver several reports and only the first should count.
        if(baiduClient != null) {
            stopBaidu();
            switch (location.getLocType()) {
                case BDLocation.TypeGpsLocation:
                case BDLocation.TypeOffLineLocation:
                case BDLocation.TypeNetWorkLocation:
                    // A fix is accepted only when its address country code equals "0". Any other
                    // fix leaves baiduResult null, so the platform result can be used instead.
                    if (TextUtils.equals(location.getAddress().countryCode, "0")) {
                        baiduResult = new LocationResult(LocationResult.Status.SUCCEED, location.getLongitude(), location.getLatitude(), location.getLocationDescribe(), LocationResult.SOURCE_BAIDU);
                        // A Baidu success ends the platform lookup and any geocoding in flight, so
                        // the notifyCallbacks below can deliver at once.
                        stopGps();
                    } else {
                        baiduResult = null;
                    }
                    break;
                case BDLocation.TypeCriteriaException:
                    baiduResult = new LocationResult(LocationResult.Status.NO_PERMISSION);
                    break;
                default:
                    baiduResult = null;
                    break;
            }
            // Delivers only if the platform lookup has also finished; otherwise the callbacks wait
            // for it or for the timeout.
            notifyCallbacks();
        }
    }

    /**
     * Only creation is synchronized; every other member relies on being called on the main thread.
     */
    public synchronized static LocationProvider getInstance() {
        if(instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public void addCallback(LocationCallback callback) {
        checkMainThread();
        // Null and duplicate callbacks are ignored. A new lookup starts only when neither source
        // is active, so a callback added while one is pending gets that lookup's result.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
            if (baiduClient == null && locationManager == null) {
                // Scheduled before either source starts, so it covers both; notifyCallbacks and
                // removeCallback cancel it.
                handler.postDelayed(timeoutTask, LOCATION_TIMEOUT);
                baiduClient = new LocationClient(AppRuntime.getContext());
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                option.setCoorType("bd09ll");
                // Asks for repeated reports every 1000 ms; handleBaiduLocation stops the client
                // after the first one.
                option.setScanSpan(1000);
                option.setIsNeedAddress(true);
                option.setOpenGps(false);
                option.setLocationNotify(false);
                option.setIgnoreKillProcess(false);
                option.setEnableSimulateGps(false);
                // The location description becomes the result's address, and the address is needed
                // for the country code check.
                option.setIsNeedLocationDescribe(true);
                option.setIsNeedLocationPoiList(false);
                baiduClient.setLocOption(option);
                baiduClient.registerLocationListener(baiduListener);
                baiduClient.start();

                locationManager = (LocationManager) AppRuntime.getContext().getSystemService(Context.LOCATION_SERVICE);
                // Failures here mark the platform source finished. notifyCallbacks still waits,
                // because baiduClient was just started.
                if (locationManager == null) {
                    gpsResult = new LocationResult(LocationResult.Status.DISABLED);
                    notifyCallbacks();
                } else {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    criteria.setSpeedRequired(false);
                    // With enabledOnly set to true, any best provider other than network or GPS,
                    // including null, is treated as disabled.
                    String provider = locationManager.getBestProvider(criteria, true);
                    if (!LocationManager.NETWORK_PROVIDER.equals(provider)
                            && !LocationManager.GPS_PROVIDER.equals(provider)) {
                        gpsResult = new LocationResult(LocationResult.Status.DISABLED);
                        locationManager = null;
                        notifyCallbacks();
                    } else {
                        try {
                            Location lastLocation = locationManager.getLastKnownLocation(provider);
                            // Example: a fix taken 10 s ago (10000 < 30000) is used right away;
                            // one from 45 s ago triggers a single fresh update on the main looper.
                            if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < GPS_MAX_AGE) {
                                // Feeding the cached fix through the listener sends it down the
                                // same geocoding path as a live fix.
                                gpsListener.onLocationChanged(lastLocation);
                            } else {
                                locationManager.requestSingleUpdate(provider, gpsListener, handler.getLooper());
                            }
                        } catch (SecurityException sec) {
                            gpsResult = new LocationResult(LocationResult.Status.NO_PERMISSION);
                            locationManager = null;
                            notifyCallbacks();
                        }
                    }
                }
            }
        }
    }

    public void removeCallback(LocationCallback callback) {
        checkMainThread();
        // Removing a callback that is not registered changes nothing. Removing the last one stops
        // both sources, drops partial results and cancels the timeout, so a later addCallback
        // starts over.
        boolean removed = callbacks.remove(callback);
        if (removed && callbacks.isEmpty()) {
            stopBaidu();
            stopGps();
            this.baiduResult = null;
            this.gpsResult = null;
            handler.removeCallbacks(timeoutTask);
        }
    }

    private void notifyCallbacks() {
        // Both sources must be stopped before anything is delivered. Example: Baidu rejected its
        // fix (baiduResult null) and the platform lookup timed out, so every callback gets
        // TIME_OUT from gpsResult. With neither result set, callbacks get FAIL.
        if (baiduClient == null && locationManager == null) {
            LocationResult locationResult;
            if (baiduResult != null) {
                locationResult = baiduResult;
            } else if(gpsResult != null) {
                locationResult = gpsResult;
            } else {
                locationResult = new LocationResult(LocationResult.Status.FAIL);
            }
            for (LocationCallback callback : callbacks) {
                callback.onLocationResult(locationResult);
            }
            // Clearing the list and results here means the next addCallback sees no active source
            // and starts a new lookup.
            callbacks.clear();
            this.baiduResult = null;
            this.gpsResult = null;
            handler.removeCallbacks(timeoutTask);
        }
    }

    private void stopBaidu() {
        if (baiduClient != null) {
            baiduClient.unRegisterLocationListener(baiduListener);
            baiduClient.stop();
            baiduClient = null;
        }
    }

    private void stopGps() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager = null;
            // Also cancels the address lookup, so its onPostExecute never acts after the platform
            // source has been stopped.
            if (geocodeTask != null) {
                geocodeTask.cancel();
            }
        }
    }

    private BackgroundTask<LocationResult, Void, String> geocodeTask;

    /**
     * Reverse-geocodes the current gpsResult in the background. Its address is set from the first
     * formatted_address, or from an empty string when the request or parsing fails, and then the
     * platform source is finished. Until then locationManager stays set, which holds back
     * delivery.
     */
    private void geocodeCurrent() {
        geocodeTask = new BackgroundTask<LocationResult, Void, String>() {
            private HttpURLConnection connection;

            @Override
            protected String doInBackground(LocationResult[] params) {
                FormHttpRequest request = new FormHttpRequest();
                // Locale.US keeps a dot as the decimal separator in the coordinates; onMapServer
                // may move the request to the configured map server.
                request.setUrl(onMapServer(String.format(Locale.US, "http://maps.google.com/maps/api/geocode/json?latlng=%f,%f", params[0].latitude, params[0].longitude)));
                request.setMethod(FormHttpRequest.HttpMethod.GET);
                final StringBuilder result = new StringBuilder();
                request.setRequestListener(new FormHttpRequest.RequestListener() {
                    @Override
                    public boolean handleResponse(HttpURLConnection conn) {
                        // Kept so cancel() can disconnect a request that is still reading.
                        connection = conn;
                        InputStream inputStream = null;
                        try {
                            inputStream = conn.getInputStream();
                            // Checked after the stream opens so a cancelled task skips reading and
                            // parsing the body.
                            if (isCancelled()) {
                                return false;
                            }
                            String json = FormHttpRequest.readStream(inputStream, "UTF-8");
                            if(json != null) {
                                result.append(parseAddress(json));
                            }
                        } catch (IOException e) {
                            // ignored, the address stays empty
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                        }
                        return true;
                    }

                    @Override
                    public void onProgress(long l, long l2) {

                    }

                    @Override
                    public void onError(HttpResponseException e) {

                    }
                });
                // Sends the app's locale so the returned address matches the app language.
                request.addHeader("Accept-Language", AppRuntime.getLocale().toString());
                request.execute();
                return result.toString();
            }

            // Returns the first entry's formatted_address, or "" when the results array is empty
            // or the JSON is malformed.
            private String parseAddress(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray results = jsonObject.getJSONArray("results");
                    if (results.length() > 0) {
                        return results.getJSONObject(0).getString("formatted_address");
                    }
                } catch (JSONException e) {
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // A cancelled task, because Baidu won, the timeout fired or the last callback
                // left, leaves the shared state alone.
                if (!isCancelled()) {
                    // Completes the platform result with its address. Stopping the platform source
                    // then lets notifyCallbacks deliver once Baidu has also finished.
                    gpsResult.address = result;
                    stopGps();
                    notifyCallbacks();
                }
            }

            @Override
            public void cancel() {
                // Disconnecting aborts a blocked network read, so the background work ends
                // promptly.
                super.cancel();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
        geocodeTask.executeWith(true, new LocationResult[]{gpsResult});
    }

    /**
     * Handles both the reused last known fix and the live single update.
     */
    private LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // A fix arriving after the platform lookup was stopped is ignored.
            if (locationManager != null) {
                // The address stays null here; geocodeCurrent fills it in before the result can be
                // delivered.
                gpsResult = new LocationResult(LocationResult.Status.SUCCEED, location.getLongitude(), location.getLatitude(), null, LocationResult.SOURCE_GPS);
                geocodeCurrent();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than AVAILABLE ends the platform lookup with no result, leaving
            // delivery to Baidu or to FAIL.
            if (locationManager != null && status != android.location.LocationProvider.AVAILABLE) {
                stopGps();
                gpsResult = null;
                notifyCallbacks();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // The provider was switched off mid-lookup, so the source finishes as DISABLED.
            if (locationManager != null) {
                stopGps();
                gpsResult = new LocationResult(LocationResult.Status.DISABLED);
                notifyCallbacks();
            }
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Baidu is marked TIME_OUT if it is still running and the platform side has no
            // delivered success. Example: both sources are pending, so both become TIME_OUT and
            // Baidu's wins. If the platform fix had already been geocoded, baiduResult stays null
            // and the platform success is delivered.
            if (baiduClient != null && (locationManager != null || gpsResult == null
                    || gpsResult.getStatus() != LocationResult.Status.SUCCEED)) {
                baiduResult = new LocationResult(LocationResult.Status.TIME_OUT);
            }
            if (locationManager != null) {
                // A pending platform lookup, including one still geocoding, is replaced by
                // TIME_OUT and its unaddressed fix is dropped.
                gpsResult = new LocationResult(LocationResult.Status.TIME_OUT);
            }
            stopBaidu();
            stopGps();
            notifyCallbacks();
        }
    };

    /** The map service's URL on the host that the mapServer setting names, when it is set. */
    private static String onMapServer(String url) {
        String server = com.eldaren.email.context.Preferences.getInstance().getMapServer();
        // Keeps the path and query, everything from the first '/' after "//", and puts the server
        // setting in front of it. An empty or null setting leaves the URL unchanged.
        return TextUtils.isEmpty(server) ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    private void checkMainThread() {
        // The fields have no locking, so every public entry point insists on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must call on main thread");
        }
    }

    public interface LocationCallback {
        void onLocationResult(LocationResult result);
    }

    /**
     * Results built with the status-only constructor keep coordinates at 0, address null and
     * source 0, so both URL builders return null for them.
     */
    public static class LocationResult {
        public enum Status {
            SUCCEED,
            DISABLED,
            NO_PERMISSION,
            TIME_OUT,
            FAIL
        }

        private static final int SOURCE_BAIDU = 1;
        private static final int SOURCE_GPS = 2;

        private Status status;
        private String address;
        private double longitude;
        private double latitude;
        // SOURCE_BAIDU or SOURCE_GPS, selects which map service builds the urls
        private int source;

        LocationResult(Status status, double longitude, double latitude, String address, int source) {
            this.status = status;
            this.longitude = longitude;
            this.latitude = latitude;
            this.address = address;
            this.source = source;
        }

        LocationResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return this.status;
        }

        public String getAddress() {
            return this.address;
        }

        public String getMarkerUrl(int zoom) {
            if (this.source == SOURCE_BAIDU) {
                // The Baidu marker takes latitude then longitude, with the localized title and the
                // address URL-encoded.
                return String.format(Locale.US, "http://api.map.baidu.com/marker?location=%f,%f&zoom=%d&title=%s&content=%s&output=html&src=sample_app",
                        latitude, longitude, zoom, Uri.encode(AppRuntime.getResources().getString(R.string.location_my_location)), Uri.encode(address));
            } else if (this.source == SOURCE_GPS) {
                // The Google link puts the same latitude,longitude pair in both q and ll.
                return String.format(Locale.US, "http://maps.google.com?q=%f,%f&ll=%f,%f&z=%d", latitude, longitude, latitude, longitude, zoom);
            }

            return null;
        }

        public String getStaticMapUrl(int width,int height,int zoom) {
            // Sizes above 640 are rejected before the source is checked, so even a failed result
            // throws here.
            if(width > 640 || height > 640) {
                throw new RuntimeException("width or height is too large");
            }
            if (this.source == SOURCE_BAIDU) {
                // The Baidu static map takes longitude first, while the Google one below takes
                // latitude first; both are routed through onMapServer.
                return onMapServer(String.format(Locale.US, "http://api.map.baidu.com/staticimage?center=%f,%f&width=%d&height=%d&zoom=%d&markers=%f,%f&markerStyles=l,A,0x0000ff",
                        longitude, latitude,
                        width, height,
                        zoom,
                        longitude, latitude));
            } else if (this.source == SOURCE_GPS) {
                return onMapServer(String.format(Locale.US, "http://maps.google.com/maps/api/staticmap?center=%f,%f&size=%dx%d&zoom=%d&markers=color:blue|label:A|%f,%f",
                        latitude, longitude,
                        width, height,
                        zoom,
                        latitude, longitude
                        ));
            }
            return null;
        }
    }
}
