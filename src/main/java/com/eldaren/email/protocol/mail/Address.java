package com.eldaren.email.protocol.mail;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.text.TextUtils;
import com.eldaren.email.api.protocol.IAddress;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import com.eldaren.email.utils.common.TextUtilities;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.james.mime4j.codec.EncoderUtil;
import java.util.Collection;
import java.util.Locale;

/**
 * This class represents a type of EMail address, an RFC822 email address,
 * consisting of a mailbox specification, with optional display name.
 */
public class Address implements IAddress {

    private static final Pattern angleAddressPattern =
            Pattern.compile("^<?([^>]+)>?$");
    private static final Pattern quotedPattern =
            Pattern.compile("^\"?([^\"]*)\"?$");
    private static final Pattern singleQuotedPattern =
            Pattern.compile("^'?([^']*)'?$");
    private static final Pattern escapedCharPattern =
            Pattern.compile("\\\\([\\\\\"])");
    private static final Address[] EMPTY_ARRAY = new Address[0];
    /**
     * The personal name.
     */
    private String displayName;

    /**
     * The email address.
     */
    private String address;

    public Address(String address, String personal) {
        setAddress(address);
        setDisplayName(personal);
    }

    public Address(String address) {
        setAddress(address);
    }

    /**
     * Checks every non-empty address in the given list against the address format.
     */
    public static boolean isAllValid(String addressList, boolean validate) {
        if (addressList != null && addressList.length() > 0) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
            for (Rfc822Token token : tokens) {
                String mailbox = token.getAddress();
                if (!TextUtils.isEmpty(mailbox) && !isValidAddressFormat(mailbox, validate)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Spaces are encoded as nulls while tokenizing. Nulls at the ends or next to
     * another space or null are removed, the rest are turned back into spaces.
     */
    static void normalizeSpaces(StringBuilder s) {
        int len = s.length();

        for (int i = 0; i < len; i++) {
            if (s.charAt(i) != '\0') {
                continue;
            }

            if (i == 0 || i == len - 1) {
                /*
                 * At start or end -- get rid of it.
                 */
                s.deleteCharAt(i);
                i--;
                len--;
            } else if (s.charAt(i - 1) == ' ' ||
                    s.charAt(i - 1) == '\0' ||
                    s.charAt(i + 1) == ' ' ||
                    s.charAt(i + 1) == '\0') {
                /*
                 * Either before or after us we already have a space...
                 * get rid of it.
                 */
                s.deleteCharAt(i);
                i--;
                len--;
            } else {
                s.setCharAt(i, ' ');
            }
        }

        len = s.length();

        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\0') {
                s.setCharAt(i, ' ');
            }
        }
    }

    /**
     * Parse an rfc822 email address list and return the parsed list of Addresses.
     *
     * @param address The address list to parse.
     * @return The array of Addresses that was parsed.
     */
    public static Address[] parseAddresses(String address) {
        return parseAddressesStrict(address, false);
    }

    public static Address[] parseAddressesStrict(String address, boolean validate) {
        Address[] addrs;
        if (address == null || address.length() == 0) {
            addrs = EMPTY_ARRAY;
        } else {
            Rfc822Token[] tokens = Address.InnerRfc822Tokenizer.tokenize(address);
            ArrayList<Address> addrList = new ArrayList<>();
            for (Rfc822Token token : tokens) {
                String mailbox = decodeText(token.getAddress());
                String personal = decodeText(token.getName());
                if (TextUtils.isEmpty(mailbox) || !isValidAddressFormat(mailbox, validate)) {
                    continue;
                }
                if (TextUtils.isEmpty(personal) || TextUtilities.isInvalidPersonal(personal)) {
                    personal = null;
                }
                addrList.add(new Address(mailbox, personal));
            }
            addrs = new Address[addrList.size()];
            addrs = addrList.toArray(addrs);
        }
        return addrs;
    }

    private static String decodeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = DecoderUtil.decodeEncodedWords(text, DecodeMonitor.SILENT);
        }

