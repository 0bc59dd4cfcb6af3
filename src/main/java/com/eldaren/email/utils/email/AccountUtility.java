/*
 * Records the last-used account in the shared Preferences singleton, saving its id and either the
 * account's incoming login or a fixed marker.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.context.Preferences;

public class AccountUtility {
  
  public static void clearAccountPreferences(long accountId) {
    // The id is stored before any lookup, so it is kept even when the account cannot be found.
    Preferences.getInstance().setLastAccountUsed(accountId);
    // The united account has no own address, so a fixed marker is stored instead
    if (UnitedAccount.SEQUENCE_BASE == accountId) {
      Preferences.getInstance().setLastEmailUsed("united_account");
    } else {
      try {
        IAccount account = UnitedAccount.getInstance().getAccountById(accountId);
        Preferences.getInstance().setLastEmailUsed(account.getIncomingAuth().getLogin());
      } catch (EntityNotFoundException e) {
        Preferences.getInstance().setLastEmailUsed("united_account");
      }
    }
  }
}
