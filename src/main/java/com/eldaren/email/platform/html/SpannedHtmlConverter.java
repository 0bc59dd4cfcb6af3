package com.eldaren.email.platform.html;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import cn.eldaren.himail.R;

import com.google.common.collect.Lists;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.ui.writer.editor.EmptyParcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.XMLReader;

/**
 * Converts between HTML and Android Spanned text, keeping EmptyParcelable spans as
 * jade-del-contact tags in both directions.
 */
public class SpannedHtmlConverter implements HtmlConverter {
    @Override
    public CharSequence fromHtml(String html) {
        return parseHtml(html);
    }

    @Override
    public String toHtml(String text) {
        // A plain String has no spans, so only escaping and the tagging pass apply.
        return spannedToHtml(SpannedString.valueOf(text));
    }

    /**
     * Returns an HTML representation of the provided Spanned text, wrapping the
     * text of each EmptyParcelable span in a jade-del-contact tag.
     *
     * @param text the Spanned to convert to HTML.
     * @return an HTML representation of the Spanned text.
     */
    public static String spannedToHtml(Spanned text) {
        String html = Html.toHtml(text);

        EmptyParcelable[] spans = text.getSpans(0, text.length(), EmptyParcelable.class);
        List<Integer> indexes = new ArrayList<>(spans.length * 2);

        int lastseach = 0;
        for (EmptyParcelable emptyParcelable : spans) {
            int start = text.getSpanStart(emptyParcelable);
            int end = text.getSpanEnd(emptyParcelable);
            // The span text goes through Html.toHtml so it is escaped like the full output, for
            // example a<b becomes a&lt;b; the tags are then stripped.
            String span = Html.toHtml(new SpannableString(text.subSequence(start, end))).replaceAll("<[^>]*>", "").trim();

            // The span's place is where a mark put in a copy of the text, in place of the span's
            // first character and so inside the same tags, shows in that copy's HTML, which matches
            // the HTML up to there; the span's text alone may also show earlier, or in tag markup.
            // Searching past the previous match keeps the index pairs increasing and
            // non-overlapping, which the splice loop needs. A span whose mark is not found gets no
            // tag.
            int startIndex = Html.toHtml(new SpannableStringBuilder(text).replace(start, Math.min(start + 1, end), SPAN_MARK))
                    .indexOf(Html.escapeHtml(SPAN_MARK), lastseach);
            if (startIndex != -1) {
                indexes.add(startIndex);
                indexes.add(startIndex + span.length());
                lastseach = startIndex + span.length();
            }
        }

        // 37 is the header (18) plus footer (19) character count; the value is only a capacity
        // hint.
        StringBuilder builder = new StringBuilder(html.length() + indexes.size() * 37/* length of header and footer */);
        int lastIndex = 0;
        // The indexes come in start,end pairs, and i advances twice per pass. For the pair [5,9]
        // the output is html[0,5), header, html[5,9), footer, then the rest.
        for (int i = 0; i < indexes.size(); i++) {
            builder.append(html.substring(lastIndex, indexes.get(i)));

            lastIndex = indexes.get(i++);
            int endIndex = indexes.get(i);

            builder.append(JADE_DEL_CONTACT_HEADER).append(html.substring(lastIndex, endIndex)).append(JADE_DEL_CONTACT_FOOTER);

            lastIndex = indexes.get(i);
        }
        builder.append(html.substring(lastIndex));

        // This runs after splicing, so the inserted tags are part of its input.
        return tagAnchors(builder.toString());
    }

    /** A noncharacter, which no text carries; Html.toHtml writes it as a character reference. */
    private static final String SPAN_MARK = "\uFDD0";
    private static final String JADE_DEL_CONTACT_HEADER = "<jade-del-contact>";
    private static final String JADE_DEL_CONTACT_FOOTER = "</jade-del-contact>";

    private static String tagAnchors(String html) {
        Document document = Jsoup.parse(html);
        for (Element p : document.select("p")) {
            p.addClass("jade-p");
        }

        for (Element a : document.select("a")) {
            a.addClass("jade-a");
        }

        document.outputSettings().prettyPrint(false);
        return document.body().html();
    }

    /**
     * For mail leaving the device: the jade-del-contact marks are dropped (tagAnchors only marks p
     * and a with a class).
     */
    public static String untagAnchors(String html) {
        return html.replaceAll("</?jade-del-contact>", "");
    }

    private static class PlaceholderImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // Every image shows the loading drawable. Bounds are set because a drawable without
            // bounds draws at zero size.
            Drawable drawable = ContextCompat.getDrawable(AppRuntime.getContext(), R.drawable.edit_image_loading);
            if(drawable != null){
                drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    }

    private static class DelContactTagHandler implements Html.TagHandler {
        /**
         * Holds "jade-del-contact", the header without its angle brackets, to match the tag name
         * the parser reports.
         */
        private static final List<String> tags = Lists.newArrayList(JADE_DEL_CONTACT_HEADER.replaceAll("[<>]", ""));
        private List<Integer> openStarts = new LinkedList<>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equals(tags.get(0)) && !opening) {
                // The span runs from the most recently recorded opening position to the current
                // end. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
                if (!openStarts.isEmpty()) {
                    output.setSpan(new EmptyParcelable(), openStarts.remove(0), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (tags.contains(tag) && opening) {
                openStarts.add(0, output.length());
            }
        }
    }

    public static Spanned parseHtml(String html) {
        // A null input yields an empty Spanned, never null.
        if (html == null)
            return new SpannableString("");

        // A new tag handler is created per call, because it holds opening positions from this
        // document only.
        return Html.fromHtml(html, new PlaceholderImageGetter(), new DelContactTagHandler());
    }
}
