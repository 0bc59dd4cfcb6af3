/*
 * Flags messages that offer an unsubscribe link, using patterns and word probabilities loaded from
 * JSON. A link from the List-Unsubscribe header or from messagePattern counts as a match. Failing
 * that, the sender is checked against absoluteList, then the body text against messagePattern, and
 * last a probability score against a threshold. The body text is taken from the recipient's
 * display name.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.HeaderField;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MailUtils;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnsubscribeFilter extends AbstractFilter {
    /**
     * Group 1 of this pattern is used as the link in extractInformation, so the pattern needs a
     * capturing group.
     */
    @SerializedName("message_pattern")
    @Expose
    private Pattern messagePattern;
    @SerializedName("unsubscribe_white_list")
    @Expose
    private HashSet<String> unsubscribeWhiteList;
    @SerializedName("absolute_list")
    @Expose
    private HashSet<String> absoluteList;
    @SerializedName("body_keywords")
    @Expose
    private String[] bodyKeywords;
    // p(w|a)
    @SerializedName("body_p_w_a")
    @Expose
    private double[] bodyWordProbA;
    // p(w|b)
    @SerializedName("body_p_w_b")
    @Expose
    private double[] bodyWordProbB;

    @Override
    boolean isUsable() {
        // Once valid, ready stays true and the check is skipped; an invalid config is rechecked
        // and warned about on every call. absoluteList is not required because its use is
        // null-guarded.
        if (!ready) {
            boolean valid = messagePattern != null
                    && bodyWordProbA != null
                    && bodyWordProbB != null
                    && bodyKeywords != null
                    && unsubscribeWhiteList != null;
            ready = valid;
            if (!valid)
                Logger2.warn(Logger2.LogCategory.FILTER, "The %s is not usable", getClass().getSimpleName());
        }
        return ready;
    }

    UnsubscribeFilter(){
        super(FilterTag.UNSUBSCRIBE);
    }

    @Override
    boolean matches(MessageItem item) {
        EmailInformation info = extractInformation(item);
        // && binds before ||, so extracted info wins, and the sender/body check runs only when
        // there is none.
        return info != null && info.hasInfo() || matchesSenderAndBody(item.getFrom(),  item.getRecipient() != null ? item.getRecipient().getDisplayName() : null);
    }

    private boolean matchesSenderAndBody(String sender, String body) {
        if (sender == null) {
            return false;
        }

        if (absoluteList != null) {
            String proccessed = sender.replaceAll("[\\+][^@^\\.]*", "");
            if (absoluteList.contains(proccessed)) {
                return true;
            }
        }

        if (body == null) {
            return false;
        }

        Matcher m = messagePattern.matcher(body);
        if (m.find()) {
            return true;
        }

        // not matched to unsubscribe message block pattern
        // fall back to bayes
        double p = 0.5;
        String address = sender.replaceAll("[\\+-][^@^\\.]*", "");
        if (unsubscribeWhiteList.contains(address)) {
            // A white-listed sender raises the threshold from 0.5 to 0.9, so the score must be
            // higher to count as a match.
            p = 0.9;
        }

        double S = computeProbability(body, bodyKeywords, bodyWordProbA, bodyWordProbB);
        return S > p;
    }

    @Override
    EmailInformation extractInformation(MessageItem item) {
        if (MailUtils.isUnsubscribable(item)) {
            // parse url from list-header
            HeaderField unsubHeader = item.getHeader("List-Unsubscribe");
            // The header gives its links in angle brackets (RFC 2369); the first one is taken.
            Matcher link = Pattern.compile("<([^>]+)>").matcher(unsubHeader.getValue());
            // For a header value "<first>, <second>" the result is "first"; a value without angle
            // brackets is used whole.
            return new UnsubInformation(link.find() ? link.group(1).trim() : unsubHeader.getValue());
        }
        String body = item.getRecipient() != null ? item.getRecipient().getDisplayName() : null;
        if (body != null) {
            Matcher m = messagePattern.matcher(body);
            if (m.find()) {
                return new UnsubInformation(m.group(1));
            }
        }
        // Returned instead of null with hasInfo false, so matches falls through to the sender/body
        // check.
        UnsubInformation empty = new UnsubInformation("");
        empty.setHasInfo(false);
        return empty;
    }

}
