package com.eldaren.email.exchange.eas.http;

/**
 * Result of parseHostPort. The port is 443 when the address names none.
 */
class CertificateLoader$HostPort {
    String host;
    int port;
}
