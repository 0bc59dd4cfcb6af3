/*
 * Builds the preprocessor and the candidate rules from one Configure and runs cluster operations
 * over every message returned by UnitedAccount. extractFeature hands off to Preprocessor.
 * markClusterProposed finds messages similar to a given one and sets their CandidateInformation to
 * PROPOSED. Two messages are similar when both hold CandidateInformation with the same non-empty
 * sender and subject hashes within the configured Hamming distance. That distance and the minimum
 * cluster size are static fields written by the hamming rule's constructor, so the static
 * isSimilar uses whatever the most recently built executor stored.
 */
package com.eldaren.email.filter.analysis;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.filter.EmailClassifier$Configure;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.CandidateInformation.CandidateState;
import com.eldaren.email.filter.information.EmailInformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AnalysisExecutor {
    private EmailClassifier$Configure configure;
    private Preprocessor preprocessor;
    private List<CandidateRule> candidateRules;
    private CandidateRule$HammingCluster hammingCluster;

    public AnalysisExecutor(final EmailClassifier$Configure configure) {
        this.configure = configure;
        preprocessor = new Preprocessor(this.configure);
        candidateRules = new ArrayList<CandidateRule>(2);
        candidateRules.add(new CandidateRule$StopDomainInSender(this.configure));
        candidateRules.add(new CandidateRule$FeatureWordsInSender(this.configure));
        // Building this rule writes the static maxDistance and minClusterSize that
        // isSameSenderWithinDistance and clusterProbability read.
        hammingCluster = new CandidateRule$HammingCluster(this.configure);
    }

    public boolean isConfigured() {
        return configure != null;
    }

    public AnalysisExecutor$MessageFeature extractFeature(final IMessage message) {
        return preprocessor.extract(message);
    }

    /**
     * Marks every candidate message similar to the given one as proposed.
     */
    public void markClusterProposed(final IMessage message) {
        // A null feature makes findCluster compare stored CandidateInformation through isSimilar.
        // That path requires the given message itself to have filter tag CANDIDATE, or nothing
        // matches.
        AnalysisExecutor$ClusterResult clusterResult = findCluster(message, null);
        // findCluster always returns a fresh list, so this returns early only when no other
        // message matched.
        if(clusterResult.messages == null || clusterResult.messages.size() == 0) {
            return;
        }
        for(IMessage clusterMessage : clusterResult.messages) {
            // The cast holds because isClusterCandidate lets through only messages whose
            // information is a CandidateInformation.
            CandidateInformation information = (CandidateInformation)clusterMessage.getInformation();
            information.setState(CandidateInformation.CandidateState.PROPOSED);
            // The state is changed on the existing object, then written back through
            // setInformation.
            clusterMessage.setInformation(information);
        }
    }

    public static boolean isSimilar(final IMessage message1, final IMessage message2) {
        boolean result = false;
        // Both messages must be tagged CANDIDATE, and the instanceof checks also reject null
        // information.
        if(message1.getFilterTag() == FilterTag.CANDIDATE && message2.getFilterTag() == FilterTag.CANDIDATE) {
            EmailInformation information1 = message1.getInformation();
            EmailInformation information2 = message2.getInformation();
            result = information1 instanceof CandidateInformation
                    && information2 instanceof CandidateInformation
                    && CandidateRule$HammingCluster.isSameSenderWithinDistance(((CandidateInformation) information1).getSubjectHash(),
                    ((CandidateInformation) information1).getFrom(), ((CandidateInformation) information2)
                            .getSubjectHash(), ((CandidateInformation) information2).getFrom());
        }

        return result;
    }

    /**
     * Unlike isSimilar, this path does not look at the message's filter tag; a null feature or
     * null message gives false.
     */
    private static boolean isSimilarToFeature(final AnalysisExecutor$MessageFeature feature, final IMessage message) {
        return feature != null
                && message != null
                && message.getInformation() instanceof CandidateInformation
                && CandidateRule$HammingCluster.isSameSenderWithinDistance(feature.getHash(), feature.getAddress(),
                        ((CandidateInformation) message.getInformation()).getSubjectHash(),
                        ((CandidateInformation) message.getInformation()).getFrom());
    }

    private boolean isClusterCandidate(final IMessage message) {
        // A message without a mailbox gets -1, which passes. Messages in mailbox types 5 and 3 are
        // left out of clusters.
        int status = message.getMailbox() == null ? -1 : message.getMailbox().getType();
        return status != 5 && status != 3
                && message.getFilterTag() == FilterTag.CANDIDATE && message.getInformation() instanceof CandidateInformation;
    }

    private AnalysisExecutor$ClusterResult findCluster(final IMessage compareMessage, final AnalysisExecutor$MessageFeature feature) {
        List<IMessage> similarMessageList = new LinkedList<IMessage>();
        // Starts at 1 to count compareMessage, which the loop skips. For example, two matching
        // messages give clusterSize 3, and with minClusterSize 2 the probability is 1.5.
        int clusterSize = 1;
        for(IMessage message : UnitedAccount.getInstance().getMessages()) {
            // Identity comparison, so only the very same object is skipped. A separate copy of the
            // same message would still be counted.
            if(compareMessage == message || !this.isClusterCandidate(message)) {
                continue;
            } else if(feature == null ? isSimilar(compareMessage, message) : isSimilarToFeature(feature, message)) {
                ++clusterSize;
                similarMessageList.add(message);
            }
        }

        AnalysisExecutor$ClusterResult result = new AnalysisExecutor$ClusterResult();
        result.messages = similarMessageList;
        result.probability = hammingCluster.clusterProbability(clusterSize);
        return result;
    }

}
