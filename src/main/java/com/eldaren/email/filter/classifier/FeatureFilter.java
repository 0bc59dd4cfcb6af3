/*
 * Turns a message into a classifier feature. The subject is lowercased, its commas become
 * underscores and it is trimmed, then it is checked against the word model's title prefix pattern
 * and stop-word pattern. Only a subject that passes both gets its sender resolved. All three
 * helpers read the one config given at construction.
 */
package com.eldaren.email.filter.classifier;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.filter.CandidateConfig;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.MessageItem;

public class FeatureFilter {
    private CandidateConfig.WordModel config;

    FeatureFilter(final CandidateConfig.WordModel config) {
        this.config = config;
    }

    MessageClassifier.Feature extract(final MessageItem msgItem) {
        if (msgItem == null) return null;
        String subject = msgItem.getSubject();
        if (!TextUtils2.isEmpty(subject)) {
            subject = subject.toLowerCase().replace(",", "_").trim();
        }
        // A null config makes isAllowed false, so no feature is produced at all.
        if (isAllowed(subject) && !isBlocked(subject)) {
            final String from = getSenderName(msgItem);
            return new MessageClassifier.Feature(from, subject);
        }
        return null;
    }

    private boolean isAllowed(final String title) {
        // True when the title is empty, the prefix pattern is absent, or the pattern is found
        // nowhere in the title.
        return config != null && (TextUtils2.isEmpty(title) || config == null || config.getTitlePrefixPattern() == null || !config.getTitlePrefixPattern().matcher(title).find());
    }

    private boolean isBlocked(final String title) {
        // An empty or null subject counts as blocked, so such messages never yield a feature;
        // otherwise the stop-word pattern decides.
        return config != null && (TextUtils2.isEmpty(title) || config != null && config.getTitleStopWordPattern() != null && config.getTitleStopWordPattern().matcher(title).find());
    }

    private String getSenderName(final MessageItem msgItem) {
        if (msgItem == null) return "";
        String displayName = msgItem.getSenderName();

        final EmailAddress address = EmailAddress.parseFirst(msgItem.getFrom());
        // use email address instead of display name
        if (address != null && !TextUtils2.isEmpty(address.getAddress())) {
            displayName = address.getAddress();
        }

        if (!TextUtils2.isEmpty(displayName)) {
            displayName = displayName.toLowerCase();
        }

        return displayName;
    }

}
