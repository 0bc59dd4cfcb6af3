/*
 * Extends HostAuth with OAuth tokens: the access token, refresh token and token type are stored in
 * the host-auth meta, while the authenticator configuration and the token expiry time are held
 * only in memory. Static factories build a new meta from explicit settings, from the
 * authenticator's session, or by copying an existing HostAuth, and each ORs the authenticator's
 * priority into the flag bits. Address and port getters prefer the session's endpoints when the
 * authenticator is initialized. Connection settings from buildAuthInfo and createView carry a
 * TokenRefresher, through which connection code calls refreshAccessToken to renew the token and
 * write it to the meta inside a UnitOfWork.
 */
package com.eldaren.email.model;

import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.oauth.AuthResult;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.eas.Command;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.TokenProvider;

public class TokenAccount extends HostAuth{
    /**
     * Replaced by updateToken; when the account is loaded from an existing meta, it comes from
     * AccountLookup using the meta's flags.
     */
    private OAuthAuthenticator config;
    /**
     * Wall-clock milliseconds after which the access token counts as expired; it is not stored in
     * the meta, so a reloaded account starts with no remaining lifetime.
     */
    private long expiresAt;

    public static HostAuth createWithFlags(String username, Protocol protocol,
            String recvAddress, int recvPort, String sendAddress, int sendPort, boolean ssl, boolean tls, boolean allowInsecure, boolean useOAuth,
            String tokenType, String accessToken, String refreshToken, int expiresIn, OAuthAuthenticator config){
        IHostAuthMeta meta = MetaManager.getFactory().createHostAuthMeta();
        meta.setUsername(username);
        meta.setProtocol(protocol.name());
        meta.setRecvAddress(recvAddress);
        meta.setRecvPort(recvPort);
        meta.setSendAddress(sendAddress);
        meta.setSendPort(sendPort);
        // Each boolean sets one bit: ssl 1, tls 2, allowInsecure 0x10, useOAuth 0x20. The
        // authenticator's priority is then ORed in, so ssl plus useOAuth with priority p stores
        // 0x21 | p.
        int flags = 0;
        if(ssl)
        {
            flags |= 1;
        }
        if(tls)
        {
            flags |= 2;
        }
        if(allowInsecure)
        {
            flags |= 0x10;
        }
        if(useOAuth)
        {
            flags |= 0x20;
        }
        meta.setAccessToken(accessToken);
        meta.setTokenType(tokenType);
        meta.setRefreshToken(refreshToken);
        // config must be non-null here, since its priority is read.
        meta.setFlags(flags | config.getPriority());
        return new TokenAccount(meta, config, expiresIn);
    }

    public static HostAuth createFromConfig(String username,
            String tokenType, String accessToken, String refreshToken,
            int expiresIn, OAuthAuthenticator config, boolean isLocal)
    {
        IHostAuthMeta meta = MetaManager.getFactory().createHostAuthMeta();
        meta.setUsername(username);
        meta.setProtocol(config.getProtocol().name());
        // Each endpoint field follows one rule: with an initialized authenticator that has a
        // session, a local setup takes the IMAP or SMTP endpoint if present and otherwise falls
        // back to the incoming or outgoing endpoint; without a session, the address is null and
        // the port 0.
        meta.setRecvAddress(config.isInitialized() && config.getSession()!=null
                ?
                isLocal && config.getSession().getImapEndpoint() != null ? config.getSession().getImapEndpoint().getHost() : config.getSession().getIncomingEndpoint().getHost()
                : null);
        meta.setRecvPort(config.isInitialized() && config.getSession()!=null
                ?
                isLocal && config.getSession().getImapEndpoint() != null ? config.getSession().getImapEndpoint().getPort() : config.getSession().getIncomingEndpoint().getPort()
                : 0);
        meta.setSendAddress(config.isInitialized() && config.getSession()!=null
                ?
                isLocal && config.getSession().getSmtpEndpoint() != null ? config.getSession().getSmtpEndpoint().getHost() : config.getSession().getOutgoingEndpoint().getHost()
                : null);
        meta.setSendPort(config.isInitialized() && config.getSession()!=null
                ?
                isLocal && config.getSession().getSmtpEndpoint() != null ? config.getSession().getSmtpEndpoint().getPort() : config.getSession().getOutgoingEndpoint().getPort()
                : 0);

        // Flags come from the session's settings, and here 0x20 follows hasCustomPort; an
        // uninitialized authenticator leaves only the priority bits.
        int flags = 0;

        if((config.isInitialized() && config.getSession()!=null&& config.getSession().usesSsl()))
        {
            flags |= 1;
        }
        if((config.isInitialized() && config.getSession()!=null && config.getSession().usesStartTls()))
        {
            flags |= 2;
        }
        if((config.isInitialized() && config.getSession()!=null && config.getSession().allowsInsecure()))
        {
            flags |= 0x10;
        }
        if((config.isInitialized() && config.getSession()!=null && config.getSession().hasCustomPort()))
        {
            flags |= 0x20;
        }
        meta.setTokenType(tokenType);
        meta.setAccessToken(accessToken);
        meta.setRefreshToken(refreshToken);
        meta.setFlags(flags | config.getPriority());
        return new TokenAccount(meta, config, expiresIn);
    }


