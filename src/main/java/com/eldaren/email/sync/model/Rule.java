package com.eldaren.email.sync.model;

import com.eldaren.email.d.protocol.Protocol;

/**
 * Observable rule that can nest under the parent set by setParentRule.
 */
public interface Rule extends Observable2 {

    String getName();

    void addCallback(RuleCallback protocolState,
                     boolean register);

    void setParentRule(Rule parentRule);

    void setName(String name);

    String getValue();

    void setValue(String value);

    String getKey();

    int getPriority();

    boolean isEnabled();

    String getDescription();

    String getCondition();

    String getAction();

    String getTarget();

    String getSource();

    String getLabel();

    int getIndex();

    int getDepth();

    boolean isDefault();

    boolean isLocked();

    boolean isExpanded();

    boolean isEditable();

    String getOwner();

    String getCreatedBy();

    Protocol getProtocol();

    int getSize();

    boolean isActive();

    boolean isDeleted();

    String getFilePath();

    Rule getParentRule();

    /**
     * onUpdated comes in two forms, one of them carrying a ProtocolState.
     */
    interface RuleCallback {
        void onUpdated();

        void onUpdated(ProtocolState protocolState);
    }
}
