/*
 * Holds one event attendee as a serializable bean of nullable fields, all set through plain
 * setters; EventDetails matches the email against the account and collects it into the event's
 * attendee list.
 */
package com.eldaren.email.eas.calendar;

import java.io.Serializable;

public class Attendee implements Serializable {
    private Long attendeeId;
    private Integer status;
    private String email;
    private String name;
    private Integer type;
    private Integer relationship;

    public Long getAttendeeId() {
        return attendeeId;
    }

    public void setAttendeeId(Long attendeeId) {
        this.attendeeId = attendeeId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * EventDetails.findAttendee compares this value ignoring case, and EventDetails.writeAttendees
     * appends it verbatim, so a null email is joined as the text "null".
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getRelationship() {
        return relationship;
    }

    public void setRelationship(Integer relationship) {
        this.relationship = relationship;
    }
}
