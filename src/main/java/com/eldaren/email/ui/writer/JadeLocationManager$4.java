package com.eldaren.email.ui.writer;

import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse-geocodes the system fix with the Google geocoding web service in the background. The
 * result is applied on the main thread in onPostExecute.
 */
class JadeLocationManager$4 extends JAsyncTask<JadeLocationManager$JadeLocation, Void, String> {
    final JadeLocationManager manager;

    JadeLocationManager$4(final JadeLocationManager manager) {
        this.manager = manager;
    }

    @Override
    protected String doInBackground(final JadeLocationManager$JadeLocation... params) {
        final JadeHttpRequest httpRequest = new JadeHttpRequest();
        // Locale.US keeps a decimal point in the coordinates whatever the device locale. latlng
        // takes the latitude first.
        httpRequest.setUrl(String.format(Locale.US,
                "https://maps.google.com/maps/api/geocode/json?latlng=%f,%f",
                params[0].latitude, params[0].longitude));
        httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
        final StringBuilder builder = new StringBuilder();
        httpRequest.setResponseHandler(new JadeLocationManager$4$1(this, builder));
        // Requests the address in the UI locale.
        httpRequest.addHeader("Accept-Language", UIEnvironmentUtils
                .getLocale().toString());
        httpRequest.execute();
        return builder.toString();
    }

    /**
     * Returns the first result's formatted_address, or "" when there are no results or the JSON is
     * malformed.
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
        // A cancelled task must not touch state, because its source was already stopped.
        if (!isCancelled()) {
            JadeLocationManager$4.this.manager.systemLocation.description = result;
            JadeLocationManager$4.this.manager.stopSystemLocation();
            JadeLocationManager$4.this.manager.notifyListeners();
        }
    }

    /**
     * Set by the response handler so that cancel can disconnect a request in flight.
     */
    volatile HttpURLConnection connection;

    @Override
    public void cancel() {
        super.cancel();
        final HttpURLConnection current = this.connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
