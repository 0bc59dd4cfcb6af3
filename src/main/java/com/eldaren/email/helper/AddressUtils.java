/*
 * Thin static aliases: each method passes its argument unchanged to one TextUtilities method and
 * returns that result, adding no checks of its own.
 */
package com.eldaren.email.helper;

import com.eldaren.email.utils.common.TextUtilities;

/**
 * The address, subject and snippet helpers under the names the mime and model classes use; the
 * logic is TextUtilities'.
 */
public class AddressUtils {
    public static String quote(String s) {
        return TextUtilities.quoteString(s);
    }

    /**
     * Forwards to isInvalidPersonal; the alias and target names differ, so look up the behavior
     * under the target name.
     */
    public static boolean isIgnoredPersonal(String personal) {
        return TextUtilities.isInvalidPersonal(personal);
    }

    /**
     * Forwards to isUnusableName, which is a different test from isIgnoredPersonal above.
     */
    public static boolean isHiddenPersonal(String personal) {
        return TextUtilities.isUnusableName(personal);
    }

    public static String normalize(String s) {
        return TextUtilities.normalize(s);
    }

    public static boolean isIgnored(String subject) {
        return TextUtilities.isExcludedSubject(subject);
    }

    /**
     * Despite its name, this calls TextUtilities.matchesParameterName, not
     * String.equalsIgnoreCase.
     */
    public static boolean equalsIgnoreCase(String token, String name) {
        return TextUtilities.matchesParameterName(token, name);
    }

    public static boolean isQuotable(String value) {
        return TextUtilities.isQuotable(value);
    }

    public static boolean containsCjk(String text) {
        return TextUtilities.containsCjk(text);
    }

    public static boolean isAddressLike(String text) {
        return TextUtilities.isValidAddress(text);
    }

    public static String extractDomain(String email) {
        return TextUtilities.extractDomain(email);
    }

    public static boolean isReadable(String text) {
        return TextUtilities.isReadable(text);
    }

    public static boolean hasGarbledChars(String text) {
        return TextUtilities.hasGarbledChars(text);
    }

    public static String toPlainText(String text, boolean isHtml) {
        return TextUtilities.toPlainText(text, isHtml);
    }

    /**
     * preview and makeSnippet below reach two overloads of TextUtilities.makeSnippet, one with the
     * isHtml flag and one without it.
     */
    public static String preview(String text, boolean isHtml) {
        return TextUtilities.makeSnippet(text, isHtml);
    }

    public static String makeSnippet(String text) {
        return TextUtilities.makeSnippet(text);
    }

    /**
     * htmlToSnippet forwards to snippetFromHtml, and textToSnippet forwards to snippetFromText.
     */
    public static String htmlToSnippet(String html) {
        return TextUtilities.snippetFromHtml(html);
    }

    public static String textToSnippet(String text) {
        return TextUtilities.snippetFromText(text);
    }
}
