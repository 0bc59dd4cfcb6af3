/*
 * Serializes one contact collection's pending local changes (added, modified and deleted contacts)
 * into the body of an upsync request. writeChanges visits the three lists in that order, and the
 * collectionStarted flag makes the first write open a single wrapping element that is closed once
 * at the end. Adds and modifications both go through writeContactFields, which emits each field as
 * a numbered tag. Fixed tag tables cap repeated fields: three emails, three IM ids, and two home
 * and two work phones. The protocol version decides how email addresses and the note are written.
 */
package com.eldaren.email.exchange.eas.itemsync.contacts;

import android.util.Base64;
import android.text.TextUtils;
import com.eldaren.email.api.model.contact.ContactLocalChange;
import com.eldaren.email.api.model.contact.EasContact;
import com.eldaren.email.api.model.contact.EasContact.Address;
import com.eldaren.email.api.model.contact.EasContact.EasBusiness;
import com.eldaren.email.api.model.contact.EasContact.EasChildren;
import com.eldaren.email.api.model.contact.EasContact.EasPersonal;
import com.eldaren.email.api.model.contact.EasContact.Email;
import com.eldaren.email.api.model.contact.EasContact.Name;
import com.eldaren.email.api.model.contact.EasContact.Organization;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand.SyncParams;
import com.eldaren.email.exchange.eas.itemsync.UpSyncCommand;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one change set and one SyncParams from construction, and collectionStarted tracks the
 * wrapping element during a single writeChanges call.
 */
public class ContactUpSyncCommand extends UpSyncCommand {
    private static final String TAG = ContactUpSyncCommand.class.getSimpleName();
    // Tag codes for street, city, state, postal code and country
    private static final int[] HOME_ADDRESS_IDS = { 101, 97, 100, 99, 98 };
    /**
     * Uses the same five-slot order as the home table, and writeAddressFields reads index 0 to 4,
     * so each address table must keep exactly five entries.
     */
    private static final int[] WORK_ADDRESS_IDS = { 81, 77, 80, 79, 78 };
    private static final int[] OTHER_ADDRESS_IDS = { 113, 109, 112, 111, 110 };
    /**
     * writeImAddresses fills these three slots in order and drops any further ids.
     */
    private static final int[] IM_ADDRESS_IDS = { 775, 776, 777 };
    /**
     * Indexed by the email's position in the contact's list, so emails at position 3 and later are
     * not written.
     */
    private static final int[] EMAIL_ADDRESS_IDS = { 91, 92, 93 };
    /**
     * The first work number goes to slot 0 and the second to slot 1, and writePhones ignores any
     * after that; the home table works the same way.
     */
    private static final int[] WORK_PHONE_IDS = { 83, 76 };
    private static final int[] HOME_PHONE_IDS = { 103, 96 };
    private ContactLocalChange localChange;
    private SyncParams syncParams;
    /**
     * True once the tag 22 wrapper has been opened in the current writeChanges call.
     */
    private boolean collectionStarted = false;

    public ContactUpSyncCommand(ValidateParams validateParams, SyncParams syncParams,
            ContactLocalChange localChange) {
        super(validateParams);
        this.localChange = localChange;
        this.syncParams = syncParams;
    }

    @Override
    protected Collection<SyncParams> getSyncParamsList() {
        Collection<SyncParams> list = new ArrayList<SyncParams>();
        list.add(syncParams);
        return list;
    }

    @Override
    protected boolean hasLocalChanges() {
        return localChange.hasChanges();
    }

    @Override
    protected String getDataClass() {
        return "Contacts";
    }

    @Override
    protected boolean writeChanges(Serializer serializer, SyncParams syncParams)
            throws IOException {
        // Returns false before any output, so no wrapper is opened and nothing is written for this
        // collection.
        if (syncParams.shouldSkipUpSync()) {
            return false;
        }
        // Reset so that a flag left over from an earlier call cannot suppress the opening element
        // for this call.
        collectionStarted = false;
        for (EasContact added : localChange.getAdded()) {
            writeAddedContact(serializer, added);
        }
        for (EasContact changed : localChange.getModified()) {
            writeChangedContact(serializer, changed);
        }
        for (EasContact deleted : localChange.getDeleted()) {
            writeDeletedContact(serializer, deleted);
        }
        // If nothing was written (empty lists, or only adds without a client id), no wrapper was
        // opened and none is closed, yet the method still returns true.
        if (collectionStarted) {
            serializer.end();
        }
        return true;
    }

