/*
 * Converts contacts and groups between the ContactEntry2 feed model and the Android contacts
 * provider's row format, in both directions. toContentValues flattens one entry into a list of
 * data-row ContentValues, each tagged with a mimetype, by calling one private builder per kind of
 * field. fromEntity and fromGroupEntity go the other way: they read a raw contact or group Entity
 * and hand each data row to a matching private reader chosen by mimetype. Enum types are turned
 * into platform integer constants with switch statements on the way out, and back into strings
 * with the static SparseArray tables on the way in. The only per-instance state is the account
 * name, which the URL helpers splice into contact and group URLs so that bare source ids and full
 * ids can be converted both ways.
 */
package com.eldaren.email.platform.contacts;

import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.ContactEntry2.Attribute;
import com.eldaren.email.contact.gdata.ContactEntry2.Batch;
import com.eldaren.email.contact.gdata.ContactEntry2.Category;
import com.eldaren.email.contact.gdata.ContactEntry2.DateValue;
import com.eldaren.email.contact.gdata.ContactEntry2.Email2;
import com.eldaren.email.contact.gdata.ContactEntry2.Event;
import com.eldaren.email.contact.gdata.ContactEntry2.GroupMembership;
import com.eldaren.email.contact.gdata.ContactEntry2.ImHandle;
import com.eldaren.email.contact.gdata.ContactEntry2.InstantMessenger;
import com.eldaren.email.contact.gdata.ContactEntry2.Location2;
import com.eldaren.email.contact.gdata.ContactEntry2.Name;
import com.eldaren.email.contact.gdata.ContactEntry2.Organization;
import com.eldaren.email.contact.gdata.ContactEntry2.PhoneNumber;
import com.eldaren.email.contact.gdata.ContactEntry2.PostalAddress;
import com.eldaren.email.contact.gdata.ContactEntry2.Property;
import com.eldaren.email.contact.gdata.ContactEntry2.Relation;
import com.eldaren.email.contact.gdata.ContactEntry2.Tag;
import com.eldaren.email.contact.gdata.ContactEntry2.TextValue;
import com.eldaren.email.contact.gdata.ContactEntry2.TypedValue2;
import com.eldaren.email.contact.gdata.ContactEntry2.Visibility;
import com.eldaren.email.contact.gdata.ContactEntry2.Website;
import com.eldaren.email.contact.gdata.Feed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactMapper {
    /**
     * Mimetype strings for the kinds of data row this mapper deals with, mixing platform constants
     * and custom string literals. The set is filled once in the static block and is public, so it
     * can be read from outside this class.
     */
    public static final Set<String> MIMETYPES = new HashSet<String>();
    /**
     * Each SparseArray here maps a platform integer type or protocol constant to the string value
     * of the matching ContactEntry2 enum. The *FromValues readers and fromEntity look values up in
     * these tables. SparseArray.get returns null for any key that was never put, so a code missing
     * from a table gives a null type string rather than a default.
     */
    public static final SparseArray<String> EMAIL_TYPES = new SparseArray<String>();
    public static final SparseArray<String> EVENT_TYPES = new SparseArray<String>();
    public static final SparseArray<String> IM_TYPES = new SparseArray<String>();
    public static final SparseArray<String> IM_PROTOCOLS = new SparseArray<String>();
    /**
     * Keyed by Organization type constants because organizationFromValues turns Organization rows
     * into Location2 objects.
     */
    public static final SparseArray<String> LOCATION_TYPES = new SparseArray<String>();
    public static final SparseArray<String> PHONE_TYPES = new SparseArray<String>();
    public static final SparseArray<String> RELATION_TYPES = new SparseArray<String>();
    public static final SparseArray<String> ADDRESS_TYPES = new SparseArray<String>();
    /**
     * Keyed by StructuredPostal type constants, not Organization ones, because
     * postalAddressFromValues turns StructuredPostal rows into Organization objects.
     */
    public static final SparseArray<String> ORGANIZATION_TYPES = new SparseArray<String>();
    public static final SparseArray<String> WEBSITE_TYPES = new SparseArray<String>();

    /**
     * Set once by the constructor and read only by groupUrl and contactUrl. A null account would
     * appear as the text "null" in every URL, because Java string concatenation renders null that
     * way.
     */
    private String accountName;

    static {
        // The static block runs once, when the class is initialised, so every table is complete
        // before any mapper method can look a value up. Putting the same key twice into a
        // SparseArray would overwrite the earlier value.
        MIMETYPES.add("vnd.android.cursor.item/name");
        MIMETYPES.add("vnd.android.cursor.item/photo");
        MIMETYPES.add("vnd.android.cursor.item/note");
        MIMETYPES.add("vnd.android.cursor.item/sip_address");
        MIMETYPES.add("vnd.android.cursor.item/nickname");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_misc");
        MIMETYPES.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        MIMETYPES.add("vnd.com.google.cursor.item/contact_hobby");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_user_defined_field");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_language");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_calendar_link");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_external_id");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_jot");
        MIMETYPES.add(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        MIMETYPES.add(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        MIMETYPES.add("vnd.com.google.cursor.item/contact_extended_property");
        MIMETYPES.add(ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE);
        MIMETYPES.add("vnd.com.google.cursor.item/contact_postal_address");
        MIMETYPES.add("vnd.com.google.cursor.item/contact_Photo_link");

        // Only home, work and other are listed. emailFromValues falls back to the OTHER string
        // when a row's type has no entry here, for example a mobile or custom email type.
        EMAIL_TYPES.put(ContactsContract.CommonDataKinds.Email.TYPE_HOME, Email2.EmailType.HOME
                .getValue());
        EMAIL_TYPES.put(ContactsContract.CommonDataKinds.Email.TYPE_WORK, Email2.EmailType.WORK
                .getValue());
        EMAIL_TYPES.put(ContactsContract.CommonDataKinds.Email.TYPE_OTHER, Email2.EmailType.OTHER
                .getValue());

        // Birthday is not listed here because fromEntity turns birthday rows into a Batch rather
        // than an Event. Only anniversary and other produce a named event type.
        EVENT_TYPES.put(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY,
                ContactEntry2.Event.EventType.ANNIVERSARY.getValue());
        EVENT_TYPES.put(ContactsContract.CommonDataKinds.Event.TYPE_OTHER,
                ContactEntry2.Event.EventType.OTHER.getValue());

        IM_TYPES.put(ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                ContactEntry2.InstantMessenger.ImType.HOME.getValue());
        IM_TYPES.put(ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                ContactEntry2.InstantMessenger.ImType.WORK.getValue());
        IM_TYPES.put(ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                ContactEntry2.InstantMessenger.ImType.OTHER.getValue());

        // Only named protocols are listed here. A custom protocol's text travels in the
        // CUSTOM_PROTOCOL column, which imFromValues reads when PROTOCOL is null or -1.
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM,
                ContactEntry2.InstantMessenger.ImProtocol.AIM.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK,
                ContactEntry2.InstantMessenger.ImProtocol.GOOGLE_TALK.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ,
                ContactEntry2.InstantMessenger.ImProtocol.ICQ.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER,
                ContactEntry2.InstantMessenger.ImProtocol.JABBER.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN,
                ContactEntry2.InstantMessenger.ImProtocol.MSN.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING,
                ContactEntry2.InstantMessenger.ImProtocol.NETMEETING.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ,
                ContactEntry2.InstantMessenger.ImProtocol.QQ.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE,
                ContactEntry2.InstantMessenger.ImProtocol.SKYPE.getValue());
        IM_PROTOCOLS.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO,
                ContactEntry2.InstantMessenger.ImProtocol.YAHOO.getValue());

        // Only work and other are listed. This matches organizationValues, whose switch maps only
        // WORK to a specific platform constant and sends every other type to TYPE_OTHER.
        LOCATION_TYPES.put(ContactsContract.CommonDataKinds.Organization.TYPE_WORK,
                ContactEntry2.Location2.LocationType.WORK.getValue());
        LOCATION_TYPES.put(ContactsContract.CommonDataKinds.Organization.TYPE_OTHER,
                ContactEntry2.Location2.LocationType.OTHER.getValue());

        // There are nineteen entries, one for each case in the switch in phoneValues, so any named
        // phone type that is written out reads back as the same string. TYPE_CUSTOM is handled
        // through the label instead and has no entry.
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
                ContactEntry2.PhoneNumber.PhoneType.ASSISTANT.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
                ContactEntry2.PhoneNumber.PhoneType.CALLBACK.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
                ContactEntry2.PhoneNumber.PhoneType.CAR.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
                ContactEntry2.PhoneNumber.PhoneType.COMPANY_MAIN.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
                ContactEntry2.PhoneNumber.PhoneType.HOME_FAX.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                ContactEntry2.PhoneNumber.PhoneType.WORK_FAX.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactEntry2.PhoneNumber.PhoneType.HOME.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN,
                ContactEntry2.PhoneNumber.PhoneType.ISDN.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
                ContactEntry2.PhoneNumber.PhoneType.MAIN.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactEntry2.PhoneNumber.PhoneType.MOBILE.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                ContactEntry2.PhoneNumber.PhoneType.OTHER.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                ContactEntry2.PhoneNumber.PhoneType.PAGER.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
                ContactEntry2.PhoneNumber.PhoneType.RADIO.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
                ContactEntry2.PhoneNumber.PhoneType.TELEX.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD,
                ContactEntry2.PhoneNumber.PhoneType.TTY_TDD.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactEntry2.PhoneNumber.PhoneType.WORK.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE,
                ContactEntry2.PhoneNumber.PhoneType.WORK_MOBILE.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
                ContactEntry2.PhoneNumber.PhoneType.WORK_PAGER.getValue());
        PHONE_TYPES.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
                ContactEntry2.PhoneNumber.PhoneType.OTHER_FAX.getValue());

        // There are fourteen entries, matching the switch in relationValues case for case. A
        // custom relation keeps its text in LABEL, which relationFromValues reads into the
        // relation's person.
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT,
                ContactEntry2.Relation.RelationType.ASSISTANT.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER,
                ContactEntry2.Relation.RelationType.BROTHER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_CHILD,
                ContactEntry2.Relation.RelationType.CHILD.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
                ContactEntry2.Relation.RelationType.DOMESTIC_PARTNER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_FATHER,
                ContactEntry2.Relation.RelationType.FATHER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND,
                ContactEntry2.Relation.RelationType.FRIEND.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER,
                ContactEntry2.Relation.RelationType.MANAGER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER,
                ContactEntry2.Relation.RelationType.MOTHER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_PARENT,
                ContactEntry2.Relation.RelationType.PARENT.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER,
                ContactEntry2.Relation.RelationType.PARTNER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY,
                ContactEntry2.Relation.RelationType.REFERRED_BY.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE,
                ContactEntry2.Relation.RelationType.RELATIVE.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_SISTER,
                ContactEntry2.Relation.RelationType.SISTER.getValue());
        RELATION_TYPES.put(ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE,
                ContactEntry2.Relation.RelationType.SPOUSE.getValue());

        // Maps the StructuredPostal home, work and other constants to PostalAddress type strings.
        ADDRESS_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                ContactEntry2.PostalAddress.AddressType.HOME.getValue());
        ADDRESS_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                ContactEntry2.PostalAddress.AddressType.WORK.getValue());
        ADDRESS_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,
                ContactEntry2.PostalAddress.AddressType.OTHER.getValue());

        // The home, other and work StructuredPostal codes map to OrganizationType strings. This is
        // the reverse of the switch in postalAddressValues.
        ORGANIZATION_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                ContactEntry2.Organization.OrganizationType.HOME.getValue());
        ORGANIZATION_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,
                ContactEntry2.Organization.OrganizationType.OTHER.getValue());
        ORGANIZATION_TYPES.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                ContactEntry2.Organization.OrganizationType.WORK.getValue());

        // There are seven entries, matching every case in the switch in websiteValues, so a named
        // website type survives a round trip unchanged.
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_BLOG,
                ContactEntry2.Website.WebsiteType.BLOG.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_FTP,
                ContactEntry2.Website.WebsiteType.FTP.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_HOME,
                ContactEntry2.Website.WebsiteType.HOME.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE,
                ContactEntry2.Website.WebsiteType.HOME_PAGE.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_OTHER,
                ContactEntry2.Website.WebsiteType.OTHER.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_PROFILE,
                ContactEntry2.Website.WebsiteType.PROFILE.getValue());
        WEBSITE_TYPES.put(ContactsContract.CommonDataKinds.Website.TYPE_WORK,
                ContactEntry2.Website.WebsiteType.WORK.getValue());
    }

    /**
     * The account is fixed for the life of the mapper. Two mappers built for different accounts
     * produce URLs that differ only in this path segment.
     */
    public ContactMapper(String account) {
        accountName = account;
    }

    /**
     * Returns null for a null entry, and an empty list for an entry with no fields set. Each
     * ContentValues describes one data row, carrying Data.MIMETYPE plus kind-specific columns, and
     * none of them includes a raw contact id. Single-valued fields add a row only when they are
     * non-empty or non-null. Every item in a list field adds one row, except group memberships
     * marked deleted.
     */
    public ArrayList<ContentValues> toContentValues(ContactEntry2 entry) {
        if (entry == null) {
            return null;
        }
        // Rows are appended in the order of the blocks below, and within each kind in the entry's
        // list order. The list therefore follows the entry's layout, not any provider ordering.
        ArrayList<ContentValues> items = new ArrayList<ContentValues>();
        List<Email2> properties = entry.getEmails();
        for (Email2 property : properties) {
            items.add(emailValues(property));
        }

        List<Event> events = entry.getEvents();
        for (Event event : events) {
            items.add(eventValues(event));
        }

        // The entry's Batch is written as a birthday Event row whose start date is the batch id.
        // This is the reverse of the TYPE_BIRTHDAY branch in fromEntity.
        if (entry.getBatch() != null) {
            items.add(batchValues(entry.getBatch()));
        }

        // Memberships flagged as deleted are skipped, so they add no row. Only live memberships
        // become GroupMembership rows.
        List<GroupMembership> memberships = entry.getGroups();
        for (GroupMembership membership : memberships) {
            if (!membership.isDeleted()) {
                items.add(groupValues(membership));
            }
        }

        List<InstantMessenger> ims = entry.getInstantMessengers();
        for (InstantMessenger messenger : ims) {
            items.add(imValues(messenger));
        }

        // These four string fields each become a Nickname row told apart only by TYPE: short name
        // uses TYPE_DEFAULT, full name TYPE_MAIDEN_NAME, job description TYPE_SHORT_NAME and name
        // suffix TYPE_INITIALS. The Nickname branch of fromEntity reverses this by type. For
        // example, a short name of "Bo" becomes NAME "Bo" with TYPE_DEFAULT.
        if (!TextUtils.isEmpty(entry.getShortName())) {
            items.add(shortNameValues(entry.getShortName()));
        }
        if (!TextUtils.isEmpty(entry.getFullName())) {
            items.add(fullNameValues(entry.getFullName()));
        }
        if (!TextUtils.isEmpty(entry.getJobDescription())) {
            items.add(jobDescriptionValues(entry.getJobDescription()));
        }
        if (!TextUtils.isEmpty(entry.getNameSuffix())) {
            items.add(nameSuffixValues(entry.getNameSuffix()));
        }

        // The organization name is stored as a Note row, and fromEntity reads a Note row back into
        // the organization name, so the pairing is symmetric.
        if (!TextUtils.isEmpty(entry.getOrganizationName())) {
            items.add(noteValues(entry.getOrganizationName()));
        }

        // Each Location2 becomes an Organization row, built by organizationValues. Its fields are
        // placed in Organization columns as described there.
        List<Location2> locations = entry.getLocations();
        for (Location2 location : locations) {
            items.add(organizationValues(location));
        }

        List<PhoneNumber> phones = entry.getPhoneNumbers();
        for (PhoneNumber phone : phones) {
            items.add(phoneValues(phone));
        }

        List<Relation> relations = entry.getRelations();
        for (Relation relation : relations) {
            items.add(relationValues(relation));
        }

        // PostalAddress items go to rows with a custom mimetype. Organization items go to
        // StructuredPostal rows, built by postalAddressValues.
        List<PostalAddress> postalAddresses = entry.getPostalAddresses();
        for (PostalAddress postalAddress : postalAddresses) {
            items.add(contactPostalAddressValues(postalAddress));
        }

        List<Organization> organizations = entry.getOrganizations();
        for (Organization organization : organizations) {
            items.add(postalAddressValues(organization));
        }

        List<Website> websites = entry.getWebsites();
        for (Website website : websites) {
            items.add(websiteValues(website));
        }

        // A name row is added whenever a Name object exists, even when all its parts are empty.
        // Such a row then holds only the mimetype and phonetic columns, which may be null.
        Name name = entry.getName();
        if (name != null) {
            items.add(nameValues(name));
        }

        // miscValues returns null when none of its eight fields is set, so no empty misc row is
        // added.
        ContentValues miscValues = miscValues(entry);
        if (miscValues != null) {
            items.add(miscValues);
        }

        // Each nickname text becomes a row with the custom hobby mimetype. fromEntity reads that
        // mimetype back into a nickname.
        List<TextValue> nickname = entry.getNicknames();
        for (TextValue nicknameString : nickname) {
            items.add(hobbyValues(nicknameString.getValue()));
        }

        // Properties, categories, tags, attributes and links each map to their own custom-mimetype
        // row using generic data1 to data3 columns. Each has a matching reader used by fromEntity.
        List<Property> property = entry.getProperties();
        for (Property field : property) {
            items.add(userDefinedFieldValues(field));
        }

        List<Category> categories = entry.getCategories();
        for (Category category : categories) {
            items.add(categoryValues(category));
        }

        List<Tag> tags = entry.getTags();
        for (Tag tag : tags) {
            items.add(jotValues(tag));
        }

        List<Attribute> languages = entry.getAttributes();
        for (Attribute language : languages) {
            items.add(languageValues(language));
        }

        List<ContactEntry2.Link> links = entry.getLinks();
        for (ContactEntry2.Link link : links) {
            items.add(linkValues(link));
        }
        return items;
    }

    /**
     * Builds an entry from a raw contact Entity. First the raw contact's own columns are read:
     * source id, _ID, SYNC2 and SYNC1. Then, unless the contact is marked deleted, every data
     * sub-row is turned back into entry fields by mimetype, mirroring the builders used by
     * toContentValues.
     */
    public ContactEntry2 fromEntity(Entity entity) {
        ContactEntry2 entry = new ContactEntry2();
        ContentValues values = entity.getEntityValues();

        // A non-empty source id is widened into a full contact URL by contactUrl and stored
        // through setFamilyName. The raw contact's _ID is stored through setUpdatedTime.
        String sourceId = values.getAsString(RawContacts.SOURCE_ID);
        entry.setUpdatedTime(entity.getEntityValues().getAsLong(ContactsContract.RawContacts._ID));

        if (!TextUtils.isEmpty(sourceId)) {
            entry.setFamilyName(contactUrl(sourceId));
        }

        // SYNC2 carries the etag, and it is copied only when non-empty so an absent value leaves
        // the entry's etag untouched.
        String etag = values.getAsString(RawContacts.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag);
        }

        // SYNC1 holds an href. It is wrapped in a Feed.Link with the EDIT rel and ATOM_XML type
        // and added through addBatchEntry.
        String link = values.getAsString(RawContacts.SYNC1);
        if (!TextUtils.isEmpty(link)) {
            Feed.Link linkSet = new Feed.Link();
            linkSet.setHref(link);
            linkSet.setRel(Feed.Link.LinkRel.EDIT.getValue());
            linkSet.setType(Feed.Link.LinkType.ATOM_XML.getValue());
            entry.addBatchEntry(linkSet);
        }

        // The deletion check comes after the identity fields, so a deleted contact still carries
        // its URL, etag and edit link. Returning here skips all data rows, so a deleted entry has
        // no emails, phones or other fields.
        if (values.getAsLong(ContactsContract.RawContacts.DELETED) != 0) {
            entry.setDeleted(true);
            return entry;
        }

        // Only sub-rows whose uri equals Data.CONTENT_URI are mapped, and rows from any other uri
        // are skipped. Each row's mimetype is dereferenced with equals, so every data row must
        // carry one.
        for (Entity.NamedContentValues subValue : entity.getSubValues()) {
            Uri uri = subValue.uri;
            ContentValues value = subValue.values;

            if (ContactsContract.Data.CONTENT_URI.equals(uri)) {
                String mimeType = value.getAsString(Data.MIMETYPE);
                if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    entry.addEmail(emailFromValues(value));
                } else if (mimeType.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // With no type, a non-empty LABEL is stored as the event's date text;
                    // otherwise the type becomes OTHER. Either way the START_DATE string is
                    // wrapped in a DateValue.
                    Integer contactType = value.getAsInteger(CommonDataKinds.Event.TYPE);
                    if (contactType == null) {
                        ContactEntry2.Event event = new ContactEntry2.Event();
                        String label = value.getAsString(CommonDataKinds.Event.LABEL);
                        if (!TextUtils.isEmpty(label)) {
                            event.setDate(label);
                        } else {
                            event.setType(ContactEntry2.Event.EventType.OTHER.getValue());
                        }
                        String dateString = value.getAsString(CommonDataKinds.Event.START_DATE);
                        ContactEntry2.DateValue dateValue = new DateValue();
                        dateValue.setValue(dateString);
                        event.setDateValue(dateValue);
                        entry.addEvent(event);
                    } else if (contactType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        ContactEntry2.Batch batch = new Batch();
                        batch.setBatchId(value.getAsString(CommonDataKinds.Event.START_DATE));
                        entry.setBatch(batch);
                    } else {
                        ContactEntry2.Event event = new ContactEntry2.Event();
                        String dateString = value.getAsString(CommonDataKinds.Event.START_DATE);
                        ContactEntry2.DateValue dateValue = new DateValue();
                        dateValue.setValue(dateString);
                        event.setDateValue(dateValue);
                        if (contactType == CommonDataKinds.Event.TYPE_CUSTOM) {
                            event.setDate(value.getAsString(CommonDataKinds.Event.LABEL));
                        } else {
                            event.setType(EVENT_TYPES.get(contactType));
                        }
                        entry.addEvent(event);
                    }
                } else if (mimeType.equals(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                    entry.addGroup(groupFromValues(value));
                } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                    entry.addInstantMessenger(imFromValues(value));
                } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    // A nickname row with no TYPE is ignored. Each of the four handled types fills
                    // the entry field that toContentValues wrote it from, and any other nickname
                    // type is dropped.
                    Integer type = value.getAsInteger(Nickname.TYPE);
                    if (type != null) {
                        String name = value.getAsString(Nickname.NAME);
                        if (type == Nickname.TYPE_DEFAULT) {
                            entry.setShortName(name);
                        }
                        if (type == Nickname.TYPE_MAIDEN_NAME) {
                            entry.setFullName(name);
                        }
                        if (type == Nickname.TYPE_SHORT_NAME) {
                            entry.setJobDescription(name);
                        }
                        if (type == Nickname.TYPE_INITIALS) {
                            entry.setNameSuffix(name);
                        }
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    // A Note row fills the organization name, matching noteValues in
                    // toContentValues. A second Note row would overwrite the first, because this
                    // is a setter.
                    entry.setOrganizationName(value.getAsString(ContactsContract.CommonDataKinds.Note.NOTE));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // Organization rows become Location2 items, Phone rows become phone numbers
                    // and Relation rows become relations. Each is built by the matching reader
                    // below.
                    entry.addLocation(organizationFromValues(value));
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    entry.addPhoneNumber(phoneFromValues(value));
                } else if (mimeType.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    entry.addRelation(relationFromValues(value));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
                    // SIP addresses are not mapped
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    // StructuredPostal rows become Organization items through
                    // postalAddressFromValues, the inverse of postalAddressValues.
                    entry.addOrganization(postalAddressFromValues(value));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    entry.addWebsite(websiteFromValues(value));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    entry.setName(nameFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_postal_address")) {
                    entry.addPostalAddress(contactPostalAddressFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_misc")) {
                    // The misc row's data1 to data8 columns are read back into the same eight
                    // entry fields that miscValues wrote them from. Gender, priority and
                    // visibility are parsed from their stored string values with fromValue.
                    entry.setNamePrefix(value.getAsString("data1"));
                    entry.setTitle(value.getAsString("data2"));
                    entry.setGender(ContactEntry2.Gender.fromValue(value.getAsString("data3")));
                    entry.setHomepage(value.getAsString("data4"));
                    entry.setSortKey(value.getAsString("data5"));
                    entry.setPriority(ContactEntry2.Priority.fromValue(value.getAsString("data7")));
                    entry.setVisibility(Visibility.fromValue(value.getAsString("data8")));
                    entry.setAlias(value.getAsString("data6"));
                }
                // This is a separate if chain from the one above, so it is tested for every data
                // row. None of its mimetype strings matches a branch above, so a row is handled by
                // at most one chain. Calendar-link rows are matched only to be ignored.
                if (mimeType.equals("vnd.com.google.cursor.item/contact_hobby")) {
                    entry.addNickname(value.getAsString("data1"));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_user_defined_field")) {
                    entry.addProperty(userDefinedFieldFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_external_id")) {
                    entry.addCategory(externalIdFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_jot")) {
                    entry.addTag(jotFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_language")) {
                    entry.addAttribute(languageFromValues(value));
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_calendar_link")) {
                    // calendar links are not mapped
                } else if (mimeType.equals("vnd.com.google.cursor.item/contact_extended_property")) {
                    entry.addLink(extendedPropertyFromValues(value));
                }
            }
        }
        return entry;
    }

    /**
     * Builds an entry from a group Entity, or returns null for system groups. System groups are
     * recognised by a non-empty SYSTEM_ID and are never converted.
     */
    public ContactEntry2 fromGroupEntity(Entity entity) {
        ContactEntry2 entry = new ContactEntry2();
        ContentValues values = entity.getEntityValues();

        // system groups are not synced
        String systemId = values.getAsString(ContactsContract.Groups.SYSTEM_ID);
        if (!TextUtils.isEmpty(systemId)) {
            return null;
        }

        String sourceId = values.getAsString(ContactsContract.Groups.SOURCE_ID);
        // As in fromEntity, the row _ID goes through setUpdatedTime, and a non-empty source id
        // becomes a full group URL through groupUrl.
        entry.setUpdatedTime(entity.getEntityValues().getAsLong(ContactsContract.Groups._ID));

        if (!TextUtils.isEmpty(sourceId)) {
            entry.setFamilyName(groupUrl(sourceId));
        }

        String etag = values.getAsString(ContactsContract.Groups.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag);
        }

        // Unlike fromEntity, the deletion check comes before the edit link is read. A deleted
        // group therefore carries its URL and etag but no edit link.
        if (values.getAsLong(ContactsContract.Groups.DELETED) != 0) {
            entry.setDeleted(true);
            return entry;
        }

        String link = values.getAsString(ContactsContract.Groups.SYNC1);
        if (!TextUtils.isEmpty(link)) {
            Feed.Link linkSet = new Feed.Link();
            linkSet.setHref(link);
            linkSet.setRel(Feed.Link.LinkRel.EDIT.getValue());
            linkSet.setType(Feed.Link.LinkType.ATOM_XML.getValue());
            entry.addBatchEntry(linkSet);
        }

        // The group's NOTES column goes to the organization name and its TITLE column to notes.
        // Both are copied even when null.
        entry.setOrganizationName(values.getAsString(ContactsContract.Groups.NOTES));
        entry.setNotes(values.getAsString(ContactsContract.Groups.TITLE));
        return entry;
    }

    /**
     * Builds the Nickname row for the short name with TYPE_DEFAULT. The Nickname branch of
     * fromEntity uses that type to put the text back into the short name.
     */
    private ContentValues shortNameValues(String shortName) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Nickname.NAME, shortName);
        values.put(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_DEFAULT);
        return values;
    }

    /**
     * Builds a Nickname row with TYPE_MAIDEN_NAME. fromEntity reads rows of that type back into
     * the full name.
     */
    private ContentValues fullNameValues(String fullName) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Nickname.NAME, fullName);
        values.put(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_MAIDEN_NAME);
        return values;
    }

    /**
     * Builds a Nickname row with TYPE_SHORT_NAME. fromEntity reads rows of that type back into the
     * job description.
     */
    private ContentValues jobDescriptionValues(String jobDescription) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Nickname.NAME, jobDescription);
        values.put(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_SHORT_NAME);
        return values;
    }

    /**
     * Builds a Nickname row with TYPE_INITIALS. fromEntity reads rows of that type back into the
     * name suffix.
     */
    private ContentValues nameSuffixValues(String nameSuffix) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Nickname.NAME, nameSuffix);
        values.put(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_INITIALS);
        return values;
    }

    /**
     * Builds an Email row: the address goes to ADDRESS and the entry's value to DISPLAY_NAME. The
     * type starts as TYPE_OTHER. IS_PRIMARY is always written as 1 or 0, so the row states its
     * primary flag explicitly.
     */
    private ContentValues emailValues(Email2 property) {
        int type = Email.TYPE_OTHER;
        ContentValues values = new ContentValues();
        String address = property.getAddress();
        String displayName = property.getValue();
        String label = null;

        // HOME and WORK map to their platform constants, and any other enum value leaves
        // TYPE_OTHER. Only when the type is null does a non-empty label switch the row to
        // TYPE_CUSTOM and get stored in LABEL, so a typed email never writes its label.
        if (property.getType() != null) {
            switch (property.getType()) {
                case HOME:
                    type = Email.TYPE_HOME;
                    break;
                case WORK:
                    type = Email.TYPE_WORK;
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(property.getLabel())) {
                type = Email.TYPE_CUSTOM;
                label = property.getLabel();
            }
        }

        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, address);
        values.put(Email.TYPE, type);
        if (!TextUtils.isEmpty(label)) {
            values.put(Email.LABEL, label);
        }
        if (!TextUtils.isEmpty(displayName)) {
            values.put(Email.DISPLAY_NAME, displayName);
        }

        if (property.isPrimary()) {
            values.put(Email.IS_PRIMARY, 1);
        } else {
            values.put(Email.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds an Event row. The start date comes from the DateValue's value, or from its formatted
     * text when the value is empty. Without a DateValue, START_DATE is put as null and the type
     * stays TYPE_OTHER.
     */
    private ContentValues eventValues(Event event) {
        int type = CommonDataKinds.Event.TYPE_OTHER;
        ContentValues values = new ContentValues();
        Event.EventType contactType = event.getType();
        String label = event.getDate();
        String value = null;
        if (event.getDateValue() != null) {
            if (!TextUtils.isEmpty(event.getDateValue().getValue())) {
                value = event.getDateValue().getValue();
            } else {
                value = event.getDateValue().getFormatted();
            }

            // ANNIVERSARY is the only enum value mapped to a specific constant. An untyped event
            // with non-empty date text becomes TYPE_CUSTOM.
            if (contactType != null) {
                switch (contactType) {
                    case ANNIVERSARY:
                        type = CommonDataKinds.Event.TYPE_ANNIVERSARY;
                        break;
                }
            } else {
                if (!TextUtils.isEmpty(label)) {
                    type = CommonDataKinds.Event.TYPE_CUSTOM;
                }
            }
        }

        values.put(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Event.START_DATE, value);
        values.put(CommonDataKinds.Event.TYPE, type);
        // The event's date text goes to LABEL whenever it is non-empty, even when a named type was
        // chosen. fromEntity reads LABEL back into the date text for custom or untyped rows.
        if (!TextUtils.isEmpty(label)) {
            values.put(CommonDataKinds.Event.LABEL, label);
        }
        return values;
    }

    /**
     * Writes the entry's Batch as a birthday Event row with the batch id in START_DATE.
     * fromEntity's TYPE_BIRTHDAY branch turns such a row back into a Batch.
     */
    private ContentValues batchValues(Batch batch) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Event.START_DATE, batch.getBatchId());
        values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
        return values;
    }

    /**
     * The membership's group id is a full group URL, but only its last path segment is stored as
     * GROUP_SOURCE_ID. groupFromValues rebuilds the full URL with groupUrl.
     */
    private ContentValues groupValues(GroupMembership membership) {
        ContentValues values = new ContentValues();
        String groupId = membership.getGroupId();
        values.put(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, groupUrlId(groupId));
        return values;
    }

    /**
     * Builds an Im row. The type starts as TYPE_OTHER, and an untyped messenger with a non-empty
     * label becomes TYPE_CUSTOM. The label is written whenever it is non-empty, and IS_PRIMARY is
     * always 0 or 1.
     */
    private ContentValues imValues(InstantMessenger mim) {
        int type = Im.TYPE_OTHER;
        ContentValues values = new ContentValues();

        if (mim.getType() != null) {
            switch (mim.getType()) {
                case HOME:
                    type = Im.TYPE_HOME;
                    break;
                case WORK:
                    type = Im.TYPE_WORK;
                    break;
                case OTHER:
                    type = Im.TYPE_OTHER;
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(mim.getLabel())) {
                type = Im.TYPE_CUSTOM;
            }
        }

        // The protocol starts at -1 and is written as -1 when the messenger has no protocol.
        // imFromValues treats -1 like a missing protocol and reads CUSTOM_PROTOCOL instead of
        // using the table.
        int contactProtocol = -1;
        String customProtocol = null;
        if (mim.getProtocol() != null) {
            switch (mim.getProtocol()) {
                case AIM:
                    contactProtocol = Im.PROTOCOL_AIM;
                    break;
                case GOOGLE_TALK:
                    contactProtocol = Im.PROTOCOL_GOOGLE_TALK;
                    break;
                case ICQ:
                    contactProtocol = Im.PROTOCOL_ICQ;
                    break;
                case JABBER:
                    contactProtocol = Im.PROTOCOL_JABBER;
                    break;
                case MSN:
                    contactProtocol = Im.PROTOCOL_MSN;
                    break;
                case NETMEETING:
                    contactProtocol = Im.PROTOCOL_NETMEETING;
                    break;
                case QQ:
                    contactProtocol = Im.PROTOCOL_QQ;
                    break;
                case SKYPE:
                    contactProtocol = Im.PROTOCOL_SKYPE;
                    break;
                case YAHOO:
                    contactProtocol = Im.PROTOCOL_YAHOO;
                    break;
                // Only the CUSTOM case fills customProtocol, taken from the protocol URI, and it
                // reaches CUSTOM_PROTOCOL only when non-empty.
                case CUSTOM:
                    contactProtocol = Im.PROTOCOL_CUSTOM;
                    customProtocol = mim.getProtocolUri();
                    break;

            }
        }

        String data = mim.getAddress();
        String label = mim.getLabel();
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        values.put(Im.DATA, data);
        values.put(Im.TYPE, type);
        values.put(Im.PROTOCOL, contactProtocol);
        if (!TextUtils.isEmpty(customProtocol)) {
            values.put(Im.CUSTOM_PROTOCOL, customProtocol);
        }
        if (!TextUtils.isEmpty(label)) {
            values.put(Im.LABEL, label);
        }
        if (mim.isPrimary()) {
            values.put(Im.IS_PRIMARY, 1);
        } else {
            values.put(Im.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds a Note row holding the given text. toContentValues passes the organization name here.
     */
    private ContentValues noteValues(String note) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        values.put(Note.NOTE, note);
        return values;
    }

    /**
     * Builds an Organization row from a Location2. The type starts as TYPE_OTHER, only WORK maps
     * to TYPE_WORK, and an untyped location with a non-empty label becomes TYPE_CUSTOM. The label
     * is written whenever it is non-empty. IS_PRIMARY is always written as 0 or 1.
     */
    private ContentValues organizationValues(Location2 location2) {
        int type = CommonDataKinds.Organization.TYPE_OTHER;
        ContentValues values = new ContentValues();

        if (location2.getType() != null) {
            switch (location2.getType()) {
                case WORK:
                    type = CommonDataKinds.Organization.TYPE_WORK;
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(location2.getLabel())) {
                type = CommonDataKinds.Organization.TYPE_CUSTOM;
            }
        }

        // The location's "where" value supplies COMPANY and its type supplies PHONETIC_NAME. Both
        // stay null when there is no where value.
        String company = null;
        String version = null;
        if (location2.getWhere() != null) {
            company = location2.getWhere().getValue();
            version = location2.getWhere().getType();
        }
        String label = location2.getLabel();
        String street = location2.getStreet();
        String city = location2.getCity();
        String region = location2.getRegion();
        String postCode = location2.getPostcode();
        String officeLocation = location2.getImHandle();
        String phoneticName = version;
        // Location fields go into Organization columns, each only when non-empty: street to
        // DEPARTMENT, city to JOB_DESCRIPTION, region to SYMBOL, postcode to TITLE, and the IM
        // handle text to OFFICE_LOCATION. organizationFromValues reads the same columns back.
        values.put(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Organization.TYPE, type);
        if (!TextUtils.isEmpty(company)) {
            values.put(CommonDataKinds.Organization.COMPANY, company);
        }
        if (!TextUtils.isEmpty(label)) {
            values.put(CommonDataKinds.Organization.LABEL, label);
        }
        if (!TextUtils.isEmpty(street)) {
            values.put(CommonDataKinds.Organization.DEPARTMENT, street);
        }
        if (!TextUtils.isEmpty(city)) {
            values.put(CommonDataKinds.Organization.JOB_DESCRIPTION, city);
        }

        if (!TextUtils.isEmpty(region)) {
            values.put(CommonDataKinds.Organization.SYMBOL, region);
        }
        if (!TextUtils.isEmpty(postCode)) {
            values.put(CommonDataKinds.Organization.TITLE, postCode);
        }
        if (!TextUtils.isEmpty(officeLocation)) {
            values.put(CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);
        }
        if (!TextUtils.isEmpty(phoneticName)) {
            values.put(CommonDataKinds.Organization.PHONETIC_NAME, phoneticName);
        }
        if (location2.isPrimary()) {
            values.put(CommonDataKinds.Organization.IS_PRIMARY, 1);
        } else {
            values.put(CommonDataKinds.Organization.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds a Phone row. The type starts as TYPE_OTHER, each named PhoneType maps to its platform
     * constant, and an untyped number with a non-empty label becomes TYPE_CUSTOM. The label is
     * stored whenever it is non-empty, even for typed numbers.
     */
    private ContentValues phoneValues(PhoneNumber phone) {
        int type = Phone.TYPE_OTHER;
        ContentValues values = new ContentValues();
        String label = phone.getLabel();

        if (phone.getType() != null) {
            switch (phone.getType()) {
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
                case OTHER:
                    type = Phone.TYPE_OTHER;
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
                case OTHER_FAX:
                    type = Phone.TYPE_OTHER_FAX;
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(label)) {
                type = Phone.TYPE_CUSTOM;
            }
        }

        // NUMBER is put even when the phone number is null, and IS_PRIMARY is always 0 or 1.
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone.getPhoneNumber());
        values.put(Phone.TYPE, type);
        if (!TextUtils.isEmpty(label)) {
            values.put(Phone.LABEL, label);
        }

        if (phone.isPrimary()) {
            values.put(Phone.IS_PRIMARY, 1);
        } else {
            values.put(Phone.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds a Relation row. Unlike the other builders, the type defaults to TYPE_CUSTOM, so a
     * null type produces a custom row. The relation's value goes to NAME.
     */
    private ContentValues relationValues(Relation relation) {
        int type = CommonDataKinds.Relation.TYPE_CUSTOM;
        ContentValues values = new ContentValues();

        if (relation.getType() != null) {
            switch (relation.getType()) {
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
        }

        values.put(Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Relation.NAME, relation.getValue());
        values.put(CommonDataKinds.Relation.TYPE, type);

        // The relation's person text goes to LABEL. relationFromValues reads LABEL back into the
        // person for custom or untyped rows.
        if (!TextUtils.isEmpty(relation.getPerson())) {
            values.put(CommonDataKinds.Relation.LABEL, relation.getPerson());
        }
        return values;
    }

    /**
     * Builds a row with the custom postal-address mimetype: the value goes to data1 and the type's
     * string value to data2. getType() is dereferenced unguarded, so every PostalAddress passed
     * here must have a type.
     */
    private ContentValues contactPostalAddressValues(PostalAddress postalAddress) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_postal_address");
        values.put("data1", postalAddress.getValue());
        values.put("data2", postalAddress.getType().getValue());
        // The label goes to data3 only when non-empty, and is_primary is always written, as 1 or
        // 0.
        if (!TextUtils.isEmpty(postalAddress.getLabel())) {
            values.put("data3", postalAddress.getLabel());
        }
        if (postalAddress.isPrimary()) {
            values.put("is_primary", 1);
        } else {
            values.put("is_primary", Integer.valueOf(0));
        }
        return values;
    }

    /**
     * Builds a StructuredName row. The full name goes to DISPLAY_NAME, and the given, family and
     * additional names go to GIVEN_NAME, FAMILY_NAME and MIDDLE_NAME. Each part is written only
     * when its value is non-empty, and only then is its type captured.
     */
    private ContentValues nameValues(Name name) {
        String givenNameType = null;
        String familyNameType = null;
        String additionalNameType = null;
        String nameType = null;
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

        TypedValue2 fullName = name.getFullName();
        TypedValue2 givenName = name.getGivenName();
        TypedValue2 familyName = name.getFamilyName();
        TypedValue2 additionalName = name.getAdditionalName();

        String namePrefix = name.getNamePrefix();
        String nameSuffix = name.getNameSuffix();

        if (fullName != null && !TextUtils.isEmpty(fullName.getValue())) {
            values.put(StructuredName.DISPLAY_NAME, fullName.getValue());
            nameType = fullName.getType();
        }

        if (givenName != null && !TextUtils.isEmpty(givenName.getValue())) {
            values.put(StructuredName.GIVEN_NAME, givenName.getValue());
            givenNameType = givenName.getType();
        }

        if (familyName != null && !TextUtils.isEmpty(familyName.getValue())) {
            values.put(StructuredName.FAMILY_NAME, familyName.getValue());
            familyNameType = familyName.getType();
        }

        if (additionalName != null && !TextUtils.isEmpty(additionalName.getValue())) {
            values.put(StructuredName.MIDDLE_NAME, additionalName.getValue());
            additionalNameType = additionalName.getType();
        }

        // The prefix and suffix come from the Name object. The entry's own name prefix is written
        // separately, to the misc row.
        if (!TextUtils.isEmpty(namePrefix)) {
            values.put(StructuredName.PREFIX, namePrefix);
        }
        if (!TextUtils.isEmpty(nameSuffix)) {
            values.put(StructuredName.SUFFIX, nameSuffix);
        }
        // The captured types are written to the phonetic columns. If none of the given, middle or
        // family parts had a type, the full name's type goes to PHONETIC_GIVEN_NAME instead. For
        // example, full name "Ann Lee" with type "an-lee" and no other parts gives
        // PHONETIC_GIVEN_NAME "an-lee". ContentValues.put stores nulls, so the unused phonetic
        // columns are put as null.
        if (TextUtils.isEmpty(givenNameType)
                && TextUtils.isEmpty(additionalNameType)
                && TextUtils.isEmpty(familyNameType)) {
            values.put(StructuredName.PHONETIC_GIVEN_NAME, nameType);
        } else {
            values.put(StructuredName.PHONETIC_GIVEN_NAME, givenNameType);
            values.put(StructuredName.PHONETIC_FAMILY_NAME, familyNameType);
            values.put(StructuredName.PHONETIC_MIDDLE_NAME, additionalNameType);
        }
        return values;
    }

    /**
     * Builds a StructuredPostal row from an Organization. HOME, WORK and OTHER map to their
     * constants. An untyped organization with a non-empty name becomes TYPE_CUSTOM, and that name
     * also serves as the label.
     */
    private ContentValues postalAddressValues(Organization organization) {
        int type = StructuredPostal.TYPE_OTHER;
        ContentValues values = new ContentValues();

        if (organization.getType() != null) {
            switch (organization.getType()) {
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
        } else {
            if (!TextUtils.isEmpty(organization.getName())) {
                type = StructuredPostal.TYPE_CUSTOM;
            }
        }

        // Organization fields fill postal columns, each only when non-empty: job description to
        // FORMATTED_ADDRESS, org name to STREET, cost center to POBOX, full-time equivalent to
        // NEIGHBORHOOD, description to CITY, where to REGION, title to POSTCODE and location to
        // COUNTRY. postalAddressFromValues maps every one of these back.
        String label = organization.getName();
        String formatted = organization.getJobDescription();
        String street = organization.getOrgName();
        String poBox = organization.getCostCenter();
        String neighborhood = organization.getFullTimeEquivalent();
        String city = organization.getDescription();
        String region = organization.getWhere();
        String postalCode = organization.getTitle();
        String country = organization.getLocation();
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.TYPE, type);
        if (!TextUtils.isEmpty(label)) {
            values.put(StructuredPostal.LABEL, label);
        }
        if (!TextUtils.isEmpty(formatted)) {
            values.put(StructuredPostal.FORMATTED_ADDRESS, formatted);
        }
        if (!TextUtils.isEmpty(street)) {
            values.put(StructuredPostal.STREET, street);
        }
        if (!TextUtils.isEmpty(poBox)) {
            values.put(StructuredPostal.POBOX, poBox);
        }
        if (!TextUtils.isEmpty(neighborhood)) {
            values.put(StructuredPostal.NEIGHBORHOOD, neighborhood);
        }
        if (!TextUtils.isEmpty(city)) {
            values.put(StructuredPostal.CITY, city);
        }
        if (!TextUtils.isEmpty(region)) {
            values.put(StructuredPostal.REGION, region);
        }
        if (!TextUtils.isEmpty(postalCode)) {
            values.put(StructuredPostal.POSTCODE, postalCode);
        }
        if (!TextUtils.isEmpty(country)) {
            values.put(StructuredPostal.COUNTRY, country);
        }

        if (organization.isPrimary()) {
            values.put(StructuredPostal.IS_PRIMARY, 1);
        } else {
            values.put(StructuredPostal.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds a Website row. Every named WebsiteType maps to its constant, and an untyped website
     * with a non-empty label becomes TYPE_CUSTOM. The label and href are written only when
     * non-empty, and IS_PRIMARY is always 0 or 1.
     */
    private ContentValues websiteValues(Website website) {
        int type = CommonDataKinds.Website.TYPE_OTHER;
        ContentValues values = new ContentValues();

        if (website.getType() != null) {
            switch (website.getType()) {
                case BLOG:
                    type = CommonDataKinds.Website.TYPE_BLOG;
                    break;
                case FTP:
                    type = CommonDataKinds.Website.TYPE_FTP;
                    break;
                case HOME:
                    type = CommonDataKinds.Website.TYPE_HOME;
                    break;
                case HOME_PAGE:
                    type = CommonDataKinds.Website.TYPE_HOMEPAGE;
                    break;
                case PROFILE:
                    type = CommonDataKinds.Website.TYPE_PROFILE;
                    break;
                case WORK:
                    type = CommonDataKinds.Website.TYPE_WORK;
                    break;
                case OTHER:
                    type = CommonDataKinds.Website.TYPE_OTHER;
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(website.getLabel())) {
                type = CommonDataKinds.Website.TYPE_CUSTOM;
            }
        }

        values.put(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Website.TYPE, type);
        if (!TextUtils.isEmpty(website.getLabel())) {
            values.put(CommonDataKinds.Website.LABEL, website.getLabel());
        }
        if (!TextUtils.isEmpty(website.getHref())) {
            values.put(CommonDataKinds.Website.URL, website.getHref());
        }
        if (website.isPrimary()) {
            values.put(CommonDataKinds.Website.IS_PRIMARY, 1);
        } else {
            values.put(CommonDataKinds.Website.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Writes a Tag as a row with the custom jot mimetype: value in data1, type string in data2.
     * The type is dereferenced unguarded, so every tag needs one. jotFromValues reads both columns
     * back.
     */
    private ContentValues jotValues(Tag value) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_jot");
        values.put("data1", value.getValue());
        values.put("data2", value.getType().getValue());
        return values;
    }

    /**
     * Writes one nickname text as a row with the custom hobby mimetype in data1. fromEntity adds
     * such rows back as nicknames.
     */
    private ContentValues hobbyValues(String hobby) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_hobby");
        values.put("data1", hobby);
        return values;
    }

    /**
     * Writes an Attribute as a row with the custom language mimetype: value in data1, name in
     * data2. languageFromValues reads them back in the same order.
     */
    private ContentValues languageValues(Attribute language) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_language");
        values.put("data1", language.getValue());
        values.put("data2", language.getName());
        return values;
    }

    /**
     * Writes a Property as a row with the custom user-defined-field mimetype: name in data1, value
     * in data2.
     */
    private ContentValues userDefinedFieldValues(Property property) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_user_defined_field");
        values.put("data1", property.getName());
        values.put("data2", property.getValue());
        return values;
    }

    // returns null when none of the miscellaneous fields is set
    private ContentValues miscValues(ContactEntry2 entry) {
        // The flag stays true unless at least one of the eight fields is set. The fixed column
        // layout is: data1 name prefix, data2 title, data3 gender, data4 homepage, data5 sort key,
        // data6 alias, data7 priority and data8 visibility. fromEntity reads back that same
        // layout.
        boolean empty = true;
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_misc");
        if (!TextUtils.isEmpty(entry.getNamePrefix())) {
            values.put("data1", entry.getNamePrefix());
            empty = false;
        }

        if (!TextUtils.isEmpty(entry.getTitle())) {
            values.put("data2", entry.getTitle());
            empty = false;
        }

        if (entry.getGender() != null) {
            values.put("data3", entry.getGender().getValue());
            empty = false;
        }

        if (!TextUtils.isEmpty(entry.getHomepage())) {
            values.put("data4", entry.getHomepage());
            empty = false;
        }

        if (!TextUtils.isEmpty(entry.getSortKey())) {
            values.put("data5", entry.getSortKey());
            empty = false;
        }

        if (!TextUtils.isEmpty(entry.getAlias())) {
            values.put("data6", entry.getAlias());
            empty = false;
        }

        if (entry.getPriority() != null) {
            values.put("data7", entry.getPriority().getValue());
            empty = false;
        }

        if (entry.getVisibility() != null) {
            values.put("data8", entry.getVisibility().getValue());
            empty = false;
        }

        if (empty) {
            return null;
        }
        return values;
    }

    /**
     * Writes a Category as a row with the custom external-id mimetype: term, label and scheme in
     * data1 to data3. externalIdFromValues reads them back in the same order.
     */
    private ContentValues categoryValues(Category externalId) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_external_id");
        values.put("data1", externalId.getTerm());
        values.put("data2", externalId.getLabel());
        values.put("data3", externalId.getScheme());
        return values;
    }

    /**
     * Writes a link as a row with the custom extended-property mimetype: rel in data1, and href in
     * data2, or the link's type when the href is empty. extendedPropertyFromValues reads data2
     * into the href, so a type-only link comes back with its type text as the href.
     */
    private ContentValues linkValues(ContactEntry2.Link calendarLink) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, "vnd.com.google.cursor.item/contact_extended_property");
        values.put("data1", calendarLink.getRel());
        if (TextUtils.isEmpty(calendarLink.getHref())) {
            values.put("data2", calendarLink.getType());
        } else {
            values.put("data2", calendarLink.getHref());
        }
        return values;
    }

    /**
     * Rebuilds an Email2 from an Email row. A non-empty LABEL wins: it becomes the label and the
     * type is set to OTHER. Otherwise TYPE is looked up in EMAIL_TYPES, falling back to OTHER when
     * there is no entry. IS_PRIMARY is unboxed and compared with zero.
     */
    private Email2 emailFromValues(ContentValues value) {
        Email2 property = new Email2();
        property.setAddress(value.getAsString(Email.ADDRESS));
        property.setValue(value.getAsString(Email.DISPLAY_NAME));

        String label = value.getAsString(Email.LABEL);
        if (!TextUtils.isEmpty(label)) {
            property.setLabel(label);
            property.setType(Email2.EmailType.OTHER.getValue());
        } else {
            Integer rawType = value.getAsInteger(Email.TYPE);
            String type = EMAIL_TYPES.get(rawType);
            if (type == null) {
                type = Email2.EmailType.OTHER.getValue();
            }
            property.setType(type);
        }

        if (value.getAsLong(Email.IS_PRIMARY) != 0) {
            property.setPrimary(true);
        } else {
            property.setPrimary(false);
        }
        return property;
    }

    /**
     * Rebuilds a membership. The stored GROUP_SOURCE_ID is widened into a full group URL, the
     * inverse of groupUrlId in groupValues. A missing or zero deleted flag means the membership is
     * live.
     */
    private GroupMembership groupFromValues(ContentValues value) {
        GroupMembership membership = new GroupMembership();
        membership.setGroupId(groupUrl(value.getAsString(CommonDataKinds.GroupMembership.GROUP_SOURCE_ID)));
        Integer delete = value.getAsInteger(RawContacts.DELETED);
        if (delete == null || delete == 0) {
            membership.setDeleted(false);
        } else {
            membership.setDeleted(true);
        }
        return membership;
    }

    /**
     * Rebuilds an InstantMessenger from an Im row. An untyped row with an empty label gets type
     * OTHER, and an untyped row with a label keeps the label. A custom type keeps the label, and
     * any other code is looked up in IM_TYPES.
     */
    private InstantMessenger imFromValues(ContentValues value) {
        InstantMessenger messenger = new InstantMessenger();
        Integer rawType = value.getAsInteger(Im.TYPE);
        String label = value.getAsString(Im.LABEL);
        String data = value.getAsString(Im.DATA);

        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                messenger.setType(ContactEntry2.InstantMessenger.ImType.OTHER.getValue());
            } else {
                messenger.setLabel(label);
            }
        } else {
            if (rawType == Im.TYPE_CUSTOM) {
                messenger.setLabel(label);
            } else {
                messenger.setType(IM_TYPES.get(rawType));
            }
        }

        messenger.setAddress(data);
        if (value.getAsLong(Im.IS_PRIMARY) != 0) {
            messenger.setPrimary(true);
        } else {
            messenger.setPrimary(false);
        }

        // A missing protocol or -1 means the protocol is taken from the CUSTOM_PROTOCOL text. Any
        // other code is looked up in IM_PROTOCOLS; for example, a Skype code yields the SKYPE
        // protocol string.
        Integer rawProtocol = value.getAsInteger(Im.PROTOCOL);
        if (rawProtocol == null) {
            messenger.setProtocolUri(value.getAsString(Im.CUSTOM_PROTOCOL));
        } else {
            if (rawProtocol == -1) {
                messenger.setProtocolUri(value.getAsString(Im.CUSTOM_PROTOCOL));
            } else {
                messenger.setProtocolUri(IM_PROTOCOLS.get(rawProtocol));
            }
        }
        return messenger;
    }

    /**
     * Rebuilds a Location2 from an Organization row, following the same type and label rules as
     * the other readers. The column-to-field mapping is the reverse of organizationValues.
     */
    private Location2 organizationFromValues(ContentValues value) {
        Location2 location = new Location2();
        Integer rawType = value.getAsInteger(CommonDataKinds.Organization.TYPE);
        String label = value.getAsString(CommonDataKinds.Organization.LABEL);
        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                location.setType(Location2.LocationType.OTHER.getValue());
            } else {
                location.setLabel(label);
            }
        } else {
            if (rawType == CommonDataKinds.Organization.TYPE_CUSTOM) {
                location.setLabel(label);
            } else {
                location.setType(LOCATION_TYPES.get(rawType));
            }
        }

        location.setStreet(value.getAsString(CommonDataKinds.Organization.DEPARTMENT));
        location.setCity(value.getAsString(CommonDataKinds.Organization.JOB_DESCRIPTION));
        // The "where" value is rebuilt only when COMPANY is non-empty, with PHONETIC_NAME as its
        // type. A row with only a phonetic name leaves the where value unset.
        String where = value.getAsString(CommonDataKinds.Organization.COMPANY);
        String version = value.getAsString(CommonDataKinds.Organization.PHONETIC_NAME);
        if (!TextUtils.isEmpty(where)) {
            location.setWhere(new TypedValue2(where, version));
        }
        location.setRegion(value.getAsString(CommonDataKinds.Organization.SYMBOL));
        location.setPostcode(value.getAsString(CommonDataKinds.Organization.TITLE));

        // Non-empty OFFICE_LOCATION text is wrapped in an ImHandle and attached with setIm.
        String symbol = value.getAsString(CommonDataKinds.Organization.OFFICE_LOCATION);
        if (!TextUtils.isEmpty(symbol)) {
            ImHandle handle = new ImHandle();
            handle.setHandle(symbol);
            location.setIm(handle);
        }

        if (value.getAsLong(CommonDataKinds.Organization.IS_PRIMARY) != 0) {
            location.setPrimary(true);
        } else {
            location.setPrimary(false);
        }
        return location;
    }

    /**
     * Rebuilds a PhoneNumber. An untyped row without a label gets OTHER, a custom type keeps the
     * label, and other codes go through PHONE_TYPES. The number and primary flag are copied.
     */
    private PhoneNumber phoneFromValues(ContentValues value) {
        PhoneNumber phone = new PhoneNumber();
        Integer rawType = value.getAsInteger(Phone.TYPE);
        String label = value.getAsString(Phone.LABEL);
        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                phone.setType(PhoneNumber.PhoneType.OTHER.getValue());
            } else {
                phone.setLabel(label);
            }
        } else {
            if (rawType == Phone.TYPE_CUSTOM) {
                phone.setLabel(label);
            } else {
                phone.setType(PHONE_TYPES.get(rawType));
            }
        }

        phone.setPhoneNumber(value.getAsString(Phone.NUMBER));
        if (value.getAsLong(Phone.IS_PRIMARY) != 0) {
            phone.setPrimary(true);
        } else {
            phone.setPrimary(false);
        }
        return phone;
    }

    /**
     * Rebuilds a Relation. An untyped row with an empty label returns null instead of a relation.
     * A custom type, or an untyped row with a label, stores LABEL as the person. Other codes go
     * through RELATION_TYPES, and NAME always becomes the value.
     */
    private Relation relationFromValues(ContentValues value) {
        Relation relation = new Relation();
        String name = value.getAsString(CommonDataKinds.Relation.NAME);
        String label = value.getAsString(CommonDataKinds.Relation.LABEL);
        Integer rawType = value.getAsInteger(CommonDataKinds.Relation.TYPE);
        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                return null;
            } else {
                relation.setPerson(label);
            }
        } else {
            if (rawType == CommonDataKinds.Relation.TYPE_CUSTOM) {
                relation.setPerson(label);
            } else {
                relation.setType(RELATION_TYPES.get(rawType));
            }
        }
        relation.setValue(name);
        return relation;
    }

    /**
     * Reads the custom postal-address row's data1 to data3 back into value, type and label.
     * is_primary is unboxed and compared with zero.
     */
    private PostalAddress contactPostalAddressFromValues(ContentValues value) {
        PostalAddress postalAddress = new PostalAddress();
        postalAddress.setValue(value.getAsString("data1"));
        postalAddress.setType(value.getAsString("data2"));
        postalAddress.setLabel(value.getAsString("data3"));
        if (value.getAsLong("is_primary") != 0) {
            postalAddress.setPrimary(true);
        } else {
            postalAddress.setPrimary(false);
        }
        return postalAddress;
    }

    /**
     * Rebuilds an Organization from a StructuredPostal row. The label becomes the name for custom
     * or untyped rows, and type codes go through ORGANIZATION_TYPES. Each postal column returns to
     * the field postalAddressValues took it from.
     */
    private Organization postalAddressFromValues(ContentValues value) {
        Organization organization = new Organization();
        String label = value.getAsString(StructuredPostal.LABEL);
        Integer rawType = value.getAsInteger(StructuredPostal.TYPE);
        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                organization.setTypeValue(Organization.OrganizationType.OTHER.getValue());
            } else {
                organization.setName(label);
            }
        } else {
            if (rawType == StructuredPostal.TYPE_CUSTOM) {
                organization.setName(label);
            } else {
                organization.setTypeValue(ORGANIZATION_TYPES.get(rawType));
            }
        }
        if (value.getAsLong(StructuredPostal.IS_PRIMARY) != 0) {
            organization.setPrimary(true);
        } else {
            organization.setPrimary(false);
        }

        organization.setDescription(value.getAsString(StructuredPostal.CITY));
        organization.setLocation(value.getAsString(StructuredPostal.COUNTRY));
        organization.setJobDescription(value.getAsString(StructuredPostal.FORMATTED_ADDRESS));
        organization.setFullTimeEquivalent(value.getAsString(StructuredPostal.NEIGHBORHOOD));
        organization.setCostCenter(value.getAsString(StructuredPostal.POBOX));
        organization.setTitle(value.getAsString(StructuredPostal.POSTCODE));
        organization.setWhere(value.getAsString(StructuredPostal.REGION));
        organization.setOrgName(value.getAsString(StructuredPostal.STREET));
        return organization;
    }

    /**
     * Rebuilds a Website with the same type and label rules. URL is copied to the href even when
     * null.
     */
    private Website websiteFromValues(ContentValues value) {
        Website website = new Website();
        String label = value.getAsString(CommonDataKinds.Website.LABEL);
        Integer rawType = value.getAsInteger(CommonDataKinds.Website.TYPE);

        if (rawType == null) {
            if (TextUtils.isEmpty(label)) {
                website.setType(Website.WebsiteType.OTHER.getValue());
            } else {
                website.setLabel(label);
            }
        } else {
            if (rawType == CommonDataKinds.Website.TYPE_CUSTOM) {
                website.setLabel(label);
            } else {
                website.setType(WEBSITE_TYPES.get(rawType));
            }
        }
        if (value.getAsLong(CommonDataKinds.Website.IS_PRIMARY) != 0) {
            website.setPrimary(true);
        } else {
            website.setPrimary(false);
        }
        website.setHref(value.getAsString(CommonDataKinds.Website.URL));
        return website;
    }

    /**
     * Rebuilds a Name. The display name becomes the full name with a null type, and each of the
     * given, family and middle parts is set only when non-empty, paired with its phonetic column
     * as its type. A phonetic column whose name column is empty is not read.
     */
    private Name nameFromValues(ContentValues value) {
        Name name = new Name();
        String displayName = value.getAsString(StructuredName.DISPLAY_NAME);
        String familyNameValue = value.getAsString(StructuredName.FAMILY_NAME);
        String givenNameValue = value.getAsString(StructuredName.GIVEN_NAME);
        String middleNameValue = value.getAsString(StructuredName.MIDDLE_NAME);
        String phoneticGivenName = value.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
        String phoneticFamilyName = value.getAsString(StructuredName.PHONETIC_FAMILY_NAME);
        String phoneticMiddleName = value.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);
        if (!TextUtils.isEmpty(displayName)) {
            TypedValue2 fullName = new TypedValue2(displayName, null);
            name.setFullName(fullName);
        }
        if (!TextUtils.isEmpty(givenNameValue)) {
            TypedValue2 givenName = new TypedValue2(givenNameValue, phoneticGivenName);
            name.setGivenName(givenName);
        }
        if (!TextUtils.isEmpty(familyNameValue)) {
            TypedValue2 familyName = new TypedValue2(familyNameValue, phoneticFamilyName);
            name.setFamilyName(familyName);
        }
        if (!TextUtils.isEmpty(middleNameValue)) {
            TypedValue2 additionalName = new TypedValue2(middleNameValue, phoneticMiddleName);
            name.setAdditionalName(additionalName);
        }
        name.setNamePrefix(value.getAsString(StructuredName.PREFIX));
        name.setNameSuffix(value.getAsString(StructuredName.SUFFIX));
        return name;
    }


    /**
     * Reads a jot row's data1 and data2 back into the tag's value and type.
     */
    private Tag jotFromValues(ContentValues value) {
        Tag tag = new Tag();
        tag.setValue(value.getAsString("data1"));
        tag.setType(value.getAsString("data2"));
        return tag;
    }

    /**
     * Reads a language row's data1 into the value and data2 into the name, the order
     * languageValues used.
     */
    private Attribute languageFromValues(ContentValues value) {
        Attribute attribute = new Attribute();
        attribute.setValue(value.getAsString("data1"));
        attribute.setName(value.getAsString("data2"));
        return attribute;
    }

    /**
     * Reads a user-defined-field row's data1 into the name and data2 into the value.
     */
    private Property userDefinedFieldFromValues(ContentValues value) {
        Property property = new Property();
        property.setName(value.getAsString("data1"));
        property.setValue(value.getAsString("data2"));
        return property;
    }

    /**
     * Reads an extended-property row's data1 into the rel and data2 into the href.
     */
    private ContactEntry2.Link extendedPropertyFromValues(ContentValues value) {
        ContactEntry2.Link link = new ContactEntry2.Link();
        link.setRel(value.getAsString("data1"));
        link.setHref(value.getAsString("data2"));
        return link;
    }

    /**
     * Reads an external-id row's data1 to data3 into the term, label and scheme.
     */
    private Category externalIdFromValues(ContentValues value) {
        Category result = new Category();
        result.setTerm(value.getAsString("data1"));
        result.setLabel(value.getAsString("data2"));
        result.setScheme(value.getAsString("data3"));
        return result;
    }

    /**
     * Builds a full group URL by joining a fixed prefix, the account name and the source id.
     * Neither value is encoded. groupUrlId takes the id back off the end.
     */
    public String groupUrl(String sourceId) {
        return "http://www.google.com/m8/feeds/groups/" + accountName + "/base/" + sourceId;
    }

    /**
     * Builds a full contact URL the same way, from a fixed prefix, the account name and the source
     * id. fromEntity stores the result through setFamilyName.
     */
    public String contactUrl(String sourceId) {
        return "http://www.google.com/m8/feeds/contacts/" + accountName + "/base/" + sourceId;
    }

    // last path segment of the group URL
    public String groupUrlId(String sourceId) {
        // Returns the text after the last slash. For example, ".../base/abc" yields "abc". With no
        // slash, lastIndexOf returns -1, so the substring starts at 0 and the whole string is
        // returned.
        return sourceId.substring(sourceId.lastIndexOf('/') + 1);
    }

}
