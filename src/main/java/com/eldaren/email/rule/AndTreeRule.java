/*
 * Combines child rules with logical AND: an empty list matches every message, and evaluation stops
 * at the first child that fails.
 */
package com.eldaren.email.rule;

import com.eldaren.email.sync.model.MessageItem;

public class AndTreeRule extends TreeRule {

    public AndTreeRule(Rule... ruleList) {
        super(ruleList);
    }

    @Override
    public String getOperator() {
        return "and";
    }

    @Override
    public boolean match(MessageItem message) {
        if (mChildRuleList.size() == 0) {
            return true;
        }

        for (Rule rule : mChildRuleList) {
            if (!rule.match(message)) {
                return false;
            }
        }

        return true;
    }
}
