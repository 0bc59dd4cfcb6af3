/*
 * Pairs a ServerDisabledException with the IAccount it concerns. The constructor sets both once,
 * and the class exposes them through getters only, with no setters.
 */
package com.eldaren.email.autoconfig;

import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.model.IAccount;

public class ServerDisabledInfo {
  private ServerDisabledException exception;
  private IAccount account;

  public ServerDisabledInfo(ServerDisabledException e, IAccount account) {
    this.exception = e;
    this.account = account;
  }

  public IAccount getAccount() {
    return account;
  }

  public ServerDisabledException getException() {
    return exception;
  }
}
