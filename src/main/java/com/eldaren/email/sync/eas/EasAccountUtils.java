/*
 * Wraps resolve-recipients and certificate-validation calls on an EAS client for account
 * bookkeeping. updateAccountInfo resolves the account's own address, picks one recipient from the
 * response, and copies that recipient's address, display name and picture onto the account.
 * getCertificates and isCertChainValid are separate lookups that need no call order. Each one
 * turns any Exception into an empty list or false, so its callers get a plain value back.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.convert.contact.ContactPictures;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.cert.ValidateCertRequest;
import com.eldaren.email.eas.httpstatus.HttpStatusException;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.resolverecipients.ResolveRecipientsCommand;
import com.eldaren.email.resolverecipients.ResolveRecipientsResponse;
import com.eldaren.email.send.Session;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class EasAccountUtils {

    /**
     * Does nothing unless the account supports resolve recipients. When isOnd is true, the lookup
     * uses the account's email address and takes the first recipient. Otherwise it uses the
     * host-auth username. With more than one result, it takes the recipient whose address equals
     * the account's, and userInfo stays null if none matches.
     */
    public static void updateAccountInfo(Account2 account, Session easClient, boolean isOnd)
            throws EasStatusException, HttpStatusException, ProtocolException2 {
        if (account.supportsResolveRecipients()) {
            String email = isOnd ? account.getEmailAddress() : account.getHostAuth().getUsername();
            // The cast requires the session to be an EasClient; any other Session implementation
            // throws ClassCastException here.
            ResolveRecipientsResponse response = ((EasClient) easClient).resolveRecipients(new ResolveRecipientsCommand.Options(email));
            ResolveRecipientsResponse.Recipient userInfo = null;
            if (isOnd) {
                userInfo = response.getFirstRecipient();
            } else if (response.getRecipients().size() > 1) {
                // Pick the recipient whose address matches the account
                for (ResolveRecipientsResponse.Recipient user : response.getRecipients()) {
                    if (TextUtils2.contentEquals(user.getEmailAddress(), account.getEmailAddress())) {
                        userInfo = user;
                        break;
                    }
                }
            } else {
                userInfo = response.getFirstRecipient();
            }

            if (userInfo != null) {
                // An empty address or display name from the server leaves the account's existing
                // value in place.
                String name = userInfo.getEmailAddress();
                if (!TextUtils2.isEmpty(name)) {
                    account.setEmailAddress(name);
                }

                String replyName = userInfo.getDisplayName();
                if (!TextUtils2.isEmpty(replyName)) {
                    account.setDisplayName(replyName);
                }

                ResolveRecipientsResponse.Picture picture = userInfo.getPicture();
                if (picture != null && picture.getData() != null && picture.isSuccess()) {
                    // This runs after the address update above, so the picture is stored under the
                    // resolved address rather than the one the method started with.
                    ContactPictures.store(ContactPictures.find(account.getEmailAddress()), picture.getData());
                }
            }
        }
    }


    /**
     * Returns the certificates of the first recipient for the given address. A null first
     * recipient, or any Exception from the lookup, yields the immutable empty list from
     * Collections.emptyList.
     */
    public static List<X509Certificate> getCertificates(EasClient client, String email) {
        try {
            ResolveRecipientsResponse response = client.resolveRecipients(new ResolveRecipientsCommand.Options(email));
            ResolveRecipientsResponse.Recipient info = response.getFirstRecipient();
            if (info != null) {
                return info.getCertificates();
            }
        } catch (Exception e) {
        }
        return Collections.emptyList();
    }

    public static boolean isCertChainValid(EasClient client, Account2.EasAccount account, X509Certificate... certs) {
        // Starting at false means an Exception from validateCert reports the chain as invalid. The
        // account is used only for the debug log message.
        boolean isValid = false;
        try {
            isValid = client.validateCert(new ValidateCertRequest.CertificateChain(certs));
        } catch (Exception e) {
            if (Logger2.DEBUG) {
                Logger2.debug("EasLightCommand", e, "isCertChainValid encounter Exception account:%s", account.getEmailAddress());
            }
        }
        return isValid;
    }

}
