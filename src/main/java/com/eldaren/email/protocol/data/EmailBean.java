/*
 * Groups one message's header data, body, attachment list and optional calendar event into a
 * single object. Every constructor path creates a fresh BodyData and an empty ArrayList. message
 * and body are final, so they can be changed in place but not replaced.
 */
package com.eldaren.email.protocol.data;

import com.eldaren.email.api.model.calendar.Event;

import java.util.ArrayList;
import java.util.List;

public class EmailBean{

    private final MessageData message;
    private final BodyData body;
    private List<AttachmentData> attachments;
    private Event event;

    /**
     * The MessageData passed in is kept, not copied, so setSubject changes it for the caller too.
     * A null message makes getSubject and setSubject throw NullPointerException.
     */
    public EmailBean(MessageData message)
    {
        this.body = new BodyData();
        this.attachments = new ArrayList<AttachmentData>();
        this.message = message;
    }

    public EmailBean()
    {
        this(new MessageData());
    }

    public static EmailBean createEmpty()
    {
        return new EmailBean(new MessageData());
    }

    public MessageData getMessage()
    {
        return message;
    }

    public BodyData getBody()
    {
        return body;
    }

    public String getSubject()
    {
        return message.getSubject();
    }

    public void setSubject(String subject)
    {
        message.setSubject(subject);
    }

    /**
     * Returns the live list, so adding to it or removing from it changes this bean.
     */
    public List<AttachmentData> getAttachments()
    {
        return attachments;
    }

    public void addAttachment(AttachmentData attachment)
    {
        attachments.add(attachment);
    }

    public void clearAttachments()
    {
        attachments.clear();
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public Event getEvent()
    {
        return event;
    }
}
