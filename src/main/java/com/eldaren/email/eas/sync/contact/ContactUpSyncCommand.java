/*
 * Turns a batch of pending local contact operations into the client-to-server Commands of an
 * AirSync request for a single contacts folder. The overridden hooks report that folder, the
 * Contacts collection name and whether the batch has any operations. writeRequest then emits every
 * insertion as Add, every update as Change and every deletion as Delete, in that order. Add and
 * Change share writeContactFields, which hands each ContactEntry field to a helper that writes
 * WBXML text tags, some of them depending on the protocol version. The commandsOpened flag is
 * shared by writeRequest and openCommands so that all commands sit inside one Commands element per
 * request.
 */
package com.eldaren.email.eas.sync.contact;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.contact.gdata.BatchOperations;
import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.AirSyncCommand;
import com.eldaren.email.eas.sync.MailboxParams;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContactUpSyncCommand extends AirSyncCommand {
    /**
     * The address tables are read by position in writeAddress. Index 0 (the City tag) receives the
     * street, 1 (Country) the city, 2 (PostalCode) the region, 3 (State) the country and 4
     * (Street) the postcode.
     */
    private static final EasTag[] homeAddressTags = new EasTag[] {
        EasTag.Contacts_HomeAddressCity, EasTag.Contacts_HomeAddressCountry,
        EasTag.Contacts_HomeAddressPostalCode, EasTag.Contacts_HomeAddressState,
        EasTag.Contacts_HomeAddressStreet
    };

    private static final EasTag[] businessAddressTags = new EasTag[] {
        EasTag.Contacts_BusinessAddressCity, EasTag.Contacts_BusinessAddressCountry,
        EasTag.Contacts_BusinessAddressPostalCode, EasTag.Contacts_BusinessAddressState,
        EasTag.Contacts_BusinessAddressStreet
    };

    private static final EasTag[] otherAddressTags = new EasTag[] {
        EasTag.Contacts_OtherAddressCity, EasTag.Contacts_OtherAddressCountry,
        EasTag.Contacts_OtherAddressPostalCode, EasTag.Contacts_OtherAddressState,
        EasTag.Contacts_OtherAddressStreet
    };

    /**
     * The IM and email tables hold three tags and the phone tables two. The write methods cap
     * their counters at those lengths, so extra values are dropped rather than indexed past the
     * end.
     */
    private static final EasTag[] imTags = new EasTag[] {
        EasTag.Contacts2_IMAddress, EasTag.Contacts2_IMAddress2, EasTag.Contacts2_IMAddress3
    };

    private static final EasTag[] emailTags = new EasTag[] {
        EasTag.Contacts_Email1Address, EasTag.Contacts_Email2Address, EasTag.Contacts_Email3Address
    };

    private static final EasTag[] businessPhoneTags = new EasTag[] {
        EasTag.Contacts_BusinessPhoneNumber, EasTag.Contacts_Business2PhoneNumber
    };

    private static final EasTag[] homePhoneTags = new EasTag[] {
        EasTag.Contacts_HomePhoneNumber, EasTag.Contacts_Home2PhoneNumber
    };

    /**
     * Pending local operations, read by hasChanges and writeRequest.
     */
    private BatchOperations changes;
    /**
     * Becomes true once the Commands element is started for the current request. writeRequest
     * resets it first, so the element is opened at most once and closed only if it was opened.
     */
    private boolean commandsOpened = false;
    /**
     * The one folder this command syncs, returned by getFolders and shown by toString.
     */
    private MailboxParams folder;

    public ContactUpSyncCommand(Command.CommandParams sessionData, MailboxParams folder,
            BatchOperations changes) {
        super(sessionData);
        this.changes = changes;
        this.folder = folder;
    }

    @Override
    protected Collection<MailboxParams> getFolders() {
        // A fresh one-element list holding the folder given at construction.
        Collection<MailboxParams> folderList = new ArrayList<MailboxParams>();
        folderList.add(folder);
        return folderList;
    }

    @Override
    protected boolean hasChanges() {
        return this.changes.hasOperations();
    }

    @Override
    protected String getCollectionName() {
        return "Contacts";
    }

    @Override
    protected boolean writeRequest(WbxmlWriter writer, MailboxParams folder)
            throws UnsupportedEncodingException {
        // Returns true whenever the passed folder is not empty, even if the batch held no
        // operations and nothing was written. An empty folder writes nothing and returns false.
        boolean hasChanges = false;
        if (!folder.isEmpty()){
            // Reset so that a repeated call on the same instance opens its own Commands element.
            commandsOpened = false;
            // One insertion and one deletion give Commands(Add, Delete): adds come first, then
            // changes, then deletes.
            for (ContactEntry data : changes.getInsertions()) {
                writeAdd(writer, data);
            }
            for (ContactEntry data : changes.getUpdates()) {
                writeChange(writer, data);
            }
            for (ContactEntry data : changes.getDeletions()) {
                writeDelete(writer, data);
            }
            // Commands is started by the first command written. If every insertion is skipped and
            // there are no updates or deletions, no Commands element is emitted or closed.
            if (commandsOpened) {
                writer.endTag();
            }
            hasChanges = true;
        }
        return hasChanges;
    }

    /**
     * Only the first Add, Change or Delete of a request starts Commands; later calls do nothing.
     */
    private void openCommands(WbxmlWriter writer) {
        if (!commandsOpened) {
            writer.startTag(EasTag.AirSync_Commands);
            commandsOpened = true;
        }
    }

    private void writeAdd(WbxmlWriter writer, ContactEntry data)
            throws UnsupportedEncodingException {
        if (Logger2.debugEnabled) {
            Logger2.debug("ContactUpSyncCommand", "send local new events");
        }
        // The entry title is sent as the client id of the new item. When it is null the entry is
        // only logged and skipped, and Commands is not opened on its behalf.
        final String clientId = data.getTitle();
        if (clientId == null) {
            Logger2.error("ContactUpSyncCommand", "clientId is null! This should be well prepared");
        } else {
            openCommands(writer);
            writer.startTag(EasTag.AirSync_Add).writeTextTag(EasTag.AirSync_ClientId, clientId);
            writer.startTag(EasTag.AirSync_ApplicationData);
            writeContactFields(data, writer);
            // Closes ApplicationData, then Add.
            writer.endTag().endTag();
        }
    }

    private void writeDelete(WbxmlWriter writer, ContactEntry data)
            throws UnsupportedEncodingException {
        // A delete carries only the entry id as server id, with no application data.
        final String serverId = data.getEntryId();
        openCommands(writer);
        writer.startTag(EasTag.AirSync_Delete).writeTextTag(EasTag.AirSync_ServerId, serverId)
                .endTag();
        if (Logger2.debugEnabled) {
            Logger2.debug("ContactUpSyncCommand", "Deleting contact with serverId: %s", serverId);
        }

    }

    private void writeChange(WbxmlWriter writer, ContactEntry data)
            throws UnsupportedEncodingException {
        // A change names the item by its entry id and resends the full field set, just as an add
        // does.
        final String serverId = data.getEntryId();
        openCommands(writer);
        writer.startTag(EasTag.AirSync_Change).writeTextTag(EasTag.AirSync_ServerId, serverId);
        writer.startTag(EasTag.AirSync_ApplicationData);
        writeContactFields(data, writer);
        // Closes ApplicationData, then Change.
        writer.endTag().endTag();
    }

    /**
     * Fields go to tags in a fixed order: updated to NickName, extendedData to Children,
     * phoneticName to the account, customer and government ids, etag to WebPage, nickname to
     * Anniversary and FileAs, groupIds to IM addresses and urls to Categories. Picture and body
     * are written for every entry, even when they are empty.
     */
    private void writeContactFields(ContactEntry data, WbxmlWriter writer)
            throws UnsupportedEncodingException {
        // General information
        writeNickName(writer, data.updated);
        writeChildren(writer, data.extendedData);
        writeIdentifiers(writer, data.phoneticName);
        writeWebPage(writer, data.etag);
        writeSpecialDates(writer, data.nickname);

        // Phones
        writePhones(writer, data.otherPhones);

        writeRelations(writer, data.relations);

        // writeName always returns null, so displayName is null here and each unlabelled email
        // falls back to its address as label.
        String displayName = writeName(writer, data.structuredName);
        writeAddresses(writer, data.addresses);
        writeOrganization(writer, data.organization);
        writeImAddresses(writer, data.groupIds);
        writeBirthday(writer, data.birthday);
        writeBody(writer, data.notes);
        writePicture(writer, data.photo);

        // The index counts every email, null addresses included, so a null address still uses up
        // one of the three slots.
        int index = 0;
        for (ContactEntry.Email2 emailData : data.emails) {
            writeEmail(writer, emailData, index, displayName);
            index++;
        }

        // Urls to Categories
        writeCategories(writer, data.urls);
    }

    private void writeCategories(WbxmlWriter writer, List<String> urls)
            throws UnsupportedEncodingException {
        // Stays true until the first url starts Categories, then false. An empty list writes
        // nothing, while a list of only nulls writes an empty Categories element.
        boolean categoriesOpened = true;
        for (final String str : urls) {
            if (categoriesOpened) {
                writer.startTag(EasTag.Contacts_Categories);
                categoriesOpened = false;
            }
            if (str != null) {
                writer.writeTextTag(EasTag.Contacts_Category, str);
            }
        }
        if (!categoriesOpened) {
            writer.endTag();
        }
    }

    private void writeEmail(WbxmlWriter writer, ContactEntry.Email2 data, int index, String displayName)
            throws UnsupportedEncodingException {
        String address = data.address;
        String label = data.label;
        // With no label, the display name is used if present, otherwise the address itself.
        if (label == null) {
            if (displayName == null)
                label = address;
            else
                label = displayName;
        }

        final int protocol = getProtocolVersion();
        String value;
        if (address != null) {
        if (protocol >= 120) {
            value = "\"" + label + "\" <" + address + ">";
        } else {
            value = address;
        }

        // Emails past the third are dropped.
        if (index < 3)
            writer.writeTextTag(emailTags[index], value);
        }
    }

    private void writeImAddresses(WbxmlWriter writer, List<String> data)
            throws UnsupportedEncodingException {
        int index = 0;
        for (final String str : data) {
            // The index advances only when a value is written, so nulls don't use a slot. For x,
            // null, y, z, w the three tags get x, y and z, and w is dropped.
            if (str != null && index < 3) {
                writer.writeTextTag(imTags[index], str);
                index++;
            }
        }
    }

    /**
     * The tag array is read by position 0 to 4, so every array passed here needs five entries.
     * The fields go out in the order ContactParser fills them from those tags (see
     * SyncStateStore.toContentValues), whatever their names say. Empty or null fields write no tag.
     */
    private void writeAddress(WbxmlWriter writer, ContactEntry.Address data, EasTag[] addressTag)
            throws UnsupportedEncodingException {
        if (!TextUtils2.isEmpty(data.street)) {
            writer.writeTextTag(addressTag[0], data.street);
        }

        if (!TextUtils2.isEmpty(data.city)) {
            writer.writeTextTag(addressTag[1], data.city);
        }

        if (!TextUtils2.isEmpty(data.region)) {
            writer.writeTextTag(addressTag[2], data.region);
        }

        if (!TextUtils2.isEmpty(data.country)) {
            writer.writeTextTag(addressTag[3], data.country);
        }

        if (!TextUtils2.isEmpty(data.postcode)) {
            writer.writeTextTag(addressTag[4], data.postcode);
        }
    }

    private void writeAddresses(WbxmlWriter writer, List<ContactEntry.Address> data)
            throws UnsupportedEncodingException {
        for (final ContactEntry.Address address : data) {
            // Addresses of any other type are skipped. Several addresses of the same type each
            // write their own set of tags.
            switch (address.type) {
                case HOME:
                    writeAddress(writer, address, homeAddressTags);
                    break;
                case WORK:
                    writeAddress(writer, address, businessAddressTags);
                    break;
                case OTHER:
                    writeAddress(writer, address, otherAddressTags);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each non-empty part goes to a fixed tag: namePrefix to LastName, givenName to FirstName,
     * nameSuffix to MiddleName, fullName to Suffix, yomiFamilyName to YomiFirstName,
     * additionalName to YomiLastName and familyName to Title.
     */
    private String writeName(WbxmlWriter writer, final ContactEntry.StructuredName data)
            throws UnsupportedEncodingException {
        if (data == null)
            return null;

        if (!TextUtils2.isEmpty(data.namePrefix)) {
            writer.writeTextTag(EasTag.Contacts_LastName, data.namePrefix);
        }

        if (!TextUtils2.isEmpty(data.givenName)) {
            writer.writeTextTag(EasTag.Contacts_FirstName, data.givenName);
        }
        if (!TextUtils2.isEmpty(data.nameSuffix)) {
            writer.writeTextTag(EasTag.Contacts_MiddleName, data.nameSuffix);
        }
        if (!TextUtils2.isEmpty(data.fullName)) {
            writer.writeTextTag(EasTag.Contacts_Suffix, data.fullName);
        }
        if (!TextUtils2.isEmpty(data.yomiFamilyName)) {
            writer.writeTextTag(EasTag.Contacts_YomiFirstName, data.yomiFamilyName);
        }
        if (!TextUtils2.isEmpty(data.additionalName)) {
            writer.writeTextTag(EasTag.Contacts_YomiLastName, data.additionalName);
        }
        if (!TextUtils2.isEmpty(data.familyName)) {
            writer.writeTextTag(EasTag.Contacts_Title, data.familyName);
        }

        // Null whether or not any name part was written.
        return null;
    }

    private void writeIdentifiers(WbxmlWriter writer, final ContactEntry.PhoneticName data)
            throws UnsupportedEncodingException {
        if (data == null)
            return;

        // Null or empty parts write nothing; the middle, given and family names become
        // AccountName, CustomerId and GovernmentId.
        if (!TextUtils2.isEmpty(data.middleName)) {
            writer.writeTextTag(EasTag.Contacts2_AccountName, data.middleName);
        }

        if (!TextUtils2.isEmpty(data.givenName)) {
            writer.writeTextTag(EasTag.Contacts2_CustomerId, data.givenName);
        }

        if (!TextUtils2.isEmpty(data.familyName)) {
            writer.writeTextTag(EasTag.Contacts2_GovernmentId, data.familyName);
        }
    }

    private void writeSpecialDates(WbxmlWriter writer, final ContactEntry.Nickname data)
            throws UnsupportedEncodingException {
        if (data == null)
            return;

        // The nickname value is sent as Anniversary and its type as FileAs.
        if (!TextUtils2.isEmpty(data.value)) {
            writer.writeTextTag(EasTag.Contacts_Anniversary, data.value);
        }

        if (!TextUtils2.isEmpty(data.type)) {
            writer.writeTextTag(EasTag.Contacts_FileAs, data.type);
        }
    }

    private void writeBirthday(WbxmlWriter writer, String data)
            throws UnsupportedEncodingException {
        if (TextUtils2.isEmpty(data))
            return;

        // formatBirthday returns an empty string for input it can't parse, and this check then
        // writes no Birthday tag.
        String birthday = formatBirthday(data);
        if (!TextUtils2.isEmpty(birthday)) {
            writer.writeTextTag(EasTag.Contacts_Birthday, birthday);
        }
    }

    /**
     * Both formats use UTC, so the date is not shifted by the device zone: "1990-05-17" becomes
     * "1990-05-17T00:00:00.000Z". New formatter objects are built on each call.
     */
    private String formatBirthday(final String date) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        String formattedDate = "";
        try {
            formattedDate = formatter.format(parser.parse(date));
        } catch (final ParseException ignore) {
        }
        return formattedDate;
    }

    private void writePicture(WbxmlWriter writer, final byte[] photo)
            throws UnsupportedEncodingException {
        // A null photo still writes an empty Picture element.
        if (photo != null) {
            String photoData = Base64Codec.encodeToString(photo, 2);
            writer.writeTextTag(EasTag.Contacts_Picture, photoData);
        } else {
            writer.startTag(EasTag.Contacts_Picture).endTag();
        }
    }

    private void writeOrganization(WbxmlWriter writer, final ContactEntry.Organization data)
            throws UnsupportedEncodingException {
        if (data == null)
            return;

        if (!TextUtils2.isEmpty(data.title)) {
            writer.writeTextTag(EasTag.Contacts_JobTitle, data.title);
        }

        if (!TextUtils2.isEmpty(data.name)) {
            writer.writeTextTag(EasTag.Contacts_CompanyName, data.name);
        }

        if (!TextUtils2.isEmpty(data.department)) {
            writer.writeTextTag(EasTag.Contacts_Department, data.department);
        }

        if (!TextUtils2.isEmpty(data.symbol)) {
            writer.writeTextTag(EasTag.Contacts_OfficeLocation, data.symbol);
        }

        if (!TextUtils2.isEmpty(data.jobDescription)) {
            writer.writeTextTag(EasTag.Contacts_YomiCompanyName, data.jobDescription);
        }
    }

    private void writeNickName(WbxmlWriter writer, String updated)
            throws UnsupportedEncodingException {
        if (!TextUtils2.isEmpty(updated)) {
            // The entry's updated string is written as NickName when non-empty.
            writer.writeTextTag(EasTag.Contacts2_NickName, updated);
        }
    }

    private void writeWebPage(WbxmlWriter writer, final String etag)
            throws UnsupportedEncodingException {
        if (!TextUtils2.isEmpty(etag)) {
            // The etag is written as WebPage when non-empty.
            writer.writeTextTag(EasTag.Contacts_WebPage, etag);
        }
    }

    private void writeBody(WbxmlWriter writer, final String notes)
            throws UnsupportedEncodingException {
        // The body is always written, empty when there are no notes. Each newline becomes CRLF, so
        // "a\nb" is sent as "a\r\nb".
        String body = "";
        if (!TextUtils2.isEmpty(notes)) {
            body = notes.replaceAll("\n", "\r\n");
        }

        final int protocol = getProtocolVersion();
        // From protocol 120 the body goes into an AirSyncBase Body with Type and Data. Earlier
        // versions use the plain Contacts Body tag.
        if (protocol >= 120) {
            writer.startTag(EasTag.AirSyncBase_Body);
            writer.writeTextTag(EasTag.AirSyncBase_Type, "1")
                    .writeTextTag(EasTag.AirSyncBase_Data, body);
            writer.endTag();
        } else {
            writer.writeTextTag(EasTag.Contacts_Body, body);
        }
    }

    private void writeChildren(WbxmlWriter writer, final ContactEntry.ExtendedData extendedData)
            throws UnsupportedEncodingException {
        if (extendedData == null)
            return;

        // Children is opened by the first value and closed only if opened, so an empty value list
        // writes nothing.
        boolean childrenOpened = true;
        for (final String childName : extendedData.values) {
            if (childrenOpened) {
                writer.startTag(EasTag.Contacts_Children);
                childrenOpened = false;
            }

            writer.writeTextTag(EasTag.Contacts_Child, childName);
        }

        if (!childrenOpened)
            writer.endTag();
    }

    private void writePhones(WbxmlWriter writer, final List<ContactEntry.Phone> data)
            throws UnsupportedEncodingException {
        // Separate counters cap work and home numbers at two each, matching the two-entry tag
        // tables, so a third WORK number is dropped. Other types have no cap: two MOBILE numbers
        // write two MobilePhoneNumber tags.
        int homeNumber = 0, businessNumber = 0;
        for (ContactEntry.Phone phoneData : data) {
            String number = phoneData.number;
            // Null numbers are skipped and don't use a work or home slot.
            if (number == null)
                continue;
            switch (phoneData.type) {
                case WORK:
                    if (businessNumber < 2) {
                        writer.writeTextTag(businessPhoneTags[businessNumber], number);
                        businessNumber++;
                    }
                    break;
                case MMS:
                    writer.writeTextTag(EasTag.Contacts2_MMS, number);
                    break;
                case ASSISTANT:
                    writer.writeTextTag(EasTag.Contacts_AssistantPhoneNumber, number);
                    break;
                case FAX_WORK:
                    writer.writeTextTag(EasTag.Contacts_BusinessFaxNumber, number);
                    break;
                case COMPANY_MAIN:
                    writer.writeTextTag(EasTag.Contacts2_CompanyMainPhone, number);
                    break;
                case HOME:
                    if (homeNumber < 2) {
                        writer.writeTextTag(homePhoneTags[homeNumber],number);
                        homeNumber++;
                    }
                    break;
                case MOBILE:
                    writer.writeTextTag(EasTag.Contacts_MobilePhoneNumber, number);
                    break;
                case CAR:
                    writer.writeTextTag(EasTag.Contacts_CarPhoneNumber, number);
                    break;
                case PAGER:
                    writer.writeTextTag(EasTag.Contacts_PagerNumber, number);
                    break;
                case RADIO:
                    writer.writeTextTag(EasTag.Contacts_RadioPhoneNumber, number);
                    break;
                case FAX_HOME:
                    writer.writeTextTag(EasTag.Contacts_HomeFaxNumber, number);
                    break;
                // Phone types with no tag here are not sent.
                default:
                    break;
            }
        }
    }

    private void writeRelations(WbxmlWriter writer, final List<ContactEntry.Relation> data)
            throws UnsupportedEncodingException {
        // Only assistant, manager and spouse relations are sent. Null values and other types are
        // skipped, and a repeated type writes a repeated tag.
        for (final ContactEntry.Relation relation : data) {
            String value = relation.value;
            if (value == null)
                continue;
            switch (relation.type) {
                case ASSISTANT:
                    writer.writeTextTag(EasTag.Contacts_AssistantName, value);
                    break;
                case MANAGER:
                    writer.writeTextTag(EasTag.Contacts2_ManagerName, value);
                    break;
                case SPOUSE:
                    writer.writeTextTag(EasTag.Contacts_Spouse, value);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // Shows the server id and sync key of the folder given at construction.
        return String.format("ContactUpSyncCommand: mailboxServerId:%s, mailboxSyncKey:%s",
                folder.getServerId(), folder.getSyncKey());
    }

}
