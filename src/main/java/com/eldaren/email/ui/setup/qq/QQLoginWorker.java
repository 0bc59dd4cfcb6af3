/*
 * Logs an email account in through UnitedAccount, loading the account's ConfigGroup in the
 * background first when the worker has none. login starts an attempt on the group's first config
 * and, when that is IMAP or EAS, a second attempt on the other of the two. Each attempt reports
 * through its own QQAccountLoginCallback. These callbacks share the worker's counter, account,
 * last IMAP result and cancel flag, and the one that brings the counter to 2 reports the combined
 * outcome to the QQLoginCallback. loginWithProtocol instead runs a single chosen protocol and
 * forwards each event directly. cancel makes config loading and later reports stop.
 */
package com.eldaren.email.ui.setup.qq;

import android.text.TextUtils;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.login.ILoginCallback;
import com.eldaren.email.api.login.ILoginHandler;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.model.ValidateResultCode;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.autoconfig.ConfigGroup;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.setup.AccountSettingsUtils;
import com.eldaren.email.ui.setup.qq.QQWebVerifier.QQProtocol;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class QQLoginWorker {
  /**
   * Callback for one of the paired login attempts. An outcome is reported when failCount reaches
   * 2. If any attempt has stored an account by then, the outcome is onAccountReady. Otherwise it
   * is the failure from the attempt that reached 2.
   */
  public static class QQAccountLoginCallback implements ILoginCallback {
    QQLoginWorker worker;
    Config config;

    QQAccountLoginCallback(QQLoginWorker worker, Config config) {
      this.worker = worker;
      this.config = config;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onAccountReady(IAccount account) {

    }

    @Override
    public void onValidated(ValidateResult validateResult) {
      // Once the flag is set or the outcome is decided, later reports from either attempt are
      // dropped.
      if (worker.cancelled.get() || worker.failCount.get() == 2) {
        return;
      }
      // A wrong IMAP password ends the login without waiting for the other protocol.
      if (config.getProtocolType() == ProtocolType.IMAP) {
        // Only IMAP validation results are kept, so onValidateFailed always passes the last IMAP
        // result, even when EAS reported last.
        worker.lastResult = validateResult;
        if (worker.lastResult.resultCode == ValidateResultCode.WRONG_PASSWORD) {
          worker.failCount.set(2);
        } else {
          worker.failCount.incrementAndGet();
        }
      } else {
        worker.failCount.incrementAndGet();
      }
      // Example: EAS validation fails, so the counter is 1; IMAP then validates with a code other
      // than WRONG_PASSWORD, so it is 2. No account has been stored, so onValidateFailed gets the
      // IMAP result.
      if (worker.failCount.get() == 2) {
        if (worker.account != null) {
          worker.callback.onAccountReady(worker.account);
        } else {
          worker.callback.onValidateFailed(worker.lastResult);
        }
      }
    }

    @Override
    public void onAccountAdded(IAccount account) {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onJobFinished(Job.FinishResult finishResult) {
      if (worker.cancelled.get() || worker.failCount.get() == 2) {
        return;
      }
      // A finished job counts as one report, whichever protocol it came from.
      worker.failCount.incrementAndGet();
      if (worker.failCount.get() == 2) {
        if (worker.account != null) {
          worker.callback.onAccountReady(worker.account);
        } else {
          worker.callback.onJobFailed(finishResult);
        }
      }
    }

    @Override
    public void onAccountUpdated(IAccount account) {
      if (worker.cancelled.get() || worker.failCount.get() == 2) {
        return;
      }
      // The account is stored before the counter changes, so an outcome decided here or later
      // prefers it over any failure.
      worker.account = account;
      // An IMAP account decides at once. An EAS account only counts, so the login waits for IMAP,
      // whose failure would still yield onAccountReady with this account.
      if (config.getProtocolType() == ProtocolType.IMAP) {
        worker.failCount.set(2);
      } else {
        worker.failCount.incrementAndGet();
      }
      if (worker.failCount.get() == 2) {
        worker.callback.onAccountReady(worker.account);
      }
    }
  }

  interface QQLoginCallback {
    void onNoConfig();

    void onConfigLoaded(ConfigGroup configGroup);

    void onConfigValidateFailed(Config config, ValidateResult validateResult);

    void onConfigJobFailed(Config config, Job.FinishResult finishResult);

    void onAccountLogin(IAccount account);

    void onAccountReady(IAccount account);

    void onValidateFailed(ValidateResult validateResult);

    void onJobFailed(Job.FinishResult finishResult);
  }

  static final String TAG = QQLoginWorker.class.getSimpleName();

  QQLoginCallback callback;
  ConfigGroup configGroup;
  // Number of login attempts that have reported; 2 ends the login.
  AtomicInteger failCount = new AtomicInteger(0);
  IAccount account;
  AtomicBoolean cancelled = new AtomicBoolean(false);
  ValidateResult lastResult;
  ILoginHandler loginHandler;

  QQLoginWorker(ConfigGroup configGroup, QQLoginCallback callback) {
    this.configGroup = configGroup;
    this.callback = callback;
  }

  void login(final String email, final String qqPwd) {
    // Without configs, the group is loaded and login is re-run. By then configGroup is non-empty,
    // so the re-run passes this check.
    if (configGroup == null || configGroup.size() == 0) {
      fetchConfigThen(email, new Runnable() {
        @Override
        public void run() {
          login(email, qqPwd);
        }
      });
      return;
    }
    // An empty password leaves whatever password the group already holds.
    if (!TextUtils.isEmpty(qqPwd)) {
      configGroup.setPassword(qqPwd);
    }
    // The first config is the primary attempt; the second attempt only pairs IMAP with EAS.
    final Config config = configGroup.getConfigs().get(0);
    if (config == null) {
      return;
    }
    UnitedAccount.getInstance().login(config, new QQAccountLoginCallback(this, config));
    Config extraConfig;
    if (config.getProtocolType() == ProtocolType.IMAP) {
      extraConfig = configGroup.getConfig(ProtocolType.EAS);
    } else if (config.getProtocolType() == ProtocolType.EAS) {
      extraConfig = configGroup.getConfig(ProtocolType.IMAP);
    } else {
      extraConfig = null;
    }
    if (extraConfig != null) {
      UnitedAccount.getInstance().login(extraConfig, new QQAccountLoginCallback(this, extraConfig));
    }
  }

  void cancel() {
    cancelled.set(true);
  }

  private void fetchConfigThen(final String email, final Runnable runnable) {
    new JAsyncTask<String, Void, ConfigGroup>() {
      @Override
      protected ConfigGroup doInBackground(String... params) {
        // The loop makes at most two load attempts. With retry at 2, the first pass leaves retry
        // at 1 and logs attempt 1; the second leaves it at 0 and logs attempt 2. The next
        // decrement gives -1 and ends the loop. It also ends early on a result or on cancel.
        int retry = 2;
        ConfigGroup c = null;
        while (!cancelled.get() && c == null && --retry >= 0) {
          LogUtils.debug(TAG, "retry get Config: %d time", 2 - retry);
          c = AccountSettingsUtils.loadConfigGroup(UIEnvironmentUtils.getContext(), email);
        }
        return c;
      }

      @Override
      protected void onPostExecute(ConfigGroup result) {
        // A cancel during loading drops the result without telling the callback.
        if (cancelled.get()) {
          return;
        }
        if (result == null || result.size() == 0) {
          callback.onNoConfig();
          return;
        }
        result.setEmail(email);

        // The group is stored before the runnable runs, so the re-run login finds it.
        configGroup = result;
        callback.onConfigLoaded(configGroup);
        runnable.run();
      }
    }.executeOnExecutor(true);
  }

  void loginWithProtocol(final String email, final String qqPwd, final QQProtocol protocol) {
    if (configGroup == null || configGroup.size() == 0) {
      fetchConfigThen(email, new Runnable() {
        @Override
        public void run() {
          loginWithProtocol(email, qqPwd, protocol);
        }
      });
      return;
    }
    Config config = null;
    // A protocol not listed here leaves config null, which is reported as onNoConfig.
    switch (protocol) {
      case IMAP_SMTP:
        config = configGroup.getConfig(ProtocolType.IMAP);
        break;
      case POP_SMTP:
        config = configGroup.getConfig(ProtocolType.POP3);
        break;
      case EXCHANGE:
        config = configGroup.getConfig(ProtocolType.EAS);
        break;
    }
    if (config == null) {
      callback.onNoConfig();
    } else {
      // The email also serves as the user name, and the password is set even when empty.
      config.setEmail(email);
      config.setUserName(email);
      config.setPassword(qqPwd);
      final Config selectedConfig = config;
      // The handler is kept so onAccountAdded can call cancel2 on it.
      loginHandler = UnitedAccount.getInstance().login(selectedConfig, new ILoginCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onAccountReady(IAccount account) {
        }

        @Override
        public void onValidated(ValidateResult validateResult) {
          if (cancelled.get()) {
            return;
          }
          // Every validation report is forwarded as a failure, whatever its result code.
          callback.onConfigValidateFailed(selectedConfig, validateResult);
        }

        @Override
        public void onAccountAdded(IAccount account) {
          loginHandler.cancel2();
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onJobFinished(Job.FinishResult finishResult) {
          if (cancelled.get()) {
            return;
          }
          // A finished job is forwarded as a failure together with the config that ran it.
          callback.onConfigJobFailed(selectedConfig, finishResult);
        }

        @Override
        public void onAccountUpdated(IAccount account) {
          if (cancelled.get()) {
            return;
          }
          // A successful login surfaces as onAccountLogin, not onAccountReady.
          callback.onAccountLogin(account);
        }
      });
    }
  }
}
