/*
 * Implements every ResponseListener callback as an empty method, so a subclass overrides only the
 * items it needs and ignores the rest. Because the class is abstract, it has to be subclassed,
 * even if only by an anonymous class with no bodies.
 */
package com.eldaren.email.imap.response;

import java.io.InputStream;
import java.util.List;

public abstract class ResponseListenerAdapter implements ResponseListener {
    @Override
    public void onExists(int exists) {
    }

    @Override
    public void onSize(long size) {
    }

    @Override
    public void onPartData(String section, int dataLength, long size, InputStream inputStream) {
    }

    @Override
    public void onEnvelope(Envelope envelope) {
    }

    @Override
    public void onBody(BodyPart bodyPart) {
    }

    @Override
    public void onStreamData(InputStream stream) {
    }

    @Override
    public void onHeaderStream(InputStream inputStream) {
    }

    @Override
    public void onFlags(List<String> flags) {
    }

    @Override
    public void onBodyStructure(BodyPart bodyPart) {
    }

    @Override
    public void onUid(long uid) {
    }

    @Override
    public void onExpunge(int exponged) {
    }

    @Override
    public void onSection(String section) {
    }

    @Override
    public void onModSeq(long modseq) {

    }

    @Override
    public void onInternalDate(final String internalDate) {

    }

    @Override
    public void onLabels(final List<String> labels) {

    }
}
