/*
 * Combines child rules with logical OR: an empty list matches every message, and evaluation stops
 * at the first child that matches.
 */
package com.eldaren.email.rule;

import com.eldaren.email.sync.model.MessageItem;

public class OrTreeRule extends TreeRule {

    public OrTreeRule(Rule... ruleList) {
        super(ruleList);
    }

    @Override
    public String getOperator() {
        return "or";
    }

    @Override
    public boolean match(MessageItem message) {
        if (mChildRuleList.size() == 0) {
            return true;
        }

        for (Rule rule : mChildRuleList) {
            if (rule.match(message)) {
                return true;
            }
        }

        return false;
    }
}
