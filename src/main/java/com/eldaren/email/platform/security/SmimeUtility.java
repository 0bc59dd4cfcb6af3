/*
 * Detects whether a stream holds CMS signed, enveloped or opaque-signed data, and reads the digest
 * algorithm of a clear-signed attachment, using Bouncy Castle parsers. Parse failures count as no
 * match rather than as errors.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.apache.commons.io.IOUtils;

public class SmimeUtility {
  /**
   * captureType 1 means signed with embedded content, 2 means enveloped, and 3 means signed
   * without embedded content; any other value throws IllegalStateException. The stream is closed
   * in every case, including that throw, so callers cannot reuse it.
   */
  static boolean isSmimeType(int captureType, InputStream plain) {
    boolean match = false;
    try {
      switch (captureType) {
        case 1:
          match = isSignedContent(plain);
          break;
        case 2:
          match = isEnvelopedContent(plain);
          break;
        case 3:
          match = isOpaqueData(plain);
          break;
        default:
          throw new IllegalStateException("impossible");
      }
    } finally {
      IOUtils.closeQuietly(plain);
    }
    return match;
  }

  private static boolean isSignedContent(InputStream inputStream) {
    boolean match = false;
    // Any exception, including one from a malformed stream, yields false.
    try {
      CMSSignedDataParser signed = new CMSSignedDataParser(null, inputStream);
      if (signed.getSignedContent() != null) {
        match = true;
      }
    } catch (Exception e) {}
    return match;
  }

  private static boolean isEnvelopedContent(InputStream inputStream) {
    boolean match = false;
    try {
      // Only construction is attempted, so a parser that builds without error is enough to count
      // as enveloped data.
      new CMSEnvelopedDataParser(inputStream);
      match = true;
    } catch (Exception e) {}
    return match;
  }

  /**
   * Unlike the private checks, this one swallows only CMSException, so other runtime failures
   * reach the caller, and it leaves the stream open.
   */
  public static boolean isOpaqueData(InputStream inputStream) {
    boolean match = false;
    try {
      CMSSignedDataParser opaqued = new CMSSignedDataParser(null, inputStream);
      if (opaqued.getSignedContent() == null) {
        match = true;
      }
    } catch (CMSException e) {}
    return match;
  }

  /**
   * Buffers the whole attachment in memory, parses it as signed data and returns the first
   * signer's digest algorithm OID. It returns null when there are no signers, when reading fails,
   * or when the bytes are not CMS signed data. The input stream is not closed here.
   */
  static String getClearSignedAlgorithm(InputStream attachment) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      IOUtils.copy(attachment, output);
      CMSSignedData signedData = new CMSSignedData(output.toByteArray());
      Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

      if (signers.size() <= 0) {
        return null;
      } else {
        return signers.iterator().next().getDigestAlgOID();
      }
    } catch (IOException e) {
      Logger2.debug("SmimeUtility", e, "encounter IOException when analyze algorithm type for clearSigned Attachment");
    } catch (CMSException e) {
      Logger2.info("SmimeUtility", e, "this is not a clearSigned Stream");
    } finally {
      IOUtils.closeQuietly(output);
    }
    return null;
  }
}
