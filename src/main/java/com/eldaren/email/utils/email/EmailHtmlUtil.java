package com.eldaren.email.utils.email;

import com.google.common.base.Preconditions;
import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.platform.utils.HtmlUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Holds HTML-related methods
 */
public class EmailHtmlUtil {
    /**
     * Matches '<', '>', '&', runs of two or more spaces, and line breaks. CRLF counts as one
     * break.
     */
    private static final Pattern specialCharsPattern = Pattern.compile("[<>&]| {2,}|\r?\n");
    /**
     * The reluctant match removes each head section separately rather than everything from the
     * first to the last.
     */
    private static final Pattern headPattern = Pattern.compile("<head>(.*?)</head[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern scriptPattern = Pattern.compile("<script.*?</script[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern htmlBodyTagPattern = Pattern.compile("</?html.*?>|</?body.*?>",
                                                                      Pattern.CASE_INSENSITIVE);
    private static final Pattern bodyPattern = Pattern.compile("(?:<\\s*body[^>]*>)(.*)(?:<\\s*/\\s*body\\s*>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern styleScriptPattern = Pattern.compile("<s(?:tyle|cript).*?</s(?:tyle|cript)[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Converts text to html
     *
     * @param text from which html will be generated
     * @return String containing result html
     */
    public static String textToHtml(String text) {
        Matcher matcher = specialCharsPattern.matcher(text);
        if (matcher.find()) {
            StringBuilder out = new StringBuilder();
            int start;
            int end = 0;
            do {
                start = matcher.start();
                out.append(text.substring(end, start));
                end = matcher.end();
                int c = text.codePointAt(start);
                // A run of n spaces becomes n-1 "&nbsp;" followed by one plain space. Three spaces
                // give "&nbsp;&nbsp; ". Single spaces are never matched.
                if (c == ' ') {
                    int count = end - start;
                    for (int i = 1; i < count; i += 1) {
                        out.append("&nbsp;");
                    }
                    out.append(' ');
                } else if (c == '\r' || c == '\n') {
                    out.append("<br>");
                } else if (c == '<') {
                    out.append("&lt;");
                } else if (c == '>') {
                    out.append("&gt;");
                } else if (c == '&') {
                    out.append("&amp;");
                }
            } while (matcher.find());
            out.append(text.substring(end));
            return out.toString();
        }
        // When nothing needs escaping, the same string instance is returned.
        return text;
    }

    /**
     * Clean raw html code from html/body tags, head sections and scripts.
     *
     * @param html some raw html, received from server and/or which we received from user and which
     *             should be considered as suitable for storing in database
     * @return String contains clean html
     */
    @NotNull
    public static String cleanHtml(@NotNull String html) {
        Preconditions.checkNotNull(html);
        // Remove all <html>, </html>, <body> and </body> tags
        html = htmlBodyTagPattern.matcher(html).replaceAll("");
        StringBuilder htmlBuilder = new StringBuilder(html);
        removeHeadSections(htmlBuilder);
        removeScriptSections(htmlBuilder);
        return htmlBuilder.toString();
    }


    /**
     * Removes <head> sections together with their content.
     */
    public static void removeHeadSections(@NotNull StringBuilder s) {
        Preconditions.checkNotNull(s);
        Matcher matcher;
        // delete <head></head> section
        LinkedList<Pair<Integer, Integer>> matches = new LinkedList<>();
        // All matches are collected before any deletion. Entries are pushed to the front and
        // popped, so deletion runs from last to first and earlier offsets stay valid.
        matcher = headPattern.matcher(s);
        while (matcher.find()) {
            matches.push(new Pair<>(matcher.start(), matcher.end()));
        }
        while (matches.size() != 0) {
            Pair<Integer, Integer> pair = matches.pop();
            s.delete(pair.first, pair.second);
        }
    }

    /**
     * Removes everything between <script ... >and </script> tags. We assume that we have no
     * nested openings/closings of script tags.
     */
    public static void removeScriptSections(@NotNull StringBuilder s) {
        Preconditions.checkNotNull(s);
        Matcher matcher = scriptPattern.matcher(s);
        ArrayList<Integer> scriptStart = new ArrayList<Integer>(2);
        ArrayList<Integer> scriptEnd = new ArrayList<Integer>(2);
        while (matcher.find()) {
            scriptStart.add(matcher.start());
            scriptEnd.add(matcher.end());
        }
        // Deleting from the end backwards keeps the recorded offsets of earlier scripts valid.
        for (int i = scriptStart.size() - 1; i >= 0; --i) {
            s.delete(scriptStart.get(i), scriptEnd.get(i));
        }
    }

    /**
     * Clear style and script sections of string
     */
    private static String removeStyleSections(String text) {
        // Removes both style and script elements together with their contents.
        return styleScriptPattern.matcher(text).replaceAll("");
    }

    /**
     * Convert the Html text to ordinary text with tags stripped out.
     */
    public static CharSequence htmlToText(String infText) {
        CharSequence result = "";
        if (TextUtils.isEmpty(infText)) {
            return result;
        }
        // Strip html comments
        infText = infText
                .replaceAll("(?s)<!--.*?-->",
                        "");
        infText = removeStyleSections(infText);
        // Converting to text
        result = HtmlUtils.fromHtml(infText);
        // Never returns null; an empty or null input and a null conversion result both give "".
        return result != null ? result : "";
    }

}
