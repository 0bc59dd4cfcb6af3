/*
 * Stub IAuthorizedIdManager whose methods all ignore their arguments. The stream and bean methods
 * return null, checkContentType returns false, getCurrentVersion returns 0, and addIdListener
 * keeps no listener.
 */
package com.eldaren.email.platform.security.impl;

import com.eldaren.email.platform.security.IAuthorizedIdManager;
import com.eldaren.email.platform.security.IAuthorizedIdManager.IdListener;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class DummyAuthorizedIdManager implements IAuthorizedIdManager {

    @Override
    public EmailBean readEmail(InputStream inputStream, EmailBean bean) {
        // Callers get null rather than the bean they passed in, so they must handle a null result.
        return null;
    }

    @Override
    public EmailBean readEmailWithAttachments(InputStream inputStream, Map<String, byte[]> attachments, EmailBean bean) {
        return null;
    }

    @Override
    public OutputStream wrapEncryptingStream(OutputStream outputStream, List<String> recipients, List<String> keyAlias) {
        // Returns null instead of the given stream, so a caller that writes through the result
        // without a null check gets a NullPointerException.
        return null;
    }

    @Override
    public boolean checkContentType(int maxAttachments, InputStream inputStream) {
        return false;
    }

    @Override
    public InputStream getVerifiedStream(InputStream inputStream) {
        return null;
    }

    @Override
    public OutputStream wrapSigningStream(OutputStream outputStream, String mailAddress) {
        return null;
    }

    @Override
    public String getAlgorithm(InputStream inputStream) {
        return null;
    }

    @Override
    public Integer getCurrentVersion() {
        // The 0 is autoboxed to an Integer, so unlike the other object-returning methods this one
        // never yields null.
        return 0;
    }

    @Override
    public void addIdListener(IdListener idListener) {

    }
}
