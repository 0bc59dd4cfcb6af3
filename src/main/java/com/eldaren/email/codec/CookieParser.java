/*
 * Scans the text once, left to right, building three parts for each element: plain and quoted
 * text, the angle-bracket value, and the parenthesized comment. A ',' or ';' that is not inside
 * quotes, parentheses or angle brackets closes an element, and the end of text closes the last
 * one. A closed element becomes a token with the text as name and the bracket value as address;
 * when no bracket value was seen, the text becomes the address and the name is null. Empty
 * elements are dropped.
 */
package com.eldaren.email.codec;

import android.text.util.Rfc822Token;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a header on ',' or ';' into Rfc822Token objects. Double quotes keep text literally, a
 * backslash escapes one char inside quotes or parentheses, parenthesized text becomes the comment,
 * and text in angle brackets becomes the value.
 */
public class CookieParser {
    /**
     * Example: for name (note) <val>; plain the first token has name "name", address "val" and
     * comment "note", and the second has a null name, address "plain" and an empty comment.
     */
    public static void parseCookies(CharSequence text, Collection<Rfc822Token> cookies) {
        StringBuilder subString = new StringBuilder();
        StringBuilder cookielValue = new StringBuilder();
        StringBuilder comment = new StringBuilder();

        int length = text.length();
        for (int i = 0; i < length;) {
            char c = text.charAt(i);
            if (c == ',' || c == ';') {
                // Skips the spaces after the separator so they don't start the next element.
                while (++i < length) {
                    if (text.charAt(i) != ' ') {
                        break;
                    }
                }

                trimSpaces(subString);
                if (cookielValue.length() > 0) {
                    cookies.add(new Rfc822Token(subString.toString(), cookielValue.toString(), comment
                            .toString()));
                } else if (subString.length() > 0) {
                    cookies.add(new Rfc822Token(null, subString.toString(), comment.toString()));
                }
                subString.setLength(0);
                cookielValue.setLength(0);
                comment.setLength(0);
                continue;
            }
            // Quoted chars, spaces included, are copied as they are and never become placeholders,
            // so trimSpaces keeps them; a missing closing quote takes the rest of the text.
            if (c == '"') {
                ++i;
                while (i < length) {
                    c = text.charAt(i);
                    if (c == '"') {
                        ++i;
                        break;
                    }
                    if (c == '\\') {
                        if (i + 1 < length) {
                            subString.append(text.charAt(i + 1));
                        }
                        i += 2;
                    } else {
                        subString.append(c);
                        ++i;
                    }
                }
            } else if (c == '(') {
                ++i;
                // Nesting depth: inner parentheses stay in the comment and only the outer pair is
                // dropped, so (a(b)) gives a(b).
                int deep = 1;
                while (i < length && deep > 0) {
                    c = text.charAt(i);
                    if (c == ')') {
                        if (deep > 1) {
                            comment.append(c);
                        }
                        --deep;
                        ++i;
                        continue;
                    }
                    if (c == '(') {
                        comment.append(c);
                        ++deep;
                        ++i;
                        continue;
                    }
                    if (c == '\\') {
                        if (i + 1 < length) {
                            comment.append(text.charAt(i + 1));
                        }
                        i += 2;
                    } else {
                        comment.append(c);
                        ++i;
                    }
                }
            } else if (c == '<') {
                // No escapes are handled here; a missing '>' takes the rest of the text.
                ++i;
                while (i < length) {
                    char cv = text.charAt(i);
                    if (cv == '>') {
                        ++i;
                        break;
                    }
                    cookielValue.append(cv);
                    ++i;
                }
            } else if (c == ' ') {
                // Unquoted spaces are stored as NUL placeholders so that trimSpaces can tell them
                // from quoted spaces.
                subString.append('\0');
                ++i;
            } else {
                subString.append(c);
                ++i;
            }
        }
        trimSpaces(subString);
        if (cookielValue.length() > 0) {
            cookies.add(new Rfc822Token(subString.toString(), cookielValue.toString(), comment
                    .toString()));
        } else if (subString.length() > 0) {
            cookies.add(new Rfc822Token(null, subString.toString(), comment.toString()));
        }
    }

    public static Rfc822Token[] parseCookieArray(CharSequence text) {
        ArrayList<Rfc822Token> headerElements = new ArrayList<Rfc822Token>();
        CookieParser.parseCookies(text, headerElements);
        return headerElements.toArray(new Rfc822Token[headerElements.size()]);
    }

    /**
     * Removes placeholders at either end and any placeholder next to a space or another
     * placeholder, then turns the ones left into spaces. Example: a, two placeholders, b: the
     * first placeholder sits before another and is removed; the second now sits between a and b
     * and stays, giving "a b".
     */
    private static void trimSpaces(StringBuilder sb) {
        int length = sb.length();
        for (int i = 0; i < length;) {
            if (sb.charAt(i) == '\0') {
                if (i == 0 || i == length - 1) {
                    sb.deleteCharAt(i);
                    --length;
                    continue;
                }
                char before = sb.charAt(i - 1);
                char next = sb.charAt(i + 1);
                if (before == ' ' || before == '\0') {
                    sb.deleteCharAt(i);
                    --length;
                    continue;
                }
                if (next == ' ' || next == '\0') {
                    sb.deleteCharAt(i);
                    --length;
                    continue;
                }
            }
            ++i;
        }
        for (int i = 0; i < length; ++i) {
            if (sb.charAt(i) == '\0') {
                sb.setCharAt(i, ' ');
            }
        }
    }
}
