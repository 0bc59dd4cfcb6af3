/*
 * Builds and sends one HTTP request with HttpURLConnection and reports the result to an optional
 * handler, which can also track upload progress. Callers configure the URL, query, headers,
 * timeouts, proxy, TLS trust, method and body parameters through setters, then call execute.
 * execute appends the query, opens the connection, applies trust settings for https, sets the
 * method and headers, writes a multipart, JSON or form-encoded body for non-GET methods, and
 * routes the status to onResponse or onError. The outcome is read afterwards through isSucceeded
 * and getException, and the SSL factory cache is static, so every instance shares it.
 */
package com.eldaren.email.http;

import android.text.TextUtils;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.model.JadeFileInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class JadeHttpRequest {
    protected String url = "";
    protected PERMITTED_USER_METHODS method = PERMITTED_USER_METHODS.GET;
    protected int connectTimeout = 5000;
    protected int readTimeout = 10000;
    protected int sizeLimit = -1;
    /**
     * Used only to percent-encode values in the URL-encoded body; JSON and multipart bodies and
     * the query string always use UTF-8.
     */
    protected String charset = "UTF-8";
    protected POST_PARAM_TYPE postParamType = POST_PARAM_TYPE.FORM_DATA;
    protected Map<String, String> queryParams = new HashMap<String, String>(4);
    protected Map<String, String> requestProperties = new HashMap<String, String>(4);
    protected Map<String, Object> params = new HashMap<String, Object>(4);
    /**
     * Keyed by form field name, and written only when postParamType is FORM_DATA; it is filled
     * through the map that getFileParams returns.
     */
    protected Map<String, JadeFileInfo> fileParams = new HashMap<String, JadeFileInfo>(4);
    /**
     * Set on every path of execute: true only for a 2xx status that the handler, if there is one,
     * accepted.
     */
    protected boolean succeeded = false;
    protected HttpURLConnection connection;
    protected HttpResponseHandler responseHandler;
    protected Proxy proxy;
    /**
     * Holds the last failure from execute: either the caught exception, or an HttpRequestException
     * for a non-2xx status.
     */
    protected Exception exception;
    /**
     * For https, username is passed to getSslSocketFactory as the keystore asset name and password
     * as that keystore's password; they are used only when both are non-empty.
     */
    protected String username, password;
    /**
     * Applied only to https connections; when it is null, the connection keeps its default
     * verifier.
     */
    protected HostnameVerifier hostnameVerifier;
    // SSL socket factories cached by keystore asset name
    private static final Map<String, SSLSocketFactory> sslSocketFactories = new ConcurrentHashMap<String, SSLSocketFactory>();

    public interface HttpResponseHandler {
        /**
         * Called for 2xx statuses, and its return value becomes succeeded; the connection is
         * disconnected as soon as execute finishes, so the response must be read here.
         */
        public boolean onResponse(HttpURLConnection connection);

        /**
         * Called for non-2xx statuses; the exception's error stream, which may be null, is closed
         * right after this returns.
         */
        public void onError(HttpRequestException e);

        /**
         * Reports the bytes written so far against the declared Content-Length; it is called only
         * while a multipart body is being sent.
         */
        public void onProgress(long loaded, long total);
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

    public String getUrl() {
        return this.url;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Replaces the map without the POST check that addParam makes, so params set here are written
     * for any non-GET method.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * setMethod(POST) must be called first, or this throws IllegalStateException. The method
     * returns this for chaining.
     */
    public JadeHttpRequest addParam(String key, Object value) {
        if (!this.isPost()) {
            throw new IllegalStateException("the method of request must be POST");
        }
        this.params.put(key, value);
        return this;
    }

    public JadeHttpRequest addHeader(String key, String value) {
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

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setMethod(PERMITTED_USER_METHODS method) {
        this.method = method;
    }

    public void setPostParamType(POST_PARAM_TYPE postParamType) {
        this.postParamType = postParamType;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public boolean isGet() {
        return method.equals(PERMITTED_USER_METHODS.GET);
    }

    public boolean isPost() {
        return method.equals(PERMITTED_USER_METHODS.POST);
    }

    /**
     * Returns the live map, so entries put into it are uploaded by the next execute.
     */
    public Map<String, JadeFileInfo> getFileParams() {
        return fileParams;
    }

    public Exception getException() {
        return exception;
    }

    public void execute() {
        try {
            appendQueryToUrl();
            URL url = new URL(this.url);
            if (this.proxy != null)
                this.connection = (HttpURLConnection) url.openConnection(this.proxy);
            else
                this.connection = (HttpURLConnection) url.openConnection();

            // Trust settings apply only to https URLs, whose connections are HttpsURLConnection
            // instances.
            if (url.getProtocol().equalsIgnoreCase("https")) {
                // If the factory cannot be built, getSslSocketFactory returns null and
                // setSSLSocketFactory throws IllegalArgumentException, which the general catch
                // records as a failure.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    ((HttpsURLConnection) this.connection)
                            .setSSLSocketFactory(getSslSocketFactory(username, password));
                }
                if (this.hostnameVerifier != null) {
                    ((HttpsURLConnection) this.connection)
                            .setHostnameVerifier(hostnameVerifier);
                }
            }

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
                // Stored so getException reports the status; its errorStream is closed below, so
                // it cannot be read after execute returns.
                this.exception = exception;
                if (responseHandler != null) {
                    responseHandler.onError(exception);
                }
                if (errorStream != null)
                    errorStream.close();
            }
        } catch (SocketTimeoutException e) {
            this.succeeded = false;
            // Timeouts are logged as warnings rather than errors, but they are still recorded for
            // getException.
            this.exception = e;
            LogUtils.w(LogUtils.LogCategory.HTTP, "Time out: '%s'", this.url);
        } catch (Exception e) {
            this.succeeded = false;
            this.exception = e;
            LogUtils.e(LogUtils.LogCategory.HTTP, e, "HttpRequest Error: '%s'", this.url);
        } finally {
            // Runs on every path, so handlers cannot use the connection after execute returns.
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    private void appendQueryToUrl() throws UnsupportedEncodingException {
        if (queryParams != null && queryParams.size() > 0) {
            StringBuilder encodedQueries = new StringBuilder(this.url);
            encodedQueries.append("?");
            Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String encodedKey = URLEncoder.encode(next.getKey(), "utf-8");
                String encodedValue = URLEncoder.encode(next.getValue(), "utf-8");
                // A '&' separates pairs but is not placed directly after the '?', so the first
                // pair follows it directly.
                if (encodedQueries.charAt(encodedQueries.length() - 1) != '?') {
                    encodedQueries.append("&");
                }
                encodedQueries.append(encodedKey).append("=").append(encodedValue);
            }
            this.url = encodedQueries.toString();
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
        } catch (ProtocolException ignored) {
        }
    }

    private void applyRequestProperties() {
        for (Map.Entry<String, String> next : requestProperties.entrySet()) {
            this.connection.setRequestProperty(next.getKey(), next.getValue());
        }
    }

    private void writeBody() throws IOException {
        // A non-GET request with no params and no files is sent with no body, and this class sets
        // no Content-Type for it.
        if (params.size() == 0 && fileParams.size() == 0) {
            return;
        }

        connection.setRequestProperty("Charset", "UTF-8");
        this.connection.setDoOutput(true);
        this.connection.setUseCaches(false);
        // FORM_DATA is the default. Only FORM_DATA sends fileParams; the JSON and URL-encoded
        // writers use params alone.
        switch (this.postParamType) {
            case FORM_DATA:
                writeMultipartBody();
                break;
            case RAW_JSON:
                writeJsonBody();
                break;
            case URL_ENCODED:
                writeUrlEncodedBody();
                break;
            default:
                break;
        }
    }

    private void writeJsonBody() throws IOException {
        OutputStream outputStream = null;
        try {
            // Each params entry becomes a JSON member, so {id:5} gives {"id":5}. The body is UTF-8
            // whatever charset holds.
            JSONObject object = new JSONObject(this.params);
            byte[] bytes = object.toString().getBytes("UTF-8");
            // Set after applyRequestProperties, so it overrides any Content-Type added with
            // addHeader.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            outputStream = this.connection.getOutputStream();
            outputStream.write(bytes);
        } finally {
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Keys are written as given, and only values are percent-encoded with charset. For example,
     * {name:"a b", n:1} gives name=a+b&n=1 in HashMap order. Every value must be non-null, because
     * toString is called on it.
     */
    private void writeUrlEncodedBody() throws IOException {
        StringBuilder encodedQueries = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = this.params.entrySet().iterator();
        int size = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String encodedKey = next.getKey();
            String encodedValue = next.getValue().toString();
            // size counts the pairs written so far, so '&' is placed only between pairs.
            if (size > 0) {
                encodedQueries.append("&");
            }
            encodedQueries.append(encodedKey).append("=")
                    .append(URLEncoder.encode(encodedValue, this.charset));
            ++size;
        }
        OutputStream outputStream = null;
        // When params is empty and only files are present, nothing is written and no body is sent.
        if (size > 0) {
            try {
                // getBytes() here uses the platform default charset.
                byte[] bytes = encodedQueries.toString().getBytes();
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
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

    /**
     * Writes params as text parts and each fileParams entry as a file part, all sharing one random
     * boundary. The full Content-Length is computed before any byte is written, so each
     * JadeFileInfo's getSize must equal the number of bytes its openStream yields, or the declared
     * length will not match the body.
     */
    private void writeMultipartBody() throws IOException {
        // The boundary is "----", then a 36-character UUID, then "----": 44 characters in all.
        String boundary = "----" + UUID.randomUUID().toString() + "----";
        StringBuilder encodedQueries = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = this.params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String encodedKey = next.getKey();
            String encodedValue = next.getValue().toString();
            // Each text part is CRLF, --boundary, its Content-Disposition line, a blank line and
            // the value; the CRLF that ends a part comes from the leading CRLF of the next part or
            // of the end marker.
            encodedQueries.append("\r\n--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"")
                    .append(encodedKey).append("\"\r\n\r\n")
                    .append(encodedValue);
        }
        String params = encodedQueries.toString();

        // File part headers are built once and reused both for the length sum and for the actual
        // write, which keeps the two byte counts equal.
        Map<String, String> heads = new HashMap<String, String>();
        Iterator<Map.Entry<String, JadeFileInfo>> iterator1 = this.fileParams.entrySet()
                .iterator();
        while (iterator1.hasNext()) {
            Map.Entry<String, JadeFileInfo> next = iterator1.next();
            String fieldName = next.getKey();
            JadeFileInfo value = next.getValue();
            String fileName = value.getDisplayName();
            String mimeType = value.getMimeType();
            heads.put(next.getKey(), "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + fileName + "\"\r\n" + "Content-Type: "
                    + mimeType + "\r\n\r\n");
        }

        InputStream inputStream = null;
        // The buffer is returned to the pool in finally on every path, including failed writes.
        byte[] buffer = ByteBufferPool.acquire();
        OutputStream outputStream = null;
        try {
            byte[] paramBytes = params.getBytes("UTF-8");
            byte[] endBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            // Example: 120 param bytes, the 52-byte end marker (4 + 44 + 4), and one file with a
            // 150-byte header and getSize 1000 give a Content-Length of 1322.
            int totalBytes = paramBytes.length + endBytes.length;
            Iterator<Map.Entry<String, JadeFileInfo>> iterator2 = fileParams.entrySet()
                    .iterator();
            while (iterator2.hasNext()) {
                Map.Entry<String, JadeFileInfo> next = iterator2.next();
                byte[] headerBytes = heads.get(next.getKey()).getBytes("UTF-8");
                totalBytes += headerBytes.length + next.getValue().getSize();
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            connection.setRequestProperty("Content-Length", String.valueOf(totalBytes));

            outputStream = this.connection.getOutputStream();
            outputStream.write(paramBytes);
            // Progress is reported after the params, after each file header, after each buffer
            // read and after the end marker; the last call reaches totalBytes when the sizes are
            // exact.
            long totalWroteBytes = paramBytes.length;
            if (responseHandler != null) {
                responseHandler.onProgress(totalWroteBytes, totalBytes);
            }

            Iterator<Map.Entry<String, JadeFileInfo>> it = fileParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JadeFileInfo> next = it.next();
                byte[] headerBytes = heads.get(next.getKey()).getBytes("UTF-8");
                outputStream.write(headerBytes);
                totalWroteBytes += headerBytes.length;
                if (responseHandler != null) {
                    responseHandler.onProgress(totalWroteBytes, totalBytes);
                }

                // inputStream holds only the current file's stream, so if a write fails mid-file,
                // the finally block closes the one still open.
                inputStream = next.getValue().openStream();
                int numReadBytes = 0;
                while ((numReadBytes = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, numReadBytes);
                    totalWroteBytes += numReadBytes;
                    if (responseHandler != null) {
                        responseHandler.onProgress(totalWroteBytes, totalBytes);
                    }
                }
                inputStream.close();
            }

            // The closing delimiter --boundary-- ends the multipart body.
            outputStream.write(endBytes);
            totalWroteBytes += endBytes.length;
            if (responseHandler != null) {
                responseHandler.onProgress(totalWroteBytes, totalBytes);
            }
            outputStream.flush();
        } finally {
            ByteBufferPool.release(buffer);
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
        }

    }

    public boolean isSucceeded() {
        return succeeded;
    }

    // Returns null when the stream cannot be read.
    public static String readStreamAsString(InputStream in, String charset) {
        BufferedReader reader = null;
        String result = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, charset));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with nothing between them:
            // "a" and "b" on two lines become "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
        } catch (Exception e) {
        } finally {
            // Closes in as well as the reader, so the caller cannot reuse its stream afterwards.
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Builds or reuses a socket factory that trusts the certificates in a BKS keystore read from
     * the app's assets. Results are cached by asset name only, so a later call with a different
     * password reuses the first factory built for that asset. On any listed failure, it logs and
     * returns null without caching anything, so the next execute tries again.
     */
    private SSLSocketFactory getSslSocketFactory(String certAssets, String password) {
        SSLSocketFactory sslSocketFactory = sslSocketFactories.get(certAssets);
        if (sslSocketFactory == null) {
            try {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                InputStream keyStoreStream = UIEnvironmentUtils.getResources().getAssets()
                        .open(certAssets);
                try {
                    trustStore.load(keyStoreStream, password.toCharArray());
                } finally {
                    IOUtils.closeQuietly(keyStoreStream);
                }

                // X509 trust managers built from the loaded keystore decide which server
                // certificates are accepted.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(trustStore);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Key managers are null, so no client certificate is offered; only server trust is
                // customized.
                sslContext.init(null, trustManagers, null);
                sslSocketFactory = sslContext.getSocketFactory();
                sslSocketFactories.put(certAssets, sslSocketFactory);
            } catch (KeyStoreException e) {
                LogUtils.e(LogUtils.LogCategory.HTTP, e, "SSL ERROR: KeyStoreException");
            } catch (IOException e) {
                LogUtils.e(LogUtils.LogCategory.HTTP, e, "SSL ERROR: IOException");
            } catch (NoSuchAlgorithmException e) {
                LogUtils.e(LogUtils.LogCategory.HTTP, e, "SSL ERROR: NoSuchAlgorithmException");
            } catch (CertificateException e) {
                LogUtils.e(LogUtils.LogCategory.HTTP, e, "SSL ERROR: CertificateException");
            } catch (KeyManagementException e) {
                LogUtils.e(LogUtils.LogCategory.HTTP, e, "SSL ERROR: KeyManagementException");
            }
        }
        return sslSocketFactory;
    }

}
