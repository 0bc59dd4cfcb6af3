/*
 * Splits rule text into tokens one line at a time, keeping a queue so the parser can look ahead.
 * read() and peek() call fillQueue, which lexes further lines until the queue holds enough tokens
 * or the reader is exhausted, after which both return Token.EOF. Each line is matched with one
 * combined pattern whose alternatives are tried in order, and addToken maps the capture group that
 * matched to a TokenType by position.
 */
package com.eldaren.email.rule.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Lexer {
    /**
     * A double-quoted literal that may contain an escaped backslash, an escaped quote or a
     * backslash-newline; the quotes stay in the raw value.
     */
    static final String STRING = "(\"(?:\\\\\\\\|\\\\\"|\\\\\\n|[^\"])*\")";
    /**
     * The lookahead stops true or false from being cut off the front of a longer identifier, so
     * trueish lexes as one identifier.
     */
    static final String BOOLEAN = "(true|false)(?![0-9a-zA-Z=!])";
    /**
     * Tried before INTEGER, so 1.5 becomes one double rather than integer 1 followed by an error
     * at the dot.
     */
    static final String DOUBLE = "([0-9]+\\.[0-9]+)";
    static final String INTEGER = "([0-9]+)";
    static final String LEFT = "(\\()";
    static final String RIGHT = "(\\))";
    /**
     * This also covers = and ! and runs greedily, so =true with no space is a single identifier.
     */
    static final String IDENTIFIER = "([0-9a-zA-Z=!]+)";

    /**
     * Group numbers in allPattern: group 1 wraps the whole alternation, and groups 2 to 8 follow
     * the order of TokenType.
     */
    static final int BOOLEAN_GROUP = 2;
    static final int DOUBLE_GROUP = 3;
    static final int INTEGER_GROUP = 4;
    static final int STRING_GROUP = 5;
    static final int LEFT_GROUP = 6;
    static final int RIGHT_GROUP = 7;
    static final int IDENTIFIER_GROUP = 8;

    static final Pattern allPattern = Pattern.compile("\\s*("
            + BOOLEAN + "|"
            + DOUBLE + "|"
            + INTEGER + "|"
            + STRING + "|"
            + LEFT + "|"
            + RIGHT + "|"
            + IDENTIFIER + ")", Pattern.DOTALL);

    private List<Token> mTokenQueue = new LinkedList<>();
    private LineNumberReader mReader;
    private boolean mHasMore = true;

    Lexer(Reader reader) {
        mReader = new LineNumberReader(reader);
    }

    Token read() throws ParserException {
        if (fillQueue(1)) {
            return mTokenQueue.remove(0);
        } else {
            return Token.EOF;
        }
    }

    /**
     * index is 1-based: peek(1) is the token read() would return next.
     */
    Token peek(int index) throws ParserException {
        if (fillQueue(index)) {
            return mTokenQueue.get(index - 1);
        } else {
            return Token.EOF;
        }
    }

    private boolean fillQueue(int number) throws ParserException {
        // Each pass lexes one whole line, and a blank line adds no tokens, so the loop keeps
        // reading until enough tokens are queued or input ends.
        while (number > mTokenQueue.size()) {
            if (!mHasMore) {
                return false;
            } else {
                readerLine();
            }
        }
        return true;
    }

    private void readerLine() throws ParserException {
        String line;

        try {
            line = mReader.readLine();
        } catch (IOException e) {
            return;
        }

        if (line == null) {
            mHasMore = false;
            return;
        }

        Matcher m = allPattern.matcher(line);
        int start = 0;

        // Stops once only whitespace remains. Each find must begin exactly at start, with the
        // leading whitespace absorbed by the pattern, so a character no alternative accepts, such
        // as @, raises ParserException with the line number.
        while (start < line.length() && !line.substring(start).matches("\\s*")) {
            if (m.find(start) && m.start() == start && m.group(1) != null) {
                addToken(m);
            } else {
                throw new ParserException("error in line :" + mReader.getLineNumber());
            }

            start = m.end();
        }
    }

    private void addToken(Matcher m) {
        // The first matched sub-group, starting at group 2, selects the token type in declaration order
        int group = 2;
        while (group < m.groupCount() && m.group(group) == null) {
            group++;
        }

        TokenType[] types = TokenType.values();
        // Example: for 1.5, DOUBLE group 3 is the first non-null group, giving types[1], which is
        // DOUBLE. The loop bound lets group 8 be taken without testing it, since it is the only
        // group left.
        mTokenQueue.add(new Token(types[group - 2], m.group(group)));
    }
}
