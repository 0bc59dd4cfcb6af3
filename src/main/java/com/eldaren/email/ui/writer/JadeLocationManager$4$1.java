package com.eldaren.email.ui.writer;

import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Reads the geocoding response into the shared builder, whose content the task returns as the
 * address.
 */
class JadeLocationManager$4$1 implements JadeHttpRequest.HttpResponseHandler {
    final JadeLocationManager$4 outer;
    final StringBuilder builder;

    JadeLocationManager$4$1(final JadeLocationManager$4 task,
            final StringBuilder builder) {
        outer = task;
        this.builder = builder;
    }

    @Override
    public boolean onResponse(final HttpURLConnection c) {
        outer.connection = c;
        InputStream stream = null;
        try {
            stream = c.getInputStream();
            // Checked after connecting, so a cancelled task skips reading the body.
            if (outer.isCancelled()) {
                return false;
            }
            final String json = JadeHttpRequest.readStreamAsString(stream,
                    "UTF-8");
            // If reading or parsing fails, the builder stays empty and the description becomes an
            // empty string.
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
