/*
 * A callback contract through which parsed fetch items arrive one at a time. They come as
 * primitives, string lists, BodyPart trees, envelopes or raw InputStreams, and each kind of item
 * has its own method.
 */
package com.eldaren.email.imap.response;

import java.io.InputStream;
import java.util.List;

public interface ResponseListener {
    void onExists(int exists);

    void onUid(long uid);

    void onBody(BodyPart bodyPart);

    void onEnvelope(Envelope envelope);

    void onStreamData(InputStream stream);

    void onSection(String section);

    void onPartData(String section, int dataLength, long size, InputStream inputStream);

    void onFlags(List<String> flags);

    void onExpunge(int exponged);

    void onSize(long size);

    void onBodyStructure(BodyPart bodyPart);

    void onHeaderStream(InputStream inputStream);

    void onInternalDate(String internalDate);

    void onLabels(List<String> labels);

    void onModSeq(long modseq);
}
