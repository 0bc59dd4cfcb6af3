/*
 * Static helpers that turn account-setup failures into error dialogs. ErrorType ties each failure
 * kind to a message string resource, with 0 meaning no message, and produces the "NAME : text"
 * labels passed as the dialog's from-page. Each show method picks the message, builds a HelpDialog
 * or DetailErrorDialog, fills it through fillDialog, marks it not cancelable by the user in all
 * cases but the server-disabled one, and shows it. resolveFailureStringId maps a finished job's
 * throwable to a message resource that a caller can pass as messageId.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.api.exception.LoginFailureException;
import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.login.ServerDisabledHelper;

public class SetupDialogs {
    
    /**
     * Several kinds share setup_account_config_error, so the shown text alone does not tell them
     * apart; the enum name in the labels does.
     */
    public enum ErrorType{
        /**
         * NONE and SERVER_DISABLED carry no resource; the server-disabled text is built in
         * showServerDisabledDialog instead.
         */
        NONE(0),
        NO_NETWORK(R.string.common_no_network_message),
        INBOX_NOT_FOUND(R.string.setup_account_config_error),
        FOLDER_SYNC_FAIL(R.string.setup_account_config_error),
        CONFIG_NETWORK_ERROR(R.string.setup_account_config_error),
        AUTH_FAIL(R.string.setup_account_auth_fail_message),
        OAUTH_NEEDED(R.string.setup_account_oauth_required),
        CERTIFICATE_NOT_FOUND(R.string.setup_cert_not_found_message),
        CLIENT_CERTIFICATE_REQUIRED(R.string.setup_client_cert_required_message),
        WRONG_PASSWORD(R.string.setup_account_wrong_password),
        SERVER_DISABLED(0),
        GMAIL_SERVER_UNREACHABLE(R.string.setup_account_config_gmail_server_unreachable),
        QQ_WEB_WRONG_PWD(R.string.setup_account_config_qq_web_wrong_pwd),
        QQ_LOGIN_FAIL(R.string.setup_account_config_qq_login_fail)
        ;
        
        private int messageResId;
        
        private ErrorType(int resId){
            this.messageResId = resId;
        }
        
        public String getMessage(Context context){
            // A zero id skips the resource lookup and returns an empty string.
            return messageResId == 0 ? "" : context.getString(messageResId);
        }
        
        public String withDetail(String detail){
            // For example WRONG_PASSWORD.withDetail("timeout") gives "WRONG_PASSWORD : timeout";
            // describe builds the same form from the resource message.
            return name() + " : " + detail;
        }
        
        public String describe(Context context){
            return name() + " : " + getMessage(context);
        }
    }
    
    /**
     * Every show method runs this before showing: the from-page gets an ErrorType label, the
     * current email is attached and extra data is set to null.
     */
    private static void fillDialog(HelpDialog dialog, String fromPage, String currentEmail){
        dialog.setFromPage(fromPage);
        dialog.setCurrentEmail(currentEmail);
        dialog.setExtraData((String)null);
    }
    
    public static void showErrorDialog(Context context,
                                         ErrorType reason,
                                         int messageId,
                                         String currentEmail,
                                         boolean hasHelp,
                                         String host,
                                         ProtocolType type,
                                         DialogBase.DialogCallback callback){
        String message;
        // A non-zero messageId, such as one from resolveFailureStringId, takes priority over the
        // reason's own message.
        if (messageId != 0) {
            message = context.getString(messageId);
        } else {
            message = reason.getMessage(context);
        }
        
        // With help, the dialog gets a help view linking to the URL ServerDisabledHelper derives
        // from host and protocol; without it, a plain HelpDialog is built with the same true/false
        // options.
        HelpDialog dialog = hasHelp ? 
                InformationHelpDialog.showHelp(context, message, true, false, ServerDisabledHelper.getHelpUrl(host, type), callback) :
                HelpDialog.newInstance(context, message, true, false, callback);
        // The label pairs the reason name with the text actually shown, which may come from
        // messageId rather than from the reason itself.
        fillDialog(dialog, reason.withDetail(message), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showWrongPasswordDialog(Context context,
                                                String currentEmail,
                                                DialogBase.DialogCallback callback){
        // Confirm and close labels are given explicitly for this message.
        HelpDialog dialog = HelpDialog.newInstance(context,
                context.getString(R.string.setup_account_wrong_password),
                context.getString(R.string.common_confirm_title),
                context.getString(R.string.common_close_title),
                callback
                );
        fillDialog(dialog, ErrorType.WRONG_PASSWORD.describe(context), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showAuthFailDialog(Context context,
                                           String currentEmail,
                                           String helpLink,
                                           DialogBase.DialogCallback callback){
        // Unlike showAuthFailHelpDialog, this one offers settings and close buttons next to the
        // help link; both use the AUTH_FAIL label.
        HelpDialog dialog = InformationHelpDialog.showHelpWithLinks(context,
                context.getString(R.string.setup_account_auth_fail_message),
                context.getString(R.string.common_settings_title),
                context.getString(R.string.common_close_title),
                helpLink,
                callback
                );
        fillDialog(dialog, ErrorType.AUTH_FAIL.describe(context), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showAuthFailHelpDialog(Context context,
                                               String currentEmail,
                                               String helpLink,
                                               DialogBase.DialogCallback callback){
        // Uses the showHelp form with modal true and prompt false, so no custom button labels are
        // set.
        HelpDialog dialog = InformationHelpDialog.showHelp(context,
                context.getString(R.string.setup_account_auth_fail_message),
                true,
                false,
                helpLink,
                callback
                );
        fillDialog(dialog, ErrorType.AUTH_FAIL.describe(context), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showDetailErrorDialog(Context context,
                                              ErrorType reason,
                                              int messageId,
                                              String detail,
                                              String currentEmail,
                                              boolean prompt,
                                              DialogBase.DialogCallback callback){
        // A null reason falls back to CONFIG_NETWORK_ERROR so the label and default message still
        // resolve.
        if(reason == null){
            reason = ErrorType.CONFIG_NETWORK_ERROR;
        }
        
        // Discard and close labels are passed only when prompt is true; otherwise both are null.
        DetailErrorDialog dialog = DetailErrorDialog.newInstance(context,
                messageId != 0 ? context.getString(messageId) : reason.getMessage(context),
                detail,
                true,
                prompt,
                prompt ? context.getString(R.string.common_discard_title) : null,
                prompt ? context.getString(R.string.common_close_title) : null,
                callback
                );
        fillDialog(dialog, reason.describe(context), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showConfigErrorDialog(Context context,
                                              ErrorType reason,
                                              String detail,
                                              String currentEmail,
                                              DialogBase.DialogCallback callback){
        if(reason == null){
            reason = ErrorType.CONFIG_NETWORK_ERROR;
        }
        
        // Always shows the reason's own message with prompt false and no button labels; detail
        // carries the extra text.
        DetailErrorDialog dialog = DetailErrorDialog.newInstance(context,
                reason.getMessage(context),
                detail,
                true,
                false,
                null,
                null,
                callback
                );
        fillDialog(dialog, reason.describe(context), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    public static void showServerDisabledDialog(Context context,
                                                 String currentEmail,
                                                 ServerDisabledException exception,
                                                 DialogBase.DialogCallback callback){
        String message = context.getString(R.string.setup_account_server_disabled, exception.getProtocol().toString());
        HelpDialog dialog;
        // Without a named disabled server the dialog uses the true/false form; with one it offers
        // confirm and ignore buttons.
        if(TextUtils.isEmpty(exception.getDisabledServer())) {
            dialog = HelpDialog.newInstance(context,
                    message,
                    true,
                    false,
                    callback
                    );
        }else{
            dialog = HelpDialog.newInstance(context,
                    message,
                    context.getString(R.string.common_confirm_title),
                    context.getString(R.string.common_ignore_title),
                    callback
                    );
        }
        
        // Unlike the other helpers, no setCancelableByUser(false) call is made before showing this
        // dialog.
        fillDialog(dialog, ErrorType.SERVER_DISABLED.withDetail(message), currentEmail);
        dialog.showDialog();
    }
    
    public static void showQqWebWrongPasswordDialog(Context context,
            String currentEmail,
            DialogBase.DialogCallback callback){
        // The help text resource is parsed with Html.fromHtml, so markup in it is rendered rather
        // than shown literally.
        HelpDialog dialog = HelpDialog.newInstance(context,
                context.getString(R.string.setup_account_config_qq_web_wrong_pwd),
                Html.fromHtml(context.getString(R.string.setup_account_config_qq_web_wrong_pwd_help)),
                context.getString(R.string.setup_account_use_qq_password),
                context.getString(R.string.setup_account_use_old_password),
                callback
        );
        fillDialog(dialog, ErrorType.QQ_WEB_WRONG_PWD.describe(context), currentEmail);
        dialog.setIcon(R.drawable.qq_oauth_success_icon);
        dialog.setMessageColor(ContextCompat.getColor(context, R.color.oauth_text_color_gray));
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }

    public static void showOauthNeededDialog(Context context,
                                              String message,
                                              String currentEmail,
                                              DialogBase.DialogCallback callback){
        HelpDialog dialog = HelpDialog.newInstance(context,
                ErrorType.OAUTH_NEEDED.getMessage(context),
                message,
                true,
                false,
                callback
                );
        // A caller message is used as the from-page label as it is; only a null message falls back
        // to the OAUTH_NEEDED label.
        fillDialog(dialog, message == null ? ErrorType.OAUTH_NEEDED.describe(context) : message.toString(), currentEmail);
        dialog.setCancelableByUser(false);
        dialog.showDialog();
    }
    
    /**
     * Needs a non-null result. No throwable, or one that is not a LoginFailureException, gives
     * setup_account_config_error; a login failure gives the specific-login message, else wrong
     * password, else the auth-fail message, checked in that order.
     */
    public static int resolveFailureStringId(FinishResult r){
        int messageId;
        if (r.getThrowable() == null) {
            messageId = R.string.setup_account_config_error;
        } else {
            Throwable t = r.getThrowable();
            if (t instanceof LoginFailureException) {
                LoginFailureException e = (LoginFailureException)t;
                if (e.isSpecificError()) {
                    messageId = R.string.setup_account_specific_login_fail;
                } else if(e.isInvalidUserPassword()) {
                    messageId = R.string.setup_account_wrong_password;
                } else {
                    messageId = R.string.setup_account_auth_fail_message;
                }
            } else {
                messageId = R.string.setup_account_config_error;
            }
        }
        return messageId;
    }
}
