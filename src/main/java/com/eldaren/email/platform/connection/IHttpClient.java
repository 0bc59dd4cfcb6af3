/*
 * Abstracts an HTTP connection so callers can set up a request, write a body and read the response
 * or error text without depending on HttpURLConnection; HttpClient implements it by direct
 * delegation.
 */
package com.eldaren.email.platform.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

public interface IHttpClient {
  String getHeaderField(String key);
  Map<String, List<String>> getRequestProperties();
  void setReadTimeout(int readTimeout);
  void setRequestProperty(String key, String value);
  void setDoOutput(boolean doOutput);
  String getUrl();
  String getHost();
  void setFixedLengthStreamingMode(int contentLength);
  void setRequestMethod(String method) throws ProtocolException;
  void setChunkedStreamingMode(int chunk);
  OutputStream getOutputStream() throws IOException;
  String readErrorStream() throws IOException;
  void disconnect();
  int getResponseCode() throws IOException;
  /**
   * Declares no IOException, although the HttpClient implementation can still throw one unchecked.
   */
  InputStream getInputStream();
}
