/*
 * Static helpers that send single EAS commands outside any job. They resolve recipients to update
 * the account's address, name and avatar, look up a recipient's certificates, and validate a
 * certificate chain. The last two catch any exception and fall back to an empty list or false, so
 * callers cannot tell a failure from a negative answer.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientCommand;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientResult;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientResult.Picture;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientResult.RecipientInfo;
import com.eldaren.email.exchange.eas.validatecert.ValidateCertCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.protocol.ProtocolClient;
import com.eldaren.email.utils.image.ImageUtils;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class EasLightCommand {
    private final static String TAG = EasLightCommand.class.getSimpleName();

    public static void updateAccountFromRecipient(final Account account, final
            ProtocolClient client, boolean isFirstAccount) {
        // An invalid account is left unchanged, and no request is sent.
        if (!account.isValid()) {
            return;
        }

        // The first account is looked up by getSyncState, and any other by getUserAddress.
        String queryString = isFirstAccount ? account.getSyncState() : account.getUserAddress();
        ResolveRecipientResult recipientList = ((JadeEasClient)client).resolveRecipient(
                new ResolveRecipientCommand.ResolveRecipientParams(queryString));
        RecipientInfo recipientInfo;
        if (isFirstAccount) {
            recipientInfo = recipientList.getFirstRecipient();
        } else if (recipientList.getRecipients().size() > 1) {
            recipientInfo = null;
            for (RecipientInfo recipient : recipientList.getRecipients()) {
                if (TextUtils.equals(recipient.getEmailAddress(), account.getSyncState())) {
                    recipientInfo = recipient;
                    break;
                }
            }
        } else {
            // A single result is taken through getFirstRecipient, as in the first-account case.
            recipientInfo = recipientList.getFirstRecipient();
        }
        if (recipientInfo != null) {
            String email = recipientInfo.getEmailAddress();
            // Empty values never overwrite the account's current data.
            if (!TextUtils.isEmpty(email)) {
                account.setEmailAddress(email);
            }

            String displayName = recipientInfo.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                // The display name is stored through setIncomingServer.
                account.setIncomingServer(displayName);
            }

            Picture picture = recipientInfo.getPicture();
            if (picture != null && picture.getData() != null) {
                // The image is saved only when data is present and the picture reports itself
                // valid, at an avatar path keyed by getSyncState.
                if (picture.isValid()) {
                    ImageUtils.saveImage(ImageUtils.getAvatarPath(account.getSyncState()),
                            picture.getData());
                }
            }
        }
    }

    public static List<X509Certificate> fetchRecipientCerts(JadeEasClient client, String recipient) {
        try {
            ResolveRecipientResult result =
                    client.resolveRecipient(new ResolveRecipientCommand.ResolveRecipientParams(recipient));
            ResolveRecipientResult.RecipientInfo recipientInfo = result.getFirstRecipient();
            if (recipientInfo != null) {
                return recipientInfo.getCertificates();
            }
        } catch (Exception ignore) {
        }
        // Reached both when no recipient resolves and when resolution throws; either way the
        // caller gets an empty list.
        return Collections.emptyList();
    }

    public static boolean isCertChainValid(JadeEasClient client, Account.EasAccount easAccount, X509Certificate... certs) {
        boolean result = false;
        try {
            result = client.validateCert(
                    new ValidateCertCommand.ValidateCertParams(certs));
        } catch (Exception e) {
            // The exception is logged only when LogUtils.D is set, and the result stays false.
            if (LogUtils.D) {
                LogUtils.logException(TAG, e, "isCertChainValid encounter Exception account:%s",
                        easAccount.getSyncState());
            }
        }
        return result;
    }
}
