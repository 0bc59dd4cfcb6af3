/*
 * Four yes-or-no security checks, which the facade forwards on each call.
 */
package com.eldaren.email.platform.security;

public interface SecurityPolicy {
  boolean isCertificateStoreReady();

  boolean isPolicyEnforced();

  boolean isDeviceSecured();

  boolean isKeyStoreLocked();
}
