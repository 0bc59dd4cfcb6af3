/*
 * Gives the analysis package a read-only view of the settings that Gson fills into
 * EmailClassifier's package-private fields. Each getter reads the classifier field at call time
 * and returns it directly, so Patterns and arrays are the classifier's own objects. A caller that
 * stores a returned value keeps that value even if the classifier field is later replaced.
 */
package com.eldaren.email.filter;

import java.util.regex.Pattern;

public class EmailClassifier$Configure {
    /**
     * The classifier that owns this view; every getter dereferences it, so it must not be null.
     */
    final EmailClassifier classifier;

    public EmailClassifier$Configure(final EmailClassifier classifier) {
        this.classifier = classifier;
    }

    public Pattern getTitlePrefixPattern() {
        return classifier.titlePrefixPattern;
    }

    public Pattern getTitleStopWordPattern() {
        return classifier.titleStopWordPattern;
    }

    public boolean isBodyCheckHtml() {
        return classifier.bodyCheckHtml;
    }

    public int getBodyHtmlSize() {
        return classifier.bodyHtmlSize;
    }

    public boolean isCheckStopSender() {
        return classifier.checkStopSender;
    }

    public String[] getStopSender() {
        return classifier.stopSender;
    }

    public double[] getStopSenderProbability() {
        return classifier.stopSenderProbability;
    }

    public boolean isCheckValidSenderWord() {
        return classifier.checkValidSenderWord;
    }

    public Pattern getValidSenderWord() {
        return classifier.validSenderWord;
    }

    public double[] getValidSenderWordProbability() {
        return classifier.validSenderWordProbability;
    }

    public int getHammingDisK() {
        return classifier.hammingDisK;
    }

    public int getHammingClusterSize() {
        return classifier.hammingClusterSize;
    }

    public double[] getClusterSizeProbability() {
        return classifier.clusterSizeProbability;
    }
}
