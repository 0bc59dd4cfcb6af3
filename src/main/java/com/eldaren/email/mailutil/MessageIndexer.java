/*
 * Writes contact records into MailStore from two kinds of contact entries and from message address
 * headers. For each valid email of an entry, within its own UnitOfWork, it finds the Contact by
 * address or creates and adds one. It then copies the entry's name, label and other values onto
 * it. indexMessage records every address with the message id and a role: 3 for recipients of sent
 * or outbox mail, 1 for the sender and 2 for to and cc otherwise. Also lists the messages that
 * support a given contact.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.model.Contact;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.contact.gdata.ContactEntry2;

import java.util.ArrayList;
import java.util.List;

public class MessageIndexer {

    /**
     * Throws EntityException when no contact has this address; every caller reacts by creating and
     * adding one.
     */
    public static Contact getMessageModel(String address) throws EntityException {
        MailStore store = MailStore.getInstance();
        return (Contact) store.findContactByEmail(address);
    }

    /**
     * Invalid addresses are skipped. Each valid one gets its own begin and commit, and all receive
     * the same name, title and phone list, differing only in label.
     */
    public static void indexContact(ContactEntry entry) {
        if (entry == null) return;
        for (int i = 0; i < entry.emails.size(); i++) {
            ContactEntry.Email2 email = entry.emails.get(i);
            if (EmailAddress.isValid(email.address)) {
                UnitOfWork.begin();
                try {
                    Contact contact = null;
                    try {
                        contact = getMessageModel(email.address);
                    }
                    catch (EntityException e) {
                        contact = Contact.createFromEmail(email.address);
                        MailStore.getInstance().addContact(contact);
                    }
                    String contactName = buildSenderFromParts(entry);
                    String lastMessageId = entry.updated;
                    String messageInfo = getTitle(entry);
                    String receivers = joinAddresses(entry);
                    // A blank built name falls back to the email's label, which covers the " "
                    // produced when both name parts are empty.
                    contact.setDisplayName(fallbackIfBlank(contactName, email.label));
                    contact.setName2(email.label);
                    contact.setName(contactName);
                    contact.setNickName(lastMessageId);
                    contact.setCompany(messageInfo);
                    contact.setType(128L);
                    contact.setPhoneNumber(receivers);
                }
                finally {
                    // The commit runs even when a step throws, and the exception still propagates
                    // afterwards.
                    UnitOfWork.current().commit();
                }
            }
        }
    }

    /**
     * Same flow as the ContactEntry overload, with the name from buildSenderName, the short name,
     * the joined locations and the joined phone numbers.
     */
    public static void indexContact(ContactEntry2 entry) {
        if (entry == null) return;
        for (int i = 0; i < entry.getEmails().size(); i++) {
            ContactEntry2.Email2 email = (ContactEntry2.Email2) entry.getEmails().get(i);
            if (EmailAddress.isValid(email.getAddress())) {
                UnitOfWork.begin();
                try {
                    Contact contact = null;
                    try {
                        contact = getMessageModel(email.getAddress());
                    }
                    catch (EntityException e) {
                        contact = Contact.createFromEmail(email.getAddress());
                        MailStore.getInstance().addContact(contact);
                    }
                    String contactName = buildSenderName(entry);
                    String lastMessageId = entry.getShortName();
                    String messageInfo = joinRecipients(entry);
                    String receivers = joinLabels(entry);
                    contact.setDisplayName(fallbackIfBlank(contactName, email.getLabel()));
                    contact.setName2(email.getLabel());
                    contact.setName(contactName);
                    contact.setNickName(lastMessageId);
                    contact.setCompany(messageInfo);
                    contact.setType(128L);
                    contact.setPhoneNumber(receivers);
                }
                finally {
                    UnitOfWork.current().commit();
                }
            }
        }
    }

    /**
     * Outside the CJK case the result is givenName, a space, then namePrefix, so "Ana" and "Lee"
     * give "Ana Lee". Both blank give " ", which counts as blank for fallbackIfBlank.
     */
    private static String buildSenderFromParts(ContactEntry entry) {

        if (entry == null) return "";

        String givenName;
        String lastName;

        // CJK names are joined family name first, without a space. The last name sits in
        // namePrefix (ContactParser's order; familyName holds the Title).
        if (AddressUtils.containsCjk(entry.structuredName.namePrefix)
                        || AddressUtils.containsCjk(entry.structuredName.givenName)) {
            givenName = fallbackIfBlank(entry.structuredName.namePrefix, "");
            lastName = fallbackIfBlank(entry.structuredName.givenName, "");
            return givenName + lastName;
        }

        givenName = fallbackIfBlank(entry.structuredName.givenName, "");
        lastName = fallbackIfBlank(entry.structuredName.namePrefix, "");
        return givenName + " " + lastName;
    }

    /**
     * A present full-name value is returned as is. Otherwise the local givenName holds the
     * family-name value and lastName the given-name value. CJK joins family then given with no
     * space; other names join given, a space, then family.
     */
    private static String buildSenderName(ContactEntry2 entry) {
        if (entry == null) return "";
        if (entry.getName() == null) return "";
        String senderPart = null;
        if (entry.getName().getFullName() == null || entry.getName().getFullName().getValue() == null) {
            String givenName = null;
            String lastName = null;
            if (entry.getName().getFamilyName() != null) {
                givenName = entry.getName().getFamilyName().getValue();
            }
            if (entry.getName().getGivenName() != null) {
                lastName = entry.getName().getGivenName().getValue();
            }

            if (AddressUtils.containsCjk(givenName) || AddressUtils.containsCjk(lastName)) {
                senderPart = fallbackIfBlank(givenName, "")
                                        + fallbackIfBlank(lastName, "");
            }
            else {
                senderPart = fallbackIfBlank(lastName, "") + " "
                                        + fallbackIfBlank(givenName, "");
            }
        }
        else {
            senderPart = entry.getName().getFullName().getValue();
        }

        return senderPart;
    }

    /**
     * Prefers the organization title and falls back to its name when the title is null; the result
     * is empty when there is no organization.
     */
    private static String getTitle(ContactEntry entry) {
        if (entry == null) return "";
        String title = "";
        if (entry.organization != null) {
            title = entry.organization.title == null ? entry.organization.name
                            : entry.organization.title;
        }
        return title;
    }

    /**
     * Each location with a where part adds its value and ";", so two locations give "A;B;".
     * Locations without a where part are skipped.
     */
    private static String joinRecipients(ContactEntry2 entry) {
        if (entry == null) return "";
        StringBuilder buffer = new StringBuilder();
        for (ContactEntry2.Location2 address : entry.getLocations()) {
            if (address.getWhere() != null) {
                buffer.append(address.getWhere().getValue());
                buffer.append(";");
            }
        }
        return buffer.toString();
    }

    /**
     * Home, then work, then other phone numbers, each followed by ';'; the result is empty when
     * all three lists are empty.
     */
    private static String joinAddresses(ContactEntry entry) {
        if (entry == null) return "";
        StringBuilder buffer = new StringBuilder();
        for (ContactEntry.Phone address : entry.homePhones) {
            buffer.append(address.number);
            buffer.append(';');
        }
        for (ContactEntry.Phone address : entry.workPhones) {
            buffer.append(address.number);
            buffer.append(';');
        }
        for (ContactEntry.Phone address : entry.otherPhones) {
            buffer.append(address.number);
            buffer.append(';');
        }
        return buffer.toString();
    }

    /**
     * Each phone number followed by ';', so two numbers give "1;2;".
     */
    private static String joinLabels(ContactEntry2 entry) {
        if (entry == null) return "";
        StringBuilder buffer = new StringBuilder();
        for (ContactEntry2.PhoneNumber label : entry.getPhoneNumbers()) {
            buffer.append(label.getPhoneNumber());
            buffer.append(';');
        }
        return buffer.toString();
    }

    private static String fallbackIfBlank(String value, String defaultValue) {
        return hasTextValue(value) ? value : defaultValue;
    }

    /**
     * Whitespace-only text counts as blank.
     */
    private static boolean hasTextValue(String value) {
        return !TextUtils2.isEmpty(value)
                        && !TextUtils2.isEmpty(value.trim());
    }

    /**
     * Returns false only for null or empty input. Every parsed address finds or creates a contact
     * and records the message id, role and personal name on it. The work runs inside the caller's
     * UnitOfWork.
     */
    private static boolean indexAddresses(String addresses, long messageId, int receiverType) {
        if (addresses == null || addresses.length() == 0) return false;

        for (EmailAddress address : EmailAddress.parseAddresses(addresses)) {
            Contact model = null;
            try {
                model = getMessageModel(address.getAddress());
            }
            catch (EntityException e) {
                model = Contact.createFromNameAndEmail(address.getAddress(), address.getPersonal());
                MailStore.getInstance().addContact(model);
            }
            model.updateTimestamp(messageId, receiverType, address.getPersonal());
        }
        return true;
    }

    public static void indexMessage(MailMessage email) {
        // Messages not yet on the server, and those without a mailbox, are skipped.
        if (email == null || email.getMailbox() == null || email.isNewMessage()) return;

        UnitOfWork.begin();
        try {
            // Sent or outbox mail indexes to, cc and bcc as role 3; the from address is not
            // indexed.
            if (email.getMailbox().isSent() || email.getMailbox().isOutbox()) {
                List<String> addressList = new ArrayList<String>();
                addressList.add(email.getTo());
                addressList.add(email.getCc());
                addressList.add(email.getBcc());
                for (String addresses : addressList) {
                    if (addresses != null)
                        indexAddresses(addresses, email.getId(), 3);
                }
            }
            else {
                // Other mail indexes the sender as 1 and to and cc as 2; bcc is not indexed here.
                indexAddresses(email.getFrom(), email.getId(), 1);
                indexAddresses(email.getTo(), email.getId(), 2);
                indexAddresses(email.getCc(), email.getId(), 2);
            }
        }
        finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * Null gives an empty list. Every supporting message is cast to MailMessage, so a message of
     * another type would throw ClassCastException.
     */
    public static List<MailMessage> getMessagesForLabel(Contact label) {
        List<MailMessage> messages = new ArrayList<MailMessage>();
        if (label == null) return messages;
        for (Folder tag : MailStore.getInstance().getAccounts()) {
            for (MessageItem message : tag.getMessageList()) {
                if (message.supports(label)) messages.add((MailMessage) message);
            }
        }
        return messages;
    }
}
