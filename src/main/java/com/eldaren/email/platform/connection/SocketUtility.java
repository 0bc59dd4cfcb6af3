/*
 * Holds one process-wide transport factory. The first initialize call fixes it and later calls are
 * ignored, while getInstance installs AndroidSocketTransportFactory when none was set.
 * createTransport passes each request straight to that factory.
 */
package com.eldaren.email.platform.connection;

import com.eldaren.email.api.protocol.Transport;

public class SocketUtility {

  private ISocketTransportFactory factory;
  private static SocketUtility instance;

  private SocketUtility(ISocketTransportFactory factory) {
    this.factory = factory;
  }

  public static synchronized void initialize(ISocketTransportFactory factory) {
    if (null == instance) {
      instance = new SocketUtility(factory);
    }
  }

  public static synchronized SocketUtility getInstance() {
    if (null == instance) {
      initialize(new AndroidSocketTransportFactory());
    }

    return instance;
  }

  public Transport createTransport(String host, int port, boolean ssl, boolean keepAlive){
    return factory.createTransport(host, port, ssl, keepAlive);
  }
}
