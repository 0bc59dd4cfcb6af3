package com.eldaren.email.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.TokenProvider;
import com.eldaren.email.send.dto.ContactDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One EAS request: the URL with its command query, the headers and the WBXML body. EasHttpExecutor
 * sends it; the account's server, credentials, protocol version and policy key come from
 * CommandParams.
 */
public abstract class Command {
    private static final String PATH = "/Microsoft-Server-ActiveSync";
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    private final CommandParams params;

    public Command(CommandParams params) {
        this.params = params;
    }

    /**
     * The Cmd value of the query, or null for a request without a command (OPTIONS).
     */
    protected abstract String getCommandName();

    /**
     * The WBXML request body.
     */
    public abstract byte[] encodeRequest() throws IOException;

    public String getUserName() {
        return params.userName != null ? params.userName : params.getUsername();
    }

    public String getDeviceId() {
        return ClientInfo.getDeviceId();
    }

    public String getDeviceType() {
        return ClientInfo.DEVICE_TYPE;
    }

    /**
     * The protocol version as a number, e.g. 141 for "14.1".
     */
    public int getProtocolVersion() {
        return ProtocolVersion.parse(params.version);
    }

    /**
     * The MS-ASProtocolVersion header value, e.g. "14.1".
     */
    public String getProtocolVersionHeader() {
        return TextUtils2.isEmpty(params.version) ? ProtocolVersion.DEFAULT : params.version;
    }

    /**
     * Further query parameters after DeviceType, each starting with "&"; none by default.
     */
    protected String getQueryParams() {
        return "";
    }

    public boolean isWbxmlRequest() {
        return true;
    }

    /**
     * The X-MS-PolicyKey header value. An unknown key is sent as "0".
     */
    public String getPolicyKey() {
        return TextUtils2.isEmpty(params.policyKey) ? "0" : params.policyKey;
    }

    public boolean hasBody() {
        return true;
    }

    public String getMethod() {
        return hasBody() ? "POST" : "OPTIONS";
    }

    public int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * WBXML for a request with a WBXML body; a request without one (GetAttachment, OPTIONS) sends
     * an empty Content-Type.
     */
    public String getContentType() {
        return isWbxmlRequest() ? "application/vnd.ms-sync.wbxml" : "";
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(params.isSsl() ? "https" : "http");
        sb.append("://").append(params.getServerAddress());
        int port = params.getPort();
        if (port > 0) {
            sb.append(':').append(port);
        }
        sb.append(PATH);
        String commandName = getCommandName();
        if (commandName != null) {
            sb.append("?Cmd=").append(commandName);
            sb.append("&User=").append(encode(getUserName()));
            sb.append("&DeviceId=").append(encode(getDeviceId()));
            sb.append("&DeviceType=").append(encode(getDeviceType()));
            sb.append(getQueryParams());
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isOAuth() {
        return params.isFromDatabase();
    }

    public String getRefreshToken() {
        return params.getRefreshToken();
    }

    public String getPassword() {
        return params.getPassword();
    }

    /**
     * The next getAuthorization refreshes the OAuth token first; with force the cached token is not
     * trusted.
     */
    public void setForceRefresh(boolean force) {
        params.forceRefresh = force;
    }

    /**
     * "Bearer token" for OAuth accounts, the token refreshed through the account's provider;
     * otherwise "Basic" with user name and password.
     */
    public String getAuthorization() {
        if (isOAuth()) {
            try {
                params.refreshTokens(params.forceRefresh);
            } catch (StorageException | RemoteException2 e) {
                // the executor retries once with a forced refresh on StorageException
                throw sneakyThrow(e);
            }
            return "Bearer " + params.getAccessToken();
        }
        String user = params.getUsername() == null ? "" : params.getUsername();
        String password = params.getPassword() == null ? "" : params.getPassword();
        String credentials = user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the body with a fixed length.
     */
    public void writeTo(HttpConnection connection) throws IOException {
        byte[] body = encodeRequest();
        int length = body == null ? 0 : body.length;
        connection.setFixedLengthStreamingMode(length);
        try (OutputStream out = connection.getOutputStream()) {
            if (body != null) {
                out.write(body);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The account side of every command: server, credentials (password or OAuth tokens), and the
     * EAS state the server gave the account (protocol version, policy key).
     */
    public static class CommandParams extends AccountConfig {
        /** The login name sent as User in the query; when null the credential user name is used. */
        public String userName;
        public String policyKey;
        /** The protocol version text, e.g. "14.1". */
        public String version;
        private boolean forceRefresh;

        /**
         * From the stored host auth record (see AccountConfig for the fields).
         */
        public CommandParams(ContactDetails details) {
            super(details, true);
        }

        public CommandParams(String host, int port, String username, boolean ssl, boolean tls,
                String accessToken, String refreshToken, String clientSecret, OAuthSession capabilities,
                TokenProvider tokenProvider) {
            super(host, port, username, ssl, tls, accessToken, refreshToken, clientSecret, capabilities,
                    tokenProvider);
        }

        public String getServerAddress() {
            return getHost();
        }
    }
}
