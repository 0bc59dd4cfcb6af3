/*
 * Holds one account's settings as boxed fields, each with a plain getter and setter, plus a nested
 * SyncConfig reached through getSyncConfig. No accessor validates, converts or derives anything: a
 * setter stores its argument as given and a getter returns the stored reference. A null field
 * therefore means the value was never set or was set to null. The aliases list and the SyncConfig
 * object are kept by reference, so later changes a caller makes to them show through the getters.
 */
package com.eldaren.email.send.dto;

import java.util.List;

public class AccountConfig {
    private String username;
    private List<String> aliases;
    private Boolean enabled;
    private Long createdAt;
    private Long updatedAt;

    private Integer port;
    /**
     * Starts as null, so callers must check getSyncConfig before reading its fields.
     */
    private SyncConfig syncConfig; // <-- 중첩 DTO
    private Boolean ssl;

    public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/**
	 * Returns the Boolean wrapper, so an unset flag comes back as null, and using the result
	 * directly in an if or with ! throws NullPointerException.
	 */
	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public SyncConfig getSyncConfig() {
		return syncConfig;
	}

	public void setSyncConfig(SyncConfig syncConfig) {
		this.syncConfig = syncConfig;
	}

	public Boolean isSsl() {
		return ssl;
	}

	public void setSsl(Boolean ssl) {
		this.ssl = ssl;
	}

	public Long getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Long getQuota() {
		return quota;
	}

	public void setQuota(Long quota) {
		this.quota = quota;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Long getUsedBytes() {
		return usedBytes;
	}

	public void setUsedBytes(Long usedBytes) {
		this.usedBytes = usedBytes;
	}

	public Long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getIncomingServer() {
		return incomingServer;
	}

	public void setIncomingServer(String incomingServer) {
		this.incomingServer = incomingServer;
	}

	public String getOutgoingServer() {
		return outgoingServer;
	}

	public void setOutgoingServer(String outgoingServer) {
		this.outgoingServer = outgoingServer;
	}

	/**
	 * Java lets fields be declared after the methods that use them, so this position has no effect
	 * on initialisation; all these fields start as null.
	 */
	private Long lastLogin;
    private Integer timeout;
    private Long quota;
    private String host;
    private Long usedBytes;
    private Long expiresAt;

    private String incomingServer;
    private String outgoingServer;
}
