/*
 * Converts contacts in both directions between Android's contacts provider and the
 * GoogleContactsEntry model used by the contacts API layer. toContentValuesList turns one entry
 * into a list of provider data rows. Each row is tagged with a MIMETYPE and filled by a private
 * create method. parseEntity reads a raw-contact Entity back into an entry, and parseBaseEntry
 * does the same for a group row; both use matching private parse methods. The static SparseArray
 * tables turn platform integer types into feed rel strings for parsing, while the create methods
 * use switch statements for the other direction. The only instance state is the account email,
 * which buildContactUrl and buildGroupUrl place into feed URLs; extractIdFromUrl strips a URL back
 * to its last segment.
 */
package com.eldaren.email.platform.contact;

import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Birthday;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Email;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Event;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.ExtendedProperty;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.ExternalId;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Gender;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.GroupMembershipInfo;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Im;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Jot;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Language;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Name;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Organization;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.PhoneNumber;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.PostalAddress;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Priority;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Relation;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Sensitivity;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.SimpleTag;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.StructuredPostalAddress;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.UserDefinedField;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Website;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.When;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.Where;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.YomiName;
import com.eldaren.email.api.model.contact.GoogleContactsFeed.Link;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no state but the account email, so one instance can convert every contact and group of
 * that account. The static tables are shared by all instances and filled once, when the class is
 * loaded.
 */
public class GoogleContactHandler {
    /**
     * Filled in the static block with the platform data kinds plus the custom item-type strings
     * this class writes. Matching against these strings is by String.equals, so each entry must
     * equal exactly the MIMETYPE the create methods write and parseEntity compares with.
     * parseEntity recognizes SIP addresses and calendar links from this set but drops them.
     */
    public static final Set<String> supportedMimeTypes = new HashSet<String>();
    /**
     * Each SparseArray maps a platform integer TYPE_ or PROTOCOL_ constant to the feed's rel or
     * protocol string, for the parse direction. SparseArray.get returns null for a key that was
     * never put, so an unmapped type gives a null rel unless the calling method falls back to a
     * default.
     */
    public static final SparseArray<String> emailRelTypes = new SparseArray<String>();
    /**
     * Maps only anniversary and other. Birthday and custom event rows are handled by their own
     * branches in parseEntity, so they never reach this table.
     */
    public static final SparseArray<String> eventRelTypes = new SparseArray<String>();
    public static final SparseArray<String> imRelTypes = new SparseArray<String>();
    /**
     * Holds the nine named protocols. A custom protocol is not looked up here; parseIm reads its
     * name from DATA6 instead.
     */
    public static final SparseArray<String> imProtocols = new SparseArray<String>();
    /**
     * Maps only work and other; a custom organization type goes through the label path in
     * parseOrganization.
     */
    public static final SparseArray<String> organizationRelTypes = new SparseArray<String>();
    /**
     * Holds each of the 18 rels that createPhoneValues switches on, plus OTHER, so any type that
     * method writes parses back to the same rel string.
     */
    public static final SparseArray<String> phoneRelTypes = new SparseArray<String>();
    /**
     * Holds the same fourteen relation types that createRelationValues switches on.
     */
    public static final SparseArray<String> relationRelTypes = new SparseArray<String>();
    /**
     * Keyed by the StructuredPostal type constants but holds the PostalAddress rel strings of the
     * custom postal-address kind.
     */
    public static final SparseArray<String> postalAddressRelTypes = new SparseArray<String>();
    /**
     * Structured addresses use home, work and other; custom types go through the label in
     * parseStructuredPostalAddress.
     */
    public static final SparseArray<String> structuredPostalRelTypes = new SparseArray<String>();
    /**
     * Holds seven website types: the six that createWebsiteValues switches on, plus OTHER.
     */
    public static final SparseArray<String> websiteRelTypes = new SparseArray<String>();

