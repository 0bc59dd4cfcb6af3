/*
 * Holds out-of-office settings: a state code, a start and end time, and at most one reply message
 * per audience. OOFParser fills an instance from a Get response, and OOFSetCommand writes one into
 * a Set request. The set command sends the two times only when the state is 2.
 */
package com.eldaren.email.exchange.eas.settings;

import java.util.HashMap;
import java.util.Map;

public class OOFInfo {
    /**
     * State code as it appears on the wire; it stays 0 until set.
     */
    private int status = 0;
    private long startTime;
    private long endTime;
    /**
     * Keyed by audience, so adding a second message for the same audience replaces the first.
     */
    private Map<OOFAudience, OOFMessage> messages = new HashMap<OOFAudience, OOFMessage>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void addMessage(OOFAudience audience, OOFMessage message) {
        messages.put(audience, message);
    }

    /**
     * Returns the internal map itself, so changes made through it change this object.
     */
    public Map<OOFAudience, OOFMessage> getMessages() {
        return messages;
    }

    /**
     * One reply: whether it is on, its text, and whether that text is HTML rather than plain text.
     */
    public static class OOFMessage {
        private boolean enabled;
        private String body;
        private boolean html;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public boolean getHtml() {
            return html;
        }

        public void setHtml(boolean html) {
            this.html = html;
        }
    }

    /**
     * Each value has its own tag, used both by OOFParser.parseMessage and by OOFSetCommand.
     */
    public enum OOFAudience {
        INTERNAL,
        KNOWN_EXTERNAL,
        UNKNOWN_EXTERNAL
    }
}
