package com.eldaren.email.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Exposes the owner's Gson-loaded SVM settings. The word list is copied into a map at
 * construction.
 */
public class EmailClassifierWithSVM$Configure {
    final EmailClassifierWithSVM owner;
    private Map<String, Double> wordProbabilities;

    EmailClassifierWithSVM$Configure(EmailClassifierWithSVM owner) {
        this.owner = owner;
        wordProbabilities = new HashMap<>();
        // Null, empty or unequal-length arrays throw IllegalArgumentException, which getClassifier
        // logs.
        if (owner.featureWords == null || owner.featureWords.length == 0
                || owner.featureWordsProbability == null || owner.featureWordsProbability.length == 0
                || owner.featureWords.length != owner.featureWordsProbability.length) {
            throw new IllegalArgumentException();
        }
        for(int i = 0; i < owner.featureWords.length; i++) {
            // If a word appears twice, its later probability replaces the earlier one.
            wordProbabilities.put(owner.featureWords[i], owner.featureWordsProbability[i]);
        }
    }

    public Map<String, Double> getWordProbabilities() {
        return wordProbabilities;
    }

    public Pattern getTitlePrefixPattern() {
        return owner.titlePrefixPattern;
    }

    public Pattern getTitleStopWordPattern() {
        return owner.titleStopWordPattern;
    }

    public double getIntercept() {
        return owner.intercept;
    }
}
