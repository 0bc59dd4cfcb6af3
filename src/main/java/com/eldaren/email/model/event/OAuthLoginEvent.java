/*
 * Event of type OAUTH_LOGIN_REQUIRED that carries the OAuthRequiredInfo to receivers.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.oauth.OAuthRequiredInfo;

public class OAuthLoginEvent extends Event {
    public final OAuthRequiredInfo info;

    public OAuthLoginEvent(OAuthRequiredInfo info) {
        super(Type.OAUTH_LOGIN_REQUIRED);
        this.info = info;
    }

}
