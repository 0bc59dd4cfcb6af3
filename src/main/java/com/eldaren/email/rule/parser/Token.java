/*
 * Holds one lexed token as its type and raw matched text, and converts that text on demand. Each
 * typed getter checks the token type first and throws IllegalStateException on a mismatch.
 * getValue picks the getter for the type and returns null for parentheses, identifiers and EOF.
 */
package com.eldaren.email.rule.parser;

class Token {
    /**
     * Shared end-of-input marker that Lexer returns once no more tokens remain.
     */
    static final Token EOF = new Token(TokenType.EOF, "");
    private TokenType mTokenType;
    private String mRawValue;

    Token(TokenType tokenType, String rawValue) {
        mTokenType = tokenType;
        mRawValue = rawValue;
    }

    TokenType getType() {
        return mTokenType;
    }

    String getRawValue() {
        return mRawValue;
    }

    int getInteger() {
        if (mTokenType != TokenType.INTEGER) {
            throw new IllegalStateException("Token is not a integer");
        }

        // The integer pattern has no sign or size limit, so a run of digits beyond int range makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(mRawValue);
    }

    double getDouble() {
        if (mTokenType != TokenType.DOUBLE) {
            throw new IllegalStateException("Token is not a double");
        }

        return Double.parseDouble(mRawValue);
    }

    boolean getBoolean() {
        if (mTokenType != TokenType.BOOLEAN) {
            throw new IllegalStateException("Token is not a boolean");
        }

        return Boolean.parseBoolean(mRawValue);
    }

    String getStringLiteral() throws ParserException {
        if (mTokenType != TokenType.STRING) {
            throw new IllegalStateException("Token is not a string");
        }

        // length is the index of the closing quote, so the loop covers only the characters between
        // the quotes.
        int length = mRawValue.length() - 1;
        StringBuilder sb = new StringBuilder(length);

        int charIndex = 1;
        while (charIndex < length) {
            char c = mRawValue.charAt(charIndex);
            // The accepted escapes are backslash-quote, double backslash and backslash-n. For the
            // literal "a\"b", the backslash escapes the following quote, giving a"b. Any other
            // escape, or a backslash just before the closing quote, throws ParserException.
            if (c == '\\') {
                if (charIndex + 1 >= length) {
                    throw new ParserException("");
                }
                c = mRawValue.charAt(charIndex + 1);
                if (c == '"' || c == '\\') {
                    ++charIndex;
                } else if (c == 'n') {
                    c = '\n';
                    ++charIndex;
                } else {
                    throw new ParserException("");
                }
            }
            sb.append(c);

            ++charIndex;
        }

        return sb.toString();
    }

    boolean isValueToken() {
        return (mTokenType == TokenType.DOUBLE
                || mTokenType == TokenType.INTEGER
                || mTokenType == TokenType.STRING
                || mTokenType == TokenType.BOOLEAN);
    }

    Object getValue() throws ParserException {
        switch (mTokenType) {
            case STRING:
                return getStringLiteral();

            case BOOLEAN:
                return getBoolean();

            case INTEGER:
                return getInteger();

            case DOUBLE:
                return getDouble();

            default:
                return null;
        }
    }

}
