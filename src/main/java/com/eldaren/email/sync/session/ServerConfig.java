/*
 * Mutable settings for one mail server login: credentials, host and port, protocol, encryption and
 * auth type. It also holds a domain, path, label, mailbox and an attached Blob. Every field starts
 * null, and the setters store values without checks, so any field may still be unset when read.
 */
package com.eldaren.email.sync.session;

public class ServerConfig {
    private String userName;
    private String password;
    private String serverHost;
    /**
     * Kept as text exactly as set; nothing here parses or range-checks it.
     */
    private String serverPort;
    private String protocol;
    private String encryption;
    private String authType;
    private String domain;
    private String path;
    private String label;
    private String mailbox;

    /**
     * Shared by reference: setBlob stores the caller's object, so later changes to that object
     * show through getBlob.
     */
    private Blob blob;

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerHost() {
        return this.serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(String port) {
        this.serverPort = port;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getAuthType() {
        return this.authType;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getPath() {
        return this.path;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLabel() {
        return this.label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMailbox() {
        return this.mailbox;
    }

    /**
     * The title argument becomes the label that getLabel returns.
     */
    public void setLabel(String title) {
        this.label = title;
    }

    public Blob getBlob() {
        return this.blob;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public void setBlob(Blob blob) {
        this.blob = blob;
    }
}
