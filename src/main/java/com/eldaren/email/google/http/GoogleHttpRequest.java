/*
 * Sends one HTTP request through HttpURLConnection and reports the outcome to an optional response
 * handler. Callers set the URL, query parameters, headers, timeouts, proxy, method and, for
 * non-GET methods, an XML body, then call execute. execute builds the final URL, opens and
 * configures the connection, writes the body, reads the status code and routes 2xx responses to
 * onResponse and other statuses to onError, leaving the result in succeeded. The connection is
 * disconnected when execute ends, so handlers must finish with it before they return.
 */
package com.eldaren.email.google.http;

import com.eldaren.email.log.LogUtils;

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
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GoogleHttpRequest {
    protected String url = "";
    protected PERMITTED_USER_METHODS method = PERMITTED_USER_METHODS.GET;
    /**
     * Timeouts are in milliseconds and are applied to each new connection; HttpURLConnection
     * treats zero as no limit.
     */
    protected int connectTimeout = 5000;
    protected int readTimeout = 10000;
    protected int sizeLimit = -1;
    protected String charset = "UTF-8";
    protected POST_PARAM_TYPE postParamType = POST_PARAM_TYPE.FORM_DATA;
    protected Map<String, String> queryParams = new HashMap<String, String>(4);
    protected Map<String, String> requestProperties = new HashMap<String, String>(4);
    protected Map<String, Object> params = new HashMap<String, Object>(4);
    /**
     * Set on every path of execute: true only for a 2xx status that the handler, if there is one,
     * accepted.
     */
    protected boolean succeeded = false;
    protected HttpURLConnection connection;
    protected HttpResponseHandler responseHandler;
    protected Proxy proxy;
    /**
     * Assigned only in execute's general catch; timeouts and non-2xx statuses leave it untouched.
     */
    protected Exception exception;
    /**
     * Sent as UTF-8 on every non-GET request, so setBody must be called before such a request
     * runs; a null body fails inside writeBody, and execute records that as a failure.
     */
    private String body;
    /**
     * baseUrl and builtUrl hold the URL before and after the last query append, which lets
     * appendQueryToUrl recognise its own output and rebuild from the base instead of appending the
     * query twice.
     */
    private String baseUrl;
    private String builtUrl;

    public void setBody(String requestBody) {
        this.body = requestBody;
    }

    public interface HttpResponseHandler {
        /**
         * Called for 2xx statuses, and its return value becomes succeeded; the connection is
         * disconnected right after execute finishes.
         */
        public boolean onResponse(HttpURLConnection connection) ;
        /**
         * Called for other statuses with the status code and the error stream, which may be null;
         * the stream is closed as soon as this returns.
         */
        public void onError(HttpRequestException e);
    }

    public static enum PERMITTED_USER_METHODS {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE
    }

    public static enum POST_PARAM_TYPE {
        FORM_DATA, URL_ENCODED, RAW_JSON
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    /**
     * Headers are stored here and applied when execute opens the connection. The method returns
     * this so calls can chain.
     */
    public GoogleHttpRequest addHeader(String key, String value) {
        this.requestProperties.put(key, value);
        return this;
    }

    public void setProxy(String host, int port) {
        this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public void setConnectTimeout(int millSecond) {
        this.connectTimeout = millSecond;
    }

    public void setResponseHandler(HttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setReadTimeout(int millSecond) {
        this.readTimeout = millSecond;
    }

    public void setMethod(PERMITTED_USER_METHODS method) {
        this.method = method;
    }

    public boolean isGet() {
        return this.method.equals(PERMITTED_USER_METHODS.GET);
    }

    public void execute() {
        try {
            // Rewrites this.url in place, so the logged URL includes the query. A later execute
            // rebuilds it from the URL it was built from.
            appendQueryToUrl();
            URL url = new URL(this.url);
            if (this.proxy != null)
                this.connection = (HttpURLConnection) url.openConnection(this.proxy);
            else
                this.connection = (HttpURLConnection) url.openConnection();

            // Method and headers must be set before writeBody and getResponseCode, because
            // HttpURLConnection rejects these changes once it is connected.
            this.configureConnection();
            this.applyRequestProperties();

            if (!this.isGet()) {
                this.writeBody();
            }

            // Sends the request if it has not been sent yet, then blocks until a status line
            // arrives or readTimeout elapses.
            int responseCode = this.connection.getResponseCode();

            if (responseCode >= 200 && responseCode < 300) {
                if (responseHandler != null) {
                    this.succeeded = responseHandler.onResponse(this.connection);
                } else {
                    this.succeeded = true;
                }
            } else {
                this.succeeded = false;
                InputStream errorStream = this.connection.getErrorStream();
                HttpRequestException exception = new HttpRequestException();
                exception.statusCode = responseCode;
                exception.errorStream = errorStream;
                if (responseHandler != null) {
                    responseHandler.onError(exception);
                }
                // Closed only after onError returns, so the handler must read the error body
                // synchronously.
                if (errorStream != null)
                    errorStream.close();
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are logged as warnings and leave exception unset.
            this.succeeded = false;
            LogUtils.w(LogUtils.LogCategory.HTTP, "Time out: '%s'", this.url);
        } catch (Exception e) {
            this.succeeded = false;
            this.exception = e;
            LogUtils.e(LogUtils.LogCategory.HTTP, e, "HttpRequest Error: '%s'", this.url);
        } finally {
            // Runs on every path, including failures, so the connection is never used after
            // execute returns.
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    private void appendQueryToUrl() throws UnsupportedEncodingException {
        if (queryParams != null && queryParams.size() > 0) {
            String base = this.url;
            // If url is still the URL this method produced, the saved base is used; after setUrl
            // changes url, the new value becomes the base.
            if (this.builtUrl != null && this.builtUrl.equals(this.url)) {
                base = this.baseUrl;
            }
            StringBuilder encodedQueries = new StringBuilder(base);
            if (base.indexOf('?') < 0) {
                encodedQueries.append("?");
            }
            Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String encodedKey = URLEncoder.encode(next.getKey(), "utf-8");
                String encodedValue = URLEncoder.encode(next.getValue(), "utf-8");
                // A '&' goes between pairs, but not directly after '?' or after a trailing '&'.
                char last = encodedQueries.charAt(encodedQueries.length() - 1);
                if (last != '?' && last != '&') {
                    encodedQueries.append("&");
                }
                encodedQueries.append(encodedKey).append("=").append(encodedValue);
            }
            this.baseUrl = base;
            this.builtUrl = encodedQueries.toString();
            this.url = this.builtUrl;
        }
    }

    private void configureConnection() {
        this.connection.setConnectTimeout(this.connectTimeout);
        this.connection.setReadTimeout(this.readTimeout);
        this.connection.setDoInput(true);
        try {
            // If the method is rejected, the ProtocolException is ignored and the connection stays
            // at its default GET.
            this.connection.setRequestMethod(this.method.toString());
        } catch (ProtocolException ignored) {}
    }

    private void applyRequestProperties() {
        Iterator<Map.Entry<String, String>> iterator = this.requestProperties.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            this.connection.setRequestProperty(next.getKey(), next.getValue());
        }
    }

    private void writeBody() throws IOException {
        // These headers overwrite any Charset, Content-Type or Content-Length added with
        // addHeader, because applyRequestProperties ran earlier.
        connection.setRequestProperty("Charset", "UTF-8");
        this.connection.setDoOutput(true);
        this.connection.setUseCaches(false);
        OutputStream outputStream = null;
        try {
            byte[] bytes = body.getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "application/atom+xml");
            // The length is the UTF-8 byte count, which is larger than body.length() for non-ASCII
            // text.
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            outputStream = this.connection.getOutputStream();
            outputStream.write(bytes);
        } finally {
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }
}