    /**
     * Safe to call before every item; only the first call in a writeChanges pass emits the start
     * tag.
     */
    private void writeCollectionStart(Serializer serializer) throws IOException {
        if (!collectionStarted) {
            serializer.start(22);
            collectionStarted = true;
        }
    }

    private void writeAddedContact(Serializer serializer, EasContact added) throws IOException {
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "send local new events");
        }
        String clientId = added.getClientId();
        // The contact is logged and skipped before the wrapper is opened, so a batch made only of
        // such contacts writes nothing at all.
        if (clientId == null) {
            LogUtils.error(TAG, "clientId is null! This should be well prepared");
            return;
        }
        writeCollectionStart(serializer);
        // Tag 7 carries the client id in tag 12 and the field data in tag 29; the two end calls
        // close tag 29 first, then tag 7.
        serializer.start(7).data(12, clientId);
        serializer.start(29);
        writeContactFields(added, serializer);
        serializer.end().end();
    }

    private void writeDeletedContact(Serializer serializer, EasContact deleted) throws IOException {
        String serverId = deleted.getServerId();
        writeCollectionStart(serializer);
        // A deletion sends only the server id inside tag 9, with no field data.
        serializer.start(9).data(13, serverId).end();
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "Deleting contact with serverId: %s", serverId);
        }
    }

    private void writeChangedContact(Serializer serializer, EasContact changed) throws IOException {
        String serverId = changed.getServerId();
        writeCollectionStart(serializer);
        // Same layout as an add, except that the item is identified by its server id in tag 13
        // instead of a client id.
        serializer.start(8).data(13, serverId);
        serializer.start(29);
        writeContactFields(changed, serializer);
        serializer.end().end();
    }

    /**
     * Fields are emitted in this fixed sequence. The picture and note are written even when empty,
     * so every add or change sends those two elements.
     */
    private void writeContactFields(EasContact contact, Serializer serializer) throws IOException {
        writeOptionalText(serializer, contact.optionalText);

        writePersonalFields(serializer, contact.personal);
        writeBusinessFields(serializer, contact.business);
        writeAddresses(serializer, contact.addresses);
        writeOrganizationFields(serializer, contact.organization);
        writePhones(serializer, contact.phones);
        writeRelations(serializer, contact.relations);

        // writeNameFields returns null, so displayName is null here, and an email with no name of
        // its own falls back to its address.
        String displayName = writeNameFields(serializer, contact.name);
        writeOtherText(serializer, contact.otherText);
        writeBirthday(serializer, contact.birthday);
        writeImAddresses(serializer, contact.imAddresses);
        writeChildren(serializer, contact.children);
        writeNote(serializer, contact.note);
        writePicture(serializer, contact.picture);

        // index counts every email, including those with a null address, so a null address still
        // uses up its slot; with emails [null address, X], X is written to EMAIL_ADDRESS_IDS[1].
        int index = 0;
        for (Email email : contact.emails) {
            writeEmailAddress(serializer, email, index, displayName);
            index++;
        }
        writeCategories(serializer, contact.categories);
    }

    private void writeCategories(final Serializer serializer, final List<String> categories)
            throws IOException {
        // The tag 85 wrapper opens on the first list entry even if that entry is null, so a list
        // of only nulls yields an empty wrapper; an empty list writes nothing.
        boolean isFirst = true;
        for (String category : categories) {
            if (isFirst) {
                serializer.start(85);
                isFirst = false;
            }
            if (category != null) {
                serializer.data(86, category);
            }
        }
        if (!isFirst) {
            serializer.end();
        }
    }

    private void writeEmailAddress(Serializer serializer, Email email, int index, String displayName)
            throws IOException {
        String address = email.address;
        String name = email.name;

        // The name falls back in order to the email's own name, then displayName, then the address
        // itself.
        if (name == null) {
            name = displayName != null ? displayName : address;
        }
        double version = Eas.getProtocolVersionDouble(getProtocolVersion());
        if (address != null) {
            // From 12.0 on, the address is sent as the quoted name followed by the address in
            // angle brackets, so name N and address A become "N" <A>; earlier versions send the
            // bare address.
            if (version >= 12.0) {
                address = "\"" + name + "\" <" + address + ">";
            }
            // An index of 3 or more would overrun the table, so those emails are dropped.
            if (index < 3) {
                serializer.data(EMAIL_ADDRESS_IDS[index], address);
            }
        }
    }

    private void writeImAddresses(Serializer serializer, List<String> ids) throws IOException {
        // x advances only when an id is written, so nulls take no slot; for [null, a, b, c, d], a,
        // b and c fill slots 0 to 2 and d is dropped.
        int x = 0;
        for (String id : ids) {
            if (id == null) {
                continue;
            }
            if (x < 3) {
                serializer.data(IM_ADDRESS_IDS[x], id);
                x++;
            }
        }
    }

    private void writeAddressFields(Serializer serializer, Address address, int[] ids)
            throws IOException {
        // TextUtils.isEmpty is true for both null and "", so missing parts are skipped and an
        // address whose parts are all empty writes nothing.
        if (!TextUtils.isEmpty(address.street)) {
            serializer.data(ids[0], address.street);
        }
        if (!TextUtils.isEmpty(address.city)) {
            serializer.data(ids[1], address.city);
        }
        if (!TextUtils.isEmpty(address.state)) {
            serializer.data(ids[2], address.state);
        }
        if (!TextUtils.isEmpty(address.postalCode)) {
            serializer.data(ids[3], address.postalCode);
        }
        if (!TextUtils.isEmpty(address.country)) {
            serializer.data(ids[4], address.country);
        }
    }

    private void writeAddresses(Serializer serializer, List<Address> addresses) throws IOException {
        // Types other than HOME, WORK and OTHER are ignored, and two addresses of the same type
        // both write into the same five tags.
        for (Address address : addresses) {
            switch (address.type) {
                case HOME:
                    writeAddressFields(serializer, address, HOME_ADDRESS_IDS);
                    break;
                case WORK:
                    writeAddressFields(serializer, address, WORK_ADDRESS_IDS);
                    break;
                case OTHER:
                    writeAddressFields(serializer, address, OTHER_ADDRESS_IDS);
                    break;
            }
        }
    }

    /**
     * A null name writes nothing, and each part is written only when it is non-empty.
     */
    private String writeNameFields(Serializer serializer, Name name) throws IOException {
        if (name != null) {
            if (!TextUtils.isEmpty(name.fileAs)) {
                serializer.data(105, name.fileAs);
            }
            if (!TextUtils.isEmpty(name.firstName)) {
                serializer.data(95, name.firstName);
            }
            if (!TextUtils.isEmpty(name.lastName)) {
                serializer.data(106, name.lastName);
            }
            if (!TextUtils.isEmpty(name.middleName)) {
                serializer.data(117, name.middleName);
            }
            if (!TextUtils.isEmpty(name.title)) {
                serializer.data(121, name.title);
            }
            if (!TextUtils.isEmpty(name.suffix)) {
                serializer.data(122, name.suffix);
            }
            if (!TextUtils.isEmpty(name.nickname)) {
                serializer.data(118, name.nickname);
            }
        }
        return null;
    }

    private void writeBusinessFields(Serializer serializer, EasBusiness business)
            throws IOException {
        // A null business writes nothing, and each field is skipped when empty.
        if (business != null) {
            if (!TextUtils.isEmpty(business.officeLocation)) {
                serializer.data(780,
                        business.officeLocation);
            }
            if (!TextUtils.isEmpty(business.customerId)) {
                serializer.data(773,
                        business.customerId);
            }
            if (!TextUtils.isEmpty(business.governmentId)) {
                serializer.data(774,
                        business.governmentId);
            }
        }
    }

    private void writePersonalFields(Serializer serializer, EasPersonal personal) throws IOException {
        if (personal != null) {
            // The anniversary is sent as stored, whereas the birthday is reformatted.
            if (!TextUtils.isEmpty(personal.anniversary)) {
                serializer.data(69, personal.anniversary);
            }
            if (!TextUtils.isEmpty(personal.accountName)) {
                serializer.data(94, personal.accountName);
            }
        }
    }

    private void writeBirthday(Serializer serializer, String birthdayAsString) throws IOException {
        // formatBirthday returns "" on a parse failure, and this second check then drops the
        // birthday without reporting it.
        if (!TextUtils.isEmpty(birthdayAsString)) {
            String date = formatBirthday(birthdayAsString);
            if (!TextUtils.isEmpty(date)) {
                serializer.data(72, date);
            }
        }
    }

    /**
     * Parses a date-only value and formats it as a UTC timestamp at midnight, so "1990-05-17"
     * becomes "1990-05-17T00:00:00.000Z". Both formatters use UTC so the day cannot shift. parse
     * reads only the leading date and is lenient by default, so "1990-13-01" rolls over to
     * 1991-01-01.
     */
    private String formatBirthday(String dateFormatted) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault());
        formatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = formatter.parse(dateFormatted);
            return formatter2.format(date);
        } catch (ParseException ignored) {
            return "";
        }

    }

    private void writePicture(Serializer serializer, byte[] pictureData) throws IOException {
        if (pictureData != null) {
            // Present data is Base64-encoded with Android's flag value 2; when there is no
            // picture, an empty tag 124 is written instead.
            serializer.data(124, Base64.encodeToString(pictureData, 2));
        } else {
            serializer.tag(124);
        }
    }

    private void writeOrganizationFields(Serializer serializer, Organization organization)
            throws IOException {
        // A null organization writes nothing, and each field is skipped when empty.
        if (organization != null) {
            if (!TextUtils.isEmpty(organization.companyName)) {
                serializer.data(104,
                        organization.companyName);
            }
            if (!TextUtils.isEmpty(organization.department)) {
                serializer.data(89, organization.department);
            }
            if (!TextUtils.isEmpty(organization.jobTitle)) {
                serializer.data(90,
                        organization.jobTitle);
            }
            if (!TextUtils.isEmpty(organization.officeLocation)) {
                serializer.data(108,
                        organization.officeLocation);
            }
            if (!TextUtils.isEmpty(organization.managerName)) {
                serializer.data(120,
                        organization.managerName);
            }
        }
    }

    private void writeOptionalText(Serializer serializer, String text) throws IOException {
        if (!TextUtils.isEmpty(text)) {
            serializer.data(781, text);
        }
    }

    private void writeOtherText(Serializer serializer, String text) throws IOException {
        if (!TextUtils.isEmpty(text)) {
            serializer.data(119, text);
        }
    }

    private void writeNote(Serializer serializer, String note) throws IOException {
        // An empty or null note is still written as "", so the note element is always present.
        // Line feeds become CRLF, so "a\nb" is sent as "a\r\nb".
        if (TextUtils.isEmpty(note)) {
            note = "";
        } else {
            note = note.replaceAll("\n", "\r\n");
        }
        double version = Eas.getProtocolVersionDouble(getProtocolVersion());
        if (version >= 12.0) {
            // From protocol 12.0 on the note goes into a body element of type "1"
            serializer.start(1098);
            serializer.data(1094, "1").data(1099, note);
            serializer.end();
        } else {
            // Before 12.0, the note goes out as plain tag 73 data with no body wrapper.
            serializer.data(73, note);
        }
    }

    private void writeChildren(Serializer serializer, EasChildren children) throws IOException {
        // The tag 87 wrapper opens only on the first child name, so null children or an empty list
        // write nothing.
        if (children != null) {
            boolean isFirst = true;
            for (String child : children.names) {
                if (isFirst) {
                    serializer.start(87);
                    isFirst = false;
                }
                serializer.data(88, child);
            }
            if (!isFirst) {
                serializer.end();
            }
        }
    }

    private void writePhones(Serializer serializer, List<EasContact.Phone> phones) throws IOException {
        // Separate counters cap home and work numbers at two each, and a null number is skipped
        // without using a slot. Every other listed type maps to a single tag, so two mobile
        // numbers both write tag 107; types not listed are ignored.
        int homeCount = 0;
        int workCount = 0;
        for (EasContact.Phone phone : phones) {
            String number = phone.number;
            if (number == null) {
                continue;
            }
            switch (phone.type) {
                case WORK:
                    if (workCount < 2) {
                        serializer.data(WORK_PHONE_IDS[workCount], number);
                        workCount++;
                    }
                    break;
                case MOBILE:
                    serializer.data(107, number);
                    break;
                case CAR:
                    serializer.data(84, number);
                    break;
                case PAGER:
                    serializer.data(114, number);
                    break;
                case ASSISTANT:
                    serializer.data(71, number);
                    break;
                case FAX_WORK:
                    serializer.data(82, number);
                    break;
                case FAX_HOME:
                    serializer.data(102, number);
                    break;
                case HOME:
                    if (homeCount < 2) {
                        serializer.data(HOME_PHONE_IDS[homeCount], number);
                        homeCount++;
                    }
                    break;
                case RADIO:
                    serializer.data(115, number);
                    break;
                case COMPANY_MAIN:
                    serializer.data(779, number);
                    break;
                case MMS:
                    serializer.data(782, number);
                    break;
            }
        }
    }

    private void writeRelations(Serializer serializer, List<EasContact.Relation> relations)
            throws IOException {
        // A null name is skipped, types other than the three listed are ignored, and a repeated
        // type writes its tag again.
        for (EasContact.Relation relation : relations) {
            String name = relation.name;
            if (name == null) {
                continue;
            }
            switch (relation.type) {
                case ASSISTANT:
                    serializer.data(70, name);
                    break;
                case MANAGER:
                    serializer.data(778, name);
                    break;
                case SPOUSE:
                    serializer.data(116, name);
                    break;
            }
        }
    }

}
