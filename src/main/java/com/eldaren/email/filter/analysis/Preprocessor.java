/*
 * Turns a message into a MessageFeature holding its lowercased subject, lowercased sender address
 * and a SimHash of the subject, or returns null when the message is filtered out. A message passes
 * only if it has no information or is tagged UNKNOWN or NORMAL. Its subject must be non-empty,
 * must not match the prefix pattern and must not match the stop-word pattern. When the HTML check
 * is on, its body HTML must be longer than the configured size. Configuration is read on every
 * call.
 */
package com.eldaren.email.filter.analysis;

import android.text.TextUtils;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.EmailClassifier$Configure;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.protocol.mail.Address;

import java.util.regex.Pattern;

class Preprocessor {
    private HammingHash hasher;
    private Pattern digitPattern;

    private EmailClassifier$Configure configure;

    Preprocessor(final EmailClassifier$Configure configure) {
        this.hasher = new HammingHash();
        this.digitPattern = Pattern.compile("\\d");
        this.configure = configure;
    }

    AnalysisExecutor$MessageFeature extract(final IMessage message) {
        AnalysisExecutor$MessageFeature feature = null;
        if(message == null || !hasAllowedTag(message)) {
            return feature;
        }

        String transformedSubject = message.getSubject();
        if(!TextUtils.isEmpty(transformedSubject)) {
            // Commas become underscores before trimming, so "Re, Sale " becomes "re_ sale".
            transformedSubject = transformedSubject.toLowerCase().replace(",", "_").trim();
        }

        // An empty or null subject counts as a stop word, so it yields null even though
        // isNotPrefixed accepts it.
        if(isNotPrefixed(transformedSubject) && !isStopWord(transformedSubject) && isBodyAcceptable(message)) {
            String senderAddress = this.getSenderAddress(message);
            feature = new AnalysisExecutor$MessageFeature(transformedSubject, senderAddress, hash(transformedSubject));
        }

        return feature;
    }

    private String getSenderAddress(final IMessage message) {
        // The display email is the fallback when the From value has no parsable address.
        String senderAddress = message.getDisplayEmail();
        Address destAddress = Address.parseFirst(message.getFrom());
        if(destAddress != null && !TextUtils.isEmpty(destAddress.getAddress())) {
            senderAddress = destAddress.getAddress();
        }

        if(!TextUtils.isEmpty(senderAddress)) {
            senderAddress = senderAddress.toLowerCase();
        }
        return senderAddress;
    }

    private boolean hasAllowedTag(final IMessage message) {
        EmailInformation information = message.getInformation();
        // A message with no information yet is allowed.
        return information == null || information.getTag() == FilterTag.UNKNOWN || information.getTag() == FilterTag.NORMAL;
    }

    private boolean isNotPrefixed(final String transformedSubject) {
        return TextUtils.isEmpty(transformedSubject)
                || configure.getTitlePrefixPattern() == null
                || !configure.getTitlePrefixPattern().matcher(transformedSubject).find();
    }

    private boolean isStopWord(final String transformedSubject) {
        // && binds tighter than ||, so this is true for an empty subject, or when the pattern is
        // set and found in the subject.
        return TextUtils.isEmpty(transformedSubject) || configure.getTitleStopWordPattern() != null
                && configure.getTitleStopWordPattern().matcher(transformedSubject).find();
    }

    private boolean isBodyAcceptable(final IMessage message) {
        IBody body = message.getBody();
        // A missing body or missing HTML counts as length 0. With the check on, a length equal to
        // the configured size is still rejected, because the test is strictly greater.
        int bodyLength = body == null ? 0 : body.getHtmlContent() == null ? 0 : body.getHtmlContent().length();
        return !configure.isBodyCheckHtml() || bodyLength > configure.getBodyHtmlSize();
    }

    /**
     * Synchronized because every call shares one HammingHash and its scratch arrays.
     */
    synchronized int hash(final String srcStr) {
        // extract never reaches this with an empty subject, because isStopWord rejects those
        // first.
        if(TextUtils.isEmpty(srcStr)) {
            return 0;
        }

        // Each digit becomes a space before trimming, so "order 12 sent" and "order 34 sent" hash
        // the same, and "item 42" becomes "item".
        String digitLessSrcStr = digitPattern.matcher(srcStr).replaceAll(" ").trim();
        return hasher.hash(digitLessSrcStr);
    }

}
