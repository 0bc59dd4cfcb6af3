/*
 * A candidate rule that copies the valid-sender-word switch and pattern into static fields, and
 * keeps its own four weights through setWeights. Because those fields are static, each new
 * instance overwrites the values seen by every earlier one.
 */
package com.eldaren.email.filter.analysis;

import com.eldaren.email.filter.EmailClassifier$Configure;

import java.util.regex.Pattern;

class CandidateRule$FeatureWordsInSender extends CandidateRule {
    private static boolean checkEnabled = false;
    private static Pattern validWordPattern;

    CandidateRule$FeatureWordsInSender(final EmailClassifier$Configure configure) {
        checkEnabled = configure.isCheckValidSenderWord();
        validWordPattern = configure.getValidSenderWord();
        this.setWeights(configure.getValidSenderWordProbability());
    }
}
