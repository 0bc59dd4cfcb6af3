/*
 * Account-level helpers built on the MailStore singleton. They record the last used account and
 * address in AppSettings, test whether accounts use attempt type 1 or 2, build the compose
 * signature, and list accounts. getFallbackFolder and getSelectableAccounts both depend on
 * isSupportedAccount.
 */
package com.eldaren.email.contact;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.helper.TrailingNewlineTrimmer;

import java.util.ArrayList;
import java.util.List;

public class AccountHelper {

  public static void clearAccountCache(long accountId) {
    // The id is saved first, then the address. INVALID_ID and an id that getFolderById rejects
    // with EntityException both store "united_account".
    AppSettings.getInstance().setLastAccountUsed(accountId);
    if (MailStore.INVALID_ID == accountId) {
      AppSettings.getInstance().setLastEmailUsed("united_account");
    } else {
      try {
        Folder folder = MailStore.getInstance().getFolderById(accountId);
        AppSettings.getInstance().setLastEmailUsed(folder.getEmailAddress());
      } catch (EntityException e) {
        AppSettings.getInstance().setLastEmailUsed("united_account");
      }
    }
  }

  public static boolean isSupportedAccount(Container container) {
    boolean support = false;
    if (container instanceof MailStore) {
      // Every movable account must use attempt type 1 or 2, and there must be at least one account.
      for (Folder account : MailStore.getInstance().getAccounts()) {
        if (account.isMovable()) {
          int attempts = account.getAttempts();
          if (attempts != 1 && attempts != 2) {
            return support;
          }
        }
      }
      // Non-movable accounts are never checked, so a store whose accounts are all non-movable
      // still passes as long as it has at least one.
      return MailStore.getInstance().getAccountCount() > 0;
    }
    if (container instanceof Folder) {
      int attempts = ((Folder) container).getAttempts();
      if (attempts == 1 || attempts == 2) {
        support = true;
      }
    }
    // Containers that are neither a MailStore nor a Folder reach this line with false.
    return support;
  }

  public static Account3 getFallbackFolder(Container container) {
    // The container's own state is preferred; the entry at index 9 is fetched only when that is
    // null and the container is a supported Folder.
    Account3 folder = container.getState();
    if (folder == null && isSupportedAccount(container) && container instanceof Folder) {
      folder = ((Folder) container).getMessageAt(9);
    }
    return folder;
  }

  /**
   * Uses the sender's signature, otherwise the default signature. A null sender always gets the
   * default with no account name.
   */
  public static String getSignature(Folder sender, boolean includeAccountName) {
    Context context = AppRuntime.getContext();
    String signature = sender == null ? null : sender.getSignature();
    String defaultSignature;
    // The default comes from one of two string resources; the non-carrier one is formatted with
    // the server base URL and the app name.
    if (PlatformServices.getInstance().useCarrierSignature()) {
      defaultSignature = context.getString(R.string.message_compose_signature_coolpadatt);
    } else {
      defaultSignature = context.getString(R.string.message_compose_signature, ServerUrlSelector.getInstance().getBaseUrl(), context.getString(R.string.app_name));
    }
    // An empty signature is treated like a missing one.
    if (signature == null || "".equals(signature)) {
      signature = defaultSignature;
    }
    if (includeAccountName && sender != null) {
      // trim() runs before the emptiness check, so a name made only of spaces adds nothing.
      String accountName = sender.getSenderName().trim();
      if (!TextUtils.isEmpty(accountName)) {
        Spanned signatureHtml = TrailingNewlineTrimmer.trimTrailingNewlines(Html.fromHtml(signature));
        // Only the default signature gets the account name prepended.
        if (signature.equals(defaultSignature) || TextUtils.equals(signatureHtml, TrailingNewlineTrimmer.trimTrailingNewlines(Html.fromHtml(defaultSignature)))) {
          // For example, the name "Ann" with the default signature yields HTML with "Ann" on its
          // own line, followed by the trimmed signature.
          signature = Html.toHtml(new SpannableStringBuilder(accountName + "\n").append(signatureHtml));
        }
      }
    }
    return signature;
  }

  public static List<Folder> getSelectableAccounts() {
    List<Folder> result = new ArrayList<>();
    for (Folder folder : MailStore.getInstance().getAccounts()) {
      // Collects the accounts for which isSupportedAccount is false, meaning those whose attempt
      // type is neither 1 nor 2.
      if (!AccountHelper.isSupportedAccount(folder)) {
        result.add(folder);
      }
    }
    return result;
  }
}
