/*
 * Holds the property names a rule can test; EqualRule maps both to the sender's display email, and
 * the names appear verbatim in serialized rules.
 */
package com.eldaren.email.rule;

public final class MessageProperty {

    public static final String SENDER_EMAIL = "senderEmail";

    public static final String SENDER_RULE_METHOD = "getDisplayEmail";

    private MessageProperty() {

    }
}
