/*
 * Builds and shows the dialogs of the account login and setup flow when a step fails or needs a
 * choice from the user. Most methods log a show event under "setup_login_process" and then wrap
 * button clicks in a listener that logs one event per button code. That listener then either
 * forwards the code to the caller's listener or acts itself, by calling onBackPressed or running a
 * supplied Runnable or callback. Dialog building is shared through showErrorDialog, whose title
 * comes from getErrorMessageId, and showRetryDialog, which switches between retry/configure labels
 * and plain ones. The class holds no state, so every method works only from its arguments.
 */
package com.eldaren.email.ui.setup;

import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import cn.eldaren.himail.R;

import com.google.common.base.Function;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.hint.ProviderHints;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.SelectionDialog;

import java.util.List;

// In the dialog listeners below, BUTTON_NEUTRAL is the code reported when the dialog is left with back.
public class LoginDialogs {
    /**
     * Shows a dialog with one positive button, titled by the message mapped from the error code.
     * The same listener gets both the positive click and the cancel, so callers tell them apart by
     * the button code. For example, code 104 gives the user-password message as title, and an
     * unmapped code such as 999 falls back to the auth message.
     */
    public static void showErrorDialog(final BaseActivity activity, String emailAddress, MailError error, final BaseDialog.DialogClickListener listener) {
        int resId = getErrorMessageId(error.getErrorCode());
        String message = activity.getString(resId);
        // The help info joins the error's own message and the mapped title with a colon, so it
        // carries both texts, for example "E:T".
        new InfoDialog().setTitle(message)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setCancelListener(listener)
                .setHelpInfo(error.getErrorMessage() + ":" + message, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * The auto flag chooses both the analytics event names and the positive label: configure when
     * true, the plain positive label when false. Either way the click still arrives as
     * BUTTON_POSITIVE.
     */
    public static void showServerDisabledDialog(final BaseActivity activity, String emailAddress,
                                    MailError error, final boolean auto, final BaseDialog.DialogClickListener listener) {
        // The cause must be an AccountLoginException. Any other cause type throws
        // ClassCastException here, and a null cause passes the cast but makes the later
        // getAccount() call throw NullPointerException.
        final AccountLoginException accountError = (AccountLoginException) error.getCause();
        AnalyticsTracker.trackEvent(activity, "setup_login_process", auto ? "dlg_server_disabled_auto_show" : "dlg_server_disabled_manual_show");
        // Logs one event per button, then forwards every code, including the help click, to the
        // caller's listener, so what happens after the dialog is up to the caller. With a null
        // listener a click only logs.
        BaseDialog.DialogClickListener dialogListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", auto ? "dlg_server_disabled_auto_click_help" : "dlg_server_disabled_manual_click_help");
                        // The account name from the exception is passed to openLink as the link to
                        // open. This case is reachable only when that name is non-empty, because
                        // the help button is added only then.
                        ViewUtils.openLink(activity, accountError.getAccountName());
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", auto ? "dlg_server_disabled_auto_back" : "dlg_server_disabled_manual_back");
                        break;
                    // After logging, the positive case runs into default, which only breaks, so it
                    // leaves the switch like the other cases.
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", auto ? "dlg_server_disabled_auto_click_confirm" : "dlg_server_disabled_manual_click_confirm");
                    default:
                        break;
                }
                if (listener != null) {
                    listener.onButtonClick(dialog, which);
                }
            }
        };
        // The account from the exception is formatted into the message through toString, so the
        // title names the account.
        String message = activity.getString(R.string.account_setup_failed_dlg_server_disabled, accountError.getAccount().toString());
        BaseDialog dialog = new InfoDialog().setTitle(message)
                .setPositiveButton(auto ? R.string.account_setup_dialog_configure : R.string.dialog_positive_label, dialogListener);
        // setNegativeButton is called only when there is an account name to open; with a null or
        // empty name no help button is added.
        if (!TextUtils.isEmpty(accountError.getAccountName())) {
            dialog.setNegativeButton(R.string.dialog_help_label, dialogListener);
        }
        dialog.setCancelListener(dialogListener)
                .setHelpInfo(error.getErrorMessage() + ":" + message, emailAddress)
                .showInActivity(activity);
    }

    /**
     * Shows the provider hint for the address's domain as the message and the mapped error text as
     * the title. Click handling matches the server-disabled dialog: each click is logged, then
     * every code is forwarded to the caller's listener when it is not null.
     */
    public static void showOAuthNeededDialog(final BaseActivity activity, String emailAddress, MailError error,
                                             ErrorCodeException exception, final BaseDialog.DialogClickListener listener) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_needed_show");
        BaseDialog.DialogClickListener dialogListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_needed_back");
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_needed_click_confirm");
                    default:
                        break;
                }
                if (listener != null) {
                    listener.onButtonClick(dialog, which);
                }
            }
        };
        // The hint depends on both the domain taken from the email address and the exception, so
        // the same domain can give different text for different exceptions.
        String summary = ProviderHints.getHintValue(EmailAddress.getDomain(emailAddress), exception );
        int resId = getErrorMessageId(error.getErrorCode());
        String message = activity.getString(resId);
        new InfoDialog().setMessage(summary)
                .setTitle(message)
                .setPositiveButton(R.string.dialog_positive_label, dialogListener)
                .setCancelListener(dialogListener)
                .setHelpInfo(error.getErrorMessage() + ":" + message + ":" + summary, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * Reuses showErrorDialog, so the title comes from getErrorMessageId. This wrapper only adds
     * the show event and per-button events before forwarding each code to the caller's listener.
     */
    public static void showUntrustedCertificateDialog(final BaseActivity activity, String emailAddress, MailError error, final BaseDialog.DialogClickListener listener) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_certificate_not_trust_cert_null_show");
        showErrorDialog(activity, emailAddress, error, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_certificate_not_trust_cert_null_back");
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlag_certificate_not_trust_cert_null_click_confirm");
                    default:
                        break;
                }
                if (listener != null) {
                    listener.onButtonClick(dialog, which);
                }
            }
        });
    }

    /**
     * Unlike the forwarding variants, this dialog acts on its own and never calls a caller's
     * listener. In auto mode confirm runs retryAction; in manual mode confirm goes back; leaving
     * with back goes back in both modes.
     */
    static void showWrongCertificateDialog(final BaseActivity activity, String emailAddress, final MailError error, final boolean auto, final Runnable retryAction) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Auto confirm runs the retry without calling onBackPressed. A null
                        // retryAction makes confirm only log.
                        if (auto) {
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_auto_click_confirm");
                            if (retryAction != null) {
                                retryAction.run();
                            }
                        } else {
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_manual_click_confirm");
                            activity.onBackPressed();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        if (auto) {
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_auto_back");
                        } else {
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_manual_back");
                        }
                        // Back navigation follows in both modes once the event for that mode has
                        // been logged.
                        activity.onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        };
        if (auto) {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_auto_show");
        } else {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_wrong_certificate_manual_show");
        }
        showErrorDialog(activity, emailAddress, error, listener);
    }

    /**
     * Auto mode builds its own dialog, with the user-password message as title and configure on
     * the negative button. Manual mode goes through showErrorDialog, which takes its title from
     * the error code and sets no negative button.
     */
    static void showUserPasswordDialog(final BaseActivity activity, String emailAddress, final MailError error, final boolean auto, final Runnable configAction) {
        if (auto) {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_auto_show");
            BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        // Configure runs configAction without calling onBackPressed, so what comes
                        // next is up to that action. A null configAction makes the click only log.
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_auto_click_config");
                            if (configAction != null) {
                                configAction.run();
                            }
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_auto_click_confirm");
                            // Confirm and back both end in onBackPressed, so only configure keeps
                            // the activity from going back.
                            activity.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_auto_back");
                            activity.onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            };
            String message = activity.getString(R.string.account_setup_failed_dlg_user_pwd_message);
            new InfoDialog().setTitle(message)
                    .setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.account_setup_dialog_configure, listener)
                    .setCancelListener(listener)
                    .setHelpInfo(error.getErrorMessage() + ":" + message, emailAddress)
                    .setCancelOnTouchOutside(false)
                    .showInActivity(activity);
        } else {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_manual_show");
            // Manual mode has no configure choice: confirm and back both log and go back, and
            // other codes are ignored.
            showErrorDialog(activity, emailAddress, error, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_manual_click_confirm");
                            activity.onBackPressed();
                            break;
                        // After going back, this case runs into default, which only breaks.
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_user_password_manual_back");
                            activity.onBackPressed();
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Picks the listener, positive label and negative label per mode first, then builds both modes
     * with one shared chain. Manual mode passes a null negative label and handles BUTTON_NEGATIVE
     * like back.
     */
    static void showAuthFailDialog(final BaseActivity activity, String emailAddress, MailError error, boolean auto, String helpUrl, Runnable configAction) {
        BaseDialog.DialogClickListener listener;
        String positiveLabel;
        String negativeLabel;
        if (auto) {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_auto_show");
            listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_auto_click_config");
                            // Configure runs configAction and does not go back; a null
                            // configAction makes the click only log.
                            if (configAction != null) {
                                configAction.run();
                            }
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_auto_back");
                            activity.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_auto_click_confirm");
                            activity.onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            };
            // In auto mode the positive button carries the negative-label string and configure
            // sits on the negative button. Confirm and back both lead to onBackPressed; only
            // configure runs configAction.
            positiveLabel = activity.getString(R.string.dialog_negative_label);
            negativeLabel = activity.getString(R.string.account_setup_dialog_configure);
        } else {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_manual_show");
            listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        // NEGATIVE and NEUTRAL share one case, so in manual mode a negative click
                        // is logged as a back and goes back.
                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_manual_back");
                            activity.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_auth_fail_manual_click_confirm");
                            activity.onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            };
            positiveLabel = activity.getString(R.string.dialog_positive_label);
            negativeLabel = null;
        }
        // The title is the fixed auth message in both modes, whatever the error code.
        String message = activity.getString(R.string.account_setup_failed_dlg_auth_message);
        InfoDialog infoDialog = new InfoDialog();
        // Without a help URL, the details area gets the cause's message, or null when the error
        // has no cause. With a URL, the message becomes help text plus a link instead, and
        // setDetails is not called.
        if (TextUtils.isEmpty(helpUrl)) {
            infoDialog.setDetails(error.getCause() == null ? null : error.getCause().getMessage(), activity.getString(R.string.info_dialog_details_label));
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(activity.getString(R.string.dialog_help_message_user_common));
            builder.append("\n");
            String link = activity.getString(R.string.dialog_help_message_link);
            builder.append(link);
            // The span covers exactly the link text just appended, starting at the builder length
            // minus the link length. For example, a 20-character help line plus the newline gives
            // length 21, and an 8-character link brings it to 29, so the URLSpan covers 21 to 29.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            builder.setSpan(new URLSpan(helpUrl),
                    builder.length() - link.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoDialog.setMessage(builder);
        }
        infoDialog
                .setTitle(message).setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener)
                .setCancelListener(listener)
                .setHelpInfo(error.getErrorMessage() + ":" + message, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * Every click on this dialog, confirm or back, ends in onBackPressed after logging. The title
     * comes from the error code through showErrorDialog.
     */
    static void showRefreshTokenFailDialog(final BaseActivity activity, String emailAddress, final MailError error) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_refresh_token_fail_show");
        showErrorDialog(activity, emailAddress, error, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_refresh_token_fail_back");
                        activity.onBackPressed();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_refresh_token_fail_click_confirm");
                        activity.onBackPressed();
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The message and title come from fixed resources, so the error code is not used for the text;
     * only the error's message reaches the help info. Confirm and back both log and then go back.
     */
    static void showImapPopNotAllowedDialog(final BaseActivity activity, String emailAddress, MailError error) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_imap_pop_not_allow_auto_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_imap_pop_not_allow_auto_click_confirm");
                        activity.onBackPressed();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_imap_pop_not_allow_auto_back");
                        activity.onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        };
        String message = activity.getString(R.string.account_security_forbid_imap_pop);
        new InfoDialog()
                .setMessage(message)
                .setTitleRes(R.string.account_security_setup_error)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setCancelListener(listener)
                .setHelpInfo(error.getErrorMessage() + ":" + message, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * The title is the generic server message, and the details come from the mapped error code.
     * auto is passed as configurable, so showRetryDialog chooses the retry and configure labels,
     * but this listener maps NEGATIVE to back, so configure leads to onBackPressed here.
     */
    static void showInboxNotFoundDialog(final BaseActivity activity, String emailAddress, MailError error, boolean auto) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_inbox_not_found_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_inbox_not_found_click_confirm");
                        activity.onBackPressed();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_inbox_not_found_back");
                        activity.onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        };
        String title = activity.getString(R.string.account_setup_failed_dlg_server_message);
        String details = activity.getString(getErrorMessageId(error.getErrorCode()));
        showRetryDialog(activity, error, title, details, emailAddress, auto, listener);
    }

    /**
     * Shows a retry dialog titled with the generic server message. withErrorDetail decides whether
     * the details hold the mapped error text with the cause message on a new line, or the cause
     * message alone. Every click is logged, then forwarded to the caller's listener when it is not
     * null.
     */
    static void showFolderSyncDialog(final BaseActivity activity, String emailAddress,
                                     MailError error, Throwable cause, boolean auto, boolean withErrorDetail,
                                     final BaseDialog.DialogClickListener listener) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_folder_sync_show");
        BaseDialog.DialogClickListener dialogListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_folder_sync_click_config");
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_folder_sync_back");
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_folder_sync_click_confirm");
                    default:
                        break;
                }
                if (listener != null) {
                    listener.onButtonClick(dialog, which);
                }
            }
        };
        String title = activity.getString(R.string.account_setup_failed_dlg_server_message);
        // Null when there is no cause; in the branch without error detail, that null becomes the
        // details as is.
        String message = cause == null ? null : cause.getMessage();
        if (withErrorDetail) {
            int resId = getErrorMessageId(error.getErrorCode());
            String errorDetail = activity.getString(resId);
            // For example, mapped text "A" and cause message "B" give "A\nB"; a null or empty
            // cause message leaves just "A".
            if (!TextUtils.isEmpty(message)) {
                errorDetail += ("\n" + message);
            }
            showRetryDialog(activity, error, title, errorDetail, emailAddress, auto, dialogListener);
        } else {
            showRetryDialog(activity, error, title, message, emailAddress, auto, dialogListener);
        }
    }

    /**
     * The two modes differ in who acts. Auto logs and forwards every code to the caller's
     * listener. Manual never calls that listener and sends confirm, back and negative clicks to
     * onBackPressed.
     */
    static void showSystemErrorDialog(final BaseActivity activity, String emailAddress, MailError error, Throwable cause, boolean auto, final BaseDialog.DialogClickListener listener) {
        if (auto) {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_auto_show");
            BaseDialog.DialogClickListener dialogListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_auto_click_config");
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_auto_back");
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_auto_click_confirm");
                        default:
                            break;
                    }
                    if (listener != null) {
                        listener.onButtonClick(dialog, which);
                    }
                }
            };
            String title = activity.getString(R.string.account_setup_failed_dlg_server_message);
            String details = cause == null ? null : cause.getMessage();
            // In this branch auto is true, so showRetryDialog chooses the retry and configure
            // labels.
            showRetryDialog(activity, error, title, details, emailAddress, auto, dialogListener);
        } else {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_manual_show");
            BaseDialog.DialogClickListener dialogListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                        // NEUTRAL and NEGATIVE share one case, so a negative click is logged as a
                        // back.
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_manual_back");
                            activity.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_system_error_manual_click_confirm");
                            activity.onBackPressed();
                        default:
                            break;
                    }
                }
            };
            String title = activity.getString(R.string.account_setup_failed_dlg_server_message);
            String details = cause == null ? null : cause.getMessage();
            // Manual mode always passes false as configurable, so showRetryDialog uses the plain
            // positive label and a null negative label.
            showRetryDialog(activity, error, title, details, emailAddress, false, dialogListener);
        }
    }

    /**
     * No MailError is given, so the help info is only the shown message, with no error text in
     * front. Confirm and back both log and go back.
     */
    static void showSecurityUnsupportedDialog(final BaseActivity activity, String emailAddress) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_security_unsupported_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_security_unsupported_click_confirm");
                        activity.onBackPressed();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_security_unsupported_back");
                        activity.onBackPressed();
                    default:
                        break;
                }
            }
        };
        String message = activity.getString(R.string.setup_security_unsupported_dialog_title);
        new InfoDialog()
                .setMessage(message)
                .setTitleRes(R.string.account_security_setup_error)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setCancelListener(listener)
                .setHelpInfo(message, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * The policy list string is formatted into the message as given. Confirm runs confirmAction
     * without going back, so what follows is up to that action; a null confirmAction makes confirm
     * only log. Cancel and back both go back.
     */
    static void showRemoteAdminDialog(final BaseActivity activity, String emailAddress, String policyList, final Runnable confirmAction) {
        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_remote_admin_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_remote_admin_click_confirm");
                        if (confirmAction != null) {
                            confirmAction.run();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_remote_admin_back");
                        activity.onBackPressed();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_remote_admin_click_cancel");
                        activity.onBackPressed();
                    default:
                        break;
                }
            }
        };
        String title = activity.getString(R.string.account_setup_security_required_title);
        new InfoDialog().setMessage(activity.getString(R.string.account_setup_security_policies_required_fmt, policyList))
                .setTitle(title).setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .setHelpInfo(title, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    /**
     * Requires a non-null list, since isEmpty is called on it. An empty list shows nothing and
     * logs no event. Confirm passes the chosen address to callback; cancel and back only log and
     * do not call onBackPressed.
     */
    static void showOAuthEmailChangeDialog(final BaseActivity activity,
                                                   final List<String> emailList,
                                                   final Function<String, Void> callback) {
        if (!emailList.isEmpty()) {
            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_email_change_show");
            BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_email_change_click_confirm");
                            if (callback != null) {
                                String email;
                                // The selected id is used as the list index, which lines up
                                // because each item was added with its own index as id. For
                                // example, with three addresses and the second one selected, id 1
                                // gives emailList.get(1). Any other dialog type falls back to
                                // index 0, the only address in the single-address case.
                                if (dialog instanceof SelectionDialog) {
                                    int index = ((SelectionDialog) dialog).getSelectedId();
                                    email = emailList.get(index);
                                } else {
                                    email = emailList.get(0);
                                }
                                callback.apply(email);
                            }
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_email_change_back");
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "setup_login_process", "dlg_oauth_email_change_click_cancel");
                        default:
                            break;
                    }
                }
            };
            BaseDialog dialog;
            // Two or more addresses need a choice and get a selection list; exactly one address is
            // named in the title of an InfoDialog.
            if (emailList.size() >= 2) {
                String title = activity.getString(R.string.account_setup_oauth_select_email);
                SelectionDialog selectionDialog = (SelectionDialog) new SelectionDialog().setTitle(title);
                for (int i = 0; i < emailList.size(); i++) {
                    selectionDialog.addItem(i, emailList.get(i));
                }
                // Preselects the first address, which matches the index-0 fallback of the
                // single-address case.
                selectionDialog.selectItem(0);
                dialog = selectionDialog;
            } else {
                String title = activity.getString(R.string.account_setup_oauth_email_change, emailList.get(0));
                dialog = new InfoDialog().setTitle(title);
            }
            // Both dialog types get the same buttons and listener, which is why the listener
            // checks the dialog's type at click time. Unlike the other dialogs here, no help info
            // is set.
            dialog.setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener)
                    .setCancelOnTouchOutside(false)
                    .showInActivity(activity);
        }
    }

    /**
     * Any button code, including the positive click and back, ends in onBackPressed, and no
     * analytics event is logged.
     */
    public static void showErrorDialogWithBack(final BaseActivity activity, String emailAddress, MailError error) {
        showErrorDialog(activity, emailAddress, error, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * configurable switches both labels: retry plus configure when true, the plain positive label
     * and a null negative label when false. The details go under the details label and into the
     * help info. Through string concatenation, a null details becomes the text "null" there, for
     * example "E:null".
     */
    private static void showRetryDialog(BaseActivity activity,
                                        MailError error,
                                        String title, String details, String emailAddress,
                                        boolean configurable,
                                        BaseDialog.DialogClickListener listener) {
        new InfoDialog()
                .setDetails(details, activity.getString(R.string.info_dialog_details_label))
                .setTitle(title)
                .setPositiveButton(configurable ? R.string.account_setup_dialog_retry : R.string.dialog_positive_label, listener)
                .setNegativeButton(configurable ? activity.getString(R.string.account_setup_dialog_configure) : null, listener)
                .setCancelListener(listener)
                .setHelpInfo(error.getErrorMessage() + ":" + details, emailAddress)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    // Maps a setup error code to the message shown in the error dialogs.
    public static int getErrorMessageId(int errorCode) {
        // Several codes share one message: 1, 102 and 103 all map to the server message. Negative
        // codes from -3 to -1 each have their own message.
        switch (errorCode) {
            case -3:
                return R.string.account_setup_failed_dlg_no_config;
            case -2:
                return R.string.web_login_title;
            case -1:
                return R.string.account_setup_failed_dlg_certificate_message;
            case 1:
            case 102:
            case 103:
                return R.string.account_setup_failed_dlg_server_message;
            case 11:
                return R.string.authenticate_error_message_refresh_token_fail;
            case 13:
                return R.string.account_security_forbid_imap_pop;
            case 101:
                return R.string.account_setup_failed_certificate_required;
            case 104:
                return R.string.account_setup_failed_dlg_user_pwd_message;
            case 201:
                return R.string.account_setup_failed_eas_177_error_message;
            case 202:
                return R.string.account_setup_failed_dlg_inbox_not_found;
            case 203:
                return R.string.account_setup_failed_dlg_quota_exceed;
        }

        // Any code not listed, including 0, reaches this fallback, so an unknown code still gives
        // a valid resource id. For example, 203 gives the quota message and 204 gives this auth
        // message.
        return R.string.account_setup_failed_dlg_auth_message;
    }
}
