package com.eldaren.email.platform.security;

import com.eldaren.email.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.a.c.bj;
import org.a.c.g;
import org.a.c.k;
import org.a.c.t;
import org.a.c.v;
import org.apache.commons.io.IOUtils;

public class SmimeUtility {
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
    try {
      new g(inputStream);
      match = true;
    } catch (Exception e) {}
    return match;
  }

  private static boolean isEnvelopedContent(InputStream inputStream) {
    boolean match = false;
    try {
      v enveloped = new v(null, inputStream);
      if (enveloped.c() != null) {
        match = true;
      }
    } catch (k e) {}
    return match;
  }

  public static boolean isOpaqueData(InputStream inputStream) {
    boolean match = false;
    try {
      v opaqued = new v(null, inputStream);
      if (opaqued.c() == null) {
        match = true;
      }
    } catch (k e) {}
    return match;
  }

  static String getClearSignedAlgorithm(InputStream attachment) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      IOUtils.copy(attachment, output);
      t signedData = new t(output.toByteArray());
      Collection<bj> signers = signedData.a().a();

      if (signers.size() <= 0) {
        return null;
      } else {
        return signers.iterator().next().c();
      }
    } catch (IOException e) {
      Logger2.debug("SmimeUtility", e, "encounter IOException when analyze algorithm type for clearSigned Attachment");
    } catch (k e) {
      Logger2.info("SmimeUtility", e, "this is not a clearSigned Stream");
    } finally {
      IOUtils.closeQuietly(output);
    }
    return null;
  }
}
