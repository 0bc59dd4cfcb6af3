/*
 * Lists the message operation kinds, each tied to an integer code; fromCode scans values() to map
 * a code back and throws RuntimeException when no constant matches.
 */
package com.eldaren.email.model;

public enum OperationType {
    MARK_READ(0),
    MARK_STAR(1),
    MARK_REPLY(2),
    MARK_FWD(3),
    MOVE(4),
    DELETE(5),
    APPEND(6),
    FOLLOWUP(7);

    int code;
    OperationType(int code){
        this.code = code;
    }

    public static OperationType fromCode(int code){
        for (OperationType operator : values()) {
            if (operator.getCode() == code) {
                return operator;
            }
        }

        throw new RuntimeException("Unknown Operator.");
    }

    /**
     * True for the four mark kinds and FOLLOWUP; MOVE, DELETE and APPEND are not flags.
     */
    public boolean isFlag() {
        return MARK_READ == this || MARK_STAR == this || MARK_REPLY == this || MARK_FWD == this || FOLLOWUP == this;
    }

    public int getCode() {
        return code;
    }
}
