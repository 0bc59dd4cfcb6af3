/*
 * Sends one EAS command over HTTP and returns the connection once the server has answered without
 * an I/O error. execute checks credentials and, for OAuth commands, retries once with a forced
 * token refresh. sendRequest opens the connection, sets headers and cookies and the read timeout,
 * then hands off to handleResponseErrors, which writes the body, opens the response and turns
 * failures into certificate or mapped network exceptions. The last opened connection is kept in a
 * field so disconnect can close it, and the optional cookie handler is used both when applying and
 * when saving cookies. Checked exceptions leave through sneakyThrow without being declared.
 */
package com.eldaren.email.eas;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.ping.PingCommand;
import com.eldaren.email.eas.httpstatus.HttpStatusMapper;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.platform.net.HttpConnectionProvider;
import com.eldaren.email.platform.security.SecurityFacade;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class EasHttpExecutor {
    /**
     * Most recently opened connection, replaced on every sendRequest including the retry inside
     * execute; disconnect acts on this one only.
     */
    private HttpConnection connection;
    /**
     * Optional; when null, no cookies are attached or saved.
     */
    private CookieHandler cookieHandler;

    public void setCookieHandler(final CookieHandler handler) {
        cookieHandler = handler;
    }

    /**
     * Returns the connection after its response has been requested; any failure, checked or not,
     * is rethrown unchanged through sneakyThrow, so callers can receive StorageException,
     * CertificateVerifyException or IOException though none is declared.
     */
    public HttpConnection execute(final Command command) {
        try {
            HttpConnection conn;

            if (command.isOAuth()) {
                // An OAuth command with a null or empty refresh token fails before any connection
                // is opened.
                if (TextUtils2.isEmpty(command.getRefreshToken())) {
                    throw new StorageException("refresh token is null");
                }

                // The first attempt keeps the current token; a StorageException from it triggers
                // exactly one retry with a forced refresh, and a failure on the retry propagates.
                command.setForceRefresh(false);
                try {
                    conn = sendRequest(command);
                } catch (StorageException e) {
                    command.setForceRefresh(true);
                    conn = sendRequest(command);
                }
            } else {
                // Non-OAuth commands need a non-empty password, otherwise no request is made.
                if (TextUtils2.isEmpty(command.getPassword())) {
                    throw new ProtocolException2("empty password");
                }

                conn = sendRequest(command);
            }
            return conn;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private HttpConnection sendRequest(final Command command) throws StorageException, CertificateVerifyException,
            FileNotFoundException, UnsupportedEncodingException, MalformedURLException, ProtocolException,
            SSLException, IOException {

        final HttpConnection conn = createRequest(command.getUrl(), command.getMethod());
        // Stored before anything can fail, so disconnect can still reach a connection whose
        // request threw.
        this.connection = conn;

        // Headers and cookies must be in place before handleResponseErrors writes the body or
        // opens the input stream.
        applyHeaders(conn, command);

        conn.setReadTimeout(command.getTimeout());

        handleResponseErrors(conn, command);

        return conn;
    }

    private void logHeaders(final HttpConnection conn) {
        Set<Map.Entry<String, List<String>>> set = conn.getRequestProperties().entrySet();
        Logger2.log(LogCategory.EAS, "HEADERS:");
        // Values of one header are joined with no separator, so the log shows them run together.
        for (Map.Entry<String, List<String>> e : set) {
            String str = "";
            List<String> list = e.getValue();
            for (String s : list) {
                str = str + s;
            }
            Logger2.log(LogCategory.EAS, "%s:%s", e.getKey(), str);
        }
    }

    private HttpConnection createRequest(final String baseUrl, final String httpMethod) throws MalformedURLException,
            ProtocolException {
        // The factory's second argument picks the SSL socket factory for the host.
        HttpConnection conn = HttpConnectionProvider.getInstance().openConnection(baseUrl, new java.net.URL(baseUrl).getHost());
        conn.setRequestMethod(httpMethod);
        return conn;
    }

    private void applyHeaders(final HttpConnection conn, final Command command) throws FileNotFoundException {
        // setHeader skips null values, so a missing authorization or policy key simply leaves that
        // header out.
        setHeader(conn, "Authorization", command.getAuthorization());
        setHeader(conn, "User-Agent", ClientInfo.USER_AGENT);
        setHeader(conn, "Content-Type", command.getContentType());
        setHeader(conn, "MS-ASProtocolVersion", command.getProtocolVersionHeader());
        setHeader(conn, "X-MS-PolicyKey", command.getPolicyKey());

        // Cookies come after the fixed headers because cookieHandler.get receives the request
        // properties set so far; logging comes last so the dump includes cookie headers.
        applyCookies(conn);
        if (Logger2.DEBUG) {
            Logger2.log(LogCategory.EAS, "URL:%s", command.getUrl());
            logHeaders(conn);
        }
    }

    private void setHeader(final HttpConnection conn, final String header, final String value) {
        if (value != null) {
            conn.setRequestProperty(header, value);
        } else {
            if (Logger2.DEBUG) {
                Logger2.warn("JadeMail", "Ignoring header %s because its value was null.", header);
            }
        }
    }

    /**
     * Returns normally only when opening the input stream succeeds; the caller then reads the
     * response from the same connection.
     */
    private void handleResponseErrors(final HttpConnection conn, final Command command) throws CertificateVerifyException,
            UnsupportedEncodingException, ProtocolException, SSLException, IOException {
        try {
            if (command.hasBody()) {
                conn.setDoOutput(true);
                command.writeTo(conn);
            } else {
                // Commands without a body are sent as OPTIONS, overriding the method set in
                // createRequest.
                conn.setRequestMethod("OPTIONS");
            }

            saveCookies(conn);
            conn.getInputStream();
        } catch (SSLException e) {
            // SSLException is a subclass of IOException, so it must be caught first, and an
            // exception rethrown here does not reach the IOException branch below. The trust
            // events supply the server chain, which is logged certificate by certificate.
            final Pair2<SecurityFacade.TrustStatus, X509Certificate[]> result = SecurityFacade.getInstance().getTrustEvents();
            if (result != null) {
                for (X509Certificate c : result.value) {
                    Logger2.error(Logger2.LogCategory.LOG, c.toString());
                }

                // An unverified peer, or a chain the facade marks NOT_TRUSTED, becomes a
                // CertificateVerifyException carrying the host and chain; other SSL failures, or a
                // null result, rethrow the original exception.
                if (e instanceof SSLPeerUnverifiedException || result.key == SecurityFacade.TrustStatus.NOT_TRUSTED) {
                    throw new CertificateVerifyException(conn.getHost(), result.value, e);
                }
            }
            throw e;
        } catch (IOException e) {
            // Ping failures keep the raw IOException instead of being mapped to an HTTP status
            // exception.
            if (command instanceof PingCommand) {
                throw e;
            }
            // OAuth commands pass true as becomesPermanentFailure to the status mapper.
            throwNetworkException(conn, e, command.isOAuth());
        }
    }

    private void applyCookies(HttpConnection conn) {
        if (cookieHandler != null) {
            try {
                // Any failure here, from a malformed URI to an exception in the handler, is logged
                // and the request goes on without cookies.
                URI uri = new URI(conn.getUrl());
                final Map<String, List<String>> headers = conn.getRequestProperties();
                final Map<String, List<String>> cookieHeaders = cookieHandler.get(uri, headers);
                if (cookieHeaders != null) {
                    for (final Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                        final String key = entry.getKey();
                        final List<String> values = entry.getValue();
                        if (values != null) {
                            for (final String value : values) {
                                setHeader(conn, key, value);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.log(LogCategory.EAS, e, "Set cookie header fail.");
            }
        }
    }

    private void saveCookies(HttpConnection conn) {
        if (cookieHandler != null) {
            try {
                URI uri = new URI(conn.getUrl());
                // Response header fields go to the cookie handler; errors are logged and never
                // stop the request.
                Map<String, List<String>> headers = conn.getHeaderFields();
                if (headers != null) {
                    cookieHandler.put(uri, headers);
                }
            } catch (Exception e) {
                Logger2.log(LogCategory.EAS, e, "Save cookie header fail.");
            }
        }
    }

    /**
     * Never returns normally: it throws whatever the mapper builds from the status code and a
     * message of the IOException text followed by the error body. If reading the status code or
     * error stream fails, that exception is thrown instead.
     */
    private void throwNetworkException(final HttpConnection conn, final IOException ioe, final boolean becomesPermanentFailure) {
        try {
            throw HttpStatusMapper.fromHttpResponse(conn.getResponseCode(), ioe.toString() + getBodyString(conn), conn,
                    becomesPermanentFailure);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String getBodyString(final HttpConnection conn) throws IOException {
        return conn.readErrorStream();
    }

    /**
     * Disconnects only the last connection opened; exceptions are swallowed and the field is kept,
     * so a second call disconnects the same connection again.
     */
    public void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
