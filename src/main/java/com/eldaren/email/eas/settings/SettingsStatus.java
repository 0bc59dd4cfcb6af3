/*
 * Maps numeric Settings status codes to named values, and returns INVALID_STATUS for any code not
 * listed.
 */
package com.eldaren.email.eas.settings;

public enum SettingsStatus {
    INVALID_STATUS(-1),
    SUCCESS(1),
    PROTOCOL_ERROR(2),
    ACCESS_DENIED(3),
    SERVER_UNAVAILABLE(4),
    INVALID_ARGUMENTS(5),
    CONFLICTING_ARGUMENTS(6),
    DENIED_BY_POLICY(7);

    private int code;
    private SettingsStatus(int code){
        this.code=code;
    }

    /**
     * Searches all constants in order. For example, 5 gives INVALID_ARGUMENTS, 0 gives
     * INVALID_STATUS, and -1 gives INVALID_STATUS by matching its own code.
     */
    public static SettingsStatus fromCode(int code){
        for(SettingsStatus candidate: values()){
            if(candidate.code == code){
                return candidate;
            }
        }
        return INVALID_STATUS;
    }
}
