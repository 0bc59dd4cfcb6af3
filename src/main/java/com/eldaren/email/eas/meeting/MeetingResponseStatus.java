/*
 * Names the MeetingResponse status codes; fromCode scans the values in order and returns
 * INVALID_STATUS for anything unmatched, so 0 or 7 never cause an exception.
 */
package com.eldaren.email.eas.meeting;

public enum MeetingResponseStatus {
    INVALID_STATUS(-1),
    SUCCESS(1),
    INVALID_MEETING_REQUEST(2),
    TRANSIENT_MAILBOX_ERROR(3),
    SERVER_ERROR(4);

    private int code;

    MeetingResponseStatus(int c) {
        code = c;
    }

    public static MeetingResponseStatus fromCode(int c) {
        for (MeetingResponseStatus status : MeetingResponseStatus.values()) {
            if (status.code == c) {
                return status;
            }
        }

        return INVALID_STATUS;
    }
}
