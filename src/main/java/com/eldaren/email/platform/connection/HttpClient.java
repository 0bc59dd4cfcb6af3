/*
 * Wraps one HttpURLConnection behind IHttpClient, forwarding each call and adding a helper that
 * reads the error body as a string. The constructor creates the connection object with the given
 * timeouts, and the underlying connection sends the request when a stream or response code is
 * first requested. IOExceptions from opening the connection and from getInputStream are rethrown
 * unchanged through sneakyThrow, so they escape methods that do not declare them.
 */
package com.eldaren.email.platform.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpClient implements IHttpClient {
  private HttpURLConnection connection = null;
  public HttpClient(String url, int connectTimeout, int readTimeout) throws MalformedURLException{
    try {
      // The cast throws ClassCastException for URLs whose connection is not an HttpURLConnection,
      // such as file URLs.
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(readTimeout);
    } catch (MalformedURLException ue) {
      throw ue;
    } catch (IOException ioe) {
      throw HttpClient.<RuntimeException>sneakyThrow(ioe);
    }
  }
  @Override
  public String getHeaderField(String key) {
    return connection.getHeaderField(key);
  }
  @Override
  public void setRequestProperty(String key, String value) {
    connection.setRequestProperty(key, value);
  }

  @Override
  public Map<String, List<String>> getRequestProperties() {
    return connection.getRequestProperties();
  }

  @Override
  public void setReadTimeout(int readTimeout) {
    connection.setReadTimeout(readTimeout);
  }
  @Override
  public void setRequestMethod(String method) throws ProtocolException{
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
  public void setDoOutput(boolean doOutput) {
    connection.setDoOutput(doOutput);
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
  public String readErrorStream() throws IOException{
    // Returns null when there is no error stream, and otherwise the body's lines joined with line
    // breaks removed, so "a\nb" becomes "ab". The reader is closed even if reading fails.
    String errorMessage = null;
    if (connection.getErrorStream() != null) {
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getErrorStream()));
      try {
        errorMessage = "";
        String line;
        while ((line = reader.readLine()) != null) {
          errorMessage += line;
        }
      } finally {
        reader.close();
      }
    }
    return errorMessage;
  }

  @Override
  public void setFixedLengthStreamingMode(int contentLength) {
    connection.setFixedLengthStreamingMode(contentLength);
  }
  @Override
  public OutputStream getOutputStream() throws IOException{
    return connection.getOutputStream();
  }
  @Override
  public InputStream getInputStream() {
    try {
      return connection.getInputStream();
    } catch (IOException ioe) {
      throw HttpClient.<RuntimeException>sneakyThrow(ioe);
    }
  }

  @Override
  public void setChunkedStreamingMode(int chunk){
    connection.setChunkedStreamingMode(chunk);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
