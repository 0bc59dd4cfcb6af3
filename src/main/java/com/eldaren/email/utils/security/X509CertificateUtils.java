/*
 * Pulls the C, ST, L, O, OU and CN attributes out of a principal's string form into a map keyed by
 * attribute name. Each attribute is tried first as a quoted value, then as a plain one.
 */
package com.eldaren.email.utils.security;

import android.text.TextUtils;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class X509CertificateUtils {

    /**
     * Each name is looked up on its own, so the unspecified HashSet order does not change the
     * result.
     */
    public static final Set<String> dnAttributeNames = new HashSet<>(6);
    static {
        dnAttributeNames.add("C");
        dnAttributeNames.add("ST");
        dnAttributeNames.add("L");
        dnAttributeNames.add("O");
        dnAttributeNames.add("OU");
        dnAttributeNames.add("CN");
    }

    /**
     * Returns null for a null principal or an empty string form, otherwise a possibly empty map;
     * attributes not found are absent rather than mapped to null. Example: "CN=host, O=Org, C=US"
     * gives CN to host, O to Org and C to US.
     */
    public static Map parsePrincipal(Principal principal) {
        if (null == principal || TextUtils.isEmpty(principal.toString())) {
            return null;
        }

        Map items = new HashMap();
        String principalStr = principal.toString();
        for (String attrName : dnAttributeNames) {
            // Quoted value first, then plain value up to the next comma.
            Matcher matcher = Pattern.compile(".*" + attrName + "=\"([^\"]+)\"(,.*|$)").matcher(principalStr);
            // A quoted value keeps commas inside the quotes, so O="A, B" yields A, B.
            if (matcher.find()) {
                items.put(attrName, matcher.group(1));
            } else {
                // The greedy leading .* makes find() settle on the last occurrence of the name,
                // and the value stops at the first comma, so a plain value that contains a comma
                // is cut there.
                matcher = Pattern.compile(".*" + attrName + "=([^,]+)(,.*|$)").matcher(principalStr);
                if (matcher.find()) {
                    items.put(attrName, matcher.group(1));
                }
            }
        }
        return items;
    }
}