    static {
        // Custom string types added here must stay in step with the literals in parseEntity and
        // the create methods, because none of them share a constant.
        supportedMimeTypes.add(StructuredName.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(Photo.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(SipAddress.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(Nickname.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_misc");
        supportedMimeTypes.add(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_hobby");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_user_defined_field");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_language");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_calendar_link");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_external_id");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_jot");
        supportedMimeTypes.add(CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(StructuredPostal.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(Phone.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(GroupMembership.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add(CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_extended_property");
        supportedMimeTypes.add(Identity.CONTENT_ITEM_TYPE);
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_postal_address");
        supportedMimeTypes.add("vnd.com.google.cursor.item/contact_Photo_link");

        // Email maps only home, work and other. A stored type with no entry here, such as
        // TYPE_MOBILE, falls back to OTHER in parseEmail.
        emailRelTypes.put(CommonDataKinds.Email.TYPE_HOME, Email.REL.HOME.getValue());
        emailRelTypes.put(CommonDataKinds.Email.TYPE_WORK, Email.REL.WORK.getValue());
        emailRelTypes.put(CommonDataKinds.Email.TYPE_OTHER, Email.REL.OTHER.getValue());
        eventRelTypes.put(CommonDataKinds.Event.TYPE_ANNIVERSARY, Event.REL.ANNIVERSARY.getValue());
        eventRelTypes.put(CommonDataKinds.Event.TYPE_OTHER, Event.REL.OTHER.getValue());
        imRelTypes.put(CommonDataKinds.Im.TYPE_HOME, Im.REL.HOME.getValue());
        imRelTypes.put(CommonDataKinds.Im.TYPE_WORK, Im.REL.WORK.getValue());
        imRelTypes.put(CommonDataKinds.Im.TYPE_OTHER, Im.REL.OTHER.getValue());
        // Keys are the platform PROTOCOL_ constants. PROTOCOL_CUSTOM is left out, because parseIm
        // handles it before any lookup.
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_AIM, Im.Protocol.AIM.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, Im.Protocol.GOOGLE_TALK.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_ICQ, Im.Protocol.ICQ.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_JABBER, Im.Protocol.JABBER.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_MSN, Im.Protocol.MSN.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_NETMEETING, Im.Protocol.NETMEETING.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_QQ, Im.Protocol.QQ.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_SKYPE, Im.Protocol.SKYPE.getValue());
        imProtocols.put(CommonDataKinds.Im.PROTOCOL_YAHOO, Im.Protocol.YAHOO.getValue());
        // Only two organization types are mapped.
        organizationRelTypes.put(CommonDataKinds.Organization.TYPE_WORK,
                Organization.REL.WORK.getValue());
        organizationRelTypes.put(CommonDataKinds.Organization.TYPE_OTHER,
                Organization.REL.OTHER.getValue());
        // parsePhoneNumber turns a stored type such as Phone.TYPE_MOBILE into
        // PhoneNumber.REL.MOBILE's string through this table.
        phoneRelTypes.put(Phone.TYPE_ASSISTANT,
                PhoneNumber.REL.ASSISTANT.getValue());
        phoneRelTypes.put(Phone.TYPE_CALLBACK,
                PhoneNumber.REL.CALLBACK.getValue());
        phoneRelTypes.put(Phone.TYPE_CAR,
                PhoneNumber.REL.CAR.getValue());
        phoneRelTypes.put(Phone.TYPE_COMPANY_MAIN,
                PhoneNumber.REL.COMPANY_MAIN.getValue());
        phoneRelTypes.put(Phone.TYPE_FAX_HOME,
                PhoneNumber.REL.HOME_FAX.getValue());
        phoneRelTypes.put(Phone.TYPE_FAX_WORK,
                PhoneNumber.REL.WORK_FAX.getValue());
        phoneRelTypes.put(Phone.TYPE_HOME,
                PhoneNumber.REL.HOME.getValue());
        phoneRelTypes.put(Phone.TYPE_ISDN,
                PhoneNumber.REL.ISDN.getValue());
        phoneRelTypes.put(Phone.TYPE_MAIN,
                PhoneNumber.REL.MAIN.getValue());
        phoneRelTypes.put(Phone.TYPE_MOBILE,
                PhoneNumber.REL.MOBILE.getValue());
        phoneRelTypes.put(Phone.TYPE_OTHER,
                PhoneNumber.REL.OTHER.getValue());
        phoneRelTypes.put(Phone.TYPE_PAGER,
                PhoneNumber.REL.PAGER.getValue());
        phoneRelTypes.put(Phone.TYPE_RADIO,
                PhoneNumber.REL.RADIO.getValue());
        phoneRelTypes.put(Phone.TYPE_TELEX,
                PhoneNumber.REL.TELEX.getValue());
        phoneRelTypes.put(Phone.TYPE_TTY_TDD,
                PhoneNumber.REL.TTY_TDD.getValue());
        phoneRelTypes.put(Phone.TYPE_WORK,
                PhoneNumber.REL.WORK.getValue());
        phoneRelTypes.put(Phone.TYPE_WORK_MOBILE,
                PhoneNumber.REL.WORK_MOBILE.getValue());
        phoneRelTypes.put(Phone.TYPE_WORK_PAGER,
                PhoneNumber.REL.WORK_PAGER.getValue());
        // TYPE_OTHER_FAX is mapped last, in a separate statement, but it is an ordinary entry of
        // the same table.
        phoneRelTypes.put(Phone.TYPE_OTHER_FAX, PhoneNumber.REL.OTHER_FAX.getValue());
        // Relation entries invert the switch in createRelationValues one for one.
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_ASSISTANT,
                Relation.REL.ASSISTANT.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_BROTHER,
                Relation.REL.BROTHER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_CHILD,
                Relation.REL.CHILD.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
                Relation.REL.DOMESTIC_PARTNER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_FATHER,
                Relation.REL.FATHER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_FRIEND,
                Relation.REL.FRIEND.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_MANAGER,
                Relation.REL.MANAGER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_MOTHER,
                Relation.REL.MOTHER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_PARENT,
                Relation.REL.PARENT.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_PARTNER,
                Relation.REL.PARTNER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_REFERRED_BY,
                Relation.REL.REFERRED_BY.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_RELATIVE,
                Relation.REL.RELATIVE.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_SISTER,
                Relation.REL.SISTER.getValue());
        relationRelTypes.put(CommonDataKinds.Relation.TYPE_SPOUSE,
                Relation.REL.SPOUSE.getValue());
        // Uses StructuredPostal type constants as keys for the custom postal-address rels.
        postalAddressRelTypes.put(
                StructuredPostal.TYPE_HOME, PostalAddress.REL.HOME.getValue());
        postalAddressRelTypes.put(
                StructuredPostal.TYPE_WORK, PostalAddress.REL.WORK.getValue());
        postalAddressRelTypes.put(StructuredPostal.TYPE_OTHER,
                PostalAddress.REL.OTHER.getValue());
        // Same three types as the table above, but with StructuredPostalAddress rel values.
        structuredPostalRelTypes.put(StructuredPostal.TYPE_HOME,
                StructuredPostalAddress.REL.HOME.getValue());
        structuredPostalRelTypes.put(StructuredPostal.TYPE_OTHER,
                StructuredPostalAddress.REL.OTHER.getValue());
        structuredPostalRelTypes.put(StructuredPostal.TYPE_WORK,
                StructuredPostalAddress.REL.WORK.getValue());
        // TYPE_HOMEPAGE maps to HOME_PAGE and TYPE_HOME maps to HOME; these are two separate
        // entries on both sides.
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_BLOG, Website.REL.BLOG.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_FTP, Website.REL.FTP.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_HOME, Website.REL.HOME.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_HOMEPAGE,
                Website.REL.HOME_PAGE.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_OTHER, Website.REL.OTHER.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_PROFILE, Website.REL.PROFILE.getValue());
        websiteRelTypes.put(CommonDataKinds.Website.TYPE_WORK, Website.REL.WORK.getValue());
    }

    /**
     * The account address placed into every contact and group URL built below. The constructor
     * sets it, and this class never changes it.
     */
    private String accountEmail;

    /**
     * Takes the account email that buildContactUrl and buildGroupUrl use.
     */
    public GoogleContactHandler(String email) {
        this.accountEmail = email;
    }

    /**
     * Returns null for a null entry. Otherwise returns a new list of data rows in a fixed order:
     * emails, events, birthday, live group memberships, IMs, four nickname-style fields, the note,
     * organizations, phones, relations, custom postal addresses, structured addresses, websites,
     * the name, the misc row, hobbies, user-defined fields, external ids, jots, languages and
     * extended properties. Rows carry only MIMETYPE and data columns; no raw-contact id is set
     * here. For example, an entry with two emails, one phone, a name and nothing else yields four
     * rows: two email rows, a phone row and a name row.
     */
    public ArrayList<ContentValues> toContentValuesList(GoogleContactsEntry entry) {
        if (entry == null) {
            return null;
        }

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        // One row per email, in list order. createEmailValues always writes IS_PRIMARY, so the
        // provider gets an explicit 0 or 1.
        for (Email email : entry.getEmails()) {
            values.add(createEmailValues(email));
        }

        // Each event in the list becomes an Event row; the birthday is not in this list and is
        // written next.
        for (Event event : entry.getEvents()) {
            values.add(createEventValues(event));
        }

        // The entry keeps the birthday apart from its events, but it is stored as an Event row
        // with TYPE_BIRTHDAY. parseEntity uses that type to route the row back to setBirthday.
        final Birthday birthday = entry.getBirthday();
        if (birthday != null) {
            values.add(createBirthdayValues(birthday));
        }

        // Memberships flagged deleted are skipped, so no row is written for them. The row is left
        // out; no delete marker is written in its place.
        for (GroupMembershipInfo info : entry.getGroupMemberships()) {
            if (!info.isDeleted()) {
                values.add(createGroupMembershipValues(info));
            }
        }

        // One IM row per instant-message entry, each with its type, protocol and primary flag
        // resolved by createImValues.
        for (Im im : entry.getInstantMessages()) {
            values.add(createImValues(im));
        }

        // Four entry fields are stored as nickname rows that differ only in Nickname.TYPE. The
        // organization department goes in as TYPE_DEFAULT, the title as TYPE_MAIDEN_NAME, the
        // symbol as TYPE_SHORT_NAME and the name as TYPE_INITIALS. parseEntity reverses exactly
        // this mapping, so changing one side means changing the other. Null or empty values
        // produce no row.
        String nickName = entry.getOrganizationDepartment();
        if (!TextUtils.isEmpty(nickName)) {
            values.add(createNickname(nickName));
        }
        nickName = entry.getOrganizationTitle();
        if (!TextUtils.isEmpty(nickName)) {
            values.add(createMaidenNickname(nickName));
        }
        nickName = entry.getOrganizationSymbol();
        if (!TextUtils.isEmpty(nickName)) {
            values.add(createShortNickname(nickName));
        }
        nickName = entry.getOrganizationName();
        if (!TextUtils.isEmpty(nickName)) {
            values.add(createInitialsNickname(nickName));
        }

        // The phonetic additional name travels as a note row. parseEntity's note branch puts DATA1
        // back into the same field.
        String notes = entry.getPhoneticAdditionalName();
        if (!TextUtils.isEmpty(notes)) {
            values.add(createNoteValues(notes));
        }

        // Each organization becomes one row; the company name and its phonetic kind come from the
        // organization's YomiName.
        for (Organization org : entry.getOrganizations()) {
            values.add(createOrganizationValues(org));
        }

        // Each phone number becomes one row, even when the number text is null.
        for (PhoneNumber number : entry.getPhoneNumbers()) {
            values.add(createPhoneValues(number));
        }

        // createRelationValues never returns null, so every relation in the list yields a row.
        for (Relation relation : entry.getRelations()) {
            values.add(createRelationValues(relation));
        }

        // Each PostalAddress needs a rel, because createPostalAddressValues reads the rel's value
        // without a null check.
        for (PostalAddress address : entry.getPostalAddresses()) {
            values.add(createPostalAddressValues(address));
        }

        // Structured addresses use the platform's StructuredPostal kind, unlike the free-form
        // custom postal rows above.
        for (StructuredPostalAddress address : entry.getStructuredPostalAddresses()) {
            values.add(createStructuredPostalValues(address));
        }

        // Each website yields a row even when its href is empty; in that case the row carries the
        // type but no DATA1.
        for (Website website : entry.getWebsites()) {
            values.add(createWebsiteValues(website));
        }

        // At most one name row. A Name with no parts set still yields a row, holding the MIME type
        // and the phonetic column.
        Name name = entry.getName();
        if (name != null) {
            values.add(createNameValues(name));
        }

        // createMiscValues is the only create method here that can return null, so this is the
        // only null check on a create result.
        ContentValues contentValues = createMiscValues(entry);
        if (contentValues != null) {
            values.add(contentValues);
        }

        // Each tag's value in the entry's groups list becomes a hobby row; parseEntity reads hobby
        // rows back with addGroup.
        for (SimpleTag group : entry.getGroups()) {
            values.add(createHobbyValues(group.getValue()));
        }

        // A user-defined field is stored as a key in DATA1 and a value in DATA2.
        for (UserDefinedField field : entry.getUserDefinedFields()) {
            values.add(createUserDefinedFieldValues(field));
        }

        // An external id keeps its label, rel and value as three string columns.
        for (ExternalId id : entry.getExternalIds()) {
            values.add(createExternalIdValues(id));
        }

        // Each jot needs a non-null type, because createJotValues reads the type's value directly.
        for (Jot jot : entry.getJots()) {
            values.add(createJotValues(jot));
        }

        // A language is stored as its name in DATA1 and its code in DATA2.
        for (Language language : entry.getLanguages()) {
            values.add(createLanguageValues(language));
        }

        // Extended properties come last. Each one stores its value, or its realm when the value is
        // empty.
        for (ExtendedProperty property : entry.getExtendedProperties()) {
            values.add(createExtendedPropertyValues(property));
        }
        // If the entry has no items and no scalar fields set, the list comes back empty, not null.
        return values;
    }

    /**
     * Reads the raw-contact row first. SOURCE_ID becomes a full contact URL through
     * buildContactUrl and is stored with setGivenName. The row _ID goes to setLastModified, SYNC2
     * holds the etag and SYNC1 the edit link. A deleted raw contact returns right after these
     * header fields, so its data rows are never read. Otherwise each data sub-row is dispatched on
     * its MIMETYPE to a parse method or an inline branch, and the filled entry is returned.
     */
    public GoogleContactsEntry parseEntity(Entity entity) {
        GoogleContactsEntry entry = new GoogleContactsEntry();

        ContentValues contactRowValues = entity.getEntityValues();
        // A null or empty SOURCE_ID leaves the URL field unset, so no URL is built from an empty
        // id.
        String contactUrl = contactRowValues.getAsString(RawContacts.SOURCE_ID);
        // The row _ID, not a timestamp, is what goes into setLastModified.
        entry.setLastModified(entity.getEntityValues().getAsLong(RawContacts._ID));
        if (!TextUtils.isEmpty(contactUrl)) {
            entry.setGivenName(buildContactUrl(contactUrl));
        }
        String etag = contactRowValues.getAsString(RawContacts.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag);
        }
        // The edit link is rebuilt from the raw URL in SYNC1 as an Atom XML link with the edit
        // rel.
        String editLink = contactRowValues.getAsString(RawContacts.SYNC1);
        if (!TextUtils.isEmpty(editLink)) {
            final Link editUrl = new Link();
            editUrl.setHref(editLink);
            editUrl.setRel(Link.REL.EDIT.getValue());
            editUrl.setType(Link.Type.ATOM_XML.getValue());
            entry.addLink(editUrl);
        }
        // Any nonzero DELETED value counts as deleted. The etag and edit link are set before this
        // check, so a deleted entry still carries them.
        long isDeleted = contactRowValues.getAsLong(RawContacts.DELETED);
        if (isDeleted != 0) {
            entry.setDeleted(true);
            return entry;
        }

        // Only rows under ContactsContract.Data.CONTENT_URI are examined; other sub-values are
        // ignored. A row goes through three consecutive if-else chains that all test the same
        // mimeType. Because a row has one MIME type, at most one branch with any effect runs.
        // Types that match no branch, such as Photo or Identity rows, add nothing to the entry.
        ArrayList<NamedContentValues> namedValues = entity.getSubValues();
        for (NamedContentValues namedValue : namedValues) {
            Uri uri = namedValue.uri;
            ContentValues values = namedValue.values;
            if (ContactsContract.Data.CONTENT_URI.equals(uri)) {
                String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
                if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    Email email = parseEmail(values);
                    entry.addEmail(email);
                } else if (mimeType.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // DATA2 holds the event type. A null type means the row has no type, so the
                    // DATA3 label is used if it is present, and otherwise the event is marked
                    // OTHER.
                    Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
                    if (type == null) {
                        Event event = new Event();
                        String label = values.getAsString(ContactsContract.Data.DATA3);
                        if (!TextUtils.isEmpty(label)) {
                            event.setLabel(label);
                        } else {
                            event.setType(Event.REL.OTHER.getValue());
                        }
                        // The DATA1 date text is copied unchanged into the When's start time; no
                        // date parsing happens here.
                        String dateText = values.getAsString(ContactsContract.Data.DATA1);
                        final When when = new When();
                        when.setStartTime(dateText);
                        event.setWhen(when);
                        entry.addEvent(event);
                    } else if (type == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        final Birthday birthday = new Birthday();
                        birthday.setDate(values.getAsString(ContactsContract.Data.DATA1));
                        entry.setBirthday(birthday);
                    } else {
                        Event event = new Event();
                        String dateText = values.getAsString(ContactsContract.Data.DATA1);
                        final When when = new When();
                        when.setStartTime(dateText);
                        event.setWhen(when);
                        // A custom event takes its label from DATA3, even when that label is
                        // empty.
                        if (type == CommonDataKinds.Event.TYPE_CUSTOM) {
                            String label = values
                                    .getAsString(ContactsContract.Data.DATA3);
                            event.setLabel(label);
                        } else {
                            // Any other type goes through eventRelTypes. Only anniversary and
                            // other are mapped, so any other value gets a null rel string.
                            String eventRelType = eventRelTypes.get(type);
                            event.setType(eventRelType);
                        }
                        entry.addEvent(event);
                    }
                } else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    // parseGroupMembership rebuilds the full group URL and carries the row's
                    // DELETED flag.
                    entry.addGroupMembership(parseGroupMembership(values));
                } else if (mimeType.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    entry.addInstantMessage(parseIm(values));
                } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    // Nickname rows without a TYPE are ignored. The four type checks invert the
                    // nickname mapping in toContentValuesList, routing each value back to the
                    // department, title, symbol or name.
                    Integer type = values.getAsInteger(Nickname.TYPE);
                    if (type != null) {
                        String nickName = values
                                .getAsString(ContactsContract.Data.DATA1);
                        if (type == Nickname.TYPE_DEFAULT) {
                            entry.setOrganizationDepartment(nickName);
                        }
                        if (type == Nickname.TYPE_MAIDEN_NAME) {
                            entry.setOrganizationTitle(nickName);
                        }
                        if (type == Nickname.TYPE_SHORT_NAME) {
                            entry.setOrganizationSymbol(nickName);
                        }
                        if (type == Nickname.TYPE_INITIALS) {
                            entry.setOrganizationName(nickName);
                        }
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    // The note text goes back into the phonetic additional name, the field that
                    // toContentValuesList wrote as a note.
                    entry.setPhoneticAdditionalName(values
                            .getAsString(ContactsContract.Data.DATA1));
                }
                // A second, independent chain starts here and tests mimeType again. Its types
                // differ from those in the chain above, so no row matches both.
                if (mimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    entry.addOrganization(parseOrganization(values));
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    entry.addPhoneNumber(parsePhoneNumber(values));
                } else if (mimeType.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    entry.addRelation(parseRelation(values));
                } else if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
                    // SIP addresses are not synced
                } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    // Structured addresses are parsed into their own list, separate from the
                    // custom postal addresses handled below.
                    entry.addStructuredPostalAddress(parseStructuredPostalAddress(values));
                } else if (mimeType.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    // parseWebsite resolves the type through websiteRelTypes or the label.
                    entry.addWebsite(parseWebsite(values));
                } else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // setName is called once for each structured-name row.
                    entry.setName(parseName(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_postal_address")) {
                    // Custom postal rows keep their rel as the stored string.
                    entry.addPostalAddress(parsePostalAddress(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_misc")) {
                    // Reads the same layout that createMiscValues writes: DATA1 prefix, DATA2
                    // file-as, DATA3 gender, DATA4 short name, DATA5 maiden name, DATA6 phonetic
                    // given name, DATA7 priority and DATA8 sensitivity. The three enums are
                    // rebuilt with fromValue.
                    entry.setNamePrefix(values.getAsString(ContactsContract.Data.DATA1));
                    entry.setFileAs(values.getAsString(ContactsContract.Data.DATA2));
                    entry.setGender(Gender.fromValue(values
                            .getAsString(ContactsContract.Data.DATA3)));
                    entry.setShortName(values.getAsString(ContactsContract.Data.DATA4));
                    entry.setMaidenName(values.getAsString(ContactsContract.Data.DATA5));
                    entry.setPriority(Priority.fromValue(values
                            .getAsString(ContactsContract.Data.DATA7)));
                    entry.setSensitivity(Sensitivity.fromValue(values
                            .getAsString(ContactsContract.Data.DATA8)));
                    entry.setPhoneticGivenName(values.getAsString(ContactsContract.Data.DATA6));
                }
                // The third chain handles the remaining custom types. SIP addresses match an empty
                // branch here as well as in the chain above.
                if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
                    // SIP addresses are not synced
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_hobby")) {
                    // A hobby row's DATA1 becomes a group tag, reversing createHobbyValues.
                    entry.addGroup(values.getAsString(ContactsContract.Data.DATA1));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_user_defined_field")) {
                    // The key and value come from DATA1 and DATA2.
                    entry.addUserDefinedField(parseUserDefinedField(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_external_id")) {
                    // The label, rel and value come from DATA1 to DATA3.
                    entry.addExternalId(parseExternalId(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_jot")) {
                    // A jot's type is read back as a string.
                    entry.addJot(parseJot(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_language")) {
                    // The language name comes from DATA1 and the code from DATA2.
                    entry.addLanguage(parseLanguage(values));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_calendar_link")) {
                    // calendar links are not synced
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_extended_property")) {
                    // Only DATA1 and DATA2 are read, as the property's name and value.
                    entry.addExtendedProperty(parseExtendedProperty(values));
                }
            }
        }
        // An entity with no data rows still returns an entry with its header fields set.
        return entry;
    }

    /**
     * Reads a group row from the Groups table into an entry, using the same field conventions as
     * parseEntity. SOURCE_ID becomes a group URL in setGivenName, _ID goes to setLastModified,
     * SYNC2 holds the etag and SYNC1 the edit link. A row with a non-empty SYSTEM_ID returns null,
     * so system groups are not turned into entries, and callers must handle that null. Groups have
     * no sub-rows; only columns of the group row itself are read.
     */
    public GoogleContactsEntry parseBaseEntry(Entity entity) {
        GoogleContactsEntry entry = new GoogleContactsEntry();

        ContentValues rowValues = entity.getEntityValues();
        // SYSTEM_ID is checked before anything else, so system groups return null even when they
        // are deleted.
        String systemId = rowValues.getAsString(ContactsContract.Groups.SYSTEM_ID);
        if (!TextUtils.isEmpty(systemId)) {
            return null;
        }

        String groupUrl = rowValues.getAsString(Groups.SOURCE_ID);
        // As in parseEntity, the row _ID is stored through setLastModified.
        entry.setLastModified(entity.getEntityValues().getAsLong(Groups._ID));
        if (!TextUtils.isEmpty(groupUrl)) {
            entry.setGivenName(buildGroupUrl(groupUrl));
        }
        String etag = rowValues.getAsString(Groups.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag);
        }

        // Unlike parseEntity, the deleted check comes before the edit link, so a deleted group
        // entry has a URL and etag but no edit link.
        long isDeleted = rowValues.getAsLong(Groups.DELETED);
        if (isDeleted != 0) {
            entry.setDeleted(true);
            return entry;
        }

        String editLink = rowValues.getAsString(Groups.SYNC1);
        if (!TextUtils.isEmpty(editLink)) {
            final Link editUrl = new Link();
            editUrl.setHref(editLink);
            editUrl.setRel(Link.REL.EDIT.getValue());
            editUrl.setType(Link.Type.ATOM_XML.getValue());
            entry.addLink(editUrl);
        }

        // Group NOTES go into the phonetic additional name field and the TITLE into the nickname;
        // both may be null.
        entry.setPhoneticAdditionalName(rowValues.getAsString(Groups.NOTES));
        entry.setNickname(rowValues.getAsString(Groups.TITLE));

        return entry;
    }

    /**
     * The four nickname builders differ only in Nickname.TYPE. That type is the only thing
     * parseEntity uses to route the value back to the right entry field.
     */
    private ContentValues createNickname(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, name);
        values.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
        return values;
    }

    /**
     * The title goes in as TYPE_MAIDEN_NAME.
     */
    private ContentValues createMaidenNickname(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, name);
        values.put(Nickname.TYPE, Nickname.TYPE_MAIDEN_NAME);
        return values;
    }

    /**
     * The symbol goes in as TYPE_SHORT_NAME.
     */
    private ContentValues createShortNickname(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, name);
        values.put(Nickname.TYPE, Nickname.TYPE_SHORT_NAME);
        return values;
    }

    /**
     * The organization name goes in as TYPE_INITIALS.
     */
    private ContentValues createInitialsNickname(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, name);
        values.put(Nickname.TYPE, Nickname.TYPE_INITIALS);
        return values;
    }

    /**
     * A set rel decides the type. With no rel, a non-empty display name makes the row TYPE_CUSTOM,
     * with the display name as its custom label in DATA3. Otherwise the type stays TYPE_OTHER. For
     * example, an email with no rel and display name "Alias" gives DATA2 = TYPE_CUSTOM and DATA3 =
     * "Alias". The label goes to DATA4, which parseEmail reads back as the label.
     */
    private ContentValues createEmailValues(Email email) {
        int type = CommonDataKinds.Email.TYPE_OTHER;
        ContentValues values = new ContentValues();
        String address = email.getAddress();
        String label = email.getLabel();
        String custom = null;

        if (email.getType() != null) {
            switch (email.getType()) {
                case WORK:
                    type = CommonDataKinds.Email.TYPE_WORK;
                    break;
                case HOME:
                    type = CommonDataKinds.Email.TYPE_HOME;
                    break;
                case OTHER:
                    type = CommonDataKinds.Email.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(email.getDisplayName())) {
            type = CommonDataKinds.Email.TYPE_CUSTOM;
            custom = email.getDisplayName();
        }
        // The address is written to DATA1 even when it is null.
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, address);
        values.put(ContactsContract.Data.DATA2, type);
        // DATA3 and DATA4 are written only when non-empty, so absent values are left out of the
        // row instead of being stored as null.
        if (!TextUtils.isEmpty(custom)) {
            values.put(ContactsContract.Data.DATA3, custom);
        }
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.Data.DATA4, label);
        }
        // The primary flag is always written as 1 or 0, never omitted.
        if (email.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * The type logic sits inside the When check. An event without a When therefore gets a null
     * date and TYPE_OTHER, and its rel is ignored. With a When, the start time is used, or the
     * When's label if the start time is empty. For example, a When with an empty start time and
     * the label "next spring" gives DATA1 = "next spring".
     */
    private ContentValues createEventValues(Event event) {
        int type = CommonDataKinds.Event.TYPE_OTHER;
        ContentValues values = new ContentValues();
        Event.REL rel = event.getType();
        String text = event.getLabel();
        String dateText = null;
        if (event.getWhen() != null) {
            if (!TextUtils.isEmpty(event.getWhen().getStartTime())) {
                dateText = event.getWhen().getStartTime();
            } else {
                dateText = event.getWhen().getLabel();
            }
            if (rel != null) {
                switch (rel) {
                    case ANNIVERSARY:
                        type = CommonDataKinds.Event.TYPE_ANNIVERSARY;
                        break;
                    case OTHER:
                        type = CommonDataKinds.Event.TYPE_OTHER;
                        break;
                }
            } else if (!TextUtils.isEmpty(text)) {
                // With no rel but a label, the event becomes custom; the label itself is written
                // to DATA3 below.
                type = CommonDataKinds.Event.TYPE_CUSTOM;
            } else {
                type = CommonDataKinds.Event.TYPE_OTHER;
            }
        }
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, dateText);
        values.put(ContactsContract.Data.DATA2, type);
        // The label is written whenever it is non-empty, even alongside a rel type such as
        // anniversary.
        if (!TextUtils.isEmpty(text)) {
            values.put(ContactsContract.Data.DATA3, text);
        }
        return values;
    }

    /**
     * The birthday date string is copied unchanged into DATA1, with TYPE_BIRTHDAY in DATA2.
     */
    private ContentValues createBirthdayValues(Birthday birthday) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, birthday.getDate());
        values.put(ContactsContract.Data.DATA2, CommonDataKinds.Event.TYPE_BIRTHDAY);
        return values;
    }

    /**
     * Stores only the last path segment of the group id URL as GROUP_SOURCE_ID.
     * parseGroupMembership rebuilds the full URL with buildGroupUrl. The id round-trips as long as
     * the URL's last segment is the source id. getGroupId must be non-null, because
     * extractIdFromUrl calls methods on it.
     */
    private ContentValues createGroupMembershipValues(GroupMembershipInfo info) {
        ContentValues values = new ContentValues();
        String groupUri = info.getGroupId();
        values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_SOURCE_ID, extractIdFromUrl(groupUri));
        return values;
    }

    /**
     * The type is resolved like an email's: a rel wins; with no rel, a non-empty label makes the
     * row TYPE_CUSTOM; otherwise it stays TYPE_OTHER. The protocol starts at -1 and is replaced
     * only when the IM has a protocol. A CUSTOM protocol also captures the custom protocol name
     * for DATA6.
     */
    private ContentValues createImValues(Im im) {
        int type = CommonDataKinds.Im.TYPE_OTHER;
        int protocol = -1;
        ContentValues values = new ContentValues();
        String customProtocol = null;
        if (im.getRel() != null) {
            switch (im.getRel()) {
                case HOME:
                    type = CommonDataKinds.Im.TYPE_HOME;
                    break;
                case WORK:
                    type = CommonDataKinds.Im.TYPE_WORK;
                    break;
                case OTHER:
                    type = CommonDataKinds.Im.TYPE_OTHER;
                    break;
                default:
                    type = CommonDataKinds.Im.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(im.getLabel())) {
            type = CommonDataKinds.Im.TYPE_CUSTOM;
        }
        if (im.getProtocol() != null) {
            switch (im.getProtocol()) {
                case AIM:
                    protocol = CommonDataKinds.Im.PROTOCOL_AIM;
                    break;
                case ICQ:
                    protocol = CommonDataKinds.Im.PROTOCOL_ICQ;
                    break;
                case QQ:
                    protocol = CommonDataKinds.Im.PROTOCOL_QQ;
                    break;
                case MSN:
                    protocol = CommonDataKinds.Im.PROTOCOL_MSN;
                    break;
                case SKYPE:
                    protocol = CommonDataKinds.Im.PROTOCOL_SKYPE;
                    break;
                case YAHOO:
                    protocol = CommonDataKinds.Im.PROTOCOL_YAHOO;
                    break;
                case NETMEETING:
                    protocol = CommonDataKinds.Im.PROTOCOL_NETMEETING;
                    break;
                case JABBER:
                    protocol = CommonDataKinds.Im.PROTOCOL_JABBER;
                    break;
                case GOOGLE_TALK:
                    protocol = CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                    break;
                // For a custom protocol the name travels separately in DATA6; parseIm reads it
                // from there when DATA5 is PROTOCOL_CUSTOM.
                case CUSTOM:
                    customProtocol = im.getCustomProtocol();
                    protocol = CommonDataKinds.Im.PROTOCOL_CUSTOM;
                    break;
            }
        }
        String handle = im.getHandle();
        String label = im.getLabel();
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, handle);
        values.put(ContactsContract.Data.DATA2, type);
        // DATA5 is always written, as -1 when the IM has no protocol.
        values.put(ContactsContract.Data.DATA5, protocol);
        if (!TextUtils.isEmpty(customProtocol)) {
            values.put(ContactsContract.Data.DATA6, customProtocol);
        }
        // The label is written whenever it is non-empty, even when a rel type is also set.
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.Data.DATA3, label);
        }
        if (im.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * The note text is the entry's phonetic additional name, passed in by toContentValuesList.
     */
    private ContentValues createNoteValues(String notes) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, notes);
        return values;
    }

    /**
     * The type is resolved as for emails, with a non-empty label making it TYPE_CUSTOM when no rel
     * is set. The company name's text and kind fill COMPANY and PHONETIC_NAME. The named
     * Organization columns written here are the same DATA1 to DATA9 columns that parseOrganization
     * reads by number. For example, COMPANY is DATA1 and OFFICE_LOCATION is DATA9.
     */
    private ContentValues createOrganizationValues(Organization organization) {
        int type = CommonDataKinds.Organization.TYPE_OTHER;
        ContentValues values = new ContentValues();

        if (organization.getRel() != null) {
            switch (organization.getRel()) {
                case WORK:
                    type = CommonDataKinds.Organization.TYPE_WORK;
                    break;
                case OTHER:
                    type = CommonDataKinds.Organization.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(organization.getLabel())) {
            type = CommonDataKinds.Organization.TYPE_CUSTOM;
        }
        String orgCompanyName = null;
        String orgCompanyPhoneticName = null;
        // Without a company name object, both the company and its phonetic name stay null and
        // neither column is written.
        if (organization.getCompanyName() != null) {
            orgCompanyName = organization.getCompanyName().getText();
            orgCompanyPhoneticName = organization.getCompanyName().getKind();
        }
        String orgLabel = organization.getLabel();
        String orgDepartment = organization.getDepartment();
        String orgJobDescription = organization.getJobDescription();
        String symbol = organization.getSymbol();
        String title = organization.getTitle();
        String location = organization.getOfficeLocation();
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

        // DATA2 is the organization TYPE column and is always written.
        values.put(ContactsContract.Data.DATA2, type);
        if (!TextUtils.isEmpty(orgCompanyName)) {
            values.put(CommonDataKinds.Organization.COMPANY, orgCompanyName);
        }
        if (!TextUtils.isEmpty(orgLabel)) {
            values.put(CommonDataKinds.Organization.LABEL, orgLabel);
        }

        if (!TextUtils.isEmpty(orgDepartment)) {
            values.put(CommonDataKinds.Organization.DEPARTMENT, orgDepartment);
        }
        if (!TextUtils.isEmpty(orgJobDescription)) {
            values.put(CommonDataKinds.Organization.JOB_DESCRIPTION, orgJobDescription);
        }
        if (!TextUtils.isEmpty(symbol)) {
            values.put(CommonDataKinds.Organization.SYMBOL, symbol);
        }
        if (!TextUtils.isEmpty(title)) {
            values.put(CommonDataKinds.Organization.TITLE, title);
        }
        if (!TextUtils.isEmpty(location)) {
            values.put(CommonDataKinds.Organization.OFFICE_LOCATION, location);
        }
        if (!TextUtils.isEmpty(orgCompanyPhoneticName)) {
            values.put(CommonDataKinds.Organization.PHONETIC_NAME, orgCompanyPhoneticName);
        }

        // The primary flag is always set, as 1 or 0.
        if (organization.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * For example, rel MOBILE gives Phone.TYPE_MOBILE. No rel and the label "Boat" gives
     * TYPE_CUSTOM with DATA3 = "Boat". Neither gives TYPE_OTHER. The label is written whenever it
     * is non-empty, even alongside a rel type.
     */
    private ContentValues createPhoneValues(PhoneNumber phoneNumber) {
        int type = Phone.TYPE_OTHER;
        ContentValues values = new ContentValues();
        String label = phoneNumber.getLabel();

        if (phoneNumber.getRel() != null) {
            switch (phoneNumber.getRel()) {
                case ASSISTANT:
                    type = Phone.TYPE_ASSISTANT;
                    break;
                case CALLBACK:
                    type = Phone.TYPE_CALLBACK;
                    break;
                case CAR:
                    type = Phone.TYPE_CAR;
                    break;
                case COMPANY_MAIN:
                    type = Phone.TYPE_COMPANY_MAIN;
                    break;
                case HOME_FAX:
                    type = Phone.TYPE_FAX_HOME;
                    break;
                case WORK_FAX:
                    type = Phone.TYPE_FAX_WORK;
                    break;
                case OTHER_FAX:
                    type = Phone.TYPE_OTHER_FAX;
                    break;
                case HOME:
                    type = Phone.TYPE_HOME;
                    break;
                case ISDN:
                    type = Phone.TYPE_ISDN;
                    break;
                case MAIN:
                    type = Phone.TYPE_MAIN;
                    break;
                case MOBILE:
                    type = Phone.TYPE_MOBILE;
                    break;
                case PAGER:
                    type = Phone.TYPE_PAGER;
                    break;
                case RADIO:
                    type = Phone.TYPE_RADIO;
                    break;
                case TELEX:
                    type = Phone.TYPE_TELEX;
                    break;
                case TTY_TDD:
                    type = Phone.TYPE_TTY_TDD;
                    break;
                case WORK:
                    type = Phone.TYPE_WORK;
                    break;
                case WORK_MOBILE:
                    type = Phone.TYPE_WORK_MOBILE;
                    break;
                case WORK_PAGER:
                    type = Phone.TYPE_WORK_PAGER;
                    break;
            }
        } else if (!TextUtils.isEmpty(label)) {
            type = Phone.TYPE_CUSTOM;
        }

        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // The number is put even when null.
        values.put(ContactsContract.Data.DATA1, phoneNumber.getNumber());
        values.put(ContactsContract.Data.DATA2, type);
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.Data.DATA3, label);
        }

        if (phoneNumber.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * type starts at 0 and keeps that value when no rel is set, because the else branch does
     * nothing. 0 is the platform's TYPE_CUSTOM, so parseRelation treats such a row as custom and
     * reads its label. NAME, TYPE and LABEL are the relation kind's DATA1, DATA2 and DATA3
     * columns.
     */
    private ContentValues createRelationValues(Relation relation) {
        int type = 0;
        ContentValues values = new ContentValues();
        if (relation.getRel() != null) {
            switch (relation.getRel()) {
                case ASSISTANT:
                    type = CommonDataKinds.Relation.TYPE_ASSISTANT;
                    break;
                case BROTHER:
                    type = CommonDataKinds.Relation.TYPE_BROTHER;
                    break;
                case CHILD:
                    type = CommonDataKinds.Relation.TYPE_CHILD;
                    break;
                case DOMESTIC_PARTNER:
                    type = CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER;
                    break;
                case FATHER:
                    type = CommonDataKinds.Relation.TYPE_FATHER;
                    break;
                case FRIEND:
                    type = CommonDataKinds.Relation.TYPE_FRIEND;
                    break;
                case MANAGER:
                    type = CommonDataKinds.Relation.TYPE_MANAGER;
                    break;
                case MOTHER:
                    type = CommonDataKinds.Relation.TYPE_MOTHER;
                    break;
                case PARENT:
                    type = CommonDataKinds.Relation.TYPE_PARENT;
                    break;
                case PARTNER:
                    type = CommonDataKinds.Relation.TYPE_PARTNER;
                    break;
                case REFERRED_BY:
                    type = CommonDataKinds.Relation.TYPE_REFERRED_BY;
                    break;
                case RELATIVE:
                    type = CommonDataKinds.Relation.TYPE_RELATIVE;
                    break;
                case SISTER:
                    type = CommonDataKinds.Relation.TYPE_SISTER;
                    break;
                case SPOUSE:
                    type = CommonDataKinds.Relation.TYPE_SPOUSE;
                    break;
            }
        } else if (!TextUtils.isEmpty(relation.getLabel())) {
        }
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Relation.NAME, relation.getName());
        values.put(CommonDataKinds.Relation.TYPE, type);
        // The label is written only when non-empty, whatever the type.
        if (!TextUtils.isEmpty(relation.getLabel())) {
            values.put(CommonDataKinds.Relation.LABEL, relation.getLabel());
        }

        return values;
    }

    /**
     * Stores the free-form address text in DATA1, the rel's string value in DATA2 and the optional
     * label in DATA3, under the custom postal MIME type. The rel is kept as a string, not a
     * platform integer, and parsePostalAddress reads it back with getAsString.
     */
    private ContentValues createPostalAddressValues(PostalAddress address) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_postal_address");
        values.put(ContactsContract.Data.DATA1, address.getAddress());
        values.put(ContactsContract.Data.DATA2, address.getRel().getValue());
        if (!TextUtils.isEmpty(address.getLabel())) {
            values.put(ContactsContract.Data.DATA3, address.getLabel());
        }

        if (address.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Writes the display name to DATA1, the given name to DATA2, the family name to DATA3, the
     * prefix to DATA4, the middle name to DATA5 and the suffix to DATA6. DATA7, DATA8 and DATA9
     * hold the phonetic given, middle and family names. For example, if the given name has kind
     * "a" and the family name kind "b", DATA7 is "a", DATA9 is "b" and DATA8 is put as null.
     */
    private ContentValues createNameValues(Name name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        String fullName = null;
        String firstName = null;
        String lastName = null;
        String middleName = null;
        String fullPhoneticName = null;
        String nameFirstPhoneticName = null;
        String nameLastPhoneticName = null;
        String nameMiddlePhoneticName = null;
        String namePrefix = null;
        String nameSuffix = null;

        YomiName fullNameObj = name.getDisplayName();
        YomiName firstNameObj = name.getGivenName();
        YomiName lastNameObj = name.getFamilyName();
        YomiName middleNameObj = name.getMiddleName();
        namePrefix = name.getPrefix();
        nameSuffix = name.getSuffix();
        // A part with empty text gives neither text nor phonetic kind, even if its kind is set.
        if (fullNameObj != null && !TextUtils.isEmpty(fullNameObj.getText())) {
            fullName = fullNameObj.getText();
            values.put(ContactsContract.Data.DATA1, fullName);
            fullPhoneticName = fullNameObj.getKind();
        }
        if (firstNameObj != null && !TextUtils.isEmpty(firstNameObj.getText())) {
            firstName = firstNameObj.getText();
            values.put(ContactsContract.Data.DATA2, firstName);
            nameFirstPhoneticName = firstNameObj.getKind();
        }
        if (lastNameObj != null && !TextUtils.isEmpty(lastNameObj.getText())) {
            lastName = lastNameObj.getText();
            values.put(ContactsContract.Data.DATA3, lastName);
            nameLastPhoneticName = lastNameObj.getKind();
        }
        if (middleNameObj != null && !TextUtils.isEmpty(middleNameObj.getText())) {
            middleName = middleNameObj.getText();
            values.put(ContactsContract.Data.DATA5, middleName);
            nameMiddlePhoneticName = middleNameObj.getKind();
        }

        // The prefix and suffix are plain strings, with no phonetic kind.
        if (!TextUtils.isEmpty(namePrefix)) {
            values.put(ContactsContract.Data.DATA4, namePrefix);
        }
        if (!TextUtils.isEmpty(nameSuffix)) {
            values.put(ContactsContract.Data.DATA6, nameSuffix);
        }
        // Without per-part phonetics, the display name's phonetic goes into the given-name slot
        if (TextUtils.isEmpty(nameFirstPhoneticName) && TextUtils.isEmpty(nameMiddlePhoneticName)
                && TextUtils.isEmpty(nameLastPhoneticName)) {
            values.put(ContactsContract.Data.DATA7, fullPhoneticName);
        } else {
            // Any of these three may be put as null, which writes an explicit null into the row
            // instead of leaving the column out.
            values.put(ContactsContract.Data.DATA7, nameFirstPhoneticName);
            values.put(ContactsContract.Data.DATA9, nameLastPhoneticName);
            values.put(ContactsContract.Data.DATA8, nameMiddlePhoneticName);
        }
        return values;
    }

    /**
     * The type is resolved from the rel, else from a non-empty label as TYPE_CUSTOM, else
     * TYPE_OTHER. The parts go to the standard StructuredPostal columns: DATA1 formatted address,
     * DATA4 street, DATA5 PO box, DATA6 neighborhood, DATA7 city, DATA8 region, DATA9 postcode and
     * DATA10 country. parseStructuredPostalAddress reads the same columns.
     */
    private ContentValues createStructuredPostalValues(StructuredPostalAddress address) {
        ContentValues values = new ContentValues();
        int type = StructuredPostal.TYPE_OTHER;
        if (address.getRel() != null) {
            switch (address.getRel()) {
                case HOME:
                    type = StructuredPostal.TYPE_HOME;
                    break;
                case WORK:
                    type = StructuredPostal.TYPE_WORK;
                    break;
                case OTHER:
                    type = StructuredPostal.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(address.getLabel())) {
            type = StructuredPostal.TYPE_CUSTOM;
        }

        String poCity, poCountry, poFormattedAddress, poNeighborhood,
                poPoBox, poPostCode, poRegion, poStreet, poLabel;
        poCity = address.getCity();
        poLabel = address.getLabel();
        poCountry = address.getCountry();
        poFormattedAddress = address.getFormattedAddress();
        poNeighborhood = address.getNeighborhood();
        poPoBox = address.getPoBox();
        poPostCode = address.getPostcode();
        poRegion = address.getRegion();
        poStreet = address.getStreet();

        values.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        // DATA2, the type, is the only address column always written besides the MIME type and the
        // primary flag.
        values.put(ContactsContract.Data.DATA2, type);

        // Each part is written only when non-empty, so a missing part leaves its column out of the
        // row.
        if (!TextUtils.isEmpty(poLabel)) {
            values.put(ContactsContract.Data.DATA3, poLabel);
        }
        if (!TextUtils.isEmpty(poFormattedAddress)) {
            values.put(ContactsContract.Data.DATA1, poFormattedAddress);
        }
        if (!TextUtils.isEmpty(poStreet)) {
            values.put(ContactsContract.Data.DATA4, poStreet);
        }
        if (!TextUtils.isEmpty(poPoBox)) {
            values.put(ContactsContract.Data.DATA5, poPoBox);
        }
        if (!TextUtils.isEmpty(poNeighborhood)) {
            values.put(ContactsContract.Data.DATA6, poNeighborhood);
        }
        if (!TextUtils.isEmpty(poCity)) {
            values.put(ContactsContract.Data.DATA7, poCity);
        }
        if (!TextUtils.isEmpty(poRegion)) {
            values.put(ContactsContract.Data.DATA8, poRegion);
        }
        if (!TextUtils.isEmpty(poPostCode)) {
            values.put(ContactsContract.Data.DATA9, poPostCode);
        }
        if (!TextUtils.isEmpty(poCountry)) {
            values.put(ContactsContract.Data.DATA10, poCountry);
        }

        // The primary flag is always written, as 1 or 0.
        if (address.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * The local named rel holds the platform integer type. HOME_PAGE maps to TYPE_HOMEPAGE, not
     * TYPE_HOME. With no rel, a non-empty label makes the row TYPE_CUSTOM.
     */
    private ContentValues createWebsiteValues(Website website) {
        int rel = CommonDataKinds.Website.TYPE_OTHER;
        ContentValues values = new ContentValues();
        if (website.getRel() != null) {
            switch (website.getRel()) {
                case HOME_PAGE:
                    rel = CommonDataKinds.Website.TYPE_HOMEPAGE;
                    break;
                case BLOG:
                    rel = CommonDataKinds.Website.TYPE_BLOG;
                    break;
                case PROFILE:
                    rel = CommonDataKinds.Website.TYPE_PROFILE;
                    break;
                case HOME:
                    rel = CommonDataKinds.Website.TYPE_HOME;
                    break;
                case WORK:
                    rel = CommonDataKinds.Website.TYPE_WORK;
                    break;
                case FTP:
                    rel = CommonDataKinds.Website.TYPE_FTP;
                    break;
            }
        } else if (!TextUtils.isEmpty(website.getLabel())) {
            rel = CommonDataKinds.Website.TYPE_CUSTOM;
        }
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA2, rel);
        if (!TextUtils.isEmpty(website.getLabel())) {
            values.put(ContactsContract.Data.DATA3, website.getLabel());
        }
        // The href goes to DATA1 only when non-empty.
        if (!TextUtils.isEmpty(website.getHref())) {
            values.put(ContactsContract.Data.DATA1, website.getHref());
        }
        if (website.isPrimary()) {
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.Data.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * The jot's type is stored as its string value, which parseJot reads back with getAsString.
     */
    private ContentValues createJotValues(Jot jot) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_jot");
        values.put(ContactsContract.Data.DATA1, jot.getText());
        values.put(ContactsContract.Data.DATA2, jot.getType().getValue());
        return values;
    }

    /**
     * The group tag's value is the only column besides the MIME type.
     */
    private ContentValues createHobbyValues(String group) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_hobby");
        values.put(ContactsContract.Data.DATA1, group);
        return values;
    }

    /**
     * Mirrors parseLanguage column for column.
     */
    private ContentValues createLanguageValues(Language language) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_language");
        values.put(ContactsContract.Data.DATA1, language.getLanguage());
        values.put(ContactsContract.Data.DATA2, language.getCode());
        return values;
    }

    /**
     * Mirrors parseUserDefinedField: key in DATA1, value in DATA2.
     */
    private ContentValues createUserDefinedFieldValues(UserDefinedField field) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_user_defined_field");
        values.put(ContactsContract.Data.DATA1, field.getKey());
        values.put(ContactsContract.Data.DATA2, field.getValue());
        return values;
    }

    // Returns null when the entry has none of the misc fields set
    private ContentValues createMiscValues(GoogleContactsEntry entry) {
        // isEmpty becomes false on the first field present. Gender, priority and sensitivity count
        // when non-null; the string fields count only when non-empty.
        boolean isEmpty = true;
        ContentValues values = new ContentValues();
        // The MIME type is put before any field, so values is never empty; the flag is what tells
        // a row with no fields apart.
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_misc");
        if (!TextUtils.isEmpty(entry.getNamePrefix())) {
            values.put(ContactsContract.Data.DATA1, entry.getNamePrefix());
            isEmpty = false;
        }
        if (!TextUtils.isEmpty(entry.getFileAs())) {
            values.put(ContactsContract.Data.DATA2, entry.getFileAs());
            isEmpty = false;
        }
        // The gender is stored as its value string; parseEntity rebuilds it with Gender.fromValue.
        if (entry.getGender() != null) {
            values.put(ContactsContract.Data.DATA3, entry.getGender().getValue());

            isEmpty = false;
        }
        if (!TextUtils.isEmpty(entry.getShortName())) {
            values.put(ContactsContract.Data.DATA4, entry.getShortName());
            isEmpty = false;
        }
        if (!TextUtils.isEmpty(entry.getMaidenName())) {
            values.put(ContactsContract.Data.DATA5, entry.getMaidenName());
            isEmpty = false;
        }
        // The phonetic given name takes DATA6, so it sits between the maiden name and the
        // priority; parseEntity reads DATA6 in the same place.
        if (!TextUtils.isEmpty(entry.getPhoneticGivenName())) {
            values.put(ContactsContract.Data.DATA6, entry.getPhoneticGivenName());
            isEmpty = false;
        }
        // Priority and sensitivity are stored as their value strings in DATA7 and DATA8.
        if (entry.getPriority() != null) {
            values.put(ContactsContract.Data.DATA7, entry.getPriority().getValue());
            isEmpty = false;
        }
        if (entry.getSensitivity() != null) {
            values.put(ContactsContract.Data.DATA8, entry.getSensitivity().getValue());
            isEmpty = false;
        }
        if (isEmpty) {
            return null;
        }
        return values;
    }

    /**
     * The rel is a plain string here, unlike the enum rels of the other kinds.
     */
    private ContentValues createExternalIdValues(ExternalId id) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_external_id");
        values.put(ContactsContract.Data.DATA1, id.getLabel());
        values.put(ContactsContract.Data.DATA2, id.getRel());
        values.put(ContactsContract.Data.DATA3, id.getValue());
        return values;
    }

    /**
     * DATA2 holds the value, or the realm when the value is empty. parseExtendedProperty always
     * reads DATA2 into the value field.
     */
    private ContentValues createExtendedPropertyValues(ExtendedProperty property) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_extended_property");
        values.put(ContactsContract.Data.DATA1, property.getName());
        if (TextUtils.isEmpty(property.getValue())) {
            values.put(ContactsContract.Data.DATA2, property.getRealm());
        } else {
            values.put(ContactsContract.Data.DATA2, property.getValue());
        }
        return values;
    }

    /**
     * A non-empty custom label in DATA3 becomes the display name, with type OTHER. Otherwise DATA2
     * is looked up in emailRelTypes, with OTHER as the fallback. For example, TYPE_WORK gives
     * WORK's value, while TYPE_MOBILE, which has no entry, gives OTHER. DATA4 becomes the label.
     * IS_PRIMARY must be present in values, because its Long is unboxed for the comparison.
     */
    private Email parseEmail(ContentValues values) {
        Email email = new Email();
        final String emailAddress = values.getAsString(ContactsContract.Data.DATA1);
        final String label = values.getAsString(ContactsContract.Data.DATA4);
        email.setAddress(emailAddress);
        email.setLabel(label);
        String customValue = values.getAsString(ContactsContract.Data.DATA3);
        if (!TextUtils.isEmpty(customValue)) {
            email.setDisplayName(customValue);
            email.setType(Email.REL.OTHER.getValue());
        } else {
            Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
            String relType = emailRelTypes.get(type);
            if (relType == null) {
                relType = Email.REL.OTHER.getValue();
            }
            email.setType(relType);
        }

        // Any nonzero IS_PRIMARY counts as primary.
        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            email.setPrimary(true);
        } else {
            email.setPrimary(false);
        }
        return email;
    }

    /**
     * Rebuilds the full group URL from the stored source id. A missing DELETED column counts as
     * not deleted, because null is checked before the comparison.
     */
    private GroupMembershipInfo parseGroupMembership(ContentValues values) {
        GroupMembershipInfo groupMembership = new GroupMembershipInfo();
        String groupUrl = values.getAsString(GroupMembership.GROUP_SOURCE_ID);
        groupMembership.setGroupId(buildGroupUrl(groupUrl));
        Integer isDeleted = values.getAsInteger(ContactsContract.Data.DELETED);
        if (isDeleted != null && isDeleted != 0) {
            groupMembership.setDeleted(true);
        } else {
            groupMembership.setDeleted(false);
        }
        return groupMembership;
    }

    /**
     * With no type, the IM gets rel OTHER when there is no label, and the label otherwise. A
     * custom type takes the label; any other type is looked up in imRelTypes, giving null when it
     * is unmapped. For the protocol, a missing DATA5 or PROTOCOL_CUSTOM takes the custom name from
     * DATA6; any other value goes through imProtocols.
     */
    private Im parseIm(ContentValues values) {
        Im im = new Im();
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        final String handle = values.getAsString(ContactsContract.Data.DATA1);

        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                im.setRel(Im.REL.OTHER.getValue());
            } else {
                im.setLabel(label);
            }
        } else {
            if (type == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
                im.setLabel(label);
            } else {
                im.setRel(imRelTypes.get(type));
            }
        }
        im.setHandle(handle);

        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            im.setPrimary(true);
        } else {
            im.setPrimary(false);
        }

        Integer protocol = values.getAsInteger(ContactsContract.Data.DATA5);
        if (protocol == null) {
            // With no protocol number, DATA6, which may be null, is used as the protocol string.
            im.setProtocol(values.getAsString(ContactsContract.Data.DATA6));
        } else {
            if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                im.setProtocol(values.getAsString(ContactsContract.Data.DATA6));
            } else {
                im.setProtocol(imProtocols.get(protocol));
            }
        }
        return im;
    }

    /**
     * The type is resolved from DATA2 and DATA3 in the same pattern as phones and IMs. The company
     * name is wrapped in a YomiName with its phonetic name from DATA8 only when the company name
     * is non-empty, so a phonetic name without a company name is dropped. The office location is
     * wrapped in a Where only when it is non-empty.
     */
    private Organization parseOrganization(ContentValues values) {
        Organization organization = new Organization();
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                organization.setRel(Organization.REL.OTHER.getValue());
            } else {
                organization.setLabel(label);
            }
        } else {
            if (type == CommonDataKinds.Organization.TYPE_CUSTOM) {
                organization.setLabel(label);
            } else {
                organization.setRel(organizationRelTypes.get(type));
            }
        }

        String orgDepartment = values.getAsString(ContactsContract.Data.DATA5);
        organization.setDepartment(orgDepartment);
        String orgJobDescription = values.getAsString(ContactsContract.Data.DATA6);
        organization.setJobDescription(orgJobDescription);
        // The column numbers match the named Organization columns used by
        // createOrganizationValues: DATA1 company, DATA4 title, DATA5 department, DATA6 job
        // description, DATA7 symbol, DATA8 phonetic name and DATA9 office location.
        String orgCompanyName = values.getAsString(ContactsContract.Data.DATA1);
        String orgCompanyPhoneticName = values.getAsString(ContactsContract.Data.DATA8);
        if (!TextUtils.isEmpty(orgCompanyName)) {
            organization.setCompanyName(new YomiName(orgCompanyName, orgCompanyPhoneticName));
        }
        String orgSymbol = values.getAsString(ContactsContract.Data.DATA7);
        organization.setSymbol(orgSymbol);
        String orgTitle = values.getAsString(ContactsContract.Data.DATA4);
        organization.setTitle(orgTitle);

        String orgLocation = values.getAsString(ContactsContract.Data.DATA9);
        if (!TextUtils.isEmpty(orgLocation)) {
            Where where = new Where();
            where.setAddress(orgLocation);
            organization.setOfficeLocation(where);
        }

        // Any nonzero IS_PRIMARY counts as primary.
        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            organization.setPrimary(true);
        } else {
            organization.setPrimary(false);
        }
        return organization;
    }

    /**
     * For example, DATA2 = Phone.TYPE_CUSTOM with DATA3 = "Boat" gives the label "Boat". A missing
     * DATA2 with no label gives rel OTHER. Any other type goes through phoneRelTypes, and types
     * not in it, such as Phone.TYPE_MMS, give a null rel.
     */
    private PhoneNumber parsePhoneNumber(ContentValues values) {
        PhoneNumber phoneNumber = new PhoneNumber();
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                phoneNumber.setRel(PhoneNumber.REL.OTHER.getValue());
            } else {
                phoneNumber.setLabel(label);
            }
        } else {
            if (type == Phone.TYPE_CUSTOM) {
                phoneNumber.setLabel(label);
            } else {
                phoneNumber.setRel(phoneRelTypes.get(type));
            }
        }
        // The number comes from DATA1 unchanged.
        phoneNumber.setNumber(values.getAsString(ContactsContract.Data.DATA1));

        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            phoneNumber.setPrimary(true);
        } else {
            phoneNumber.setPrimary(false);
        }

        return phoneNumber;
    }

    /**
     * Returns null when the row has no type and no label; parseEntity passes that null straight to
     * addRelation. A custom type, which is also the 0 written by createRelationValues when there
     * is no rel, takes its label from DATA3. Other types go through relationRelTypes.
     */
    private Relation parseRelation(ContentValues values) {
        Relation relation = new Relation();
        String name = values.getAsString(ContactsContract.Data.DATA1);
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                return null;
            }
            relation.setLabel(label);
        } else {
            if (type == CommonDataKinds.Relation.TYPE_CUSTOM) {
                relation.setLabel(label);
            } else {
                relation.setRel(relationRelTypes.get(type));
            }
        }
        // The name is set last, on every path that does not return null.
        relation.setName(name);
        return relation;
    }

    /**
     * All three columns are read as strings with no lookup, reversing createPostalAddressValues.
     */
    private PostalAddress parsePostalAddress(ContentValues values) {
        PostalAddress address = new PostalAddress();
        address.setAddress(values.getAsString(ContactsContract.Data.DATA1));
        address.setRel(values.getAsString(ContactsContract.Data.DATA2));
        address.setLabel(values.getAsString(ContactsContract.Data.DATA3));

        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            address.setPrimary(true);
        } else {
            address.setPrimary(false);
        }
        return address;
    }

    /**
     * The type resolution defaults to rel OTHER when there is neither a type nor a label. The
     * address parts are then read from the standard StructuredPostal columns.
     */
    private StructuredPostalAddress parseStructuredPostalAddress(ContentValues values) {
        StructuredPostalAddress structuredPostalAddress = new StructuredPostalAddress();
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                structuredPostalAddress.setRel(StructuredPostalAddress.REL.OTHER.getValue());
            } else {
                structuredPostalAddress.setLabel(label);
            }
        } else {
            if (type == StructuredPostal.TYPE_CUSTOM) {
                structuredPostalAddress.setLabel(label);
            } else {
                structuredPostalAddress.setRel(structuredPostalRelTypes.get(type));
            }
        }

        // Any nonzero IS_PRIMARY counts as primary.
        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            structuredPostalAddress.setPrimary(true);
        } else {
            structuredPostalAddress.setPrimary(false);
        }

        structuredPostalAddress.setCity(values.getAsString(ContactsContract.Data.DATA7));
        structuredPostalAddress.setCountry(values.getAsString(ContactsContract.Data.DATA10));
        structuredPostalAddress.setFormattedAddress(values
                .getAsString(ContactsContract.Data.DATA1));
        structuredPostalAddress.setNeighborhood(values.getAsString(ContactsContract.Data.DATA6));
        structuredPostalAddress.setPoBox(values.getAsString(ContactsContract.Data.DATA5));
        structuredPostalAddress.setPostcode(values.getAsString(ContactsContract.Data.DATA9));
        structuredPostalAddress.setRegion(values.getAsString(ContactsContract.Data.DATA8));
        structuredPostalAddress.setStreet(values.getAsString(ContactsContract.Data.DATA4));

        return structuredPostalAddress;
    }

    /**
     * A custom type takes the label; other types go through websiteRelTypes.
     */
    private Website parseWebsite(ContentValues values) {
        Website website = new Website();
        final String label = values.getAsString(ContactsContract.Data.DATA3);
        Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                website.setRel(Website.REL.OTHER.getValue());
            } else {
                website.setLabel(label);
            }
        } else {
            if (type == CommonDataKinds.Website.TYPE_CUSTOM) {
                website.setLabel(label);
            } else {
                website.setRel(websiteRelTypes.get(type));
            }
        }
        if (values.getAsLong(ContactsContract.Data.IS_PRIMARY) != 0) {
            website.setPrimary(true);
        } else {
            website.setPrimary(false);
        }
        // StructuredName.DATA1 is the same data1 column as ContactsContract.Data.DATA1, so the
        // href is read from where createWebsiteValues wrote it.
        website.setHref((values.getAsString(StructuredName.DATA1)));

        return website;
    }

    /**
     * The display name gets no phonetic kind. The given, family and middle names pair with
     * PHONETIC_GIVEN_NAME, DATA9 and PHONETIC_MIDDLE_NAME, which are the DATA7, DATA9 and DATA8
     * columns written by createNameValues. So a display-name phonetic that createNameValues put
     * into DATA7 comes back attached to the given name. For example, DATA2 "Ann" with DATA7 "x"
     * gives the given name "Ann" with kind "x".
     */
    private Name parseName(ContentValues values) {
        Name name = new Name();
        String wholeName = values.getAsString(ContactsContract.Data.DATA1);
        String lastName = values.getAsString(ContactsContract.Data.DATA3);
        String firstName = values.getAsString(ContactsContract.Data.DATA2);
        String middleName = values.getAsString(StructuredName.MIDDLE_NAME);
        String firstPhoneticName = values.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
        String lastPhoneticName = values
                .getAsString(ContactsContract.Data.DATA9);
        String middlePhoneticName = values.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);

        // Each part object is created only when its text is non-empty, so a phonetic value with no
        // text for its part is dropped.
        if (!TextUtils.isEmpty(wholeName)) {
            name.setDisplayName(new YomiName(wholeName, null));
        }
        if (!TextUtils.isEmpty(firstName)) {
            name.setGivenName(new YomiName(firstName, firstPhoneticName));
        }
        if (!TextUtils.isEmpty(lastName)) {
            name.setFamilyName(new YomiName(lastName, lastPhoneticName));
        }
        if (!TextUtils.isEmpty(middleName)) {
            name.setMiddleName(new YomiName(middleName, middlePhoneticName));
        }
        // The prefix and suffix are set even when null.
        name.setPrefix(values.getAsString(ContactsContract.Data.DATA4));
        name.setSuffix(values.getAsString(ContactsContract.Data.DATA6));
        return name;
    }

    /**
     * Reverses createJotValues column for column.
     */
    private Jot parseJot(ContentValues values) {
        Jot jot = new Jot();
        jot.setText(values.getAsString(ContactsContract.Data.DATA1));
        jot.setType(values.getAsString(ContactsContract.Data.DATA2));
        return jot;
    }

    /**
     * Reverses createLanguageValues column for column.
     */
    private Language parseLanguage(ContentValues values) {
        Language language = new Language();
        language.setLanguage(values.getAsString(ContactsContract.Data.DATA1));
        language.setCode(values.getAsString(ContactsContract.Data.DATA2));
        return language;
    }

    /**
     * Reverses createUserDefinedFieldValues.
     */
    private UserDefinedField parseUserDefinedField(ContentValues values) {
        UserDefinedField userDefinedField = new UserDefinedField();
        userDefinedField.setKey(values.getAsString(ContactsContract.Data.DATA1));
        userDefinedField.setValue(values.getAsString(ContactsContract.Data.DATA2));
        return userDefinedField;
    }

    /**
     * Reads DATA2 only into the value field, never into the realm.
     */
    private ExtendedProperty parseExtendedProperty(ContentValues values) {
        ExtendedProperty extendedProperty = new ExtendedProperty();
        extendedProperty.setName(values.getAsString(ContactsContract.Data.DATA1));
        extendedProperty.setValue(values.getAsString(ContactsContract.Data.DATA2));
        return extendedProperty;
    }

    /**
     * Reverses createExternalIdValues column for column.
     */
    private ExternalId parseExternalId(ContentValues values) {
        ExternalId externalId = new ExternalId();
        externalId.setLabel(values.getAsString(ContactsContract.Data.DATA1));
        externalId.setRel(values.getAsString(ContactsContract.Data.DATA2));
        externalId.setValue(values.getAsString(ContactsContract.Data.DATA3));
        return externalId;
    }

    /**
     * Joins the groups feed prefix, the account email, "/base/" and the id. For example, source id
     * "6" gives a URL ending in "/base/6", and extractIdFromUrl turns that URL back into "6".
     */
    public String buildGroupUrl(String groupUrl) {
        return "http://www.google.com/m8/feeds/groups/" + accountEmail + "/base/"
                + groupUrl;
    }

    /**
     * Uses the same layout as buildGroupUrl but with the contacts feed prefix; parseEntity stores
     * the result with setGivenName.
     */
    public String buildContactUrl(String contactUrl) {
        return "http://www.google.com/m8/feeds/contacts/" + accountEmail
                + "/base/" + contactUrl;
    }

    /**
     * Returns everything after the last slash. For example, ".../base/6" gives "6". A string with
     * no slash comes back whole, because lastIndexOf returns -1, and a trailing slash gives an
     * empty string.
     */
    public String extractIdFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
