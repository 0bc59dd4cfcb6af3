/*
 * Matches a message when one named property equals the expected value, using Objects.equal so null
 * equals null. getProperty resolves only the two sender names, and any other property yields null.
 * serialize writes prefix form "(= value property)", and equals and hashCode cover operator,
 * property and value so rules can serve as RuleList map keys.
 */
package com.eldaren.email.rule;

import com.google.common.base.Objects;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.helper.AddressUtils;

public class EqualRule implements Rule {

    private Object mExpectedValue;

    private String mProperty;

    public EqualRule(Object expectedValue, String property) {
        mExpectedValue = expectedValue;
        mProperty = property;
    }

    @Override
    public boolean match(MessageItem message) {
        return test(getProperty(message, mProperty));
    }

    private Object getProperty(MessageItem message, String property) {
        Object result = null;
        // Both sender names read the same display email; any other name leaves the result null,
        // which matches a rule whose expected value is null.
        switch (property) {
            case MessageProperty.SENDER_RULE_METHOD:
            case MessageProperty.SENDER_EMAIL:
                result = message.getDisplayEmailRef();
                break;
        }

        return result;
    }

    /**
     * NotEqualRule overrides this, so match and getProperty are shared by both operators.
     */
    protected boolean test(Object actual) {
        return Objects.equal(actual, mExpectedValue);
    }

    @Override
    public String getOperator() {
        return "=";
    }

    @Override
    public String serialize() {
        String val;
        // Strings are quoted through AddressUtils.quote; a null value becomes empty, giving "(=
        // property)" with two spaces.
        if (mExpectedValue instanceof String) {
            val = AddressUtils.quote((String) mExpectedValue);
        } else if (mExpectedValue != null) {
            val = mExpectedValue.toString();
        } else {
            val = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(getOperator()).append(" ");

        sb.append(val).append(" ");
        sb.append(mProperty).append(")");

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // A NotEqualRule passes the instanceof check, but comparing operators keeps it unequal to
        // an EqualRule with the same fields.
        if (o instanceof EqualRule) {
            final EqualRule that = (EqualRule) o;
            return Objects.equal(getOperator(), that.getOperator())
                    && Objects.equal(mProperty, that.mProperty)
                    && Objects.equal(mExpectedValue, that.mExpectedValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = getOperator().hashCode();
        result = 31 * result + (mProperty == null ? 0 : mProperty.hashCode());
        result = 31 * result + (mExpectedValue == null ? 0 : mExpectedValue.hashCode());
        return result;
    }
}
