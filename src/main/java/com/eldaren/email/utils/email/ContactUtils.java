/*
 * Turns messages, addresses and contacts into display names. It prefers the system contacts cache,
 * then the name carried by the address or stored in the app's contacts, then the raw address. It
 * also offers the contacts-permission consent dialog. Once the cache is loaded, it copies
 * refreshed system names into the app's contacts.
 */
package com.eldaren.email.utils.email;

import android.app.Activity;
import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.model.ContactApiUtils;

import java.util.Map;

public final class ContactUtils {
    /**
     * One cache serves every static method; it is loaded by the first call to
     * getSystemContactNames.
     */
    private static final ContactUtils$SystemContacts systemContacts = new ContactUtils$SystemContacts();
    private static Map<String, String> getSystemContactNames() {
        return systemContacts.getContactNames();
    }

    private ContactUtils() {
        // utility class can't be instantiated
    }

    public static String getMessageDisplayName(IMessage message) {
        if (message == null) {
            return "";
        }

        // Local messages show their reply-to addresses with the "send to" text; other messages
        // show the first address from getRecipients. With three reply-to addresses, the text gets
        // the first name and the number 2.
        if (message.isLocal()) {
            IAddress[] replyTos = message.getReplyTo();
            // With no reply-to entries, the "send to" text is filled with an empty name.
            if (replyTos.length == 0) {
                return UIEnvironmentUtils.getContext().getResources()
                        .getString(R.string.message_display_sendto_text, "");
            } else {
                String firstContactName = ContactUtils.getAddressDisplayName(replyTos[0]);
                if (replyTos.length == 1) {
                    return UIEnvironmentUtils.getContext().getResources()
                            .getString(R.string.message_display_sendto_text, firstContactName);
                }
                return UIEnvironmentUtils.getContext().getResources()
                        .getString(R.string.message_display_sendto_two_more_text, firstContactName,
                                replyTos.length - 1);
            }
        } else {
            return getFromDisplayName(message);
        }
    }

    public static String getFromDisplayName(IMessage message) {
        if (message == null) {
            return "";
        }

        IAddress[] from = message.getRecipients();
        if (from.length > 0) {
            return ContactUtils.getAddressDisplayName(from[0]);
        } else {
            return UIEnvironmentUtils.getContext().getString(R.string.empty_contact_info);
        }
    }

    public static String getAddressDisplayName(IAddress address) {
        if (address == null || TextUtils.isEmpty(address.getAddress())) {
            LogUtils.e("#getDisplayName", "Address is empty.");
            return "";
        }
        String displayName = address.getAddress();
        // The key is the exact address string, so an address that differs in letter case from the
        // provider's finds no system name.
        displayName = getSystemContactNames().get(displayName);

        if (TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(address.getPersonal())) {
                return address.getPersonal();
            } else {
                // Reached only when neither the system cache nor the address's personal part gives
                // a name. A missing app contact, or one with an empty name, falls through to the
                // bare address.
                try {
                    IContact contact =
                            ContactApiUtils.findContact(address.getAddress());
                    if (!TextUtils.isEmpty(contact.getName())) {
                        return contact.getName();
                    }
                } catch (EntityNotFoundException e) {
                    // just ignore it
                }
                return address.getAddress();
            }
        }

        return displayName;

    }

    public static String getContactDisplayName(IContact contact) {
        if (contact == null) {
            return "";
        }

        String address = contact.getAddress();
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        // Takes the system contact name first, then the contact's own name, then its address,
        // skipping blank values.
        return firstValidEmail(getSystemContactNames().get(address),
                contact.getName(), contact.getAddress());
    }

    public static void promptContactPermission(Activity activity, Runnable onGranted) {
        // Once the dialog has been confirmed or cancelled, this flag is set and the dialog is not
        // offered again. Nothing is shown either when read and write permissions are both granted.
        if (Preferences.getInstance().isSystemContactsPermissionRequested()) {
            return;
        }
        if (SystemPermissionUtils.isReadContactsGranted(activity)
                && SystemPermissionUtils.isWriteContactsGranted(activity)) {
            return;
        }
        InformationDialog
                .showWithTexts(activity, null,
                        new ContactUtils$1(activity, onGranted), activity
                                .getString(R.string.contact_consent_permit_notice),
                        activity.getString(R.string.contact_consent_title),
                        activity.getString(R.string.contact_consent_allow))
                .show();
    }

    public static void refreshSystemContacts() {
        // Waits until a name lookup has loaded the cache, so this call never performs the first
        // load.
        if (!systemContacts.isLoaded()) {
            return;
        }
        systemContacts.refreshContacts();
        for (String address : getSystemContactNames().keySet()) {
            String name = getSystemContactNames().get(address);
            IContact contact;
            // Each system address is matched to an app contact, and one is created and registered
            // when none exists. A differing name is then copied in, followed by clearCache.
            try {
                contact = ContactApiUtils.findContact(address);
            } catch (EntityNotFoundException e) {
                contact = ModelFactory.getInstance().createContactByEmail(address);
                UnitedAccount.getInstance().addContact(contact);
            }

            if (!TextUtils.equals(name, contact
                    .getName())) {
                contact.setName(name);
                contact.clearCache();
            }
        }
    }

    /**
     * Returns the first argument that ContactApiUtils.isNotBlank accepts, or an empty string when
     * none does.
     */
    private static String firstValidEmail(String... emails) {
        for (String email : emails) {
            if (ContactApiUtils.isNotBlank(email)) {
                return email;
            }
        }
        return "";
    }
}