    public static TokenAccount createUpdated(HostAuth hostAuth, String tokenType, String accessToken,
            String refreshToken, int expiresIn, OAuthAuthenticator config)
    {
        IHostAuthMeta meta = MetaManager.getFactory().createHostAuthMeta();
        // Copies identity and connection fields through hostAuth's getters, so if hostAuth is
        // itself a TokenAccount with an active session, the session's endpoints are what get
        // copied into the new meta.
        meta.setId(hostAuth.getId2());
        meta.setUsername(hostAuth.getUsername());
        meta.setProtocol(hostAuth.getProtocol());
        meta.setRecvAddress(hostAuth.getRecvAddress());
        meta.setRecvPort(hostAuth.getRecvPort());
        meta.setSendAddress(hostAuth.getSendAddress());
        meta.setSendPort(hostAuth.getSendPort());
        // Flags are rebuilt from the four security getters, with SMTP SSL on 0x10 and SMTP TLS on
        // 0x20; other bits of the old flags are not carried over, and only the new authenticator's
        // priority is added.
        int flags = 0;
        if(hostAuth.isSsl())
        {
            flags |= 1;
        }
        if(hostAuth.isTls())
        {
            flags |= 2;
        }
        if(hostAuth.isSmtpSsl())
        {
            flags |= 0x10;
        }
        if(hostAuth.isSmtpTls())
        {
            flags |= 0x20;
        }
        meta.setAccessToken(accessToken);
        meta.setTokenType(tokenType);
        meta.setRefreshToken(refreshToken);
        meta.setFlags(flags | config.getPriority());
        return new TokenAccount(meta, config, expiresIn);
    }

    TokenAccount(IHostAuthMeta meta)
    {
        super(meta);
        // The authenticator is chosen from the stored flags, and expiryFromNow(5) sets the expiry
        // to the current time, so the first unforced fetchToken refreshes unless it runs within
        // the same millisecond.
        config = AccountLookup.getAuthenticator(meta.getFlags());
        expiresAt = expiryFromNow(5);
    }

    TokenAccount(IHostAuthMeta meta, OAuthAuthenticator config, int expiresIn)
    {
        super(meta);
        this.config = config;
        expiresAt = expiryFromNow(expiresIn);
    }

    @Override
    void updateToken(String tokenType, String accessToken,
            String refreshToken, int expiresIn, OAuthAuthenticator config)
    {
        // The new authenticator's priority bits are ORed into the existing flags, so an update
        // adds bits and never clears them.
        applyTokens(tokenType, accessToken, refreshToken, config.getPriority());
        this.config = config;
        expiresAt = expiryFromNow(expiresIn);
    }

    private void applyTokens(String tokenType, String accessToken,
            String refreshToken,  int flags)
    {
        UnitOfWork.begin();
        try
        {
            meta.setFlags(getFlags() | flags);
            meta.setAccessToken(accessToken);
            meta.setRefreshToken(refreshToken);
            meta.setTokenType(tokenType);
        }
        finally
        {
            // Commit runs in finally, so the unit of work is committed even if a setter throws.
            UnitOfWork.current().commit();
        }
    }

    @Override
    public String getName()
    {
        // Returns the stored access token; getValue returns the refresh token and getKey the token
        // type, and buildAuthInfo and createView pass the three in that order.
        return meta.getAccessToken();
    }

    @Override
    public String getValue()
    {
        return meta.getRefreshToken();
    }

    @Override
    public String getKey()
    {
        return meta.getTokenType();
    }

    @Override
    public int getPriority()
    {
        // A fixed 5, regardless of the meta's flags.
        return 5;
    }

