/*
 * Base type for keyword-based taggers. It holds the tag a subclass assigns and the initialized
 * flag used by isUsable, and it supplies the keyword scoring that subclasses use in matches.
 */
package com.eldaren.email.filter;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.information.EmailInformation;

abstract class BasicTagger {
    protected boolean initialized = false;
    protected FilterTag tag;

    protected BasicTagger(FilterTag tag) {
        this.tag = tag;
    }

    abstract boolean isUsable();

    abstract boolean matches(IMessage message);

    abstract EmailInformation extractInformation(IMessage message);

    /**
     * Scores text against keywords as a naive-Bayes style ratio PA/(PA+PB). A present keyword
     * multiplies PA by 1.5·pA and PB by pB; an absent one multiplies by the complements. Example
     * with one keyword, pA=0.4 and pB=0.2: present gives 0.6/(0.6+0.2)=0.75, absent gives
     * 0.6/(0.6+0.8)≈0.43. The three arrays must match in length, or indexing fails.
     */
    protected double computeProbability(String test, String[] keywordsA, double[] propabilityA, double[] propabilityB) {
        double PwaReduce = 1;
        double PwbReduce = 1;
        double result;
        if(test == null) {
            // Null text gets a fixed low score instead of being scored.
            result = 0.01;
        } else {
            for (int i = 0; i < keywordsA.length; i++) {
                if (test.contains(keywordsA[i])) {
                    PwaReduce *= 1.5 * propabilityA[i];
                    PwbReduce *= propabilityB[i];
                } else {
                    PwaReduce *= 1 - propabilityA[i];
                    PwbReduce *= 1 - propabilityB[i];
                }
            }
            result = PwaReduce / (PwaReduce + PwbReduce);
        }
        return  result;
    }
}
