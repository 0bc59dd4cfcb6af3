/*
 * Contract for S/MIME work on message streams: verifying signatures, decrypting with default or
 * supplied recipient certificates, signing, encrypting for recipients, and recognising S/MIME
 * content. Verification and decryption deliver their results through callbacks, while sign and
 * encrypt write to a caller-supplied output stream.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface SmimeProcessor {

  /**
   * Receives the decrypted output as a stream, any error text, and a final success flag.
   */
  interface SmimeResultListener {
    public void onStream(InputStream result) throws ExchangeException;

    public void onMessage(String errorMessage);

    public void onResult(boolean success);
  }

  public interface StreamCallback {
    public void onStream(InputStream stream) throws ExchangeException;
  }

  /**
   * Registered through setErrorListener to receive error text and a completion signal.
   */
  public interface SmimeErrorListener {
    public void onMessage(String errorMessage);

    public void onDone();
  }

  void setErrorListener(SmimeErrorListener listener);

  void verifySignature(InputStream smimeStream, StreamCallback callback) throws ExchangeException;

  void decrypt(InputStream smimeStream, SmimeResultListener callback) throws ExchangeException;

  void decryptWithCertificates(InputStream smimeStream,
      Map<String, byte[]> localRecipientCerts,
      SmimeResultListener callback) throws ExchangeException;

  void sign(OutputStream output, InputStream plain, String signerAlias, HashAlgorithm algorithm);

  void encrypt(OutputStream output, InputStream plain, List<String> recipients,
      List<String> senders, EncryptionAlgorithm algorithm) throws BaseMailException;

  boolean checkFormat(int captureType, InputStream plain);

  String readPlainText(InputStream smimeStream);

}
