/*
 * A candidate rule that copies the stop-sender switch and list into static fields and keeps its
 * own four weights. Each construction replaces the static set for all instances.
 */
package com.eldaren.email.filter.analysis;

import com.eldaren.email.filter.EmailClassifier$Configure;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class CandidateRule$StopDomainInSender extends CandidateRule{
    private static boolean checkEnabled = false;
    private static Set<String> stopDomains;
    
    CandidateRule$StopDomainInSender(final EmailClassifier$Configure configure) {
        checkEnabled = configure.isCheckStopSender();
        // Duplicate entries collapse in the set. A null stop_sender array makes Arrays.asList
        // throw NullPointerException, which also aborts the AnalysisExecutor constructor.
        stopDomains = new HashSet<String>(Arrays.asList(configure.getStopSender()));
        this.setWeights(configure.getStopSenderProbability());
    }

}
