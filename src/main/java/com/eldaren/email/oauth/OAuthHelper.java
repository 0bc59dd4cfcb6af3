/*
 * Wraps one account's HostAuthData and an IOAuthAuthenticator to keep a token current and to
 * supply connection settings. authenticate asks the authenticator for a new result in three cases:
 * when forced, when the stored client id is empty, or once the expiry time has passed. It then
 * writes the returned values back into the host data. The host, port, security and compression
 * getters read from the authenticator's proxy helper while it is authenticated and has one, and
 * fall back to the host data otherwise. Every host-data accessor needs setHostAuth or bind to have
 * been called first.
 */
package com.eldaren.email.oauth;

import android.text.TextUtils;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.oauth.IOAuthAuthenticator.AuthResult;
import com.eldaren.email.api.oauth.IProxyHelper;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.protocol.data.HostAuthData;

public class OAuthHelper{
    private HostAuthData hostAuth;
    /**
     * Wall-clock millis after which authenticate refreshes; the constructor and bind set it, and
     * so does each non-null authenticate result.
     */
    private long expiryTime;
    private IOAuthAuthenticator authenticator;
    public OAuthHelper(IOAuthAuthenticator authenticator){
        // The default lifetime of 5 seconds makes computeExpiry return the current time, so
        // authenticate refreshes as soon as the clock has moved on.
        this(authenticator, 5);
    }
    public OAuthHelper(IOAuthAuthenticator authenticator, int expiresInSec) {
        expiryTime = computeExpiry(expiresInSec);
        this.authenticator = authenticator;
    }

    public void setHostAuth(HostAuthData hostAuth){
        this.hostAuth = hostAuth;
    }

    public void authenticate(boolean force) throws OAuthAuthenticateException, ServerUnreachableException {
        // The refresh conditions are ORed. With force false, a non-empty client id and an
        // unexpired time, the stored values are reused and the authenticator is not called.
        if(force || TextUtils.isEmpty(hostAuth.getClientId()) || System.currentTimeMillis() > expiryTime){
            // The host data's client secret is what is handed to the authenticator.
            AuthResult result = authenticator.authenticate(hostAuth.getClientSecret());
            // A null result leaves the host data and expiry untouched, so an expired state stays
            // expired and the next call tries again.
            if(result != null){
                // The access token goes into the client-id slot and the token type into the
                // refresh-token slot; getAccessToken and getSecret read these same slots back.
                hostAuth.setClientId(result.accessToken);
                hostAuth.setRefreshToken(result.tokenType);
                expiryTime = computeExpiry(result.expiresIn);
            }
        }
    }

    public String getAccessToken(){
        return hostAuth.getClientId();
    }

    public String getLoginName(){
        // Returns the client secret, the same value authenticate passes to the authenticator.
        return hostAuth.getClientSecret();
    }

    public String getSecret(){
        return hostAuth.getRefreshToken();
    }

    public String getHost(boolean primaryIn) {
        // The proxy helper is used only while the authenticator reports it is authenticated and
        // returns a non-null helper; isProxyAvailable tests the same condition. primaryIn picks
        // the primary incoming server over the plain incoming one.
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return primaryIn ? authenticator.getProxyHelper().getPrimaryIncomingServer().getHost() : authenticator.getProxyHelper().getIncomingServer().getHost();
        }else{
            return hostAuth.getServerAddress();
        }
    }

    public int getPort(boolean primaryIn) {
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return primaryIn ? authenticator.getProxyHelper().getPrimaryIncomingServer().getPort() : authenticator.getProxyHelper().getIncomingServer().getPort();
        }else{
            // A null port in the host data reads as 0.
            return hostAuth.getPort() == null ? 0 : hostAuth.getPort();
        }
    }

    public String getSecondaryHost(boolean primaryOut) {
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return primaryOut ? authenticator.getProxyHelper().getPrimaryOutgoingServer().getHost() : authenticator.getProxyHelper().getOutgoingServer().getHost();
        }else{
            // Without a proxy the outgoing host comes from the host data's domain field.
            return hostAuth.getDomain();
        }
    }

    public int getSecondaryPort(boolean primaryOut) {
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return primaryOut ? authenticator.getProxyHelper().getPrimaryOutgoingServer().getPort() : authenticator.getProxyHelper().getOutgoingServer().getPort();
        }else{
            // Without a proxy the outgoing port comes from the host data's timeout value, with
            // null read as 0.
            return hostAuth.getTimeout() == null ? 0 : hostAuth.getTimeout();
        }
    }

    public boolean isSslEnabled() {
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return authenticator.getProxyHelper().isSslEnabled();
        }else{
            // Falls back to bit value 1 of the host data's security type. The TLS, compression and
            // certificate checks below test bits 2, 16 and 32 of the same value, so several can
            // hold at once; for example 33 sets this bit and the certificate bit.
            return FlagChecker.hasFlag(hostAuth.getSecurityType(), 1);
        }
    }

    public boolean isTlsEnabled() {
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return authenticator.getProxyHelper().isTlsEnabled();
        }else{
            return FlagChecker.hasFlag(hostAuth.getSecurityType(), 2);
        }
    }

    public boolean isCompressionEnabled(){
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return authenticator.getProxyHelper().isCompressionEnabled();
        }else{
            return FlagChecker.hasFlag(hostAuth.getSecurityType(), 16);
        }
    }

    public boolean isCertificateChecked(){
        if(authenticator.isAuthenticated() && authenticator.getProxyHelper() != null){
            return authenticator.getProxyHelper().isCertificateChecked();
        }else{
            return FlagChecker.hasFlag(hostAuth.getSecurityType(), 32);
        }
    }

    public boolean isProxyAvailable() {
        return authenticator.isAuthenticated() && authenticator.getProxyHelper() != null;
    }

    // Expiry moment in millis, five seconds before the given lifetime ends
    private long computeExpiry(int expireInSec){
        // For example 3600 gives now plus 3,595,000 ms. The default 5 gives exactly now, and
        // values under 5 put the expiry in the past.
        return System.currentTimeMillis() + (expireInSec - 5) * 1000;
    }

    public IProxyHelper getProxyHelper() {
        return authenticator.getProxyHelper();
    }

    /**
     * Replaces both collaborators and restarts the expiry from the given lifetime, so the age of
     * the previous authenticator's token does not carry over.
     */
    public void bind(HostAuthData hostAuth, IOAuthAuthenticator authenticator, int expireInSec) {
        this.hostAuth = hostAuth;
        this.authenticator = authenticator;
        expiryTime = computeExpiry(expireInSec);
    }

    /**
     * Each setter writes through to the host data setter of the same name, while authenticate and
     * the getters above use the client id, client secret and refresh token accessors instead.
     */
    public void setAccessToken(String accessToken) {
        hostAuth.setAccessToken(accessToken);
    }

    public void setLoginName(String loginName) {
        hostAuth.setLoginName(loginName);
    }

    public void setSecret(String refreshToken) {
        hostAuth.setSecret(refreshToken);
    }

    public void setHost(String host) {
        hostAuth.setHost(host);
    }

    public void setPort(int value) {
        hostAuth.setPort(value);
    }

    public void setSecondaryPort(int value) {
        hostAuth.setSecondaryPort(value);
    }

    public void setTimeout(int value) {
       hostAuth.setTimeout(value);
    }

    public void setProtocol(ProtocolType protocol){
        // The protocol is stored by its enum constant name.
        hostAuth.setProtocol(protocol.name());
    }
}
