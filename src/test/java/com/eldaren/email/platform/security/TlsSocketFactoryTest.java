package com.eldaren.email.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.protocol.Transport;
import com.eldaren.email.d.protocol.MailConnection;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.platform.connection.SocketUtility;
import com.eldaren.email.platform.net.TransportProvider;
import com.icegreen.greenmail.util.GreenMail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A TLS connection through the program's transport (TransportProvider, the TlsSocketFactory of
 * DefaultSSLSocketFactory) on a runtime whose TLS provider (Conscrypt, as on a phone) lacks some
 * of the program's suites: a self-signed server certificate is refused first, and once the user
 * accepts it (as TrustCertificateActivity stores it) the handshake succeeds, and STARTTLS takes it
 * for that host name alone.
 * The server is an IMAPS greeting with GreenMail's certificate; GreenMail's own TLS server can't
 * run on this provider (it enables export suites the provider refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class TlsSocketFactoryTest {

    @Test
    public void acceptedSelfSignedServerGetsATlsConnection() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread imaps = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
                        out.write("* OK IMAP4rev1 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // a refused handshake, or the server closed
                    }
                }
            }
        });
        imaps.start();
        int port = server.getLocalPort();
        try {
            X509Certificate[] chain = null;
            try {
                TransportProvider.getInstance().createTransport("127.0.0.1", port, true, "127.0.0.1").open();
                fail("a self-signed certificate not yet accepted was trusted");
            } catch (CertificateVerifyException e) {
                chain = e.getCertificates();
            }
            assertNotNull(chain);
            // TrustCertificateActivity.onTrustAccepted
            AppKeyStoreManager.getInstance().saveCertificates(chain, "127.0.0.1");

            MailConnection connection = TransportProvider.getInstance().createTransport("127.0.0.1", port, true, "127.0.0.1");
            connection.open();
            assertEquals("* OK IMAP4rev1 ready", connection.readLine());
            connection.close();

            // STARTTLS on the transport that BaseConnection opens: the certificate accepted for
            // 127.0.0.1 is taken there, and refused for another host name
            final ServerSocket plain = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
            Thread starttls = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!plain.isClosed()) {
                        try (Socket client = plain.accept()) {
                            SSLSocket secured = (SSLSocket) tls.getSocketFactory().createSocket(client, null, 0, false);
                            secured.setUseClientMode(false);
                            secured.startHandshake();
                        } catch (IOException e) {
                            // a refused handshake, or the server closed
                        }
                    }
                }
            });
            starttls.setDaemon(true);
            starttls.start();
            try {
                Transport accepted = SocketUtility.getInstance().createTransport("127.0.0.1", plain.getLocalPort(), false, false);
                accepted.connect();
                accepted.startTls();
                accepted.disconnect();
                // a placeholder pending for another host leaves this one's check as it is
                AppKeyStoreManager.addPlaceholder("imap.example.test");
                Transport other = SocketUtility.getInstance().createTransport("localhost", plain.getLocalPort(), false, false);
                other.connect();
                other.startTls();
                fail("STARTTLS took a certificate for another host name");
            } catch (CertificateNotTrustException e) {
                assertEquals("localhost", e.getHost());
            } finally {
                plain.close();
            }
        } finally {
            server.close();
        }
    }
}
