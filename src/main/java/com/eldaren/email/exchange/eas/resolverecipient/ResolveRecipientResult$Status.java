package com.eldaren.email.exchange.eas.resolverecipient;

/**
 * Lookup goes by the numeric value, not position. The constants are not in numeric order, so
 * ordinal() does not match the code.
 */
public enum ResolveRecipientResult$Status {
    UNKNOWN(-1),
    SUCCESS(1),
    PROTOCOL_ERROR(5),
    SERVER_ERROR(6),
    RECIPIENT_SUGGESTION_TOTAL(2),
    RECIPIENT_SUGGESTION_PARTIAL(3),
    RESOLVE_ERROR(4);

    private int value;

    private ResolveRecipientResult$Status(int value) {
        this.value = value;
    }

    /**
     * Any unmatched value, including -1, returns UNKNOWN.
     */
    public static ResolveRecipientResult$Status fromValue(int value) {
        ResolveRecipientResult$Status[] statuses = values();
        int length = statuses.length;

        for(int i = 0; i < length; ++i) {
            ResolveRecipientResult$Status status = statuses[i];
            if(status.value == value) {
                return status;
            }
        }

        return UNKNOWN;
    }
}
