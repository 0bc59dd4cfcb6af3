package com.eldaren.email.eas.move;

/**
 * Immutable pair. When built by MoveItemsParser, status is never null and newServerId may be null.
 */
public class MoveResult {
    private final String newServerId;
    private final MoveStatus status;

    public MoveResult(String newServerId, MoveStatus status) {
        this.newServerId = newServerId;
        this.status = status;
    }

    /**
     * If the status is {@link com.eldaren.email.eas.move.MoveResult.MoveStatus#SUCCESS},
     * then return the new serverId of the moved item, or null if the server did not send one.
     */
    public String getNewServerId() {
        return newServerId;
    }

    public MoveStatus getStatus() {
        return status;
    }

    /**
     * Code 6 is not listed, so it maps to INVALID_STATUS like any other unknown value.
     */
    public static enum MoveStatus {
        INVALID_STATUS(-1),
        INVALID_SOURCE(1),
        NO_DESTINATION_FOLDER(2),
        SUCCESS(3),
        SOURCE_DESTINATION_SAME(4),
        INTERNAL_ERROR(5),
        LOCKED(7);

        private final int code;

        private MoveStatus(int code) {
            this.code = code;
        }

        /**
         * Never returns null. Unmatched codes give INVALID_STATUS.
         */
        public static MoveResult.MoveStatus fromCode(int code) {
            for (MoveResult.MoveStatus status : values()) {
                if (code == status.code) {
                    return status;
                }
            }

            return INVALID_STATUS;
        }

        public int getCode() {
            return code;
        }
    }
}
