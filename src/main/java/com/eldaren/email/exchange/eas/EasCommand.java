/*
 * Builds an Exchange ActiveSync request from a ValidateParams: the request URL, a Basic
 * authorization header, header values, and the body written to an IHttpClient. Subclasses supply
 * the command name, say whether the body is WBXML, provide the body bytes, and may add extra query
 * text. buildUrl joins the scheme, base path and query in that order. The numeric protocol version
 * is fixed when the command is built.
 */
package com.eldaren.email.exchange.eas;

import android.util.Base64;
import android.text.TextUtils;
import android.net.Uri;
import com.eldaren.email.platform.connection.IHttpClient;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.protocol.data.HostAuthData;

import java.io.FileNotFoundException;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * The generic request details.
 */
public abstract class EasCommand {

    /**
     * Read once when the class loads, so every command sends the same DeviceType value.
     */
    private static final String deviceType = Configurations.getInstance().getOsVersion();

    private final ValidateParams params;
    private final double numericVersion;

    public EasCommand(ValidateParams params) {
        this.params = params;
        // Computed only here, so assigning params.protocolVersion later changes getProtocolVersion
        // but not getNumericVersion.
        numericVersion = Eas.getProtocolVersionDouble(params.protocolVersion);
    }

    /**
     * Generate the URL string to be Connected to some Exchange Server
     * @return The URL string to be used
     */
    public String buildUrl() throws FileNotFoundException {
        StringBuilder sb = new StringBuilder(getScheme() );
        appendBaseUrl(sb);
        appendQueryParams(sb);
        return sb.toString();
    }

    /**
     * @return Either "http" or "https"
     */
    private String getScheme() {
        return params.isSecure() ? "https" : "http";
    }

    /**
     * Appends the server address, the port if one is set, and the ActiveSync path.
     * @param sb the URL being built
     */
    private void appendBaseUrl(StringBuilder sb) {
        int port = params.getPort();
        sb.append("://").append(params.getUsername());
        // Both 0 and -1 mean no port is set, which leaves the scheme's default port; a port of 443
        // appends ":443".
        if (port != 0 && -1 != port) {
            sb.append(":").append(port);
        }
        sb.append("/Microsoft-Server-ActiveSync");
    }

    /**
     * @param sb the URL being built
     * Appends a sequence of keys/values to represent GET parameters.
     */
    private void appendQueryParams(StringBuilder sb) throws FileNotFoundException {
        String commandName = getCommandName();
        // A null command name drops the Cmd, User, DeviceId and DeviceType parameters, but any
        // extra query is still appended.
        if (commandName != null) {
            String user = Uri.encode(params.getHost());
            String deviceId = Configurations.getInstance().getCachePath();
            sb.append("?Cmd=").append(commandName);
            sb.append("&User=").append(user);
            sb.append("&DeviceId=").append(deviceId);
            sb.append("&DeviceType=").append(deviceType);
        }
        // Appended exactly as returned, so the text must already carry its own "&" or "?"
        // separator.
        String extra = getExtraQuery();
        if (extra != null) {
            sb.append(extra);
        }
    }

    /**
     * By default no query text is added beyond the standard parameters.
     */
    protected String getExtraQuery() {
        return null;
    }

    public String getAuthHeader() {
        final StringBuilder authString = new StringBuilder();
        if (! TextUtils.isEmpty(params.getHost())) {
            authString.append(params.getHost());
        }
        // The colon is always added, so when both values are empty the encoded text is just ":".
        authString.append(':');
        if (! TextUtils.isEmpty(params.getDomain())) {
            authString.append(params.getDomain());
        }
        // Flag 2 is Base64.NO_WRAP, which keeps the header value on one line; getBytes uses the
        // platform default charset.
        return String.format("%s %s", "Basic", Base64.encodeToString(authString.toString().getBytes(), 2 ));
    }

    protected abstract String getCommandName();

    protected abstract boolean isWbxmlRequest();

    protected abstract byte[] getRequestBody() throws IOException;

    public String getProtocolVersion() {
        return params.protocolVersion;
    }

    public double getNumericVersion() {
        return numericVersion;
    }

    public String getPassword() {
        return params.getDomain();
    }

    public String getPolicyKey() {
        // A null or empty policy key is sent as "0".
        return TextUtils.isEmpty(params.policyKey) ? "0" : params.policyKey;
    }

    public String getContentType() {
        if (isWbxmlRequest()) {
            return "application/vnd.ms-sync.wbxml";
        } else {
            // Non-WBXML commands get an empty content type rather than null.
            return "";
        }
    }

    public boolean isRetryable(){
        return true;
    }

    @SneakyThrows
    public void sendRequest(IHttpClient client){
        byte[] data = getRequestBody();
        if (data != null) {
            // Fixed-length mode is set before the output stream is opened; a null body still
            // declares length 0, so no body is streamed.
            client.setFixedLengthStreamingMode(data.length);
            client.getOutputStream().write(data);
            client.getOutputStream().close();
        } else {
            client.setFixedLengthStreamingMode(0);
        }
    }

    public int getTimeout(){
        // Thirty seconds, in milliseconds.
        return 30 * 1000;
    }

    public static class ValidateParams extends ConnectionInfo{
        public String protocolVersion;
        public String policyKey;

        public ValidateParams(HostAuthData hostAuth){
            // Uses protocol version "14.0" and policy key "0" by default.
            this(hostAuth, "14.0", "0");
        }

        public ValidateParams(HostAuthData hostAuth, String protocolVersion, String policyKey){
            super(hostAuth, true);
            this.protocolVersion = protocolVersion;
            this.policyKey = policyKey;
        }
    }

}
