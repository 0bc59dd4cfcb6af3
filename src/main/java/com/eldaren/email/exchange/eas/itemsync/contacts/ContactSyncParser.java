/*
 * Reads a contacts sync response from an input stream into a ContactSyncResult. parseContacts runs
 * the inherited collection parse, stores the returned sync state in the result and closes the
 * parser even if parsing throws. parseBody walks element 22 and hands each add (7), change (8) and
 * delete (9) element to its handler. Add and change both go through parseContact, which collects
 * one contact's fields into locals and then assembles an EasContact. Every handler appends to the
 * same result object, which parseContacts returns.
 */
package com.eldaren.email.exchange.eas.itemsync.contacts;

import android.util.Base64;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.text.TextUtils;
import com.eldaren.email.api.model.contact.EasContact;
import com.eldaren.email.api.model.contact.EasContact$Address;
import com.eldaren.email.api.model.contact.EasContact$Address$AddressType;
import com.eldaren.email.api.model.contact.EasContact$EasBusiness;
import com.eldaren.email.api.model.contact.EasContact$EasPersonal;
import com.eldaren.email.api.model.contact.EasContact$Email;
import com.eldaren.email.api.model.contact.EasContact$Phone$PhoneType;
import com.eldaren.email.api.model.contact.EasContact$Relation$RelationType;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.CollectionSyncState;
import com.eldaren.email.exchange.eas.itemsync.SyncParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactSyncParser extends SyncParser {
    /**
     * Shared by every handler and returned by parseContacts; one parser instance fills one result.
     */
    private final ContactSyncResult result = new ContactSyncResult();

    public ContactSyncParser(InputStream in) {
        super(in);
    }

    public ContactSyncResult parseContacts()
            throws BadSyncKeyException, EasStaleFolderListException, IOException {
        // The finally block closes the parser even when a sync-key, folder-list or IO exception
        // escapes.
        try {
            CollectionSyncState collectionSyncState = super.parseCollection();
            result.setSyncState(collectionSyncState);
        } finally {
            close();
        }

        return result;
    }

    // Numbers are EAS WBXML tags; nextTag returns 3 at the end of the enclosing element
    @Override
    protected void parseBody() {
        // Children of element 22 that are not 7, 8 or 9 are skipped whole, so their content is not
        // read as items.
        while (nextTag(22) != 3) {
            if (tag == 7) {
                parseAdd();
            } else if (tag == 9) {
                parseDelete();
            } else if (tag == 8) {
                parseChange();
            } else {
                skipTag();
            }
        }
    }

    /**
     * Parse a server change
     */
    public void parseChange() {
        // parseContact sees the server id only if element 13 comes before element 29; otherwise
        // the contact is built with a null id.
        String serverIdValue = null;
        while (nextTag(8) != 3) {
            switch (tag) {
            case 13:
                serverIdValue = getValue();
                break;
            case 29:
                parseContact(serverIdValue, true);
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * Parse a server deletion
     */
    public void parseDelete() {
        // Every element 13 inside one delete element records its value, so several ids in one
        // delete are all kept.
        while (nextTag(9) != 3) {
            switch (tag) {
            case 13:
                String serverIdValue = getValue();
                result.addDeletedId(serverIdValue);
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * Parse a server addition
     */
    private void parseAdd() {
        // Follows the same ordering rule as parseChange, but the contact is reported as added.
        String serverId = null;
        while (nextTag(7) != 3) {
            switch (tag) {
            case 13:
                serverId = getValue();
                break;
            case 29:
                parseContact(serverId, false);
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * Parse the application data of one contact
     */
    public void parseContact(String serverId, boolean changed) {

        // Scalar fields are kept in locals and applied after the loop, so a repeated tag keeps its
        // last value; phones and relations go straight to the contact and accumulate instead.
        String prefix = null;
        String firstName = null;
        String lastName = null;
        String suffix = null;
        String middleName = null;

        // fileAs and nickName start empty rather than null, so the display-name fallback and the
        // organization check see empty text when the tags are absent.
        String fileAs = "";
        String homePostalAddress = null;
        String nickName = "";
        String birthday = null;
        String officeLocation = null;
        String weddingAnniversary = null;
        String yomiCompanyName = null;

        // All three addresses are always created, but each is added to the contact only if it
        // received data.
        EasContact$Address homeAddress = new EasContact$Address(EasContact$Address$AddressType.HOME);
        EasContact$Address workAddress = new EasContact$Address(EasContact$Address$AddressType.WORK);
        EasContact$Address otherAddress = new EasContact$Address(EasContact$Address$AddressType.OTHER);

        EasContact$EasBusiness business = new EasContact$EasBusiness();
        EasContact$EasPersonal personal = new EasContact$EasPersonal();

        ArrayList<String> categories = new ArrayList<>();
        ArrayList<EasContact$Email> emailAddresses = new ArrayList<>();
        ArrayList<String> emailList = new ArrayList<>();

        EasContact contact = new EasContact(serverId);

        while (nextTag(29) != 3) {
            switch (tag) {
            // Handle the ones that we're using; ignore others
            case 69:
                personal.anniversary = getValue();
                break;
            case 70:
                contact.addRelation(EasContact$Relation$RelationType.ASSISTANT, getValue());
                break;
            case 71:
                contact.addPhone(EasContact$Phone$PhoneType.ASSISTANT, getValue());
                break;
            case 72:
                contact.setBirthday(getValue());
                break;
            // Both 73 and 1098 set the body, so whichever appears later wins.
            case 73:
                contact.setBody(getValue());
                break;
            case 76:
            case 83:
                contact.addPhone(EasContact$Phone$PhoneType.WORK, getValue());
                break;

                // Work address
            case 77:
                workAddress.city = getValue();
                break;
            case 78:
                workAddress.country = getValue();
                break;
            case 79:
                workAddress.postalCode = getValue();
                break;
            case 80:
                workAddress.state = getValue();
                break;
            case 81:
                workAddress.street = getValue();
                break;

            case 82:
                contact.addPhone(EasContact$Phone$PhoneType.FAX_WORK, getValue());
                break;
            case 84:
                contact.addPhone(EasContact$Phone$PhoneType.CAR, getValue());
                break;
            // Tag 85 sets moreAvailable on the shared result and reads its children through
            // parseExtraFields.
            case 85:
                result.setMoreAvailable(true);
                parseExtraFields(contact);
                break;
            case 87:
                parseCategories(categories);
                break;
            case 89:
                fileAs = getValue();
                break;
            case 90:
                homePostalAddress = getValue();
                break;

            case 91:
            case 92:
            case 93:
                // Each value is tokenized as an RFC 822 address list, and only the first token's
                // address and name are kept. Text that yields no tokens still adds an entry, with
                // an empty address and name.
                Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(getValue());
                String email;
                String name;
                if (tokens.length == 0) {
                    email = name = "";
                } else {
                    email = tokens[0].getAddress();
                    name = tokens[0].getName();
                }
                emailAddresses.add(new EasContact$Email(email, name));
                break;

            case 95:
                firstName = getValue();
                break;
            case 96:
            case 103:
                contact.addPhone(EasContact$Phone$PhoneType.HOME, getValue());
                break;

                // Personal address
            case 97:
                homeAddress.city = getValue();
                break;
            case 98:
                homeAddress.country = getValue();
                break;
            case 99:
                homeAddress.postalCode = getValue();
                break;
            case 100:
                homeAddress.state = getValue();
                break;
            case 101:
                homeAddress.street = getValue();
                break;

            case 102:
                contact.addPhone(EasContact$Phone$PhoneType.FAX_HOME, getValue());
                break;
            case 104:
                nickName = getValue();
                break;
            case 105:
                lastName = getValue();
                break;
            case 106:
                suffix = getValue();
                break;
            case 107:
                contact.addPhone(EasContact$Phone$PhoneType.MOBILE, getValue());
                break;
            case 108:
                birthday = getValue();
                break;

                // Other address
            case 109:
                otherAddress.city = getValue();
                break;
            case 110:
                otherAddress.country = getValue();
                break;
            case 111:
                otherAddress.postalCode = getValue();
                break;
            case 112:
                otherAddress.state = getValue();
                break;
            case 113:
                otherAddress.street = getValue();
                break;

            case 114:
                contact.addPhone(EasContact$Phone$PhoneType.PAGER, getValue());
                break;
            case 115:
                contact.addPhone(EasContact$Phone$PhoneType.RADIO, getValue());
                break;
            case 116:
                contact.addRelation(EasContact$Relation$RelationType.SPOUSE, getValue());
                break;
            case 117:
                middleName = getValue();
                break;
            case 118:
                prefix = getValue();
                break;
            case 119:
                contact.setWebPage(getValue());
                break;
            case 120:
                yomiCompanyName = getValue();
                break;
            case 121:
                officeLocation = getValue();
                break;
            case 122:
                weddingAnniversary = getValue();
                break;
            case 124:
                // Flag 0 is Base64 default decoding; the decoded bytes become the picture.
                contact.setPicture(Base64.decode(getValue(), 0));
                break;
            case 773:
                business.customerId = getValue();
                break;
            case 774:
                business.governmentId = getValue();
                break;
            case 775:
            case 776:
            case 777:
                // Values of tags 775 to 777 are kept as plain strings and set as IM addresses.
                emailList.add(getValue());
                break;
            case 778:
                contact.addRelation(EasContact$Relation$RelationType.MANAGER, getValue());
                break;
            case 779:
                contact.addPhone(EasContact$Phone$PhoneType.COMPANY_MAIN, getValue());
                break;
            case 780:
                business.accountName = getValue();
                break;
            case 781:
                contact.setNickName(getValue());
                break;
            case 782:
                contact.addPhone(EasContact$Phone$PhoneType.MMS, getValue());
                break;
            case 1098:
                contact.setBody(parseTextValue());
                break;
            default:
                skipTag();
                break;
            }
        }

        // First and last names are joined with a space when both exist; otherwise whichever one
        // exists is used, else fileAs. For example, first name Ann with no last name gives Ann,
        // and neither name gives fileAs, which is empty if tag 89 was absent.
        String displayName = firstName;
        if (firstName == null && lastName == null) {
            displayName = fileAs;
        } else if (firstName == null) {
            displayName = lastName;
        } else if (lastName != null) {
            displayName = firstName + " " + lastName;
        }
        contact.setNames(prefix, firstName, lastName, suffix, middleName, displayName, officeLocation,
                weddingAnniversary);
        contact.setBusiness(business);
        contact.setPersonal(personal);
        contact.setEmails(emailAddresses);
        contact.setImAddresses(emailList);
        // Categories from tag 87 are set as children only when at least one was read.
        if (!categories.isEmpty()) {
            contact.setChildren(categories);
        }

        if (workAddress.hasData()) {
            contact.addAddress(workAddress);
        }
        if (homeAddress.hasData()) {
            contact.addAddress(homeAddress);
        }
        if (otherAddress.hasData()) {
            contact.addAddress(otherAddress);
        }

        // Organization data is set when fileAs or nickName is non-empty; TextUtils.isEmpty treats
        // null and empty alike.
        if (!TextUtils.isEmpty(fileAs) || !TextUtils.isEmpty(nickName)) {
            contact.setOrganization(fileAs, nickName, homePostalAddress, yomiCompanyName, birthday);
        }

        // The caller's changed flag decides which result list receives the contact.
        if (changed) {
            result.addChangedContact(contact);
        } else {
            result.addAddedContact(contact);
        }
    }

    /**
     * Each tag 86 value is added as a category directly on the contact; other children are
     * skipped.
     */
    private void parseExtraFields(EasContact contact) {
        while (nextTag(85) != 3) {
            switch (tag) {
            case 86:
                contact.addCategory(getValue());
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * Returns the 1099 value inside element 1098, the last one if it repeats, or null if none.
     */
    private String parseTextValue() {
        String value = null;
        while (nextTag(1098) != 3) {
            switch (tag) {
            case 1099:
                value = getValue();
                break;
            default:
                skipTag();
                break;
            }
        }
        return value;
    }

    /**
     * Collects tag 88 values into the caller's list; because of the size check, a ninth or later
     * value is dropped.
     */
    private void parseCategories(ArrayList<String> categoryList) {
        while (nextTag(87) != 3) {
            switch (tag) {
            case 88:
                // Limit us to 8 categories
                if (categoryList.size() < 8) {
                    categoryList.add(getValue());
                }
                break;
            default:
                skipTag();
                break;
            }
        }
    }
}
