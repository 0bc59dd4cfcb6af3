/*
 * Checks whether an authentication failure for a mail domain and protocol matches a known error
 * marker. On a match, callers can reset OAuth tokens or get the help string paired with that
 * marker. A static table is filled once at class load and maps "domain:protocol" keys to Info
 * objects holding marker/help pairs. findMatchingInfo scans the failure's detail text for the
 * first marker it contains. reauthenticate reduces the domain to its last two labels before
 * lookup, while getHelpText uses the domain as given.
 */
package com.eldaren.email.login;

import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.oauth.OAuthOutlet;
import com.eldaren.email.platform.environment.Configurations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthNeededHelper {
    /**
     * Keyed by buildKey output; entries are only added in the static block below.
     */
    private static final Map<String, Info> infos = new ConcurrentHashMap<String, Info>();

    static {
        Info info = new Info(new String[] {"(#MBR1240)", "(#MBR1213)", "(#MBR1214)"},
                new String[] {Configurations.getInstance().getAppVersion(),
                        Configurations.getInstance().getBuildNumber(),
                        Configurations.getInstance().getBuildNumber()});
        infos.put(buildKey("yahoo.com", ProtocolType.IMAP), info);
    }

    /**
     * Returns true only when a marker matches, an authenticator is registered under the base
     * domain, and that authenticator still reports authenticated after its tokens are cleared; an
     * empty domain returns false at once.
     */
    public static boolean reauthenticate(String domain, AuthenticationException authException) {
        boolean result = false;
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        // Reduces e.g. "imap.mail.yahoo.com" to "yahoo.com" so both the table key and the
        // authenticator lookup use the registered form.
        domain = getBaseDomain(domain);
        if (findMatchingInfo(domain, authException) != null) {
            IOAuthAuthenticator authenticator = OAuthOutlet.getByKey(domain);
            if (authenticator != null) {
                authenticator.clearTokens();
                result = authenticator.isAuthenticated();
            }
        }
        return result;
    }

    public static String getHelpText(String domain, AuthenticationException authException) {
        Pair<String, String> pair = findMatchingInfo(domain, authException);
        return pair != null ? pair.second : null;
    }

    private static Pair<String, String> findMatchingInfo(String domain, AuthenticationException authException) {
        Pair<String, String> pair = null;
        if (!TextUtils.isEmpty(domain) && authException != null) {
            String exceptionDetail = authException.getDetail();
            Info info = infos.get(buildKey(domain, authException.getProtocol()));
            if (info != null && info.pairs.length > 0) {
                for (Pair<String, String> item : info.pairs) {
                    // Pairs are tried in array order, and the first marker found as a substring of
                    // the detail wins.
                    if (exceptionDetail.contains(item.first)) {
                        pair = item;
                        break;
                    }
                }
            }
        }

        return pair;
    }

    private static String buildKey(String domain, ProtocolType protocol) {
        return domain + ":" + protocol;
    }

    public static String getBaseDomain(String domain) {
        int lastDot = domain.lastIndexOf(".");
        // The second search starts just before the last dot: for "mail.yahoo.com" the dots are at
        // 10 then 4, giving "yahoo.com". With one dot or none the search yields -1 and the input
        // is returned unchanged.
        lastDot = domain.lastIndexOf(".", lastDot - 1);
        if(lastDot < 0) {
            return domain;
        }
        return domain.substring(lastDot + 1);
    }

    static class Info {
        Pair<String, String>[] pairs;

        @SuppressWarnings("unchecked")
        Info(String[] error, String[] help) {
            // Extra entries in the longer array are dropped, so three markers and two help strings
            // give two pairs; with zero length, pairs stays null.
            int length = Math.min(error.length, help.length);
            if (length > 0) {
                pairs = new Pair[length];
                for(int i = 0; i < length; i++) {
                    pairs[i] = new Pair<String, String>(error[i], help[i]);
                }
            }
        }

    }

}
