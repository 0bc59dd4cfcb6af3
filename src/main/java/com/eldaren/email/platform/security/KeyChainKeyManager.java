/*
 * Supplies one fixed client certificate chain and private key, loaded from Android's KeyChain
 * under an alias, to a TLS handshake. create loads both up front. The handshake then calls
 * chooseClientAlias for the alias, and getCertificateChain and getPrivateKey for the material,
 * which come straight from the cached fields. Server-side selection and alias listing are not
 * supported.
 */
package com.eldaren.email.platform.security;

import android.content.Context;
import android.security.KeyChain;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.exception.MailStateException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509ExtendedKeyManager;

class KeyChainKeyManager extends X509ExtendedKeyManager {
  /**
   * Debug output and warnings include the alias only outside release builds.
   */
  private static final boolean verbose = !Logger2.RELEASE_BUILD;
  private final String alias;
  private final X509Certificate[] certificateChain;
  private final PrivateKey privateKey;

  /**
   * Any lookup exception is logged and rethrown wrapped in MailStateException. A null chain or key
   * is also rejected, so a built instance always holds both.
   */
  static KeyChainKeyManager create(Context context, String alias) throws MailStateException {
    X509Certificate[] certificateChain;
    PrivateKey privateKey;
    try {
      certificateChain = KeyChain.getCertificateChain(context, alias);
      privateKey = KeyChain.getPrivateKey(context, alias);
    } catch (Exception e) {
      logError(alias, "certificate chain", e);
      throw new MailStateException(e.getMessage(), e);
    }
    if (certificateChain == null || privateKey == null) {
      throw new MailStateException("Can't access certificate from keystore");
    }
    return new KeyChainKeyManager(alias, certificateChain, privateKey);
  }

  /**
   * In release builds the warning leaves the alias out.
   */
  private static void logError(String alias, String from, Exception e) {
    if (verbose) {
      Logger2.warn("KeyChainKeyManager", "Unable to retrieve " + from + " for [" + alias
          + "] due to " + e);
    } else {
      Logger2.warn("KeyChainKeyManager", "Unable to retrieve " + from + " due to " + e);
    }
  }

  private KeyChainKeyManager(String alias, X509Certificate[] certificateChain, PrivateKey privateKey) {
    this.alias = alias;
    this.certificateChain = certificateChain;
    this.privateKey = privateKey;
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
    if (verbose) {
      Logger2.debug("KeyChainKeyManager", "Requesting a client cert alias for " + Arrays.toString(keyTypes));
    }
    return alias;
  }

  /**
   * This method and the two that follow throw UnsupportedOperationException, so this manager can
   * serve only the client side of a handshake.
   */
  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    throw new UnsupportedOperationException();
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    if (verbose) {
      Logger2.debug("KeyChainKeyManager", "Requesting a client certificate chain for alias [" + alias + "]");
    }
    return certificateChain;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    if (verbose) {
      Logger2.debug("KeyChainKeyManager", "Requesting a client private key for alias [" + alias + "]");
    }
    return privateKey;
  }

}
