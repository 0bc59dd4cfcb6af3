/*
 * Builds each socket transport as an EmailTransport carrying the caller's host, port, TLS and
 * keep-alive flags unchanged.
 */
package com.eldaren.email.platform.connection;

import com.eldaren.email.api.protocol.Transport;

public class AndroidSocketTransportFactory implements ISocketTransportFactory {
  @Override
  public Transport createTransport(String host, int port, boolean ssl, boolean keepAlive) {
    return new EmailTransport(host, port, ssl, keepAlive);
  }

}
