/*
 * Holds the connection and credential settings for one server: login, password, address, domain,
 * port, security choice, timeout, and client credentials with a refresh token. It is a plain
 * mutable holder in which setters store what they receive and getters return it unchanged, with no
 * validation, defaults or conversion. Every field starts as null.
 */
package com.eldaren.email.protocol.data;

public class HostAuthData{

    /**
     * hostAuthId and proxyHost have setters but no getters, so they can be written here but not
     * read back through this class.
     */
    private Long hostAuthId;
    private String login;
    private String password;
    private String serverAddress;
    private String domain;
    /**
     * port, securityType and timeout are Integer, so null means not set, and unboxing a null into
     * an int throws NullPointerException. No range is enforced, so a port of 0 or a negative port
     * is stored as given.
     */
    private Integer port;
    private Integer securityType;
    private String clientCertAlias;
    private String proxyHost;
    private Integer timeout;
    private String clientId;
    private String clientSecret;
    private String refreshToken;

    public void setHostAuthId(Long hostAuthId) {
        this.hostAuthId = hostAuthId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getSecurityType() {
        return securityType;
    }

    public void setSecurityType(Integer securityType) {
        this.securityType = securityType;
    }

    public String getClientCertAlias() {
        return clientCertAlias;
    }

    public void setClientCertAlias(String clientCertAlias) {
        this.clientCertAlias = clientCertAlias;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
