/*
 * Holds Gson-loaded settings for the candidate classifier and builds the MessageClassifier from
 * them once, on the first getFilter call. The feature word and probability arrays feed a WordModel
 * and are then cleared, so the model is the only place their values survive. The other settings
 * stay readable through WordModel getters and the package-visible fields. updateState and
 * extractInformation both go through the cached classifier and do nothing when it is disabled.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.classifier.MessageClassifier;
import com.eldaren.email.log.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CandidateConfig {
    @SerializedName("title_prefix_pattern") @Expose Pattern titlePrefixPattern;
    @SerializedName("title_stop_word_pattern") @Expose Pattern titleStopWordPattern;
    @SerializedName("feature_words") @Expose String[] featureWords;
    @SerializedName("feature_words_probability") @Expose double[] featureWordsProbability;
    @SerializedName("intercept") @Expose double intercept;
    @SerializedName("enable_propose") @Expose boolean enableProposal;
    @SerializedName("propose_reject_duration") @Expose int proposeRejectDuration;

    /**
     * Built lazily under the instance lock in getFilter and reused afterwards.
     */
    private MessageClassifier cachedFilter;

    /**
     * An existing CandidateInformation is kept and only its state changes. Otherwise a new one is
     * created with 0 and the classifier's extracted sender, or an empty sender when no feature is
     * found.
     */
    void updateState(MessageItem messageItem, CandidateInformation.CandidateState state) {
        if (getFilter().isEnabled() && messageItem != null) {
            EmailInformation information = messageItem.getInformation();
            if (information == null || !(information instanceof CandidateInformation)) {
                MessageClassifier.Feature feature = getFilter().extractFeature(messageItem);
                information = new CandidateInformation(0, feature == null ? "" : feature.getFrom(), state);
            } else {
                ((CandidateInformation) information).setState(state);
            }
            messageItem.setInformation(information);
        }
    }

    EmailInformation extractInformation(MessageItem messageItem) {
        return getFilter().isEnabled() ? getFilter().classify(messageItem) : null;
    }

    synchronized MessageClassifier getFilter() {
        if (cachedFilter == null) {
            WordModel wordModel = null;
            try {
                wordModel = new WordModel();
            } catch (IllegalArgumentException e) {
                Logger2.warn(Logger2.LogCategory.LOG, "the length of words array is not equal to the length of probability array");
            } finally {
                // Cleared whether or not the model was built. Because cachedFilter is set right
                // after, this block runs once per config object.
                featureWords = null;
                featureWordsProbability = null;
            }

            // When the arrays were missing, empty or of unequal length, the classifier receives a
            // null model.
            cachedFilter = new MessageClassifier(wordModel);
        }
        return cachedFilter;
    }

    public class WordModel {
        private Map<String, Double> wordProbabilities = new HashMap<>();

        WordModel() {
            // Both arrays must be non-empty and equally long. For example, three words with two
            // probabilities throws here, and getFilter logs a warning.
            if (featureWords == null || featureWords.length == 0
                    || featureWordsProbability == null || featureWordsProbability.length == 0
                    || featureWords.length != featureWordsProbability.length) {
                throw new IllegalArgumentException();
            }
            // A word listed twice keeps the probability of its last occurrence.
            for (int i = 0; i < featureWords.length; i++) {
                wordProbabilities.put(featureWords[i], featureWordsProbability[i]);
            }
        }

        public Map<String, Double> getWordProbabilities() {
            return wordProbabilities;
        }

        public Pattern getTitlePrefixPattern() {
            return titlePrefixPattern;
        }

        public Pattern getTitleStopWordPattern() {
            return titleStopWordPattern;
        }

        public double getIntercept() {
            return intercept;
        }
    }
}
