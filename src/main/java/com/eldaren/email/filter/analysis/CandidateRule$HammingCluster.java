/*
 * Decides whether two subject hashes from the same sender are close enough to cluster, and turns a
 * cluster size into a score. The distance limit and minimum size are static, so every call uses
 * the values from the last constructor run, and both are 0 before any instance exists.
 */
package com.eldaren.email.filter.analysis;

import android.text.TextUtils;
import com.eldaren.email.filter.EmailClassifier$Configure;

class CandidateRule$HammingCluster extends CandidateRule {
    protected static int maxDistance;
    protected static int minClusterSize;

    CandidateRule$HammingCluster(final EmailClassifier$Configure configure) {
        maxDistance = configure.getHammingDisK();
        minClusterSize = configure.getHammingClusterSize();
        this.setWeights(configure.getClusterSizeProbability());
    }

    static boolean isSameSenderWithinDistance(final int subjectHash, final String cmpAddress, final int subjectHash2,
            final String cmpAddress2) {
        // Both senders must be equal and non-empty. For example, hashes that differ in 2 bits
        // match when maxDistance is 3 but not when it is 1.
        return !TextUtils.isEmpty(cmpAddress) && cmpAddress.equals(cmpAddress2)
                && HammingHash.hammingDistance(subjectHash, subjectHash2) <= maxDistance;
    }

    double clusterProbability(final int clusterSize) {
        // For example, with minClusterSize 4, a cluster of 6 scores 1.5 and a cluster of 3 scores
        // 0, so scores can exceed 1. With minClusterSize 0, division by zero in double gives
        // Infinity, or NaN for size 0.
        return clusterSize >= minClusterSize ? (double)clusterSize / minClusterSize : 0.0;
    }
}
