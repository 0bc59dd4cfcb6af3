/*
 * Holds one account's server settings in memory as boxed fields that stay null until set, and
 * passes itself to the host-auth repository for storage. Each field has a plain getter and setter
 * with no checks or conversion. insert, update and delete each fetch the provider from MetaManager
 * at call time and hand this object to the matching repository method, so the provider must be
 * available by then. copy builds a new instance from the same values, id included.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * One row of the HostAuth table: the server addresses, ports and credentials of an account.
 * Fields are boxed, so null means the column is NULL. copy() keeps the id.
 */
public class HostAuthMeta implements IHostAuthMeta {

    /**
     * Null until assigned; copy carries it over unchanged, so a copy holds the same id as its
     * source.
     */
    private Long id;
    private String username;
    private String password;
    private String recvAddress;
    private String sendAddress;
    /**
     * Ports are Integer rather than int, so an unset port is null, not 0, and unboxing one into an
     * int throws NullPointerException.
     */
    private Integer recvPort;
    private Integer sendPort;
    private String certAlias;
    private String protocol;
    /**
     * Null and 0 are different values here, so callers that test bits must handle null first.
     */
    private Integer flags;
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String sendUsername;
    private String sendPassword;

    /**
     * Leaves every field null, including id.
     */
    public HostAuthMeta() {
    }

    /**
     * Sets only the id; every other field stays null.
     */
    public HostAuthMeta(Long id) {
        this.id = id;
    }

    /**
     * Arguments are positional and many share a type, so swapping two of them, for example
     * recvPort and sendPort or username and sendUsername, compiles and silently stores the wrong
     * values; copy relies on this same order.
     */
    public HostAuthMeta(Long id, String username, String password, String recvAddress, String sendAddress, Integer recvPort, Integer sendPort, String certAlias, String protocol, Integer flags, String accessToken, String refreshToken, String tokenType, String sendUsername, String sendPassword) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.recvAddress = recvAddress;
        this.sendAddress = sendAddress;
        this.recvPort = recvPort;
        this.sendPort = sendPort;
        this.certAlias = certAlias;
        this.protocol = protocol;
        this.flags = flags;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.sendUsername = sendUsername;
        this.sendPassword = sendPassword;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getRecvAddress() {
        return recvAddress;
    }

    @Override
    public void setRecvAddress(String recvAddress) {
        this.recvAddress = recvAddress;
    }

    @Override
    public String getSendAddress() {
        return sendAddress;
    }

    @Override
    public void setSendAddress(String sendAddress) {
        this.sendAddress = sendAddress;
    }

    @Override
    public Integer getRecvPort() {
        return recvPort;
    }

    @Override
    public void setRecvPort(Integer recvPort) {
        this.recvPort = recvPort;
    }

    @Override
    public Integer getSendPort() {
        return sendPort;
    }

    @Override
    public void setSendPort(Integer sendPort) {
        this.sendPort = sendPort;
    }

    @Override
    public String getCertAlias() {
        return certAlias;
    }

    @Override
    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public Integer getFlags() {
        return flags;
    }

    @Override
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    @Override
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    @Override
    public String getSendUsername() {
        return sendUsername;
    }

    @Override
    public void setSendUsername(String sendUsername) {
        this.sendUsername = sendUsername;
    }

    @Override
    public String getSendPassword() {
        return sendPassword;
    }

    @Override
    public void setSendPassword(String sendPassword) {
        this.sendPassword = sendPassword;
    }

    /**
     * Passes this object to the repository's save; the provider is looked up on each call rather
     * than cached.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getHostAuthRepository().save(this);
    }

    /**
     * Same provider lookup as insert, but calls the repository's update with this object.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getHostAuthRepository().update(this);
    }

    /**
     * Same provider lookup as insert, but calls the repository's delete with this object.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getHostAuthRepository().delete(this);
    }

    /**
     * Every field is a String or a boxed number, and all of these are immutable, so the copy
     * shares no mutable state with this object; a field added to the class must also be added here
     * and to the full constructor, or copies will lose it.
     */
    @Override
    public IEntityMeta copy() {
        return new HostAuthMeta(id, username, password, recvAddress, sendAddress, recvPort, sendPort, certAlias, protocol, flags, accessToken, refreshToken, tokenType, sendUsername, sendPassword);
    }
}
