/*
 * Implements the S/MIME processor interface with empty bodies: every void method returns without
 * reading its streams or calling its listeners, checkFormat answers false, and readPlainText
 * answers null.
 */
package com.eldaren.email.platform.security.noop;

import com.eldaren.email.platform.security.SmimeProcessor;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class NoOpMessageSecurity implements SmimeProcessor {

    @Override
    public void setErrorListener(SmimeErrorListener callback) {

    }

    @Override
    public void verifySignature(InputStream stream, StreamCallback callback) {

    }

    /**
     * Neither listener is ever called, so a caller that waits for a decrypt result receives none.
     */
    @Override
    public void decryptWithCertificates(InputStream stream, Map<String, byte[]> pemCerts, SmimeResultListener listener) {

    }

    @Override
    public void decrypt(InputStream stream, SmimeResultListener listener) {

    }

    /**
     * Nothing is written to os and nothing is read from is, whatever the key id or algorithm.
     */
    @Override
    public void sign(OutputStream os, InputStream is, String signingKeyId, HashAlgorithm algo) {

    }

    @Override
    public void encrypt(OutputStream os, InputStream is, List<String> recipientAlias, List<String> certificates, EncryptionAlgorithm algo) {

    }

    /**
     * Answers false for any options value and any stream.
     */
    @Override
    public boolean checkFormat(int encryptionOptions, InputStream in) {
        return false;
    }

    @Override
    public String readPlainText(InputStream is) {
        return null;
    }

}
