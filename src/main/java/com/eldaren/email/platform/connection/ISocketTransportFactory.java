/*
 * Creates mail Transports for a host and port, so the socket layer can be swapped.
 */
package com.eldaren.email.platform.connection;

import com.eldaren.email.api.protocol.Transport;

public interface ISocketTransportFactory {
  Transport createTransport(String host, int port, boolean ssl, boolean keepAlive);
}
