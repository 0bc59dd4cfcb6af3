/*
 * Sends an HTTP request over HttpURLConnection using settings gathered by the setters, then
 * reports the outcome through a ResponseHandler and the success and error fields. execute()
 * appends query parameters to the URL and opens the connection, through the proxy when one is set.
 * It then applies timeouts, method and headers, writes the POST body, and reads the status code,
 * which sends the request. Statuses 200 to 299 go to the listener's onResponse, whose return value
 * becomes the success flag, and any other status goes to onError as an HttpError. Callers read
 * isSuccess() and getException() after execute() returns, since the connection is already
 * disconnected by then.
 */
package com.eldaren.email.oauth;

import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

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

import org.json.JSONObject;

class HttpRequest {
    private String url = "";
    private HttpMethod method = HttpMethod.GET;
    private BodyFormat bodyFormat = BodyFormat.RAW_JSON;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection takes them: by default 5 s to
     * connect and 10 s between reads.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 10000;

    /**
     * Sent only for POST requests; writeJson serializes the values as JSON, while
     * writeFormUrlEncoded uses each value's toString().
     */
    private Map<String, Object> bodyParams = new HashMap<String, Object>(4);
    private Map<String, String> queryParams = new HashMap<String, String>(4);
    private Map<String, String> headers = new HashMap<String, String>(4);

    private ResponseHandler listener;
    private Proxy proxy;

    /**
     * Per-call results: execute() sets connection and disconnects it at its end, success stays
     * false until a 2xx response is accepted, and error holds an HttpError or the exception that
     * stopped the request.
     */
    private HttpURLConnection connection;
    private boolean success = false;
    private Exception error;

    void setUrl(String url) {
        this.url = url;
    }

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    void setMethod(HttpMethod method) {
        this.method = method;
    }

    void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * setMethod(POST) must be called before any body parameter is added, or this throws
     * IllegalStateException; a repeated key replaces the earlier value.
     */
    HttpRequest addBodyParam(String key, Object value) {
        if (!isPost()) {
            throw new IllegalStateException("the method of request must be POST");
        }
        bodyParams.put(key, value);
        return this;
    }

    HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void setBodyFormat(BodyFormat bodyFormat) {
        this.bodyFormat = bodyFormat;
    }

    void setListener(ResponseHandler listener) {
        this.listener = listener;
    }

    void setProxy(String host, int port) {
        this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    /**
     * Null after a 2xx response, even one the listener rejected; otherwise an HttpError for a
     * non-2xx status or the exception caught in execute().
     */
    public Exception getException() {
        return error;
    }

    void execute() {
        try {
            // The query string has to be added before new URL(url), because the URL object is
            // built from the updated field.
            appendQueryParams();
            URL requestUrl = new URL(url);
            if (proxy != null) {
                connection = (HttpURLConnection) requestUrl.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }
            // Request settings must be applied before the body is written or the status is read,
            // because HttpURLConnection rejects them once connected.
            configureConnection();
            applyHeaders();
            if (isPost()) {
                writeBody();
            }

            int responseCode = connection.getResponseCode();
            // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so only 2xx counts: a 204 goes to the
            // listener, while a 404 takes the error branch.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                if (listener == null) {
                    success = true;
                } else {
                    // The listener has to read the response stream inside this call, because
                    // finally disconnects the connection before execute() returns.
                    success = listener.onResponse(connection);
                }
            } else {
                success = false;
                // getErrorStream() may return null, for example when the server sent no body, so
                // the handler and the close below both allow for it.
                InputStream errorStream = connection.getErrorStream();
                HttpError e = new HttpError();
                e.statusCode = responseCode;
                e.errorStream = errorStream;
                error = e;
                if (listener != null) {
                    listener.onError(e);
                }
                // The error stream is closed right after onError, so a handler must consume it
                // inside the callback.
                if (errorStream != null) {
                    errorStream.close();
                }
            }
        } catch (SocketTimeoutException e) {
            // A connect or read timeout is logged as a warning; every other failure, such as a
            // malformed URL or a failed body write, is logged as an error below.
            success = false;
            error = e;
            Logger2.warn("http", "Time out: " + url);
        } catch (Exception e) {
            success = false;
            error = e;
            Logger2.error("http", "HttpRequest Error: [%s] %s", e.getMessage(), url);
        } finally {
            // connection is still null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    boolean isSuccess() {
        return success;
    }

