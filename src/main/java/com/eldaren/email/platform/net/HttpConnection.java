/*
 * Defines the HTTP operations the mail code uses: request setup (method, headers, timeouts, output
 * mode, TLS socket factory), then body streams, status code, response headers and error body.
 * Setup calls belong before the streams or status are requested, because HttpURLConnection fixes
 * request settings once it has connected.
 */
package com.eldaren.email.platform.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

public interface HttpConnection {

    public Map<String, List<String>> getHeaderFields();

    public void setReadTimeout(int timeoutMillis);
    
    public void setSslSocketFactory(String protocol);
    
    public void setRequestProperty(String field, String newValue);

    public void setDoOutput(boolean newValue);

    public String getHeaderField(String key);

    public Map<String, List<String>> getRequestProperties();

    public void setFixedLengthStreamingMode(int contentLength);

    public String getUrl();

    public void setRequestMethod(String method) throws ProtocolException;

    public String getHost();

    public void disconnect();

    public int getResponseCode() throws IOException;

    public String readErrorStream() throws IOException;

    public OutputStream getOutputStream();

    public InputStream getInputStream();

}
