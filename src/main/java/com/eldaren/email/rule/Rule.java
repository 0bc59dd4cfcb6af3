package com.eldaren.email.rule;

import com.eldaren.email.sync.model.MessageItem;

/**
 * 解释器模式：AndTreeRule 和 OrTreeRule 组合子规则，
 * EqualRule 和 NotEqualRule 比较邮件属性
 */
public interface Rule {

    boolean match(MessageItem message);

    String getOperator();

    /**
     * Prefix text such as "(= value prop)", stored by RuleList and parsed back by RuleParser.
     */
    String serialize();
}
