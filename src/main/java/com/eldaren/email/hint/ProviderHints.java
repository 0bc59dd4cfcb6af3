/*
 * Finds a login hint for a domain and protocol by matching marker text inside a login failure's
 * error key, and decides whether that failure should start authenticator setup. The static block
 * fills the map with values from PlatformServices, so that singleton must work when this class
 * first loads. findHint serves both public methods: it builds the key with hintKey, then returns
 * the first pair whose condition occurs in the error key.
 */
package com.eldaren.email.hint;

import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderHints {
    /**
     * Each value is a HintGroup, and its entries are checked in array order.
     */
    private static final Map<String, HintGroup> hintsByDomain = new ConcurrentHashMap<>();

    static {
        HintGroup hintGroup;
        String[] conditions;
        String[] values;

        // Conditions and values pair by index, so the second and third markers both map to the
        // secondary hint.
        conditions = new String[]{"(#MBR1240)", "(#MBR1213)", "(#MBR1214)"};
        values = new String[]{PlatformServices.getInstance().getPrimaryLoginHint(),
                PlatformServices.getInstance().getSecondaryLoginHint(),
                PlatformServices.getInstance().getSecondaryLoginHint() };
        hintGroup = new HintGroup(conditions, values);
        hintsByDomain.put(hintKey("yahoo.com", Protocol.IMAP), hintGroup);
    }

    /**
     * Returns true only if the domain, reduced by getDomain, has a matching hint, an authenticator
     * is found for it, and that authenticator reports itself initialized after initialize(). Every
     * other path, including an empty domain, gives false.
     */
    public static boolean requiresSpecialSetup(String domain, LoginException exception) {
        if (!TextUtils2.isEmpty(domain)) {
            domain = getDomain(domain);
            Pair2 pair = findHint(domain, exception);
            if (pair != null) {
                OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(domain);
                if (authenticator != null) {
                    authenticator.initialize();
                    return authenticator.isInitialized();
                }
            }
        }
        return false;
    }

    /**
     * Unlike requiresSpecialSetup, this does not pass the domain through getDomain, so callers
     * must pass the form used in the keys.
     */
    public static String getHintValue(String domain, LoginException exception) {
        Pair2 pair = findHint(domain, exception);
        return pair == null ? null : (String)pair.value;
    }

    private static Pair2<String,String> findHint(String domain, LoginException exception) {
        if (TextUtils2.isEmpty(domain) || exception == null) {
            return null;
        }
        String error = exception.getErrorKey();
        // The protocol half of the key comes from exception.getAccount(), so one domain can hold
        // separate hints for each protocol.
        HintGroup group = hintsByDomain.get(hintKey(domain, exception.getAccount()));
        if (group == null || group.entries.length <= 0) {
            return null;
        }

        for (Pair2<String,String> pair : group.entries) {
            // This is a substring test, so the error key only needs to contain the marker
            // somewhere. The first matching entry wins.
            if (error.contains(pair.key)) {
                return pair;
            }
        }

        return null;
    }

    private static String hintKey(String hostname, Protocol protocol) {
        // Lowercases the hostname so lookups ignore case and match the lowercase keys stored
        // above.
        return hostname.toLowerCase() + ":" + protocol;
    }

    /**
     * Uses the same reduction as HelpUrls.getDomain, so "imap.mail.example.com" becomes
     * "example.com".
     */
    public static String getDomain(String s){
        int lastDot = s.lastIndexOf(".", s.lastIndexOf(".") - 1);
        if (lastDot >= 0) {
            return s.substring(lastDot + 1);
        }
        return s;
    }

    private static class HintGroup {
        Pair2[] entries;

        private HintGroup(String[] conditions, String[] values) {
            // Items past the end of the shorter array are dropped. If either array is empty,
            // entries stays null.
            int len = Math.min(conditions.length, values.length);
            if (len > 0) {
                entries = new Pair2[len];

                for (int i = 0; i < len; i++) {
                    entries[i] = new Pair2(conditions[i], values[i]);
                }
            }
        }
    }
}
