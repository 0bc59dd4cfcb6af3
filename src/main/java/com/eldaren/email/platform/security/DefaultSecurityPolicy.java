/*
 * Answers each policy query with one runtime permission check on the app context: contacts write,
 * contacts read, calendar read and calendar write, in method order. Each answer is read fresh, so
 * it follows any grant or revocation.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;

public class DefaultSecurityPolicy implements SecurityPolicy {
  @Override
  public boolean isCertificateStoreReady() {
    return Permissions.hasWriteContacts(AppRuntime.getContext());
  }

  @Override
  public boolean isPolicyEnforced() {
    return Permissions.hasReadContacts(AppRuntime.getContext());
  }

  @Override
  public boolean isDeviceSecured() {
    return Permissions.hasReadCalendar(AppRuntime.getContext());
  }

  @Override
  public boolean isKeyStoreLocked() {
    return Permissions.hasWriteCalendar(AppRuntime.getContext());
  }
}
