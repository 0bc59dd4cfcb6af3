/*
 * Decides, for the inbox of a Folder account, whether to show a one-month limitation dialog that
 * offers to open the account's web mail page. Two per-folder flags in AppSettings drive onSync:
 * the check flag makes it run checkAccountLimit, and the prompt flag makes it show the dialog
 * directly. checkAccountLimit runs Message2.fetchBody on a BackgroundTask. When that returns
 * false, it shows the dialog, or sets the prompt flag so that a later onSync shows it. Each flag
 * is cleared before it is acted on, so it fires once.
 */
package com.eldaren.email.ui.home;

import android.content.DialogInterface;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.textbinding.WebMailLinks;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.attachment.ViewUtils;

class OneMonthLimitHelper {
    private BaseActivity activity;
    private Container account;
    private Account3 mailbox;
    /**
     * Static, so all helpers share it: starting a check from any instance cancels a check still
     * running for another.
     */
    private static BackgroundTask<Void, Void, Boolean> pendingCheckTask;

    OneMonthLimitHelper(BaseActivity activity, Container account, Account3 mailbox) {
        this.activity = activity;
        this.account = account;
        this.mailbox = mailbox;
    }

    void onSync() {
        // When both flags are set, the check flag wins and the prompt flag stays set for a later
        // onSync.
        if (isLimitApplicable() && account instanceof Folder) {
            final Folder folder = (Folder) account;
            if (AppSettings.getInstance().isNeteaseCheckLimitation(folder.getId())) {
                AppSettings.getInstance().setNeteaseCheckLimitation(folder.getId(), false);
                checkAccountLimit();
            } else if (AppSettings.getInstance().isNeteasePromptLimitation(folder.getId())) {
                AppSettings.getInstance().setNeteasePromptLimitation(folder.getId(), false);
                // With no web mail URL for the receive address the prompt flag has already been
                // cleared, so the dialog is dropped rather than retried.
                String baseUrl = WebMailLinks.getWebMailUrl(folder.getSettingsInfo().getRecvAddress());
                if (baseUrl != null) {
                    showLimitDialog(folder, baseUrl);
                }
            }
        }
    }

    void checkAccountLimit() {
        if (account instanceof Folder && isLimitApplicable()) {
            final Folder folder = (Folder) account;
            // This cast follows the isLimitApplicable check on the line above, which confirms
            // mailbox is a Message2.
            final Message2 message = (Message2) mailbox;
            final String url = WebMailLinks.getWebMailUrl(folder.getSettingsInfo().getRecvAddress());
            // Runs only when a web mail URL exists, the mailbox syncs more than one month (window
            // code 5) and the user has not turned the prompt off.
            if (url != null && message.getSyncWindow() > 5 && !AppSettings.getInstance().isNeteasePromptLimitationDisabled(folder.getId())) {
                // Only one check runs at a time; any earlier task is cancelled before this new one
                // replaces it.
                if (pendingCheckTask != null) {
                    pendingCheckTask.cancel(true);
                }
                pendingCheckTask = new BackgroundTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        Boolean result = null;
                        // Any exception leaves result null, which onPostExecute treats as no
                        // answer and shows nothing.
                        try {
                            result = message.fetchBody();
                        } catch (Exception ignored) {
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The shared reference is cleared only if no newer task has replaced it,
                        // so a late finish cannot drop a newer check.
                        if (pendingCheckTask == this) {
                            pendingCheckTask = null;
                        }
                        // Only an explicit false leads on; true, null or a cancelled task do
                        // nothing.
                        if (!isCancelled() && result != null && !result) {
                            if (message == mailbox && !activity.isFinishing()) {
                                showLimitDialog(folder, url);
                            } else {
                                // If the dialog is not shown now, the prompt flag is set so that
                                // onSync shows it later.
                                AppSettings.getInstance().setNeteasePromptLimitation(folder.getId(), true);
                            }
                        }
                    }
                };
                pendingCheckTask.execute();
            }
        }
    }

    /**
     * The server's one-month limit is checked on an account's inbox (Mailbox.fetchBody compares
     * its message count with those of the last 30 days).
     */
    private boolean isLimitApplicable() {
        return mailbox instanceof Message2 && mailbox.isInbox();
    }

    private void showLimitDialog(final Folder folder, final String url) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // account is the same object as folder here, so this is the flag that
                        // checkAccountLimit tests before it starts any check.
                        AppSettings.getInstance().disableNeteasePromptLimitation(account.getId());
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        ViewUtils.openLink(activity, url);
                        break;
                    default:
                        break;
                }
            }
        };

        // applyFlag(false) chooses which of the two message strings becomes the dialog title.
        String promptStr = folder.applyFlag(false) ? activity.getString(R.string.dialog_qq_one_month_limitation_message) : activity.getString(R.string.dialog_netease_one_month_limitation_message);
        // Touches outside the dialog do not cancel it, and the choice is handled by the listener
        // above.
        new InfoDialog()
                .setTitle(promptStr)
                .setPositiveButton(R.string.dialog_one_month_limitation_modify_now, listener)
                .setNegativeButton(R.string.dialog_one_month_limitation_prompt_disabled, listener)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }
}
