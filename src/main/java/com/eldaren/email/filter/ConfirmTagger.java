/*
 * Detects confirmation or activation emails and pulls out their type and link. Its patterns,
 * keyword lists and probability arrays are filled from JSON through the @Expose fields. isUsable
 * must pass before matches is used, because matches does not check for missing data. The subject
 * is scored first and the body only in a middle band. extractInformation tries the plain-text
 * patterns before the HTML one.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmTagger extends BasicTagger {
    /**
     * Applied to plain text; group 1 is the type and group 2 is the link.
     */
    @Expose
    @SerializedName("information_pattern1")
    private Pattern informationPattern1;
    /**
     * Fallback for plain text; only group 1, the link, is read, and the type is fixed.
     */
    @Expose
    @SerializedName("information_pattern2")
    private Pattern informationPattern2;
    /**
     * Applied to HTML only when the text part is null; its groups have the same meaning as in the
     * first pattern.
     */
    @Expose
    @SerializedName("information_pattern3")
    private Pattern informationPattern3;
    /**
     * Each keyword array must line up index by index with its two probability arrays.
     */
    @Expose
    @SerializedName("subject_keywords")
    private String[] subjectKeywords;
    @Expose
    @SerializedName("subject_p_w_a")
    private double[] subjectProbabilityA;
    @Expose
    @SerializedName("subject_p_w_b")
    private double[] subjectProbabilityB;
    @Expose
    @SerializedName("body_keywords")
    private String[] bodyKeywords;
    @Expose
    @SerializedName("body_p_w_a")
    private double[] bodyProbabilityA;
    @Expose
    @SerializedName("body_p_w_b")
    private double[] bodyProbabilityB;

    /**
     * Checks all nine config fields and the tag once. After a successful check, initialized skips
     * the checks on later calls. A failed check logs a warning and is repeated on the next call.
     */
    @Override
    public boolean isUsable() {
        boolean result = true;
        if(!initialized) {
            if(informationPattern1 == null
                    || informationPattern2 == null
                    || informationPattern3 == null
                    || subjectKeywords == null
                    || subjectProbabilityA == null
                    || subjectProbabilityB == null
                    || bodyKeywords == null
                    || bodyProbabilityA == null
                    || bodyProbabilityB == null
                    || tag == null) {
                LogUtils.warn(LogUtils.LogCategory.FILTER, "The %s is not usable", this.getClass().getSimpleName());
                result = false;
            } else {
                initialized = true;
            }
        }
        return result;
    }

    ConfirmTagger() {
        super(FilterTag.CONFIRM);
    }

    @Override
    boolean matches(IMessage message) {
        // Thresholds: a subject score above 0.9 matches at once. A score in (0.7, 0.9] falls back
        // to the body, which must itself score above 0.9. For example, 0.8 goes to the body check,
        // and 0.6 returns false without reading the body.
        double valueSubject = computeProbability(message.getSubject(), subjectKeywords, subjectProbabilityA, subjectProbabilityB);
        boolean result = valueSubject > 0.9;
        if(!result && valueSubject > 0.7) {
            String body = message.getBody().getText() + message.getBody().getHtml();
            result = matchesBody(body);
        }
        return result;
    }

    private boolean matchesBody(String content) {
        double value = computeProbability(content, bodyKeywords, bodyProbabilityA, bodyProbabilityB);
        return (value > 0.9);
    }

    @Override
    EmailInformation extractInformation(IMessage message) {
        String content = message.getBody().getText();
        String html = message.getBody().getHtml();

        // The list carries the type first and then the link, the order createInformation reads
        // them in.
        List<String> list = new ArrayList<>();
        if(content != null) {
            Matcher matcher = informationPattern1.matcher(content);
            if(matcher.find()) {
                // A captured type equal to the first literal is stored as the fixed label; any
                // other captured type is kept as is.
                if(matcher.group(1).equals("注册")) {
                    list.add("激活");
                } else {
                    list.add(matcher.group(1));
                }
                list.add(matcher.group(2));
                return createInformation(list);
            } else {
                matcher = informationPattern2.matcher(content);
                if(matcher.find()) {
                    list.add("激活");
                    list.add(matcher.group(1));
                    return createInformation(list);
                }
            }
        } else if(html != null) {
            Matcher matcher = informationPattern3.matcher(html);
            if(matcher.find()) {
                if(matcher.group(1).equals("注册")) {
                    list.add("激活");
                } else {
                    list.add(matcher.group(1));
                }
                list.add(matcher.group(2));
                return createInformation(list);
            }
        }
        return null;
    }

    /**
     * Needs at least two entries, type then link; a shorter list makes iterator.next throw.
     */
    EmailInformation createInformation(final List<String> list) {
        Iterator<String> iterator = list.iterator();
        String type = iterator.next();
        String link = iterator.next();
        return new ConfirmEmailInformation(type, link);
    }
}
