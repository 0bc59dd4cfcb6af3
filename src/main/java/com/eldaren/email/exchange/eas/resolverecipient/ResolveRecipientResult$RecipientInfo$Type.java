package com.eldaren.email.exchange.eas.resolverecipient;

public enum ResolveRecipientResult$RecipientInfo$Type {
    UNKNOWN(-1),
    GAL(1),
    CONTACT(2);

    private int value;

    ResolveRecipientResult$RecipientInfo$Type(int value) {
        this.value = value;
    }

    /**
     * Lookup is a linear scan over the constants. Any value other than 1 or 2 returns UNKNOWN.
     */
    public static ResolveRecipientResult$RecipientInfo$Type fromValue(int value) {
        ResolveRecipientResult$RecipientInfo$Type[] types = values();
        int length = types.length;

        for(int i = 0; i < length; ++i) {
            ResolveRecipientResult$RecipientInfo$Type type = types[i];
            if(type.value == value) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
