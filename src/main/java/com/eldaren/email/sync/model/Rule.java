package com.eldaren.email.sync.model;

import com.eldaren.email.d.protocol.Protocol;

/**
 * Host settings of an account (receive and send servers, logins, ports, flags), observable.
 * copyFrom takes over another one's values.
 */
public interface Rule extends Observable2 {

    String getName();

    void validate(RuleCallback callback,
                  boolean containsSmtp);

    void copyFrom(Rule source);

    void setPassword(String password);

    String getValue();

    void setSendPassword(String sendPassword);

    String getKey();

    int getPriority();

    boolean isOAuthRequired();

    String getUsername();

    String getPassword();

    String getSendUsername();

    String getSendPassword();

    String getRecvAddress();

    String getSendAddress();

    int getRecvPort();

    int getSendPort();

    boolean isFlag1();

    boolean isFlag2();

    boolean isFlag16();

    boolean isFlag32();

    String getCertAlias();

    String getProtocol();

    Protocol getProtocolType();

    int getFlags();

    boolean isEas();

    boolean isImap();

    String describe();

    Rule getParentRule();

    /**
     * onComplete is called when validation starts; onError carries the ProtocolState it ends with.
     */
    interface RuleCallback {
        void onComplete();

        void onError(ProtocolState protocolState);
    }
}
