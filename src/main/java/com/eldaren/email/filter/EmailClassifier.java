/*
 * Holds classifier settings that Gson maps from JSON keys named in @SerializedName, and marks
 * messages as proposed. markAsProposed gives the message a CandidateInformation in state PROPOSED,
 * building one from the extracted feature when the message has none. It then asks the executor to
 * set the same state on every similar message. The executor is created lazily from a Configure
 * that wraps this object. The Preprocessor reads these fields on every call, while the rule
 * constructors copy some of them once when the executor is built.
 */
package com.eldaren.email.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.analysis.AnalysisExecutor;
import com.eldaren.email.filter.analysis.AnalysisExecutor$MessageFeature;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.CandidateInformation.CandidateState;
import com.eldaren.email.filter.information.EmailInformation;

import java.util.regex.Pattern;

public class EmailClassifier {
    @Expose
    @SerializedName("enable_propose")
    boolean enablePropose;

    @Expose
    @SerializedName("propose_reject_duration")
    int proposeRejectDuration;

    @Expose
    @SerializedName("title_prefix_pattern")
    Pattern titlePrefixPattern;

    @Expose
    @SerializedName("title_stop_word_pattern")
    Pattern titleStopWordPattern;

    @Expose
    @SerializedName("body_check_html")
    boolean bodyCheckHtml;

    @Expose
    @SerializedName("body_html_size")
    int bodyHtmlSize;

    @Expose
    @SerializedName("check_stop_sender")
    boolean checkStopSender;

    @Expose
    @SerializedName("stop_sender")
    String[] stopSender;

    @Expose
    @SerializedName("stop_sender_probability")
    double[] stopSenderProbability;

    @Expose
    @SerializedName("check_valid_sender_word")
    boolean checkValidSenderWord;

    @Expose
    @SerializedName("valid_sender_word")
    Pattern validSenderWord;

    @Expose
    @SerializedName("valid_sender_word_probability")
    double[] validSenderWordProbability;

    @Expose
    @SerializedName("hamming_dis_K")
    int hammingDisK;

    @Expose
    @SerializedName("hamming_cluster_size")
    int hammingClusterSize;

    @Expose
    @SerializedName("cluster_size_probability")
    double[] clusterSizeProbability;

    private AnalysisExecutor analysisExecutor;

    void markAsProposed(final IMessage message) {
        // A null message is ignored. The executor is built here on first use if it does not exist
        // yet.
        if(getAnalysisExecutor().isConfigured() && message != null) {
            EmailInformation messageInformation = message.getInformation();
            // Any information that is not a CandidateInformation, including none at all, is
            // replaced rather than updated, so an earlier tag on the message is dropped.
            if(messageInformation == null || !(messageInformation instanceof CandidateInformation)) {
                AnalysisExecutor$MessageFeature feature = getAnalysisExecutor().extractFeature(message);
                // When the preprocessor rejects the message, the new information carries hash 0
                // and a null sender. Such a record can never match another message, because sender
                // matching needs a non-empty address.
                messageInformation = new CandidateInformation(feature == null ? 0 : feature.getHash(), feature == null ? null : feature.getAddress(), CandidateInformation.CandidateState.PROPOSED);
            } else {
                ((CandidateInformation)messageInformation).setState(CandidateInformation.CandidateState.PROPOSED);
            }
            message.setInformation(messageInformation);
            // Runs after setInformation, because the cluster search compares the subject hash and
            // sender stored on this message.
            getAnalysisExecutor().markClusterProposed(message);
        }
    }

    /**
     * Synchronized so concurrent first calls create a single executor. Settings the rules copy at
     * construction stay as they were at that moment.
     */
    synchronized AnalysisExecutor getAnalysisExecutor() {
        if(analysisExecutor == null) {
            analysisExecutor = new AnalysisExecutor(new EmailClassifier$Configure(this));
        }
        return analysisExecutor;
    }


}
