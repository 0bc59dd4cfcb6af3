/*
 * Holds one process-wide HttpClient factory. The first initialize call fixes it and later calls
 * are ignored, and getInstance falls back to DefaultHttpUrlConnectionFactory if none was set.
 */
package com.eldaren.email.platform.connection;


import java.net.MalformedURLException;

public class HttpConnectionUtility {
  private IHttpUrlConnectionFactory factory;
  private static HttpConnectionUtility instance;

  private HttpConnectionUtility(IHttpUrlConnectionFactory f) {
    factory = f;
  }

  public static synchronized void initialize(IHttpUrlConnectionFactory factory){
    if(null == instance){
      instance = new HttpConnectionUtility(factory);
    }
  }

  public static synchronized HttpConnectionUtility getInstance(){
    if(null == instance){
      // This path does not run DefaultHttpUrlConnectionFactory.init.
      initialize(new DefaultHttpUrlConnectionFactory());
    }
    return instance;
  }

  public IHttpClient createClient(String url) throws MalformedURLException{
    return factory.createConnection(url);
  }

}
