package com.eldaren.email.utils.common;

import android.util.Patterns;

import org.jsoup.Jsoup;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static text helpers for addresses, subjects and snippets: quoting of display names, the
 * normalized forms that subject hashes and sender sets use, and the plain-text snippet of a body.
 */
public class TextUtilities {
    /** Longest snippet kept for a message, in characters. */
    public static final int MAX_SNIPPET_LENGTH = 200;

    /** Reply and forward prefixes, possibly repeated, possibly with a count like "Re[2]:". */
    private static final Pattern SUBJECT_PREFIX = Pattern.compile(
            "^\\s*(re|fw|fwd|aw|wg|sv|vs|antw|回复|答复|转发)\\s*(\\[\\d+\\]|\\(\\d+\\))?\\s*[:：]\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Wraps the string in double quotes, escaping backslashes and quotes inside. A string that is
     * already quoted is returned as it is.
     */
    public static String quoteString(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s;
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String quote(String s) {
        return quoteString(s);
    }

    /**
     * A personal name is unusable when nothing but quotes and whitespace is left of it.
     */
    public static boolean isUnusableName(String name) {
        if (name == null) {
            return true;
        }
        String stripped = name.replace("\"", "").replace("'", "").trim();
        return stripped.length() == 0;
    }

    public static boolean isInvalidPersonal(String personal) {
        return isUnusableName(personal);
    }

    /**
     * The form subjects and addresses are compared and hashed in: reply and forward prefixes
     * removed, whitespace collapsed, lower case. Null gives "".
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String result = s;
        String stripped;
        while (!(stripped = SUBJECT_PREFIX.matcher(result).replaceFirst("")).equals(result)) {
            result = stripped;
        }
        return WHITESPACE.matcher(result).replaceAll(" ").trim().toLowerCase(Locale.US);
    }

    public static String normalizeSubject(String subject) {
        return normalize(subject);
    }

    public static String normalizeAddress(String address) {
        return address == null ? "" : address.trim().toLowerCase(Locale.US);
    }

    /**
     * Replies and forwards are excluded: their subject starts with a reply or forward prefix.
     */
    public static boolean isExcludedSubject(String subject) {
        return subject != null && SUBJECT_PREFIX.matcher(subject).lookingAt();
    }

    /**
     * True when the part is the named parameter, i.e. starts with the name, ignoring case.
     */
    public static boolean matchesParameterName(String part, String parameterName) {
        return part != null && parameterName != null
                && part.regionMatches(true, 0, parameterName, 0, parameterName.length());
    }

    public static boolean isAscii(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the value can be written as a quoted string: ASCII with no quote, backslash or line
     * break.
     */
    public static boolean isQuotable(String text) {
        if (text == null || !isAscii(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\' || c == '\r' || c == '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text holds a Han, Hiragana, Katakana or Hangul character.
     */
    public static boolean containsCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Short keys are still searchable when they hold CJK characters, where two or three
     * characters make a whole name.
     */
    public static boolean isSearchableText(String key) {
        return containsCjk(key);
    }

    public static boolean isValidAddress(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /**
     * The part after the last '@', lower case; "" when there is none.
     */
    public static String extractDomain(String email) {
        if (email == null) {
            return "";
        }
        int at = email.lastIndexOf('@');
        if (at < 0) {
            return "";
        }
        return email.substring(at + 1).trim().toLowerCase(Locale.US);
    }

    /**
     * The replacement character and control characters other than tab and line breaks are
     * taken as signs of a wrong charset.
     */
    public static boolean hasGarbledChars(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFFFD' || (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Readable text has no garbled characters and no encoded word left undecoded.
     */
    public static boolean isReadable(String text) {
        return text != null && !hasGarbledChars(text) && !text.contains("=?");
    }

    /**
     * The text of an HTML document, without tags. Null stays null.
     */
    public static String toPlainText(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.parse(html).text();
    }

    public static String toPlainText(String text, boolean isHtml) {
        return isHtml ? toPlainText(text) : text;
    }

    /**
     * The first MAX_SNIPPET_LENGTH characters of the text with whitespace runs collapsed to one
     * space; HTML is turned into plain text first. Null stays null.
     */
    public static String makeSnippet(String text, boolean isHtml) {
        if (text == null) {
            return null;
        }
        String plain = isHtml ? toPlainText(text) : text;
        String snippet = WHITESPACE.matcher(plain).replaceAll(" ").trim();
        if (snippet.length() > MAX_SNIPPET_LENGTH) {
            snippet = snippet.substring(0, MAX_SNIPPET_LENGTH);
        }
        return snippet;
    }

    public static String makeSnippet(String text) {
        return makeSnippet(text, false);
    }

    public static String snippetFromHtml(String html) {
        return makeSnippet(html, true);
    }

    public static String snippetFromText(String text) {
        return makeSnippet(text, false);
    }
}
