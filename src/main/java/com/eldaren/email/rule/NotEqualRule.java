/*
 * Inverts EqualRule's test and serializes with "!=", so a property that resolves to null counts as
 * not equal to any non-null expected value.
 */
package com.eldaren.email.rule;

public class NotEqualRule extends EqualRule {

    public NotEqualRule(Object expectedValue, String property) {
        super(expectedValue, property);
    }

    @Override
    public String getOperator() {
        return "!=";
    }

    @Override
    protected boolean test(Object actual) {
        return !super.test(actual);
    }
}
