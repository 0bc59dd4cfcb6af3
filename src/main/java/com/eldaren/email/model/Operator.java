/*
 * Operation kinds, each with a fixed integer code from 0 to 6 that fromCode maps back to its
 * constant.
 */
package com.eldaren.email.model;

public enum Operator {
    MARK_READ(0),
    MARK_STAR(1),
    MARK_REPLY(2),
    MARK_FWD(3),
    MOVE(4),
    DELETE(5),
    APPEND(6);

    int code;

    private Operator(int code) {
        this.code = code;
    }

    /**
     * An unknown code throws RuntimeException instead of returning null.
     */
    public static Operator fromCode(int code) {
        for (Operator type : Operator.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        throw new RuntimeException("Unknown Operator.");
    }

    /**
     * Includes MARK_FWD as a flag operation.
     */
    public boolean isFlagOperation() {
        return MARK_READ == this || MARK_STAR == this || MARK_REPLY == this || MARK_FWD == this;
    }

    public int getCode() {
        return code;
    }
}
