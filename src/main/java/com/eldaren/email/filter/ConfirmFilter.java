/*
 * Detects confirmation-style messages and pulls a kind and a code out of the sender names. matches
 * scores the subject against one keyword set. In the borderline band it also scores the
 * recipient's concatenated nickname and display name against a second keyword set.
 * extractInformation then runs one of three regexes and builds a ConfirmEmailInformation from the
 * first two values it collects. All patterns, keywords and probability arrays arrive through Gson.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmFilter extends AbstractFilter {
    @SerializedName("information_pattern1")
    @Expose private Pattern informationPattern1;
    @SerializedName("information_pattern2")
    @Expose private Pattern informationPattern2;
    @SerializedName("information_pattern3")
    @Expose private Pattern informationPattern3;
    @SerializedName("subject_keywords")
    @Expose private String[] subjectKeywords;
    @SerializedName("subject_p_w_a")
    @Expose private double[] subjectProbabilityA;
    @SerializedName("subject_p_w_b")
    @Expose private double[] subjectProbabilityB;
    @SerializedName("body_keywords")
    @Expose private String[] bodyKeywords;
    @SerializedName("body_p_w_a")
    @Expose private double[] bodyProbabilityA;
    @SerializedName("body_p_w_b")
    @Expose private double[] bodyProbabilityB;

    ConfirmFilter() {
        super(FilterTag.CONFIRM);
    }

    /**
     * Readiness is cached once every configured field is present. Until then, each call checks
     * again and logs a warning.
     */
    @Override
    public boolean isUsable() {
        if (!ready) {
            if (informationPattern1 != null
                    && informationPattern2 != null
                    && informationPattern3 != null
                    && subjectKeywords != null
                    && subjectProbabilityA != null
                    && subjectProbabilityB != null
                    && bodyKeywords != null
                    && bodyProbabilityA != null
                    && bodyProbabilityB != null
                    && tag != null) {
                ready = true;
            } else {
                Logger2.warn(Logger2.LogCategory.FILTER, "The %s is not usable", getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }

    @Override
    boolean matches(MessageItem message) {
        // A subject belief above 0.9 matches on its own. Between 0.7 and 0.9, the second keyword
        // set must also score above 0.9. With no recipient the second text is null, which scores
        // 0.01 and fails.
        double p_w_belief = computeProbability(message.getSubject(), subjectKeywords, subjectProbabilityA, subjectProbabilityB);
        return (p_w_belief > 0.9d || (p_w_belief > 0.7d && matchesBody(message.getRecipient() != null ? message.getRecipient().getNickname() + message.getRecipient().getDisplayName() : null)));
    }

    private boolean matchesBody(String words) {
        double p_w_belief = computeProbability(words, bodyKeywords, bodyProbabilityA, bodyProbabilityB);
        return p_w_belief > 0.9d;
    }

    @Override
    EmailInformation extractInformation(MessageItem message) {
        EmailInformation information = null;
        Recipient recipient = message.getRecipient();
        String senderNickName = recipient != null ? recipient.getNickname() : null;
        String senderName = recipient != null ? recipient.getDisplayName() : null;
        // Filled with exactly two entries, kind then code, before buildInformation is called.
        List<String> numbers = new ArrayList<>();
        // The display name is tried only when the nickname is null. A nickname that matches
        // neither the first nor the second pattern yields null without consulting the display
        // name.
        if (senderNickName != null) {
            Matcher m = informationPattern1.matcher(senderNickName);
            if (m.find()) {
                // Group 1 is the kind, and one literal value is replaced with the other literal
                // kind so both are reported alike. Group 2 is the code.
                if (m.group(1).equals("注册")) {
                    numbers.add("激活");
                } else {
                    numbers.add(m.group(1));
                }
                numbers.add(m.group(2));
                information = buildInformation(numbers);
            } else {
                m = informationPattern2.matcher(senderNickName);
                if (m.find()) {
                    // The second pattern captures only the code, so the kind is fixed to the same
                    // literal used as the replacement above.
                    numbers.add("激活");
                    numbers.add(m.group(1));
                    information = buildInformation(numbers);
                }
            }
        } else if (senderName != null) {
            Matcher m = informationPattern3.matcher(senderName);
            if (m.find()) {
                if (m.group(1).equals("注册")) {
                    numbers.add("激活");
                } else {
                    numbers.add(m.group(1));
                }
                numbers.add(m.group(2));
                information = buildInformation(numbers);
            }
        }
        return information;
    }

    /**
     * Reads the first two entries as tag and code. Fewer than two entries makes next throw
     * NoSuchElementException.
     */
    EmailInformation buildInformation(List<String> numbers) {
        Iterator<String> iterator = numbers.iterator();
        String tag = iterator.next();
        String code = iterator.next();
        return new ConfirmEmailInformation(tag, code);
    }
}