    private boolean isPost() {
        return method.equals(HttpMethod.POST);
    }

    private void appendQueryParams() throws UnsupportedEncodingException {
        if (queryParams != null && queryParams.size() > 0) {
            StringBuilder sb = new StringBuilder(url);
            sb.append("?");
            for (Map.Entry<String, String> p : queryParams.entrySet()) {
                String key = URLEncoder.encode(p.getKey(), "utf-8");
                String value = URLEncoder.encode(p.getValue(), "utf-8");
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
            url = sb.toString();
        }
    }

    private void configureConnection() {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        try {
            // Enum names match the HTTP method tokens, so toString() gives, for example, "POST";
            // if setRequestMethod rejects the value, the connection keeps its default GET.
            connection.setRequestMethod(method.toString());
        } catch (ProtocolException e) {
            // don't care
        }
    }

    private void applyHeaders() {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            connection.setRequestProperty(h.getKey(), h.getValue());
        }
    }

    private void writeBody() throws IOException {
        // A POST with no body parameters sends no body and sets no content headers.
        if (bodyParams.size() == 0) {
            return;
        }

        connection.setRequestProperty("Charset", "UTF-8");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        switch (bodyFormat) {
            case RAW_JSON:
                writeJson();
                break;
            case URL_ENCODED:
                writeFormUrlEncoded();
                break;
        }
    }

    private void writeJson() throws IOException {
        JSONObject json = new JSONObject(bodyParams);
        byte[] buffer = json.toString().getBytes();
        connection.setRequestProperty("Content-Type", "application/json");
        // Content-Length is the byte count of the serialized JSON, not its character count.
        connection.setRequestProperty("Content-Length", String.valueOf(buffer.length));
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(buffer);
        } finally {
            if (os != null) {
                try {
                    // A failure while closing is swallowed so that it cannot hide an exception
                    // thrown by write.
                    os.close();
                } catch (IOException e) {}
            }
        }
    }

    private void writeFormUrlEncoded() throws IOException {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        // Only values are URL-encoded, and each one goes through toString(), so a null value
        // throws NullPointerException, which execute() records as the error. For example, {code:
        // "a b"} becomes code=a+b, and entries follow HashMap order.
        for (Map.Entry<String, Object> p : bodyParams.entrySet()) {
            if (count > 0) {
                builder.append("&");
            }
            String key = p.getKey();
            String value = p.getValue().toString();
            builder.append(key);
            builder.append("=");
            builder.append(URLEncoder.encode(value, "UTF-8"));
            count++;
        }
        if (count > 0) {
            byte[] postData = builder.toString().getBytes();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));

            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                os.write(postData);
            } finally {
                IOUtils.closeQuietly(os);
            }
        }
    }

    enum BodyFormat {
        URL_ENCODED,
        RAW_JSON,
    }

    enum HttpMethod {
        OPTIONS,
        GET,
        HEAD,
        POST,
        PUT,
        DELETE,
        TRACE
    }

    /**
     * Stored as the request's error and passed to onError for a non-2xx status; errorStream may be
     * null.
     */
    static class HttpError extends Exception {
        int statusCode;
        InputStream errorStream;
    }

    /**
     * onResponse runs only for 2xx statuses, and its result becomes isSuccess(); onError runs for
     * any other status. Neither is called when an exception stops execute().
     */
    interface ResponseHandler {
        boolean onResponse(HttpURLConnection connection);
        void onError(HttpError e);
    }
}
