/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.eldaren.email.filter.analysis;

class BayesCalculator {
}
