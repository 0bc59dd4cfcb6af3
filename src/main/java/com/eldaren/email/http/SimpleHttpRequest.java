/*
 * Sends one HTTP request whose body, for any method other than GET, is a single string sent as
 * application/atom+xml. execute appends the query parameters to url, opens the connection through
 * the optional proxy, and sets timeouts, method and headers. It then writes the body and hands the
 * connection to the ResponseHandler on a 2xx status, or an HttpErrorException otherwise. Errors
 * are caught and logged, success records the outcome, and the connection is disconnected at the
 * end.
 */
package com.eldaren.email.http;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class SimpleHttpRequest {
    protected String url = "";
    protected HttpMethod method = HttpMethod.GET;
    protected int connectTimeout = 5000;
    protected int readTimeout = 10000;
    protected int maxAttempts = -1;
    protected String charset = "UTF-8";
    protected BodyEncoding bodyEncoding = BodyEncoding.FORM_DATA;
    protected Proxy proxy;
    /**
     * Encoded into url's query string at the start of execute.
     */
    protected Map<String, String> queryParams = new HashMap<String, String>(4);
    protected Map<String, String> headers = new HashMap<String, String>(4);

    protected HttpURLConnection connection;
    protected ResponseHandler listener;
    protected Exception exception;
    protected Map<String, Object> extras = new HashMap<String, Object>(4);
    /**
     * Needed for every non-GET execute; a null body makes writeBody throw, and execute logs that
     * as a failure.
     */
    private String body;
    protected boolean success = false;

    public void setBody(final String body) {
        this.body = body;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Stores the caller's map itself; a null map means no query string is added.
     */
    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public SimpleHttpRequest addHeader(final String key, final String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * InetSocketAddress tries to resolve the host right away, and a port outside 0 to 65535 throws
     * IllegalArgumentException here rather than inside execute.
     */
    public void setProxy(final String host, final int port) {
        this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    /**
     * Milliseconds; 0 means no timeout for HttpURLConnection.
     */
    public void setConnectTimeout(final int timeout) {
        this.connectTimeout = timeout;
    }

    public void setListener(final ResponseHandler listener) {
        this.listener = listener;
    }

    public void setReadTimeout(final int timeout) {
        this.readTimeout = timeout;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public boolean isGet() {
        return method.equals(HttpMethod.GET);
    }

    /**
     * Runs synchronously and throws nothing; the outcome is left in success and, for most
     * failures, in exception.
     */
    public void execute() {
        try {
            appendQueryParams();
            final URL requestUrl = new URL(url);
            if (proxy != null) {
                connection = (HttpURLConnection) requestUrl
                        .openConnection(proxy);
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }

            // Timeouts, method and headers must be set before writeBody and getResponseCode,
            // because HttpURLConnection rejects them after connecting.
            configureConnection();
            applyHeaders();

            if (!isGet()) {
                writeBody();
            }

            final int statusCode = connection.getResponseCode();
            // Only 200 through 299 reach handleResponse, whose return value becomes success.
            if (statusCode >= 200 && statusCode < 300) {
                if (listener != null) {
                    success = listener.handleResponse(connection);
                } else {
                    success = true;
                }
            } else {
                success = false;
                // The stream may be null and is closed right after onError, so the handler has to
                // read it within that call.
                InputStream errorStream = connection.getErrorStream();
                HttpErrorException exception = new HttpErrorException();
                exception.statusCode = statusCode;
                exception.errorStream = errorStream;

                if (listener != null) {
                    listener.onError(exception);
                }

                if (errorStream != null) {
                    errorStream.close();
                }
            }
        } catch (SocketTimeoutException ex) {
            // A timeout is logged as a warning, and the exception field keeps whatever value it
            // already held.
            success = false;
            Logger2.warn(LogCategory.HTTP, "Time out: '%s'", url);
        } catch (final Exception ex) {
            success = false;
            exception = ex;
            Logger2.error(LogCategory.HTTP, ex, "HttpRequest Error: '%s'", url);
        } finally {
            // Disconnects whether the request succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void appendQueryParams() throws UnsupportedEncodingException {
        if (queryParams != null && queryParams.size() > 0) {
            StringBuilder url = new StringBuilder(this.url);
            url.append("?");
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                String key = URLEncoder.encode(entry.getKey(), "utf-8");
                String value = URLEncoder.encode(entry.getValue(), "utf-8");
                if (url.charAt(url.length() - 1) != '?') {
                    url.append("&");
                }
                url.append(key).append("=").append(value);
            }
            this.url = url.toString();
        }
    }

    private void configureConnection() {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);

        try {
            // All seven HttpMethod names are accepted by HttpURLConnection, so this call succeeds.
            connection.setRequestMethod(method.toString());
        } catch (ProtocolException ex) {
            // unreachable
        }
    }

    private void applyHeaders() {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs for every non-GET method and sets Charset, Content-Type and Content-Length, replacing
     * any values given for those names through addHeader.
     */
    private void writeBody() throws IOException {
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Encoded as UTF-8; Content-Length counts these bytes, not characters.
        final byte[] bodyData = body.getBytes("UTF-8");
        connection.setRequestProperty("Content-Type", "application/atom+xml");
        connection.setRequestProperty("Content-Length",
                String.valueOf(bodyData.length));
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(bodyData);
        } finally {
            if (os != null) {
                IOUtils.closeQuietly(os);
            }
        }
    }

    public enum HttpMethod {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE;
    }

    public enum BodyEncoding {
        FORM_DATA, URL_ENCODED, RAW_JSON
    }

    /**
     * handleResponse must read the body before it returns, since execute disconnects afterwards;
     * onError receives an error stream that execute closes once onError returns.
     */
    public interface ResponseHandler {
        boolean handleResponse(HttpURLConnection connection);

        void onError(HttpErrorException exception);
    }
}
