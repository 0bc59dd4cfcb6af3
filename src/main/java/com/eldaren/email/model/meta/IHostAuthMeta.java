/*
 * Declares get/set pairs that match, field for field, the 15 columns HostAuthMetaDao reads and
 * writes: login name and password, receive and send addresses and ports, certificate alias,
 * protocol, flags, three token fields and a separate send login. None of its setters carry
 * @HeaderEncoder.
 */
package com.eldaren.email.model.meta;

public abstract interface IHostAuthMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    public String getUsername();

    public void setUsername(String username);

    public String getPassword();

    public void setPassword(String password);

    public String getRecvAddress();

    public void setRecvAddress(String recvAddress);

    public String getSendAddress();

    public void setSendAddress(String sendAddress);

    /**
     * Ports are boxed Integer like the DAO's INTEGER columns, so an unset port is null, not 0.
     */
    public Integer getRecvPort();

    public void setRecvPort(Integer recvPort);

    public Integer getSendPort();

    public void setSendPort(Integer sendPort);

    public String getCertAlias();

    public void setCertAlias(String certAlias);

    public String getProtocol();

    public void setProtocol(String protocol);

    public Integer getFlags();

    public void setFlags(Integer flags);

    public String getAccessToken();

    public void setAccessToken(String accessToken);

    public String getRefreshToken();

    public void setRefreshToken(String refreshToken);

    public String getTokenType();

    public void setTokenType(String tokenType);

    public String getSendUsername();

    public void setSendUsername(String sendUsername);

    public String getSendPassword();

    public void setSendPassword(String sendPassword);
}
