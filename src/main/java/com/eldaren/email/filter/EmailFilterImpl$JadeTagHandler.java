/*
 * Turns two custom HTML tags, bigSize and strike, into text spans when HTML is parsed. It also
 * rewrites font tags into bigSize when spans are written out as HTML, so stored text can be read
 * back through the same handler.
 */
package com.eldaren.email.filter;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;

import com.google.common.collect.Lists;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.XMLReader;

class EmailFilterImpl$JadeTagHandler implements Html.TagHandler {
    /**
     * Order matters: handleTag treats index 0 as bigSize and index 1 as strike.
     */
    private static final ArrayList<String> customTags;
    /**
     * Used as a stack: openings push at the front and closings pop from the front, so nested tags
     * pair innermost first.
     */
    private List<Integer> openTagStarts;
    private int bigFontSize;

    static {
        customTags = Lists.newArrayList("bigSize", "strike");
    }

    /**
     * Needs a context from UIEnvironmentUtils at construction, because the font size is read from
     * resources here.
     */
    public EmailFilterImpl$JadeTagHandler() {
        this.openTagStarts = new LinkedList<Integer>();
        // dimension resource id of the enlarged font size
        this.bigFontSize = UIEnvironmentUtils.getContext().getResources().getDimensionPixelSize(2131361997);
    }

    static String toHtmlString(final Spanned spanned) {
        // Drops the attributes of every font tag and renames it, so <font ...> becomes <bigSize>
        // and </font> becomes </bigSize>.
        return Html.toHtml(spanned).replaceAll("<(/?)font[^>]*>", "<$1bigSize>");
    }

    /**
     * A closing tag spans from the most recently recorded start to the current end of the text. A
     * closing tag with no recorded start makes remove(0) throw. Tags that are not custom are
     * ignored.
     */
    @Override
    public void handleTag(final boolean opening, final String tag, final Editable editable, final XMLReader xmlReader) {
        if (tag.equals(EmailFilterImpl$JadeTagHandler.customTags.get(0)) && !opening) {
            editable.setSpan(new AbsoluteSizeSpan(this.bigFontSize), (int) this.openTagStarts.remove(0), editable.length(), 0);
        } else if (tag.equals(EmailFilterImpl$JadeTagHandler.customTags.get(1)) && !opening) {
            editable.setSpan(new StrikethroughSpan(), (int) this.openTagStarts.remove(0), editable.length(), 0);
        } else if (EmailFilterImpl$JadeTagHandler.customTags.contains(tag) && opening) {
            this.openTagStarts.add(0, editable.length());
        }
    }
}
