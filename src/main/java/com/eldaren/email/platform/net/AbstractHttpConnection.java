/*
 * Wraps a java.net.HttpURLConnection behind the HttpConnection interface, so callers can set up
 * requests, read headers and status, and stream bodies without using the platform class directly.
 * The constructor creates the connection object, without any network traffic yet, and applies both
 * timeouts. Every other method forwards to that one shared connection field. The constructor and
 * both stream accessors rethrow any failure unchanged through sneakyThrow, so checked I/O errors
 * escape even where the interface declares none. Subclasses supply setSslSocketFactory, the one
 * interface method left unimplemented here.
 */
package com.eldaren.email.platform.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public abstract class AbstractHttpConnection implements HttpConnection {
    /**
     * Shared with subclasses, which downcast it, for example to HttpsURLConnection, to apply TLS
     * settings.
     */
    protected HttpURLConnection connection;

    public AbstractHttpConnection(String urlStr, int connectionTimeout, int readTimeout)
            throws MalformedURLException {
        try {
            URL url = new URL(urlStr);
            // For a URL scheme whose handler does not return an HttpURLConnection, this cast
            // fails, and the catch below rethrows that ClassCastException as it is.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
        } catch (Throwable e) {
            // A bad URL reaches the caller as the original MalformedURLException, and an
            // IOException from openConnection passes through unwrapped even though it is not
            // declared.
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public String getHeaderField(String key) {
        return connection.getHeaderField(key);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }
    
    @Override
    public void setRequestProperty(String field, String newValue) {
        connection.setRequestProperty(field, newValue);
    }
    
    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }
    
    @Override
    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }
    
    @Override
    public String getUrl() {
        return connection.getURL().toString();
    }

    @Override
    public String getHost() {
        return connection.getURL().getHost();
    }
    
    @Override
    public void setDoOutput(boolean newValue) {
        connection.setDoOutput(newValue);
    }
    
    @Override
    public void disconnect() {
        connection.disconnect();
    }
    
    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
    
    @Override
    public String readErrorStream() throws IOException {
        // Returns null when the connection offers no error body. Otherwise it returns the whole
        // body decoded as UTF-8, and the finally block closes the stream even if decoding fails.
        String errorContent = null;
        InputStream errorIn = connection.getErrorStream();
        if (errorIn != null) {
            try {
                errorContent = IOUtils.toString(errorIn, "UTF-8");
            } finally {
                errorIn.close();
            }
        }
        return errorContent;
    }
    
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Must be called before the output stream is opened; the body written must then be exactly
        // contentLength bytes.
        connection.setFixedLengthStreamingMode(contentLength);
    }
    
    @Override
    public OutputStream getOutputStream() {
        try {
            // Opening the stream may send the request; any IOException is rethrown unwrapped
            // despite the undeclared signature.
            return connection.getOutputStream();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public InputStream getInputStream() {
        try {
            // For an HTTP error status, HttpURLConnection throws here, and the caller receives
            // that IOException unwrapped; readErrorStream then returns the error body.
            return connection.getInputStream();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
