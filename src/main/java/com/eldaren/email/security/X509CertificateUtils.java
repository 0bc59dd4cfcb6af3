/*
 * Pulls the C, ST, L, O, OU, CN and E attributes out of the string form of an X.500 subject using
 * regular expressions.
 */
package com.eldaren.email.security;

import android.text.TextUtils;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class X509CertificateUtils {
    public static final Set<String> NAME_ATTRIBUTES;
    static{
        NAME_ATTRIBUTES = new HashSet<String>(6);
        NAME_ATTRIBUTES.add("C");
        NAME_ATTRIBUTES.add("ST");
        NAME_ATTRIBUTES.add("L");
        NAME_ATTRIBUTES.add("O");
        NAME_ATTRIBUTES.add("OU");
        NAME_ATTRIBUTES.add("CN");
        NAME_ATTRIBUTES.add("E");
    }

    /**
     * Returns null for a null subject or an empty string form; otherwise returns a map holding
     * only the attributes found. Example: for CN=mail.example.com, O="Lab, North", C=US, O gives
     * Lab, North from the quoted form, CN gives mail.example.com ending at the comma, and C gives
     * US. Because of the leading greedy .*, the last occurrence of a repeated attribute wins.
     */
    public static Map<String,String> parseSubjectFields(Principal subject){
        Map<String,String> result = null;
        if(subject != null && !TextUtils.isEmpty(subject.toString())){
            result = new HashMap<String,String>();
            String subjectString = subject.toString();
            for(String subjectAttribute: NAME_ATTRIBUTES){
                // Quoted value first, then a plain value up to the next comma
                Pattern pattern = Pattern.compile(".*"+subjectAttribute+"=\"([^\"]+)\"(,.*|$)");
                Matcher matcher = pattern.matcher(subjectString);
                if(matcher.find()){
                    result.put(subjectAttribute, matcher.group(1));
                }else{
                    pattern = Pattern.compile(".*"+subjectAttribute+"=([^,]+)(,.*|$)");
                    matcher = pattern.matcher(subjectString);
                    if(matcher.find()){
                        result.put(subjectAttribute,matcher.group(1));
                    }
                }
            }
        }
        return result;
    }
}