    @Override
    public String getRecvAddress()
    {
        // The session endpoint wins only when the authenticator is initialized, has a session and
        // that endpoint exists; otherwise the meta's stored value is used. The same rule applies
        // to the other three getters.
        return isConfigOverridden() && config.getSession().getImapEndpoint() != null
                ? config.getSession().getImapEndpoint().getHost()
                : meta.getRecvAddress();
    }

    @Override
    public String getSendAddress()
    {
        return isConfigOverridden() && config.getSession().getSmtpEndpoint() != null
                ? config.getSession().getSmtpEndpoint().getHost()
                : meta.getSendAddress();
    }

    @Override
    public int getRecvPort()
    {
        return isConfigOverridden() && config.getSession().getImapEndpoint() != null
                ? config.getSession().getImapEndpoint().getPort()
                : meta.getRecvPort();
    }

    @Override
    public int getSendPort()
    {
        return isConfigOverridden() && config.getSession().getSmtpEndpoint() != null
                ? config.getSession().getSmtpEndpoint().getPort()
                : meta.getSendPort();
    }

    @Override
    public AccountConfig buildAuthInfo(boolean recv)
    {
        // recv selects the incoming address, port, username and SSL/TLS getters, and false selects
        // the sending ones, including getSendUsername; each call creates a new TokenRefresher over
        // this account.
        return recv ?
                new AccountConfig(
                        getRecvAddress(), getRecvPort(), getUsername(),
                        isSsl(), isTls(), getName(), getKey(), getValue(),
                        config.getSession(), new TokenRefresher(this)
                ) :
                new AccountConfig(
                        getSendAddress(), getSendPort(), getSendUsername(),
                        isSmtpSsl(), isSmtpTls(), getName(), getKey(), getValue(),
                        config.getSession(), new TokenRefresher(this)
                );
    }

    @Override
    public Command.CommandParams createView()
    {
        // Uses the receiving settings only.
        return new Command.CommandParams(getRecvAddress(), getRecvPort(), getUsername(),
                isSsl(), isTls(), getName(), getKey(), getValue(), config.getSession(),
                new TokenRefresher(this));
    }

    private TokenProvider.Token refreshAccessToken(boolean force) throws StorageException, RemoteException2
    {
        if(force)
        {
            // Forcing moves the expiry five seconds into the past, so later unforced calls also
            // treat the token as stale until a refresh succeeds.
            expiresAt = expiryFromNow(0);
        }
        // Unforced calls skip the network and return null when an access token exists and the
        // expiry has not passed; callers get null both in that case and when the authenticator
        // returns no result.
        if(!force && !TextUtils2.isEmpty(getName()) && System.currentTimeMillis() <= expiresAt)
        {
            return null;
        }
        if(Logger2.debugEnabled)
        {
            Logger2.debug(LogCategory.ENTITY, "refresh token start");
        }

        // The stored refresh token is sent to the authenticator.
        AuthResult result = config.refreshAccessToken(getValue());

        if(result != null)
        {
            UnitOfWork.begin();
            try
            {
                meta.setAccessToken(result.accessToken);
                meta.setTokenType(result.tokenType);

                // An empty refresh token in the result keeps the stored one.
                if(!TextUtils2.isEmpty(result.refreshToken))
                {
                    meta.setRefreshToken(result.refreshToken);
                }
                expiresAt = expiryFromNow(result.expiresIn);
                // The finally block commits before this return hands the new token back.
                return new TokenProvider.Token(result.accessToken, result.tokenType, result.expiresIn);
            }
            finally
            {
                UnitOfWork.current().commit();
            }
        }
        return null;
    }

    // expiry time in ms, five seconds before the token actually runs out
    private long expiryFromNow(int expiresIn)
    {
        // For example, expiresIn 3600 gives now + 3,595,000 ms, and 0 gives now − 5,000 ms, which
        // the time check in refreshAccessToken already treats as expired.
        return System.currentTimeMillis() + (expiresIn - 5)* 1000;
    }

    private boolean isConfigOverridden()
    {
        // True only with an initialized authenticator that has a session; the endpoint getters
        // also need the specific endpoint to be non-null.
        return config.isInitialized() && config.getSession() != null;
    }

    private class TokenRefresher implements TokenProvider
    {
        /**
         * Holds the account explicitly; fetchToken passes force unchanged to refreshAccessToken.
         */
        private TokenAccount owner;

        TokenRefresher(TokenAccount owner)
        {
            this.owner = owner;
        }

        @Override
        public Token fetchToken(boolean force) throws StorageException ,RemoteException2
        {
            return owner.refreshAccessToken(force);
        }
    }
}
