/*
 * Scores messages as candidates with a linear word model. A message is reduced to a feature, the
 * feature's subject and sender are split into tokens by the IK analyzer, and each known token's
 * weight is added to the model intercept. A positive score yields CLASSIFIED candidate information
 * and anything else yields NORMAL. classifyAll walks the whole mail store and rewrites the
 * information only of messages still eligible for scoring.
 */
package com.eldaren.email.filter.classifier;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.filter.CandidateConfig;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class MessageClassifier {
    private CandidateConfig.WordModel config;
    private FeatureFilter featureFilter;

    public MessageClassifier(final CandidateConfig.WordModel config) {
        this.config = config;
        this.featureFilter = new FeatureFilter(config);
    }

    /**
     * Reports only whether a word model was supplied.
     */
    public boolean isEnabled() {
        return config != null;
    }

    public Feature extractFeature(final MessageItem msgItem) {
        return featureFilter.extract(msgItem);
    }

    /**
     * Returns null when there is no message or no feature, so callers keep whatever information
     * the message already had.
     */
    public EmailInformation classify(final MessageItem msgItem) {
        if (null == msgItem) return null;
        final Feature feature = featureFilter.extract(msgItem);
        if (feature == null) return null;

        // The subject hash is always 0 here, and the sender from the feature is stored as the
        // candidate's sender.
        final EmailInformation info = new CandidateInformation(0, feature.getFrom(), CandidateInformation.CandidateState.CLASSIFIED);

        // Sender tokens are scored alongside subject tokens, so a weighted address word can tip
        // the result.
        final String subjectAndSender = feature.getSubject() + " " + feature.getFrom();

        if (Logger2.DEBUG)
            Logger2.debug(LogCategory.FILTER, "getCandidateInformation, subjectAndSender: %s", subjectAndSender);

        if (config != null) {
            if (!predict(subjectAndSender, true, config.getWordProbabilities())) {
                return EmailInformation.NORMAL;
            }
        } else {
            return EmailInformation.UNKNOWN;
        }

        return info;
    }

    // Sums the weights of the known tokens onto the intercept; a positive score means a candidate.
    boolean predict(final String doc, final boolean isSmart, final Map<String, Double> hashTable) {
        if (TextUtils2.isEmpty(doc)) return false;
        Analyzer analyzer = null;
        StringReader reader = null;
        TokenStream tokenStream = null;

        double result = config.getIntercept();
        try {
            // The isSmart flag is passed straight to the analyzer constructor.
            analyzer = new org.wltea.analyzer.lucene.IKAnalyzer(isSmart);
            reader = new StringReader(doc);
            tokenStream = analyzer.tokenStream("", reader);
            final CharTermAttribute termAtt = tokenStream.getAttribute(CharTermAttribute.class);

            while (tokenStream.incrementToken()) {
                final String key = termAtt.toString();
                if (hashTable.containsKey(key)) {
                    result += hashTable.get(key);
                }
            }
        } catch (final IOException e) {
            Logger2.error(LogCategory.LOG, "IKAnalyzer StringReader wrong");
        } catch (NoClassDefFoundError e) {
            Logger2.error(LogCategory.LOG, "IKAnalyzer StringReader wrong");
        } finally {
            // Stream, reader and analyzer are each closed only if they were created, so a failure
            // partway through still releases what exists.
            if (tokenStream != null) {
                try {
                    tokenStream.close();
                } catch (final IOException e) {
                    Logger2.error(LogCategory.LOG, "IKAnalyzer StringReader wrong");
                }
            }
            if (reader != null)
                reader.close();
            if (analyzer != null)
                analyzer.close();
        }

        return result > 0 ? true : false;
    }

    /**
     * Messages whose classify result is null keep their old information rather than being cleared.
     */
    public void classifyAll() {
        for (MessageItem item : MailStore.getInstance().getAllMessages()) {
            if (needsClassification(item)) {
                final EmailInformation info = classify(item);
                if (info != null) {
                    item.setInformation(info);
                }
            }
        }
    }

    /**
     * Deleted, draft and outgoing messages, messages with no mailbox and messages with no
     * information are never scored.
     */
    private boolean needsClassification(MessageItem item) {
        final Message2 msg = item.getMailbox();
        if (msg == null) return false;
        if (msg.isDeleted() || msg.isDraft() || msg.isOutgoing()) return false;

        final EmailInformation info = item.getInformation();
        if (info == null)
            return false;
        // NORMAL and UNKNOWN messages are rescored on every pass.
        if (info.getTag() == FilterTag.NORMAL
                || info.getTag() == FilterTag.UNKNOWN)
            return true;
        if (info.getTag() == FilterTag.CANDIDATE && info instanceof CandidateInformation) {
            final CandidateInformation candidateInfo = (CandidateInformation) info;
            // PROPOSED and REJECTED are final. NOT_CLASSIFIED and CLASSIFIED candidates are scored
            // again; other tags are left alone.
            if (candidateInfo.getState() != CandidateInformation.CandidateState.PROPOSED
                    && candidateInfo.getState() != CandidateInformation.CandidateState.REJECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the lowercased sender and the normalized subject from FeatureFilter into scoring.
     */
    public static class Feature {
        private String from;
        private String subject;

        Feature(final String from, final String subject) {
            this.from = from;
            this.subject = subject;
        }

        public String getFrom() {
            return from;
        }

        public String getSubject() {
            return subject;
        }

        @Override
        public String toString() {
            return "MessageSVMFeature - from: " + from + " subject: " + subject;
        }
    }
}
