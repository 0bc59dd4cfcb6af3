/*
 * Turns a message into an SVM feature built from its lowercased sender address and normalized
 * subject, or returns null when the message should not be scored. extractFeature normalizes the
 * subject, checks it against the two title patterns held in the shared config, and then resolves
 * the sender address.
 */
package com.eldaren.email.filter.analysisWithSVM;

import android.text.TextUtils;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.EmailClassifierWithSVM;
import com.eldaren.email.protocol.mail.Address;

public class Preprocessor {
    private EmailClassifierWithSVM.Configure config;

    Preprocessor(EmailClassifierWithSVM.Configure config) {
        this.config = config;
    }

    /**
     * Returns null for a null message, a null config, an empty subject, or a subject in which the
     * prefix or stop-word pattern finds a match.
     */
    SVMClassifier.MessageSVMFeature extractFeature(IMessage msg) {
        if(msg == null) {
            return null;
        }

        String title = msg.getSubject();
        if(!TextUtils.isEmpty(title)) {
            // For example, "Sale, Now " becomes "sale_ now".
            title = title.toLowerCase().replace(",", "_").trim();
        }
        if(!isNotExcluded(title) || matchesIncludePattern(title)) {
            return null;
        }
        String address = getSenderAddress(msg);
        return new SVMClassifier.MessageSVMFeature(address, title);
    }

    /**
     * True only when config is present and the subject is empty or not matched by the prefix
     * pattern; a null pattern counts as no match.
     */
    private boolean isNotExcluded(String title) {
        return config != null && (TextUtils.isEmpty(title)
                || config == null
                || config.getTitlePrefixPattern() == null
                || !config.getTitlePrefixPattern().matcher(title).find());
    }

    /**
     * True when config is present and the subject is empty or the stop-word pattern finds a match
     * in it.
     */
    private boolean matchesIncludePattern(String title) {
        return config != null && (TextUtils.isEmpty(title)
                || (config != null
                && config.getTitleStopWordPattern() != null
                && config.getTitleStopWordPattern().matcher(title).find()));
    }

    private String getSenderAddress(IMessage msg) {
        if(msg == null) {
            return "";
        }

        // A usable address parsed from the From header takes precedence over the display email.
        String address = msg.getDisplayEmail();
        Address parsedAddress = Address.parseFirstAddress(msg.getFrom());
        if(parsedAddress != null && !TextUtils.isEmpty(parsedAddress.getAddress())) {
            address = parsedAddress.getAddress();
        }

        if(!TextUtils.isEmpty(address)) {
            address = address.toLowerCase();
        }
        return address;
    }
}
