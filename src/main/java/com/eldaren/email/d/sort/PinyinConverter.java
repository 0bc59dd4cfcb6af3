package com.eldaren.email.d.sort;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Spells names written in Chinese characters in pinyin for searching, sorting and section
 * indexes. Each Chinese character becomes its upper-case pinyin syllable; other text stays as it
 * is. A null input gives "".
 */
public class PinyinConverter {
    private static Transliterator transliterator;

    private static synchronized Transliterator getTransliterator() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");
        }
        return transliterator;
    }

    /**
     * For example "张三 Li" gives "ZHANGSAN Li".
     */
    public static String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokenize(text)) {
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * The first letter of each syllable or word, e.g. "张三 Li" gives "ZSL".
     */
    public static String toShortPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokenize(text)) {
            if (token.trim().length() > 0) {
                sb.append(token.trim().charAt(0));
            }
        }
        return sb.toString();
    }

    public static String toInitials(String text) {
        return toShortPinyin(text);
    }

    /**
     * The pinyin spelling in upper case, so names sort by pronunciation whatever their letter case.
     */
    public static String toSortKey(String text) {
        return toPinyin(text).toUpperCase(Locale.ROOT);
    }

    /**
     * Each Chinese character is a token of its own; runs of other characters are split at
     * whitespace.
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
                tokens.add(getTransliterator().transliterate(new String(Character.toChars(cp))));
            } else if (Character.isWhitespace(cp)) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
                tokens.add(new String(Character.toChars(cp)));
            } else {
                word.appendCodePoint(cp);
            }
        }
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }
}
