/*
 * Builds and sends one HTTP request over HttpURLConnection, with query parameters, headers and a
 * body made from form fields and file parts. For https it can also use a trust store from app
 * assets and a hostname verifier. Callers set fields through the setters, call execute, then read
 * isSuccess. execute appends the query string, opens and configures the connection, applies
 * headers, writes the body for any method other than GET, and reads the status. A RequestListener,
 * if set, receives upload progress, the open connection on a 2xx status, or an
 * HttpResponseException otherwise; failures are caught, logged and kept in the exception field.
 */
package com.eldaren.email.form;

import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.mailutil.FormFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class FormHttpRequest {
    /**
     * execute parses this with new URL, so leaving it empty makes execute fail with a
     * MalformedURLException, which is caught and stored.
     */
    protected String url = "";
    protected HttpMethod method = HttpMethod.GET;
    /**
     * Both timeouts are in milliseconds and are applied in configureConnection: 5 s to connect and
     * 10 s between reads.
     */
    protected int connectTimeout = 5000;
    protected int readTimeout = 10000;
    protected int maxAttempts = -1;
    /**
     * Read only by writeUrlEncodedBody to encode values; the query string and the other body
     * writers do not use it.
     */
    protected String charset = "UTF-8";
    protected BodyEncoding bodyEncoding = BodyEncoding.FORM_DATA;
    /**
     * When non-null, execute opens the connection through this proxy.
     */
    protected Proxy proxy;
    /**
     * Encoded into url's query string at the start of execute.
     */
    protected Map<String, String> queryParams;
    protected Map<String, String> headers;

    /**
     * Asset path and password of a BKS trust store; both must be non-empty before an https request
     * uses it.
     */
    protected String keyStorePath;
    protected String keyStorePassword;
    /**
     * Assigned by execute and disconnected in its finally block before execute returns.
     */
    protected HttpURLConnection connection;
    protected RequestListener requestListener;
    /**
     * Failure from the last execute: an HttpResponseException for a non-2xx status, or the caught
     * exception, timeouts included.
     */
    protected Exception exception;
    /**
     * Sent as the body: for multipart and url-encoded bodies each value's toString is used, and
     * for RAW_JSON the map goes through JSONObject.
     */
    protected Map<String, Object> formFields;
    protected Map<String, FormFile> fileParts;
    /**
     * Applied only to https connections.
     */
    protected HostnameVerifier hostnameVerifier;
    /**
     * Cache of socket factories keyed by asset path and shared by every instance, so a keystore
     * that loads without error is loaded once per process.
     */
    private static final Map<String, SSLSocketFactory> sslSocketFactories = new HashMap<String, SSLSocketFactory>();
    
    /**
     * Stays false unless execute gets a 2xx status and, when a listener is set, handleResponse
     * returns true.
     */
    protected boolean success = false;

    /**
     * All four maps start empty, so writeBody sends no body until fields or files are added.
     */
    public FormHttpRequest() {
        queryParams = new HashMap<String, String>(4);
        headers = new HashMap<String, String>(4);
        formFields = new HashMap<String, Object>(4);
        fileParts = new HashMap<String, FormFile>(4);
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The path is opened from the app's assets, not from the file system.
     */
    public void setKeyStore(final String keyStorePath,
            final String keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Stores the caller's map itself; unlike addFormField this does not check the method, and
     * later addFormField calls put into that same map.
     */
    public void setFormFields(Map<String, Object> formFields) {
        this.formFields = formFields;
    }

    /**
     * Requires POST when called, so setMethod(POST) must come first; with the default GET this
     * throws IllegalStateException. A repeated key replaces the earlier value.
     */
    public FormHttpRequest addFormField(final String key, final Object value) {
        if (isPost()) {
            formFields.put(key, value);
            return this;
        } else {
            throw new IllegalStateException(
                    "the method of request must be POST");
        }
    }

    /**
     * Headers are applied before writeBody, which then sets Charset, Content-Type and
     * Content-Length, so values given here for those names are replaced whenever a body is
     * written.
     */
    public FormHttpRequest addHeader(final String key, final String value) {
        headers.put(key, value);
        return this;
    }

    public void setRequestListener(final RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    /**
     * Must name a charset URLEncoder knows, or writeUrlEncodedBody throws and execute records the
     * failure.
     */
    public void setCharset(final String charset) {
        this.charset = charset;
    }

    /**
     * Any method other than GET makes execute call writeBody, HEAD and DELETE included.
     */
    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setBodyEncoding(BodyEncoding encoding) {
        this.bodyEncoding = encoding;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public boolean isGet() {
        return method.equals(HttpMethod.GET);
    }

    public boolean isPost() {
        return method.equals(HttpMethod.POST);
    }

    /**
     * Returns the live map rather than a copy, so entries put into it are uploaded by the
     * multipart writer.
     */
    public Map<String, FormFile> getFileParts() {
        return fileParts;
    }

    /**
     * Runs synchronously on the calling thread and throws nothing; the result is read from
     * isSuccess, the exception field and the listener callbacks.
     */
    public void execute() {
        try {
            // Must come before new URL because it rewrites the url field.
            appendQueryParams();
            final URL requestUrl = new URL(url);
            if (proxy != null) {
                connection = (HttpURLConnection) requestUrl
                        .openConnection(proxy);
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }

            // The keystore and verifier are used only for the https scheme, which is also why the
            // casts to HttpsURLConnection hold.
            if (requestUrl.getProtocol().equalsIgnoreCase("https")) {
                // If either value is empty, the default socket factory of the connection stays in
                // place.
                if (!TextUtils.isEmpty(keyStorePath)
                        && !TextUtils.isEmpty(keyStorePassword)) {
                    ((HttpsURLConnection) connection)
                            .setSSLSocketFactory(loadSslSocketFactory(
                                    keyStorePath,
                                    keyStorePassword));
                }

                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) connection)
                            .setHostnameVerifier(hostnameVerifier);
                }
            }

            // Timeouts, method and headers are set before writeBody and getResponseCode, because
            // HttpURLConnection rejects such changes once it has connected.
            configureConnection();
            applyHeaders();

            // writeBody itself returns without writing when there are no fields or files.
            if (!isGet()) {
                writeBody();
            }

            // Sends the request if the body writer has not already done so, then blocks until the
            // status line arrives.
            int statusCode = connection.getResponseCode();
            // Only 200 through 299 count: a 204 goes to handleResponse, while a 404 takes the
            // error branch.
            if (statusCode >= 200 && statusCode < 300) {
                if (requestListener != null) {
                    // The listener must read the response body here, before the finally block
                    // disconnects; what it returns becomes success.
                    success = requestListener.handleResponse(connection);
                } else {
                    success = true;
                }
            } else {
                success = false;
                // getErrorStream can be null when the server sent no body. The stream is closed
                // right after onError, so the listener has to read it during that call.
                InputStream errorStream = connection.getErrorStream();
                HttpResponseException exception = new HttpResponseException();
                exception.statusCode = statusCode;
                exception.errorStream = errorStream;
                this.exception = exception;

                if (requestListener != null) {
                    requestListener.onError(exception);
                }

                if (errorStream != null) {
                    errorStream.close();
                }
            }
        } catch (SocketTimeoutException ex) {
            success = false;
            exception = ex;
            Logger2.warn(LogCategory.HTTP, "Time out: '%s'", url);
        } catch (final Exception ex) {
            success = false;
            exception = ex;
            Logger2.error(LogCategory.HTTP, ex, "HttpRequest Error: '%s'", url);
        } finally {
            // Disconnects whether the request succeeded or not; connection is still null if new
            // URL failed on the first call.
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
                // The last character is '?' only before the first pair, so '&' goes between pairs
                // and never directly after '?'.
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
            // The seven HttpMethod names are exactly the methods HttpURLConnection accepts, so
            // method.toString() always passes this check.
            connection.setRequestMethod(method.toString());
        } catch (ProtocolException ignored) {
            // unreachable
        }
    }

    private void applyHeaders() {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // setRequestProperty replaces any earlier value under the same key, so only one value
            // per header name is sent.
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    private void writeBody() throws IOException {
        // With both maps empty, no content headers are set and the request goes out without a
        // body.
        if (formFields.size() == 0 && fileParts.size() == 0) {
            return;
        }

        connection.setRequestProperty("Charset", "UTF-8");
        // setDoOutput(true) must be set before any writer calls getOutputStream.
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Each writer sets its own Content-Type and Content-Length before it opens the output
        // stream.
        switch (bodyEncoding) {
            case FORM_DATA:
                writeMultipartBody();
                break;
            case URL_ENCODED:
                writeUrlEncodedBody();
                break;
            case RAW_JSON:
                writeJsonBody();
                break;
            default:
                break;
        }
    }

    private void writeJsonBody() throws IOException {
        // Serialises formFields as a single JSON object, so a set to 1 gives {"a":1}; file parts
        // are not sent in this mode.
        final byte[] bodyData = (new JSONObject(formFields).toString())
                .getBytes();
        connection.setRequestProperty("Content-Type", "application/json");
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

    /**
     * Joins fields as name=value separated by '&'. Values are URL-encoded in charset and names are
     * appended as given, so b set to "x&y" gives b=x%26y.
     */
    private void writeUrlEncodedBody() throws IOException {
        StringBuilder encodedForm = new StringBuilder();

        int count = 0;
        for (Map.Entry<String, Object> field : formFields.entrySet()) {
            if (count > 0) {
                encodedForm.append("&");
            }

            String name = field.getKey();
            // A null value throws NullPointerException here, and execute records it as a failure.
            String value = field.getValue().toString();
            encodedForm.append(name).append('=')
                    .append(URLEncoder.encode(value, charset));
            count++;
        }

        // count is zero only when formFields is empty, and then nothing is written even if file
        // parts exist.
        if (count > 0) {
            final byte[] bodyData = encodedForm.toString().getBytes();
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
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
    }

    /**
     * Builds every part header first so that the exact Content-Length is known before streaming
     * starts. It then writes the form fields, each file's header and contents, and the closing
     * boundary, calling onProgress after each piece.
     */
    private void writeMultipartBody() throws IOException {
        // The boundary is 44 characters: four dashes, a random UUID and four dashes.
        final String boundary = "----" + UUID.randomUUID().toString() + "----";
        StringBuilder formFieldEntryBuilder = new StringBuilder();
        byte[] buffer = null;
        /*
         * generate the form-fields
         */
        for (Map.Entry<String, Object> field : formFields.entrySet()) {
            String name = field.getKey();
            String value = field.getValue().toString();
            // Each field becomes a CRLF, two dashes and the boundary, another CRLF, a
            // Content-Disposition line naming the field, a blank line and then the value.
            formFieldEntryBuilder.append("\r\n--").append(boundary)
                    .append("\r\n");
            formFieldEntryBuilder
                    .append("Content-Disposition: form-data; name=\"")
                    .append(name).append("\"").append("\r\n");
            formFieldEntryBuilder.append("\r\n").append(value);
        }
        String formData = formFieldEntryBuilder.toString();

        // File part headers are kept by field name, so the same text is counted toward
        // Content-Length and later written.
        Map<String, String> fileFieldEntries = new HashMap<String, String>();
        for (Map.Entry<String, FormFile> field : fileParts.entrySet()) {
            String name = field.getKey();
            FormFile value = field.getValue();
            String fileName = value.getFileName();
            String contentType = value.getContentType();

            StringBuilder fileFieldEntryBuilder = new StringBuilder();
            fileFieldEntryBuilder.append("\r\n--").append(boundary)
                    .append("\r\n");
            fileFieldEntryBuilder
                    .append("Content-Disposition: form-data; name=\"")
                    .append(name).append("\"; filename=\"").append(fileName)
                    .append("\"").append("\r\n");
            fileFieldEntryBuilder.append("Content-Type: ").append(contentType);
            fileFieldEntryBuilder.append("\r\n\r\n");
            fileFieldEntries.put(field.getKey(),
                    fileFieldEntryBuilder.toString());
        }

        // Taken before the try and given back in finally, so the pooled buffer is returned even
        // when a write fails.
        buffer = SharedBufferPool.getDefaultBuffer();
        OutputStream os = null;
        InputStream is = null;
        try {
            final byte[] byteFormData = formData.getBytes("UTF-8");
            byte[] endData = ("\r\n--" + boundary + "--\r\n")
                    .getBytes("UTF-8");
            // The total is the form-field bytes, plus the 52-byte closing boundary, plus each
            // file's header bytes and getLength(), for example 60 + 52 + 120 + 1000 = 1232. This
            // holds only if getLength matches the number of bytes the file's stream yields.
            int contentLength = byteFormData.length + endData.length;
            for (Map.Entry<String, FormFile> field : fileParts.entrySet()) {
                int byteFileFiledLength = fileFieldEntries.get(field.getKey())
                        .getBytes("UTF-8").length;
                contentLength += byteFileFiledLength + field.getValue().getLength();
            }

            // Both headers must be set before getOutputStream opens the connection.
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Content-Length",
                    String.valueOf(contentLength));
            os = connection.getOutputStream();
            os.write(byteFormData);
            // Counts bytes written so far; after the closing boundary it equals contentLength when
            // every getLength is accurate.
            long uploadSize = byteFormData.length;
            if (this.requestListener != null) {
                this.requestListener.onProgress(uploadSize, contentLength);
            }

            /*
             * write form's file-part
             */
            for (Map.Entry<String, FormFile> field : fileParts.entrySet()) {
                final byte[] byteFileField = fileFieldEntries.get(
                        field.getKey()).getBytes("UTF-8");
                os.write(byteFileField);
                uploadSize += byteFileField.length;

                if (this.requestListener != null) {
                    this.requestListener.onProgress(uploadSize, contentLength);
                }

                is = field.getValue().getInputStream();
                int len;
                // Copies the file in buffer-sized chunks and reports progress after each chunk.
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    uploadSize += len;
                    if (this.requestListener != null) {
                        this.requestListener.onProgress(uploadSize,
                                contentLength);
                    }
                }

                // Each stream is closed after it is copied; if a write fails, the finally block
                // closes the stream that was being copied.
                is.close();
            }

            os.write(endData);
            uploadSize += endData.length;

            if (this.requestListener != null) {
                this.requestListener.onProgress(uploadSize, contentLength);
            }

            os.flush();
        } finally {
            SharedBufferPool.returnBuffer(buffer);
            if (is != null) {
                IOUtils.closeQuietly(is);
            }

            if (os != null) {
                IOUtils.closeQuietly(os);
            }
        }
    }

    public enum HttpMethod {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE;
    }

    /**
     * Chooses the writer in writeBody: multipart form data, application/x-www-form-urlencoded, or
     * a JSON object built from formFields.
     */
    public enum BodyEncoding {
        FORM_DATA, URL_ENCODED, RAW_JSON
    }

    /**
     * Every callback runs on the thread that calls execute. onProgress fires only during a
     * multipart upload, and then either handleResponse for a 2xx status or onError for any other
     * status.
     */
    public interface RequestListener {
        void onProgress(long uploadSize, long totalSize);

        boolean handleResponse(HttpURLConnection connection);

        void onError(HttpResponseException exception);
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    /**
     * Reads the whole stream in the given charset and joins lines with their separators removed,
     * so "a\nb" becomes "ab". Any exception, including an unknown charset or a null stream, yields
     * null, and the stream is closed either way.
     */
    public static String readStream(InputStream is, String charset) {
        String string = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, charset));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            string = stringBuilder.toString();
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
            
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        
        return string;
    }
    
    /**
     * Loads a BKS trust store from the app's assets at the given path, builds a TLS context that
     * trusts its certificates, and caches the factory under that path. No key managers are passed,
     * so no client certificate is offered. On any caught failure it logs and returns null without
     * caching, so the next call tries again.
     */
    private SSLSocketFactory loadSslSocketFactory(final String certificate, final String password) {
        SSLSocketFactory sslSocketFactory = sslSocketFactories.get(certificate);
        if(sslSocketFactory == null) {
        	try {
                KeyStore localTrustStore = KeyStore.getInstance("BKS");
                InputStream in = AppRuntime.getResources().getAssets().open(certificate);
                try {
                    localTrustStore.load(in, password.toCharArray());
                } finally {
                    IOUtils.closeQuietly(in);
                }
                
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init(localTrustStore);
                final TrustManager[] tms = tmf.getTrustManagers();
                final SSLContext sslContext = SSLContext
                        .getInstance("TLS");
                sslContext.init(null, tms, null);
                sslSocketFactory = sslContext.getSocketFactory();
                sslSocketFactories.put(certificate, sslSocketFactory);
            } catch (KeyStoreException ex) {
                Logger2.error(LogCategory.HTTP, ex, "SSL ERROR: KeyStoreException");
            } catch (IOException ex) {
                Logger2.error(LogCategory.HTTP, ex, "SSL ERROR: IOException");
            } catch (NoSuchAlgorithmException ex) {
                Logger2.error(LogCategory.HTTP, ex, "SSL ERROR: NoSuchAlgorithmException");
            } catch (CertificateException ex) {
                Logger2.error(LogCategory.HTTP, ex, "SSL ERROR: CertificateException");
            } catch (KeyManagementException ex) {
                Logger2.error(LogCategory.HTTP, ex, "SSL ERROR: KeyManagementException");
            }
        }
        
        return sslSocketFactory;
    }

}
