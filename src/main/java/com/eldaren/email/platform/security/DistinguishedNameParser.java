/*
 * Extracts the common X.500 attributes from a distinguished-name string into a map keyed by
 * attribute name, using one regular expression per attribute.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.codec.TextUtils2;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistinguishedNameParser {
  public static final Set<String> attributeNames = new HashSet<String>(6);
  static {
    attributeNames.add("C");
    attributeNames.add("ST");
    attributeNames.add("L");
    attributeNames.add("O");
    attributeNames.add("OU");
    attributeNames.add("CN");
    attributeNames.add("E");
  }

  /**
   * Null or empty principal text gives null, whereas parseDn gives an empty map when nothing
   * matches.
   */
  public static Map<String, String> parseDnPrincipal(Principal principal) {
    return principal == null || TextUtils2.isEmpty(principal.toString()) ? null : parseDn(principal
        .toString());
  }

  /**
   * For each name, a quoted value is tried first so that commas inside quotes survive, then an
   * unquoted value up to the next comma. The prefix needs the name at the start or after a comma
   * or whitespace, so C never matches inside CN. Example: "CN=mail, O=Org" yields CN=mail and
   * O=Org. Absent attributes get no key, and greedy matching keeps the last of repeated ones.
   */
  public static Map<String, String> parseDn(String principal) {
    Map<String, String> dn = new HashMap<String, String>();

    for (String attributeName : attributeNames) {
      Matcher matcher = Pattern.compile("(?:^|.*[,\\s])" + attributeName + "=\"([^\"]+)\"(,.*|$)").matcher(
          principal);
      if (matcher.find()) {
        dn.put(attributeName, matcher.group(1));
      } else {
        matcher = Pattern.compile("(?:^|.*[,\\s])" + attributeName + "=([^,]+)(,.*|$)").matcher(principal);
        if (matcher.find()) {
          dn.put(attributeName, matcher.group(1));
        }
      }
    }
    return dn;
  }
}
