/*
 * Adds to the general OAuth contract a way to build the Android Intent that opens login.
 */
package com.eldaren.email.oauth;

import android.content.Context;
import android.content.Intent;

import com.eldaren.email.api.oauth.IOAuthAuthenticator;

public interface IAndroidOAuthAuthenticator extends IOAuthAuthenticator {
    Intent createLoginIntent(Context context, String... parameters);
}
