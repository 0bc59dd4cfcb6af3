/*
 * Extends the crumb with the transformed subject that the hash was computed from. toString appends
 * that subject as a third tab-separated field after the hash and address.
 */
package com.eldaren.email.filter.analysis;

public class AnalysisExecutor$MessageFeature extends AnalysisExecutor$MessageCrumb {
    private String subject;

    AnalysisExecutor$MessageFeature(String subject, String address, int subjectHash) {
        super(address, subjectHash);
        this.subject = subject;
    }

    @Override
    public String toString() {
        return super.toString() + "\t" + subject;
    }
}
