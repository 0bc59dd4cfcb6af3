/*
 * Collects the pieces of one fetch reply as independent slots that setters fill in any order. The
 * slots range from scalar identifiers to BodyPart trees for the body and the body structure. A
 * slot that is never set keeps its default, and callers can only tell it is unset by checking that
 * default.
 */
package com.eldaren.email.imap.response;

import java.util.List;

/**
 * 格式有些自由。
 * 特色：消息高频最长命令响应数据。
 */
public class FetchResponse extends ImapResponse {
    private String section;
    private Envelope envelope;
    private BodyPart body;
    private BodyPart bodyStructure;
    /**
     * Stays -1 until setUid runs. The size and sequenceNumber fields use the same -1 default.
     */
    private long uid = -1;
    /**
     * Null until set, which is different from an empty list of flags.
     */
    private List<String> flags;
    private long size = -1;
    private int sequenceNumber = -1;
    private String internalDate;
    private String header;
    private List<String> labels;
    /**
     * Unlike uid, this has no -1 default, so an unset mod-sequence reads as 0.
     */
    private long modSeq;

    @Override
    public ResponseType getType() {
        return ResponseType.FETCH;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setBody(BodyPart body) {
        this.body = body;
    }

    public void setBodyStructure(BodyPart bodyStructure) {
        this.bodyStructure = bodyStructure;
    }

    public List<String> getFlags() {
        return flags;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setInternalDate(String internalDate) {
        this.internalDate = internalDate;
    }

    public void setModSeq(long modSeq) {
        this.modSeq = modSeq;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(final List<String> labels) {
        this.labels = labels;
    }
}
