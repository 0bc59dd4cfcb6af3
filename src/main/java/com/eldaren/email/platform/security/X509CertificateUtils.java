/*
 * Extracts the listed distinguished-name attributes from a principal's string form into a map
 * keyed by attribute name.
 */
package com.eldaren.email.platform.security;

import android.text.TextUtils;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class X509CertificateUtils {

    public static final Set<String> DN_ATTRIBUTES = new HashSet<String>(6);
    static {
        DN_ATTRIBUTES.add("C");// Country
        DN_ATTRIBUTES.add("ST");// State
        DN_ATTRIBUTES.add("L");// locality
        DN_ATTRIBUTES.add("O");// Organization
        DN_ATTRIBUTES.add("OU");// Organization Unit
        DN_ATTRIBUTES.add("CN");// Common Name
        DN_ATTRIBUTES.add("E");// Email
    }

    public static Map<String, String> parseDistinguishedName(Principal principal) {
        String principalString;
        Map<String, String> bean = null;

        // A null principal or an empty string form gives null, not an empty map.
        if(principal == null || TextUtils.isEmpty(principalString = principal.toString())) {
            return null;
        } else {
            bean = new HashMap<String, String>();
        }

        // Each attribute is tried in quoted form first, so a quoted value containing commas stays
        // whole, then unquoted up to the next comma. Attributes that are not found are left out.
        for(String attribute : DN_ATTRIBUTES) {
            // The prefix requires the start of the string, a comma or whitespace, so a key ending
            // in the same letters cannot match. Example: "CN=Mail, O=Example" gives CN→Mail and
            // O→Example.
            Matcher matcher = Pattern.compile("(?:^|.*[,\\s])" + attribute + "=\"([^\"]+)\"(,.*|$)").matcher(principalString);
            if(matcher.find()){
                bean.put(attribute, matcher.group(1));
            }else {
                matcher = Pattern.compile("(?:^|.*[,\\s])" + attribute + "=([^,]+)(,.*|$)").matcher(principalString);
                if(matcher.find()){
                    bean.put(attribute, matcher.group(1));
                }
            }
        }
        return bean;
    }
}
