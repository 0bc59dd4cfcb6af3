/*
 * Wraps one line of POP3 server reply text and answers questions about it: its status from the
 * first character, and single space-separated fields read as text or integers. The fields are
 * split once on first use and then cached, which holds because raw is only set in the constructor.
 * EMPTY is one shared instance standing for no reply.
 */
package com.eldaren.email.pop;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.pop.error.PopParseException;

public class PopResponse {

    public static final PopResponse EMPTY = new PopResponse("") {
        @Override
        public String toString(){
            return "Empty response";
        }
    };

    private String raw;
    private String[] tokens;

    // True if the raw text is empty
    private final boolean empty;

    /**
     * A null reply is stored as an empty string so later calls on raw do not fail; the empty flag
     * is computed from the argument before that substitution.
     */
    public PopResponse(String raw){
        this.empty = TextUtils2.isEmpty(raw);
        this.raw = (raw == null) ? "" : raw;
    }

    /**
     * Each status check tests the empty flag first, so charAt(0) is never read on an empty reply.
     */
    public boolean isError() {
        return !empty && raw.charAt(0) == '-';
    }

    public boolean isOk(){
        return !empty && raw.charAt(0) == '+';
    }

    public boolean isMultiline() {
        return !empty && raw.charAt(0) == '.';
    }

    private void tokenize(){
        if (tokens == null){
            // Runs of spaces act as one separator, e.g. "+OK 2  320" gives "+OK", "2", "320"; a
            // leading space yields an empty first field.
            tokens = raw.split(" +");
        }
    }

    public int getInt(int index) throws PopParseException {
        tokenize();
        try {
            // An index outside the fields is sent down the NumberFormatException path, so out of
            // range and non-numeric both end as PopParseException. With "+OK 2 320", getInt(2) is
            // 320 and getInt(3) throws.
            if (tokens.length < index + 1 || index < 0) {
                throw new NumberFormatException();
            }
            return Integer.parseInt(tokens[index]);
        } catch (NumberFormatException ex) {
            throw new PopParseException("POP Error parsing integer");
        }
    }

    /**
     * Same lookup as getInt, but any failure yields 0, so a real 0 field cannot be told apart from
     * a missing one.
     */
    public int getIntOrDefault(int index){
        tokenize();
        try {
            if (tokens.length < index + 1 || index < 0) {
                throw new NumberFormatException();
            }
            return Integer.parseInt(tokens[index]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public String getToken(int index) throws
            PopParseException {
        tokenize();
        if (tokens.length < index + 1 || index < 0) {
            throw new PopParseException("POP Error parsing integer");
        }
        return tokens[index];
    }

    public boolean matches(String match){
        // Compares the whole line ignoring case, not a prefix.
        return raw.equalsIgnoreCase(match);
    }

    @Override
    public String toString(){
        return raw;
    }

}
