/*
 * Single entry point for S/MIME processing, stream wrapping, certificate checks and policy
 * queries. It implements all five interfaces and forwards each call unchanged to the component
 * supplied for that role. initialize installs the components once. Until then, getInstance hands
 * out a new fallback built from the noop package, so callers code against the facade while the
 * backing implementations are chosen at startup.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.platform.security.noop.NoOpMessageSecurity;
import com.eldaren.email.platform.security.noop.NoOpSecurityPolicy;
import com.eldaren.email.platform.security.noop.NullCertificateStore;
import com.eldaren.email.platform.security.noop.PassThroughStreamWrapper;
import com.eldaren.email.platform.security.noop.RejectAllCertValidator;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.ExchangeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public class SecurityFacade implements SmimeProcessor, CryptoStreams, CertificateVerifier,
    SecurityPolicy, ServerCertificateValidator {
  /**
   * Set at most once, by initialize, and never reset.
   */
  private static SecurityFacade instance;
  /**
   * One delegate per implemented interface, fixed at construction. None is null-checked, so a null
   * argument fails only when a call for that role arrives.
   */
  private CryptoStreams streamTransformer;
  private ServerCertificateValidator certificateValidator;
  private CertificateVerifier certificateVerifier;
  private SmimeProcessor smimeProcessor;
  private SecurityPolicy securityPolicy;

  private SecurityFacade(CryptoStreams streamTransformer,
      ServerCertificateValidator certificateValidator,
      CertificateVerifier certificateVerifier,
      SmimeProcessor smimeProcessor,
      SecurityPolicy securityPolicy) {
    super();
    this.streamTransformer = streamTransformer;
    this.certificateValidator = certificateValidator;
    this.certificateVerifier = certificateVerifier;
    this.smimeProcessor = smimeProcessor;
    this.securityPolicy = securityPolicy;
  }

  /**
   * Only the first call takes effect; later calls are silently ignored, even with different
   * components. Because it is synchronized together with getInstance, a concurrent caller sees
   * either the fallback or the installed facade, never a half-built one.
   */
  public synchronized static void initialize(CryptoStreams streamTransformer,
      ServerCertificateValidator certificateValidator,
      CertificateVerifier certificateVerifier,
      SmimeProcessor smimeProcessor,
      SecurityPolicy securityPolicy) {
    if (instance == null) {
      instance = new SecurityFacade(streamTransformer, certificateValidator, certificateVerifier,
          smimeProcessor, securityPolicy);
    }
  }

  public synchronized static SecurityFacade getInstance() {
    // Every call made before initialize builds a separate fallback, so no state held by those
    // components is shared between callers.
    if (instance == null) {
      // Not kept: AppKeyStoreManager reads its files through this before Email.onCreate can call
      // initialize(), which must still take effect afterwards.
      return new SecurityFacade(new PassThroughStreamWrapper(), new NullCertificateStore(), new RejectAllCertValidator(), new NoOpMessageSecurity(), new NoOpSecurityPolicy());
    }
    return instance;
  }

  @Override
  public OutputStream wrapOutput(OutputStream raw) {
    return streamTransformer.wrapOutput(raw);
  }

  @Override
  public InputStream wrapInput(InputStream raw) {
    return streamTransformer.wrapInput(raw);
  }

  /**
   * A CertificateException from the validator reaches the caller untouched; the facade adds no
   * checks of its own.
   */
  @Override
  public void validate(X509Certificate[] certificates, String host) throws CertificateException {
    certificateValidator.validate(certificates, host);
  }

  /**
   * Chain verification and trust lookup go to certificateVerifier. certificateValidator serves
   * only validate and getTrustEvents.
   */
  @Override
  public boolean verifyChain(List<X509Certificate> certificates, String host) {
    return certificateVerifier.verifyChain(certificates, host);
  }

  @Override
  public boolean isTrusted(String host) {
    return certificateVerifier.isTrusted(host);
  }

  /**
   * The listener is passed straight to the processor; when and what it is told is decided there.
   */
  @Override
  public void setErrorListener(SmimeErrorListener listener) {
    smimeProcessor.setErrorListener(listener);
  }

  @Override
  public void verifySignature(InputStream smimeStream, StreamCallback callback)
      throws ExchangeException {
    smimeProcessor.verifySignature(smimeStream, callback);
  }

  @Override
  public void decryptWithCertificates(InputStream smimeStream,
      Map<String, byte[]> localRecipientCerts,
      SmimeResultListener callback) throws ExchangeException {
    smimeProcessor.decryptWithCertificates(smimeStream, localRecipientCerts, callback);
  }

  @Override
  public void decrypt(InputStream smimeStream, SmimeResultListener callback)
      throws ExchangeException {
    smimeProcessor.decrypt(smimeStream, callback);
  }

  @Override
  public void sign(OutputStream output,
      InputStream plain,
      String signerAlias,
      HashAlgorithm algorithm) {
    smimeProcessor.sign(output, plain, signerAlias, algorithm);
  }

  @Override
  public void encrypt(OutputStream output,
      InputStream plain,
      List<String> recipients,
      List<String> senders,
      EncryptionAlgorithm algorithm) throws BaseMailException {
    smimeProcessor.encrypt(output, plain, recipients, senders, algorithm);
  }

  @Override
  public boolean checkFormat(int captureType, InputStream plain) {
    return smimeProcessor.checkFormat(captureType, plain);
  }

  @Override
  public String readPlainText(InputStream smimeStream) {
    return smimeProcessor.readPlainText(smimeStream);
  }

  /**
   * Policy answers come live from the policy component on every call; nothing is cached.
   */
  @Override
  public boolean isCertificateStoreReady() {
    return securityPolicy.isCertificateStoreReady();
  }

  @Override
  public boolean isPolicyEnforced() {
    return securityPolicy.isPolicyEnforced();
  }

  @Override
  public boolean isDeviceSecured() {
    return securityPolicy.isDeviceSecured();
  }

  @Override
  public boolean isKeyStoreLocked() {
    return securityPolicy.isKeyStoreLocked();
  }

  /**
   * Trust events come from the server-certificate validator as a pair of a TrustStatus and a
   * certificate array.
   */
  @Override
  public Pair2<TrustStatus, X509Certificate[]> getTrustEvents() {
    return certificateValidator.getTrustEvents();
  }

  /**
   * Status half of the pair that getTrustEvents returns.
   */
  public static enum TrustStatus {
    TRUSTED, NOT_TRUSTED, UNKNOWN
  }
}
