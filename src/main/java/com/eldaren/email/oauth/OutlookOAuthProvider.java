package com.eldaren.email.oauth;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;

import java.util.Collections;

import org.json.JSONObject;

/**
 * OAuth 2.0 authorization-code login for Outlook.com accounts (IMAP and SMTP with XOAUTH2), on
 * the Microsoft identity platform. The email address comes from the id_token that the openid and
 * email scopes add to the token response.
 */
public class OutlookOAuthProvider extends AbsOAuth2Provider {
    private static final String SCOPE = "openid email offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send";
    private static OutlookOAuthProvider instance;

    private OutlookOAuthProvider() {
        super("https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/consumers/oauth2/v2.0/token", SCOPE, SCOPE,
                Collections.singletonMap("response_mode", "query"),
                "com.example.mailclient.oauth2redirect.outlook://mailclient.example",
                new String[]{"outlook.com", "hotmail.com", "live.com", "msn.com"},
                new String[]{"imap-mail.outlook.com", "outlook.office365.com"},
                new String[]{"smtp-mail.outlook.com", "smtp.office365.com"}, 128);
    }

    public static synchronized OutlookOAuthProvider getInstance() {
        if (instance == null) {
            instance = new OutlookOAuthProvider();
        }
        return instance;
    }

    /**
     * The email, or else the preferred user name, from the payload of the JWT id_token.
     */
    @Override
    protected String resolveEmail(AuthResult result, String idToken) {
        if (TextUtils2.isEmpty(idToken)) {
            return null;
        }
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, "UTF-8"));
            String email = claims.optString("email");
            return TextUtils2.isEmpty(email) ? claims.optString("preferred_username") : email;
        } catch (Exception e) {
            Logger2.debug(TAG, e, "Read id_token failed.");
            return null;
        }
    }
}
