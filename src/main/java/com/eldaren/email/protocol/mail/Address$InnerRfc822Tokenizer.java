package com.eldaren.email.protocol.mail;

import com.eldaren.email.android.Rfc822Token;
import com.eldaren.email.android.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits an address list into Rfc822Tokens. A ',' or ';' ends one address, and an unclosed quote,
 * comment or angle bracket runs to the end of the text.
 */
class Address$InnerRfc822Tokenizer {

    private Address$InnerRfc822Tokenizer(){}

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
