/*
 * A mutable holder whose fields follow the order of the IMAP ENVELOPE structure: date and subject
 * as strings, then six address lists, then the in-reply-to and message-id strings. Each setter
 * stores its value unchanged, so passing null leaves that field empty.
 */
package com.eldaren.email.imap.response;

import java.util.List;

/**
 * ENVELOPE结构是主题(subject)，发送者(sender),回复(reply-to)，注明(in-reply-to)和消息ID(message-id)的列表。
 */
public class Envelope {
    private String date;
    private String subject;
    /**
     * A list, because one address field can hold several addresses. It stays null until setFrom
     * runs, and the other address lists behave the same way.
     */
    private List<Address> from;
    private List<Address> sender;
    private List<Address> replyTo;
    private List<Address> to;
    private List<Address> cc;
    private List<Address> bcc;
    private String inReplyTo;
    private String messageId;

    public void setDate(String date) {
        this.date = date;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(List<Address> from) {
        this.from = from;
    }

    public void setSender(List<Address> sender) {
        this.sender = sender;
    }

    public void setReplyTo(List<Address> replyTo) {
        this.replyTo = replyTo;
    }

    public void setTo(List<Address> to) {
        this.to = to;
    }

    public void setCc(List<Address> cc) {
        this.cc = cc;
    }

    public void setBcc(List<Address> bcc) {
        this.bcc = bcc;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * One address split into name, route, mailbox and host parts, each stored unchanged by its
     * setter.
     */
    public static class Address {
        private String name;
        private String route;
        private String mailbox;
        private String host;

        public void setName(String name) {
            this.name = name;
        }

        public void setRoute(String route) {
            this.route = route;
        }

        public void setMailbox(String mailbox) {
            this.mailbox = mailbox;
        }

        public void setHost(String host) {
            this.host = host;
        }

    }
}
