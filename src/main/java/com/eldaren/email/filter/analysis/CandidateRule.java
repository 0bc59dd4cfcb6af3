/*
 * Base for candidate rules that holds exactly four weights, copied in from configuration. toString
 * prints the class simple name, a tab, and the weights joined by commas, or "null" when none were
 * set.
 */
package com.eldaren.email.filter.analysis;

abstract class CandidateRule {
    protected double[] weights;

    protected void setWeights(final double... weights) {
        // A null array or one of any other length is ignored, leaving the previous weights in
        // place, which start out null.
        if(weights == null || weights.length != 4) {
            return;
        }
        // Copies the values so later changes to the configuration array do not reach this rule.
        this.weights = new double[4];
        this.weights[0] = weights[0];
        this.weights[1] = weights[1];
        this.weights[2] = weights[2];
        this.weights[3] = weights[3];
    }

    @Override
    public String toString() {
        if(weights == null) {
            return this.getClass().getSimpleName() + "\tnull";
        }
        return this.getClass().getSimpleName() + "\t" + weights[0] + "," + weights[1] + "," + weights[2] + ","
                + weights[3];
    }
}