        return text;
    }

    public static boolean isValidAddress(String address) {
        return isValidAddressFormat(address, false);
    }

    public static boolean isValidAddressFormat(String address, boolean validate) {
        int atIndex = address.indexOf('@');
        boolean isValid = (atIndex > 0) && (atIndex == address.lastIndexOf('@'));
        if (isValid) {
            if (validate) {
                int subLen = address.length() - 1;
                int dotIndex1 = address.indexOf('.', atIndex + 1);
                int dotIndex2 = address.lastIndexOf('.');
                isValid = (atIndex + 1 < dotIndex1 &&
                        dotIndex1 <= dotIndex2 &&
                        dotIndex2 < subLen);
            } else {
                isValid = (atIndex < address.length() - 1);
            }
        }
        return isValid;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = angleAddressPattern.matcher(address).replaceAll("$1");
    }

    @Override
    public String getPersonal() {
        return displayName;
    }

    public void setDisplayName(String personal) {
        if (personal != null) {
            personal = quotedPattern.matcher(personal).replaceAll("$1");
            personal = singleQuotedPattern.matcher(personal).replaceAll("$1");
            personal = escapedCharPattern.matcher(personal).replaceAll("$1");

            if (personal.length() == 0) {
                personal = null;
            }
        }
        this.displayName = personal;
    }

    /**
     * Override equals. Two Address objects are considered equal if they
     * represent the same e-mail address. Comparison is case-insensitive.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            Address other = (Address) o;
            return getAddress().equalsIgnoreCase(other.getAddress());
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getAddress().toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Get a properly formatted String representation of this Address.
     */
    @Override
    public String toString() {
        if (displayName == null || displayName.equals(address)) {
            return address;
        } else {
            if (displayName.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")) {
                return TextUtilities.quoteString(displayName) + " <" + address + ">";
            } else {
                return displayName + " <" + address + ">";
            }
        }
    }

    /**
     * This returns a String representation of this Address, including
     * the encoded personal name.
     *
     * @return A String representation of this Address with the personal name encoded.
     */
    public String getEncodedDisplayString() {
        if (displayName != null) {
            String encodedName = EncoderUtil.encodeAddressDisplayName(displayName);
            return encodedName + " <" + address + '>';
        } else {
            return address;
        }
    }

    @Override
    public String getDisplayName() {
        return displayName != null && !TextUtilities.isUnusableName(displayName) ? displayName : address;
    }

    /**
     * Packs the address and, if present, the personal name separated by '\u0002'.
     */
    public String pack() {
        String mailbox = getAddress();
        String personal = getPersonal();
        return personal != null ? mailbox + '\u0002' + personal : mailbox;
    }

    public static String joinAddresses(IAddress[] addresses) {
        return joinAddresses(addresses, ",");
    }

    public static String joinAddresses(IAddress[] addrs, String separator) {
        if (addrs == null || addrs.length == 0) return null;
        if (addrs.length == 1) return addrs[0].toString();

        StringBuilder addrString = new StringBuilder(addrs[0].toString());
        for (int i = 1; i < addrs.length; i++) {
            addrString.append(separator);
            addrString.append(addrs[i].toString().trim());
        }
        return addrString.toString();
    }

    public static String joinAddressStrings(String[] addrs) {
        if (addrs == null || addrs.length <= 0) return null;

        StringBuilder addrString = new StringBuilder(addrs[0]);
        for (int i = 1; i < addrs.length; i++) {
            addrString.append(",");
            addrString.append(addrs[i].trim());
        }
        return addrString.toString();
    }

    /**
     * Get a String representation of an array of addresses,
     * each with its personal name encoded.
     *
     * @param addrs The array of addresses to format
     */
    public static String joinEncodedAddresses(IAddress[] addrs) {
        if (addrs == null || addrs.length == 0) {
            return null;
        }
        if (addrs.length == 1) {
            return ((Address) addrs[0]).getEncodedDisplayString();
        }

        StringBuilder results = new StringBuilder(((Address) addrs[0]).getEncodedDisplayString());
        for (int i = 1; i < addrs.length; i++) {
            results.append(", ");
            results.append(((Address) addrs[i]).getEncodedDisplayString());
        }
        return results.toString();
    }

    /**
     * Get a properly formatted String of the personal names of an array of addresses
     */
    public static String joinPersonalNames(IAddress[] addrs) {
        if (addrs == null || addrs.length == 0) {
            return null;
        }
        if (addrs.length == 1) {
            return addrs[0].getDisplayName();
        }

        StringBuilder results = new StringBuilder(addrs[0].getDisplayName());
        for (int i = 1; i < addrs.length; i++) {
            results.append(", ");
            results.append(addrs[i].getDisplayName());
        }
        return results.toString();
    }

    public static Address parseFirstAddress(String oneAddressMaybeWithPersonal) {
        Address[] addrs = unpackAddresses(oneAddressMaybeWithPersonal);
        return addrs.length > 0 ? addrs[0] : null;
    }

    public static String encodeAddressList(String addrList) {
        Address[] addrs = unpackAddresses(addrList);
        return joinEncodedAddresses(addrs);
    }

    public static boolean isSimpleAddressList(String addrList) {
        // note: assumes addrList is non-null
        return addrList.indexOf('\u0002') == -1 && addrList.indexOf('\u0001') == -1;
    }

    /**
     * Unpacks a list where addresses are separated by '\u0001' and an address
     * is separated from its personal name by '\u0002'.
     */
    public static Address[] unpackAddresses(String addressList) {
        Address[] addrs;
        if (addressList == null || addressList.length() == 0) {
            addrs = EMPTY_ARRAY;
        } else if (isSimpleAddressList(addressList)) {
            addrs = Address.parseAddresses(addressList);
        } else {
            ArrayList<Address> addrList = new ArrayList<>();
            int startIndex = 0;
            int length = addressList.length();
            int personalIndex = addressList.indexOf('\u0002');
            while (startIndex < length) {
                int endIndex = addressList.indexOf('\u0001', startIndex);
                if (endIndex == -1) {
                    endIndex = length;
                }
                Address newAddr;
                if (personalIndex != -1 && endIndex > personalIndex) {
                    newAddr = new Address(addressList.substring(startIndex, personalIndex), addressList.substring(personalIndex + 1, endIndex));
                    personalIndex = addressList.indexOf('\u0002', endIndex + 1);
                } else {
                    newAddr = new Address(addressList.substring(startIndex, endIndex), null);
                }
                addrList.add(newAddr);
                startIndex = endIndex + 1;
            }
            addrs = addrList.toArray(new Address[addrList.size()]);
        }
        return addrs;
    }

    public static String toEncodedString(IAddress[] addresses) {
        return joinEncodedAddresses(addresses);
    }

    /**
     * Static method to return the local part and domain for the specified email address.
     *
     * @param email the email address to split into local and domain parts
     * @return String[] containing the local and domain parts of the address.
     */
    public static String[] splitLocalAndDomain(String email) {
        String[] result = {"", ""};
        if (TextUtils.isEmpty(email)) {
            return result;
        }
        email = email.trim();
        if (TextUtils.isEmpty(email)) {
            return result;
        }
        String[] address = email.split("@");
        if (address.length > 0) {
            result[0] = address[0];
            if (address.length > 1) {
                result[1] = address[1];
            }
        }
        return result;
    }

    /**
     * Static method to return the domain for the specified email address.
     *
     * @param email the email address to get the domain from
     * @return String containing domain of this address, "" if not present.
     */
    public static String getDomain(String email) {
        String[] domainSplit = splitLocalAndDomain(email);
        return domainSplit != null ? domainSplit[1] : "";
    }

    /**
     * Static method to return the string before the backslash for the specified string
     *
     * @param inputString the input string to parse
     * @return String containing string before backslash if it exists. Else return null if backslash is not found in the given input string.
     */
    public static String getPrefixBeforeBackslash(String inputString) {
        return inputString.contains("\\") ? inputString.substring(0, inputString.indexOf("\\")) : null;
    }

    /**
     * @param inputString the input string to parse
     * @return String containing string after the first backslash if it exists. Else, the input string.
     */
    public static String getSuffixAfterBackslash(String inputString) {
        return inputString.contains("\\") ? inputString.substring(inputString.indexOf("\\") + 1) : inputString;
    }

    /**
     * Splits an address list into Rfc822Tokens. A ',' or ';' ends one address, and an unclosed quote,
     * comment or angle bracket runs to the end of the text.
     */
    static class InnerRfc822Tokenizer {

        private InnerRfc822Tokenizer(){}

        /**
         * Returns the array of Rfc822Tokens representing the addresses in the
         * specified text.
         *
         * @param text the string to tokenize.
         * @return the array of Rfc822Tokens representing the addresses.
         */
        public static Rfc822Token[] tokenize(CharSequence text) {
            ArrayList<Rfc822Token> tokenized = new ArrayList<Rfc822Token>();
            tokenizeInto(text, tokenized);

            return tokenized.toArray(new Rfc822Token[tokenized.size()]);
        }

        /**
         * Tokenizes the specified address and outputs the tokens into the
         * specified collection of tokens.
         *
         * @param text the string to tokenize.
         * @param out  the collection to output the tokens into.
         */
        public static void tokenizeInto(CharSequence text,
                                        Collection<Rfc822Token> out) {
            int i = 0;

            // Null or empty text adds nothing to out.
            if (TextUtils.isEmpty(text)) return;

            int end = text.length();

            StringBuilder name = new StringBuilder();
            StringBuilder address = new StringBuilder();
            StringBuilder comment = new StringBuilder();

            while (i < end) {
                char c = text.charAt(i);

                if (c == ',' || c == ';') {
                    i++;

                    /*
                     * Skip the spaces after the separator.
                     */
                    while (i < end && text.charAt(i) == ' ') i++;

                    // Spaces were stored as '\0' so they can be collapsed here without touching spaces
                    // kept from quoted text.
                    Address.normalizeSpaces(name);

                    // A separator with neither address nor name, as in "a@b,,c@d", adds no token.
                    if (address.length() > 0) {
                        out.add(new Rfc822Token(name.toString(),
                                address.toString(), comment.toString()));
                    } else if (name.length() > 0) {
                        out.add(new Rfc822Token(null, name.toString(),
                                comment.toString()));
                    }

                    name.setLength(0);
                    address.setLength(0);
                    comment.setLength(0);
                } else if (c == '"') {
                    i++;

                    while (i < end) {
                        c = text.charAt(i);

                        if (c == '"') {
                            i++;
                            break;
                        }

                        // A trailing backslash moves i past end, which also ends the loop.
                        if (c == '\\') {
                            if (i + 1 < end)
                                name.append(text.charAt(i + 1));

                            i += 2;
                        } else {
                            name.append(c);
                            i++;
                        }
                    }
                } else if (c == '(') {
                    int level = 1;
                    i++;

                    while (i < end && level > 0) {
                        c = text.charAt(i);

                        if (c == ')') {
                            // Only the outer parentheses are dropped, so nested ones stay in the
                            // comment: "(a (b))" gives "a (b)".
                            if (level > 1)
                                comment.append(c);

                            level--;
                            i++;
                        } else if (c == '(') {
                            comment.append(c);
                            level++;
                            i++;
                        } else if (c == '\\') {
                            if (i + 1 < end)
                                comment.append(text.charAt(i + 1));

                            i += 2;
                        } else {
                            comment.append(c);
                            i++;
                        }
                    }
                } else if (c == '<') {
                    i++;

                    while (i < end) {
                        c = text.charAt(i);

                        if (c == '>') {
                            i++;
                            break;
                        }

                        address.append(c);
                        i++;
                    }
                } else if (c == ' ') {
                    // Marked as '\0' for normalizeSpaces. Quoted spaces are appended as ' ' instead.
                    name.append('\0');
                    i++;
                } else {
                    name.append(c);
                    i++;
                }
            }

            Address.normalizeSpaces(name);

            if (address.length() > 0) {
                out.add(new Rfc822Token(name.toString(),
                        address.toString(), comment.toString()));
            } else if (name.length() > 0) {
                // two whitespace-separated parts are taken as name and address
                String nameStr = name.toString().trim();
                String[] vals = nameStr.split("\\s");
                if (vals.length == 2) {
                    out.add(new Rfc822Token(vals[0], vals[1], comment.toString()));
                } else {
                    out.add(new Rfc822Token(null, nameStr, comment.toString()));
                }
            }
        }
    }
}
