/*
 * Base for composite rules that hold an ordered list of children and serialize as "(operator child
 * child )" with a space after each child. For example, an AndTreeRule of two EqualRules gives
 * "(and (= a p) (= b q) )". Subclasses supply the operator and the match logic.
 */
package com.eldaren.email.rule;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public abstract class TreeRule implements Rule {
    List<Rule> mChildRuleList;

    public TreeRule(Rule... ruleList) {
        try {
            // A null array makes newArrayList throw, and the fallback empty list is immutable, so
            // addRule with any rules then throws UnsupportedOperationException.
            mChildRuleList = Lists.newArrayList(ruleList);
        } catch (Exception e) {
            mChildRuleList = Collections.emptyList();
        }
    }

    public void addRule(Rule... rule) {
        // A null array is ignored, but null elements inside a non-null array are added as they
        // are.
        if (rule != null) {
            Collections.addAll(mChildRuleList, rule);
        }
    }

    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        sb.append(getOperator()).append(" ");
        for (Rule r : mChildRuleList) {
            String s = r.serialize();
            sb.append(s).append(" ");
        }

        sb.append(")");
        return sb.toString();
    }
}
