/*
 * Connects the SVM classifier to messages. The @Expose fields come from JSON config. getClassifier
 * builds an SVMClassifier once from a Configure snapshot of those fields. applyClassification and
 * setCandidateState both ask that classifier to be ready first and then store the result on the
 * message with setDetails.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.analysisWithSVM.SVMClassifier;
import com.eldaren.email.filter.analysisWithSVM.SVMClassifier$MessageSVMFeature;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.CandidateInformation.CandidateState;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.regex.Pattern;
import java.util.HashMap;
import java.util.Map;

public class EmailClassifierWithSVM {
    @Expose
    @SerializedName("enable_propose")
    boolean proposeEnabled;
    /**
     * Read directly by EmailFilterImpl, which returns 7 when no classifier is configured.
     */
    @Expose
    @SerializedName("propose_reject_duration")
    int proposeRejectDuration;
    /**
     * Must be non-empty and the same length as featureWordsProbability; both arrays are cleared
     * after the classifier is first built.
     */
    @Expose
    @SerializedName("feature_words")
    String[] featureWords;
    @Expose
    @SerializedName("feature_words_probability")
    double[] featureWordsProbability;
    @Expose
    @SerializedName("intercept")
    double intercept;
    @Expose
    @SerializedName("title_prefix_pattern")
    Pattern titlePrefixPattern;
    @Expose
    @SerializedName("title_stop_word_pattern")
    Pattern titleStopWordPattern;
    private SVMClassifier classifier;

    /**
     * Returns early unless the message is non-null and isDeleted2 is true. It classifies only when
     * the stored tag from the global filter is missing, UNKNOWN, NORMAL or CANDIDATE, so CONFIRM,
     * UNSUBSCRIBE and LUA tags are never overwritten.
     */
    void applyClassification(IMessage message) {
        if(message == null || !message.isDeleted2()) {
            return;
        }

        SVMClassifier mClassifier = getClassifier();
        if(!mClassifier.isReady()) {
            return;
        }

        EmailInformation oldTag = EmailFilter.getInstance().getInformation(message);
        if(oldTag == null || oldTag.getTag() == FilterTag.UNKNOWN || oldTag.getTag() == FilterTag.NORMAL || oldTag.getTag() == FilterTag.CANDIDATE) {
            EmailInformation result = mClassifier.classify(message);
            if (result != null) {
                message.setDetails(result);
            }
        }
    }

    /**
     * Updates an existing CandidateInformation in place. Otherwise it creates a new one with score
     * 0 and the feature text, or an empty string when no feature can be extracted.
     */
    void setCandidateState(IMessage message, CandidateInformation.CandidateState state) {
        SVMClassifier mClassifier = getClassifier();
        if(! mClassifier.isReady() || message == null) {
            return;
        }

        EmailInformation information = message.getInformation();
        if(information == null || !(information instanceof CandidateInformation)) {
            SVMClassifier$MessageSVMFeature feature = mClassifier.extractFeature(message);
            information = new CandidateInformation(0, feature == null ? "" : feature.getText(), state);
        } else {
            ((CandidateInformation) information).setState(state);
        }
        message.setDetails(information);
    }

    /**
     * Synchronized, so concurrent first calls build only one classifier. The classifier is cached
     * even when Configure failed and null was passed in, so a failed configuration is not retried.
     */
    synchronized SVMClassifier getClassifier() {
        if(classifier == null) {
            Configure configure = null;
            try {
                configure = new Configure(this);
            } catch (IllegalArgumentException e) {
                LogUtils.warn(LogUtils.LogCategory.LOG, "the length of words array is not equal to the length of probability array");
            } finally {
                // Cleared whether or not Configure succeeded; after this call the word map inside
                // Configure is the only copy of the feature data.
                featureWords = null;
                featureWordsProbability = null;
            }
            classifier = new SVMClassifier(configure);
        }
        return classifier;
    }

    /**
     * Snapshot of the classifier settings. The word map is copied at construction, while prefix
     * pattern, stop-word pattern and intercept are read live from the owner.
     */
    public static class Configure {
        final EmailClassifierWithSVM owner;
        private Map<String, Double> wordProbabilities;

        Configure(EmailClassifierWithSVM owner) {
            this.owner = owner;
            wordProbabilities = new HashMap<>();
            // Rejects null, empty or unequal-length arrays; getClassifier catches this and logs
            // it.
            if (owner.featureWords == null || owner.featureWords.length == 0
                    || owner.featureWordsProbability == null || owner.featureWordsProbability.length == 0
                    || owner.featureWords.length != owner.featureWordsProbability.length) {
                throw new IllegalArgumentException();
            }
            // Pairs words with probabilities by index, for example [a, b] and [0.3, 0.7] give
            // {a=0.3, b=0.7}. A repeated word keeps the probability at its last index.
            for(int i = 0; i < owner.featureWords.length; i++) {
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
}
