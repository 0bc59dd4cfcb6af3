/*
 * Converts contacts between the Google Contacts entry model and Android contacts-provider rows, in
 * both directions. toContentValues flattens one GoogleContactsEntry into a list of data rows, each
 * a ContentValues keyed by its MIME type. parseEntity reads a raw-contact Entity and its data
 * sub-rows back into an entry, and parseContactEntry reads a group row into one. Switch statements
 * choose provider type codes on the write path, and the static SparseArrays turn provider codes
 * back into Google rel strings on the read path. The Account given at construction supplies the
 * email address for the contact and group feed URLs; lastPathSegment strips such a URL back to its
 * bare id. organizationSymbol, organizationName, content and jobTitle are written as the four
 * nickname types and yomiName as a note, and parseEntity reads them back the same way.
 */
package com.eldaren.email.job.google;

import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eldaren.email.google.contacts.model.GoogleContactsEntry;
import com.eldaren.email.google.contacts.model.GoogleContactsFeed;
import com.eldaren.email.model.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no state besides the account, so one instance can convert any number of entries for that
 * account; the static tables are shared by every instance and are filled once when the class
 * loads.
 */
public class GoogleContactHandler {
    /**
     * A set of contacts data MIME types, both Android's standard item types and the
     * Google-specific ones. The mutable set is public and filled by the static block below.
     */
    public static final Set<String> knownMimeTypes = new HashSet<>();

    /**
     * Provider Email TYPE codes mapped to Google rel strings, used by valuesToEmail.
     * SparseArray.get returns null for a code that has no entry here, and that method then falls
     * back to the OTHER rel.
     */
    public static final SparseArray<String> emailLabels = new SparseArray<>();
    /**
     * Event TYPE codes mapped to rel strings. Birthday is absent on purpose of the read path:
     * parseEntity turns birthday rows into the entry's separate Birthday object before this table
     * is consulted.
     */
    public static final SparseArray<String> eventLabels = new SparseArray<>();
    /**
     * Im TYPE codes (home, work, other) mapped to rel strings, read by valuesToIm; a code with no
     * entry gives a null rel.
     */
    public static final SparseArray<String> imLabels = new SparseArray<>();
    /**
     * Im PROTOCOL codes mapped to Google protocol strings. PROTOCOL_CUSTOM has no entry because
     * valuesToIm reads the custom protocol text for that code instead of looking it up here.
     */
    public static final SparseArray<String> imProtocolLabels = new SparseArray<>();
    /**
     * Organization TYPE codes mapped to rel strings; only work and other have entries, so any
     * other code read back gives a null rel.
     */
    public static final SparseArray<String> organizationLabels = new SparseArray<>();
    /**
     * Phone TYPE codes mapped to rel strings, the inverse of the switch in phoneToValues.
     * TYPE_CUSTOM is not here because valuesToPhoneNumber handles it by carrying the label.
     */
    public static final SparseArray<String> phoneLabels = new SparseArray<>();
    /**
     * Relation TYPE codes mapped to rel strings, the inverse of the switch in relationToValues.
     */
    public static final SparseArray<String> relationLabels = new SparseArray<>();
    /**
     * StructuredPostal TYPE codes mapped to PostalAddress rel strings. The read path for plain
     * postal addresses stores the rel text directly, so the shown code reads structured postal
     * types through structuredPostalLabels rather than this table.
     */
    public static final SparseArray<String> postalAddressLabels = new SparseArray<>();
    /**
     * StructuredPostal TYPE codes mapped to StructuredPostalAddress rel strings, read by
     * valuesToStructuredPostalAddress.
     */
    public static final SparseArray<String> structuredPostalLabels = new SparseArray<>();
    /**
     * Website TYPE codes mapped to rel strings, the inverse of the switch in websiteToValues.
     */
    public static final SparseArray<String> websiteLabels = new SparseArray<>();

    static {
        // Static initialiser: fills every lookup table once at class load. Each put pairs a
        // provider integer constant with the getValue() text of the matching Google rel enum, so a
        // provider code and a rel value correspond one to one within each table.
        knownMimeTypes.add("vnd.android.cursor.item/name");
        knownMimeTypes.add("vnd.android.cursor.item/photo");
        knownMimeTypes.add("vnd.android.cursor.item/note");
        knownMimeTypes.add("vnd.android.cursor.item/sip_address");
        knownMimeTypes.add("vnd.android.cursor.item/nickname");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_misc");
        knownMimeTypes.add("vnd.android.cursor.item/email_v2");
        knownMimeTypes.add("vnd.android.cursor.item/website");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_hobby");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_user_defined_field");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_language");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_calendar_link");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_external_id");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_jot");
        knownMimeTypes.add("vnd.android.cursor.item/relation");
        knownMimeTypes.add("vnd.android.cursor.item/contact_event");
        knownMimeTypes.add("vnd.android.cursor.item/postal-address_v2");
        knownMimeTypes.add("vnd.android.cursor.item/phone_v2");
        knownMimeTypes.add("vnd.android.cursor.item/group_membership");
        knownMimeTypes.add("vnd.android.cursor.item/organization");
        knownMimeTypes.add("vnd.android.cursor.item/im");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_extended_property");
        knownMimeTypes.add("vnd.android.cursor.item/identity");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_postal_address");
        knownMimeTypes.add("vnd.com.google.cursor.item/contact_Photo_link");

        // Email has three mapped types; a mobile or custom email code read back falls through to
        // OTHER in valuesToEmail.
        emailLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_HOME, GoogleContactsEntry.Email.REL.HOME.getValue());
        emailLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_WORK, GoogleContactsEntry.Email.REL.WORK.getValue());
        emailLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_OTHER, GoogleContactsEntry.Email.REL.OTHER.getValue());

        // Only anniversary and other are mapped; an event row with a type not listed here (and not
        // birthday or custom) gets a null type string in parseEntity.
        eventLabels.put(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, GoogleContactsEntry.Event.REL.ANNIVERSARY.getValue());
        eventLabels.put(ContactsContract.CommonDataKinds.Event.TYPE_OTHER, GoogleContactsEntry.Event.REL.OTHER.getValue());

        imLabels.put(ContactsContract.CommonDataKinds.Im.TYPE_HOME, GoogleContactsEntry.Im.REL.HOME.getValue());
        imLabels.put(ContactsContract.CommonDataKinds.Im.TYPE_WORK, GoogleContactsEntry.Im.REL.WORK.getValue());
        imLabels.put(ContactsContract.CommonDataKinds.Im.TYPE_OTHER, GoogleContactsEntry.Im.REL.OTHER.getValue());

        // Nine named protocols are mapped here, the same nine that imToValues switches on in the
        // write direction.
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM, GoogleContactsEntry.Im.Protocol.AIM.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, GoogleContactsEntry.Im.Protocol.GOOGLE_TALK.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ, GoogleContactsEntry.Im.Protocol.ICQ.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER, GoogleContactsEntry.Im.Protocol.JABBER.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN, GoogleContactsEntry.Im.Protocol.MSN.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, GoogleContactsEntry.Im.Protocol.NETMEETING.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, GoogleContactsEntry.Im.Protocol.QQ.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE, GoogleContactsEntry.Im.Protocol.SKYPE.getValue());
        imProtocolLabels.put(ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO, GoogleContactsEntry.Im.Protocol.YAHOO.getValue());

        organizationLabels.put(ContactsContract.CommonDataKinds.Organization.TYPE_WORK, GoogleContactsEntry.Organization.REL.WORK.getValue());
        organizationLabels.put(ContactsContract.CommonDataKinds.Organization.TYPE_OTHER, GoogleContactsEntry.Organization.REL.OTHER.getValue());

        // Both fax kinds are mapped with their Google names reversed in word order: TYPE_FAX_HOME
        // pairs with HOME_FAX and TYPE_FAX_WORK with WORK_FAX, matching phoneToValues.
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, GoogleContactsEntry.PhoneNumber.REL.ASSISTANT.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK, GoogleContactsEntry.PhoneNumber.REL.CALLBACK.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_CAR, GoogleContactsEntry.PhoneNumber.REL.CAR.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, GoogleContactsEntry.PhoneNumber.REL.COMPANY_MAIN.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, GoogleContactsEntry.PhoneNumber.REL.HOME_FAX.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, GoogleContactsEntry.PhoneNumber.REL.WORK_FAX.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, GoogleContactsEntry.PhoneNumber.REL.HOME.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN, GoogleContactsEntry.PhoneNumber.REL.ISDN.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, GoogleContactsEntry.PhoneNumber.REL.MAIN.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, GoogleContactsEntry.PhoneNumber.REL.MOBILE.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, GoogleContactsEntry.PhoneNumber.REL.OTHER.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, GoogleContactsEntry.PhoneNumber.REL.PAGER.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_RADIO, GoogleContactsEntry.PhoneNumber.REL.RADIO.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_TELEX, GoogleContactsEntry.PhoneNumber.REL.TELEX.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD, GoogleContactsEntry.PhoneNumber.REL.TTY_TDD.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, GoogleContactsEntry.PhoneNumber.REL.WORK.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, GoogleContactsEntry.PhoneNumber.REL.WORK_MOBILE.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, GoogleContactsEntry.PhoneNumber.REL.WORK_PAGER.getValue());
        phoneLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX, GoogleContactsEntry.PhoneNumber.REL.OTHER_FAX.getValue());

        // The fourteen named relation types; anything else written by relationToValues becomes
        // TYPE_CUSTOM and comes back through the label rather than this table.
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT, GoogleContactsEntry.Relation.REL.ASSISTANT.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER, GoogleContactsEntry.Relation.REL.BROTHER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_CHILD, GoogleContactsEntry.Relation.REL.CHILD.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER, GoogleContactsEntry.Relation.REL.DOMESTIC_PARTNER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_FATHER, GoogleContactsEntry.Relation.REL.FATHER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND, GoogleContactsEntry.Relation.REL.FRIEND.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER, GoogleContactsEntry.Relation.REL.MANAGER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER, GoogleContactsEntry.Relation.REL.MOTHER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_PARENT, GoogleContactsEntry.Relation.REL.PARENT.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER, GoogleContactsEntry.Relation.REL.PARTNER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY, GoogleContactsEntry.Relation.REL.REFERRED_BY.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE, GoogleContactsEntry.Relation.REL.RELATIVE.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_SISTER, GoogleContactsEntry.Relation.REL.SISTER.getValue());
        relationLabels.put(ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE, GoogleContactsEntry.Relation.REL.SPOUSE.getValue());

        // Same three StructuredPostal codes as the next table, paired with the PostalAddress rel
        // enum rather than the StructuredPostalAddress one.
        postalAddressLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, GoogleContactsEntry.PostalAddress.REL.HOME.getValue());
        postalAddressLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, GoogleContactsEntry.PostalAddress.REL.WORK.getValue());
        postalAddressLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, GoogleContactsEntry.PostalAddress.REL.OTHER.getValue());

        // The table valuesToStructuredPostalAddress reads; home, other and work are the only codes
        // that resolve to a rel.
        structuredPostalLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, GoogleContactsEntry.StructuredPostalAddress.REL.HOME.getValue());
        structuredPostalLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, GoogleContactsEntry.StructuredPostalAddress.REL.OTHER.getValue());
        structuredPostalLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, GoogleContactsEntry.StructuredPostalAddress.REL.WORK.getValue());

        // TYPE_HOME and TYPE_HOMEPAGE are distinct codes mapped to distinct rels (HOME and
        // HOME_PAGE), mirroring websiteToValues.
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_BLOG, GoogleContactsEntry.Website.REL.BLOG.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_FTP, GoogleContactsEntry.Website.REL.FTP.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_HOME, GoogleContactsEntry.Website.REL.HOME.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE, GoogleContactsEntry.Website.REL.HOME_PAGE.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_OTHER, GoogleContactsEntry.Website.REL.OTHER.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_PROFILE, GoogleContactsEntry.Website.REL.PROFILE.getValue());
        websiteLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_WORK, GoogleContactsEntry.Website.REL.WORK.getValue());
    }

    /**
     * The account whose email address is placed into every contact and group URL built by
     * buildContactUrl and buildGroupUrl; it must be non-null before either is called, or the
     * dereference there throws.
     */
    private Account account;

    /**
     * Stores the account only; no lookup or validation happens here, so a null account surfaces
     * later when a URL is built.
     */
    public GoogleContactHandler(Account account) {
        this.account = account;
    }

    /**
     * Builds one ContentValues per piece of contact data, each tagged with its MIMETYPE. Repeated
     * fields (emails, phones, relations and so on) give one row per element, single fields give at
     * most one row, and empty optional fields give none. No row built here carries a raw contact
     * id, so whatever inserts them must link them to a raw contact. Returns null for a null entry
     * and otherwise a possibly empty list.
     */
    public ArrayList<ContentValues> toContentValues(GoogleContactsEntry entry) {
        ArrayList<ContentValues> list = null;
        // A null entry yields null, not an empty list, so callers must distinguish the two.
        if (entry == null) {
            return null;
        }
        list = new ArrayList<ContentValues>();
        // Rows are appended in this fixed order: emails, events, birthday, group memberships, IMs,
        // the four nickname rows, note, organizations, phones, relations, postal and structured
        // postal addresses, websites, name, misc, hobbies, user fields, external ids, jots,
        // languages and extended properties.
        for (GoogleContactsEntry.Email email : entry.getEmails()) {
            list.add(emailToValues(email));
        }
        for (GoogleContactsEntry.Event even : entry.getEvents()) {
            list.add(eventToValues(even));
        }
        // The birthday becomes its own event row with TYPE_BIRTHDAY; parseEntity recognises that
        // type and sets it back as the entry's Birthday rather than adding an Event.
        if (entry.getBirthday() != null) {
            list.add(birthdayToValues(entry.getBirthday()));
        }
        // Only memberships not flagged deleted are written, so deleting a membership on the entry
        // drops its row from the result instead of writing a tombstone.
        for (GoogleContactsEntry.GroupMembershipInfo groupData : entry
                .getGroupMemberships()) {
            if (!groupData.isDeleted()) {
                list.add(groupMembershipToValues(groupData));
            }
        }
        for (GoogleContactsEntry.Im im : entry.getIms()) {
            list.add(imToValues(im));
        }
        // These four fields each become a Nickname row distinguished only by its TYPE (default,
        // maiden name, short name, initials); parseEntity switches on the same four types to fill
        // the same four fields. An empty or null field produces no row.
        if (!TextUtils.isEmpty(entry.getOrganizationSymbol())) {
            list.add(createDefaultNicknameValues(entry.getOrganizationSymbol())); // NICKNAME
        }
        if (!TextUtils.isEmpty(entry.getOrganizationName())) {
            list.add(createMaidenNameValues(entry.getOrganizationName())); // NICKNAME
        }
        if (!TextUtils.isEmpty(entry.getContent())) {
            list.add(createShortNameValues(entry.getContent())); // NICKNAME
        }
        if (!TextUtils.isEmpty(entry.getJobTitle())) {
            list.add(createInitialsValues(entry.getJobTitle())); // NICKNAME
        }
        // yomiName is written as the contact's Note row; parseEntity reads Note.NOTE back into
        // setYomiName, so the two stay paired.
        if (!TextUtils.isEmpty(entry.getYomiName())) {
            list.add(createNoteValues(entry.getYomiName())); // NOTE
        }
        for (GoogleContactsEntry.Organization org : entry
                .getOrganizations()) {
            list.add(organizationToValues(org));
        }
        for (GoogleContactsEntry.PhoneNumber phone : entry
                .getPhoneNumbers()) {
            list.add(phoneToValues(phone));
        }
        for (GoogleContactsEntry.Relation rel : entry.getRelations()) {
            list.add(relationToValues(rel));
        }
        for (GoogleContactsEntry.PostalAddress postal : entry
                .getPostalAddresses()) {
            list.add(postalAddressToValues(postal));
        }
        for (GoogleContactsEntry.StructuredPostalAddress structPostal : entry
                .getStructuredPostalAddresses()) {
            list.add(structuredPostalToValues(structPostal));
        }
        for (GoogleContactsEntry.Website webpage : entry.getWebsites()) {
            list.add(websiteToValues(webpage));
        }
        // The structured name is a single optional row; without a name object no StructuredName
        // row is written.
        if (entry.getName() != null) {
            list.add(nameToValues(entry.getName()));
        }
        // The misc fields share one row; contactMiscValues returns null when none of them is set,
        // and only a non-null result is appended.
        ContentValues contactMisc = contactMiscValues(entry);
        if (contactMisc != null) {
            list.add(contactMisc);
        }
        // Each tag's value becomes its own hobby row, stored in data1.
        for (GoogleContactsEntry.SimpleTag hobby : entry.getTags()) {
            list.add(createHobbyValues(hobby.getValue()));
        }
        for (GoogleContactsEntry.UserDefinedField udf : entry
                .getUserDefinedFields()) {
            list.add(userDefinedFieldToValues(udf));
        }
        for (GoogleContactsEntry.ExternalId externalId : entry
                .getExternalIds()) {
            list.add(externalIdToValues(externalId));
        }
        for (GoogleContactsEntry.Jot jot : entry.getJots()) {
            list.add(jotToValues(jot));
        }
        for (GoogleContactsEntry.Language language : entry
                .getLanguages()) {
            list.add(languageToValues(language));
        }
        // Extended properties are written last; each becomes one row whose data2 takes the value,
        // or the content when the value is empty.
        for (GoogleContactsEntry.ExtendedProperty property : entry
                .getExtendedProperties()) {
            list.add(extendedPropertyToValues(property));
        }

        // The list is freshly built on each call and owned by the caller.
        return list;
    }

    /**
     * Reads a raw-contact Entity back into a new entry. Sync bookkeeping comes from the raw
     * contact's own values: SOURCE_ID, SYNC2 and SYNC1. Data sub-rows are then dispatched on their
     * MIMETYPE to the valuesTo* helpers. A deleted raw contact returns an entry that carries only
     * its ids, etag, link and deleted flag, with no data read.
     */
    public GoogleContactsEntry parseEntity(Entity entity) {
        GoogleContactsEntry entry = new GoogleContactsEntry();
        // values first holds the raw contact's own columns; the loop below reassigns it to each
        // sub-row in turn, so raw-contact columns must all be read before the loop starts.
        ContentValues values = entity.getEntityValues();
        String sourceId = values.getAsString(ContactsContract.RawContacts.SOURCE_ID);
        // The raw contact's _ID is stored through setVersion. getAsLong returns a Long, so an
        // entity without an _ID stores null.
        entry.setVersion(entity.getEntityValues().getAsLong(ContactsContract.RawContacts._ID));
        // A non-empty SOURCE_ID is expanded to the full contact feed URL for this account, e.g. id
        // "abc" becomes the contacts URL ending in "/base/abc"; a local-only contact with no
        // source id gets no id.
        if (!TextUtils.isEmpty(sourceId)) {
            entry.setGivenName(buildContactUrl(sourceId)); //ID
        }
        // SYNC2 holds the entry's etag; an empty or missing value leaves the etag unset.
        String etag = values.getAsString(ContactsContract.RawContacts.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag); //ETAG
        }
        // SYNC1 holds the edit URL; when present it is rebuilt as an edit link of Atom XML type,
        // independent of whether the contact is deleted.
        String link = values.getAsString(ContactsContract.RawContacts.SYNC1);
        if (!TextUtils.isEmpty(link)) {
            GoogleContactsFeed.Link linkObject = new GoogleContactsFeed.Link();
            linkObject.setHref(link);
            linkObject.setRel(GoogleContactsFeed.Link.REL.EDIT.getValue());
            linkObject.setType(GoogleContactsFeed.Link.Type.ATOM_XML.getValue());
            entry.addLink(linkObject);
        }
        // DELETED is unboxed for the comparison, so the raw contact values must include it. Any
        // non-zero value marks the entry deleted and skips reading the data rows.
        if (values.getAsLong(ContactsContract.RawContacts.DELETED) != 0) {
            entry.setDeleted(true);
        } else {
            // Sub-values with a URI other than Data.CONTENT_URI are ignored, so only data rows
            // contribute to the entry.
            for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                Uri dataUri = subValue.uri;
                values = subValue.values;
                if (ContactsContract.Data.CONTENT_URI.equals(dataUri)) {
                    // Every data row is expected to carry a MIMETYPE, since type.equals is called
                    // on it directly; rows whose type matches none of the branches below are
                    // dropped silently.
                    String type = values.getAsString(ContactsContract.Data.MIMETYPE);
                    if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        entry.addEmail(valuesToEmail(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                        // Event rows split three ways: no type, birthday, or any other type.
                        // Birthday goes to the separate Birthday field, so a second birthday row
                        // replaces the first.
                        Integer eventType = values.getAsInteger(ContactsContract.CommonDataKinds.Event.TYPE);
                        // With no type stored, a non-empty label becomes the event's label;
                        // otherwise the event defaults to the OTHER rel.
                        if (eventType == null) {
                            GoogleContactsEntry.Event event = new GoogleContactsEntry.Event();
                            String label = values.getAsString(ContactsContract.CommonDataKinds.Event.LABEL);
                            if (!TextUtils.isEmpty(label)) {
                                event.setLabel(label);
                            } else {
                                event.setType(GoogleContactsEntry.Event.REL.OTHER.getValue());
                            }
                            String when = values.getAsString(ContactsContract.CommonDataKinds.Event.START_DATE);
                            GoogleContactsEntry.When when1 = new GoogleContactsEntry.When();
                            when1.setStartTime(when);
                            event.setWhen(when1);
                            entry.addEvent(event);
                        } else if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            GoogleContactsEntry.Birthday birthday = new GoogleContactsEntry.Birthday();
                            birthday.setWhen(values.getAsString(ContactsContract.CommonDataKinds.Event.START_DATE));
                            entry.setBirthday(birthday);
                        } else {
                            GoogleContactsEntry.Event event = new GoogleContactsEntry.Event();
                            String when = values.getAsString(ContactsContract.CommonDataKinds.Event.START_DATE);
                            GoogleContactsEntry.When when1 = new GoogleContactsEntry.When();
                            when1.setStartTime(when);
                            event.setWhen(when1);
                            if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                                String custom = values.getAsString(ContactsContract.CommonDataKinds.Event.LABEL);
                                event.setLabel(custom);
                            } else {
                                event.setType(eventLabels.get(eventType));
                            }
                            entry.addEvent(event);
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                        entry.addGroupMembership(valuesToGroupMembership(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                        entry.addIm(valuesToIm(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                        // A nickname row with no TYPE is skipped entirely. Each of the four
                        // handled types sets one entry field, the reverse of the four
                        // create*Values helpers; any other nickname type is ignored. A later row
                        // of the same type overwrites an earlier one.
                        Integer nicknameType = values.getAsInteger(ContactsContract.CommonDataKinds.Nickname.TYPE);
                        if (nicknameType != null) {
                            String name = values.getAsString(ContactsContract.CommonDataKinds.Nickname.NAME);
                            if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT) {
                                entry.setOrganizationSymbol(name);
                            }
                            if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME) {
                                entry.setOrganizationName(name);
                            }
                            if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME) {
                                entry.setContent(name);
                            }
                            if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS) {
                                entry.setJobTitle(name);
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                        // The note text goes to yomiName, matching createNoteValues on the write
                        // path; a second note row overwrites the first.
                        String yomiName = values.getAsString(ContactsContract.CommonDataKinds.Note.NOTE);
                        entry.setYomiName(yomiName);
                    } else if (type.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                        entry.addOrganization(valuesToOrganization(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        entry.addPhoneNumber(valuesToPhoneNumber(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                        entry.addRelation(valuesToRelation(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
                        //ignore
                    } else if (type.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                        entry.addStructuredPostalAddress(valuesToStructuredPostalAddress(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                        entry.addWebsite(valuesToWebsite(values));
                    } else if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        // Only one structured name survives: each StructuredName row replaces the
                        // entry's name.
                        entry.setName(valuesToName(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_postal_address")) {
                        entry.addPostalAddress(valuesToPostalAddress(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_misc")) {
                        // The data1..data8 positions here mirror contactMiscValues: suffix,
                        // nickname, gender, phonetic first and last names, fileAs, priority and
                        // sensitivity, with data6 read last but meaning fileAs in both directions.
                        entry.setSuffix(values.getAsString("data1"));
                        entry.setNickname(values.getAsString("data2"));
                        entry.setGender(GoogleContactsEntry.Gender.fromValue(values.getAsString("data3")));
                        entry.setPhoneticFirstName(values.getAsString("data4"));
                        entry.setPhoneticLastName(values.getAsString("data5"));
                        entry.setPriority(GoogleContactsEntry.Priority.fromValue(values.getAsString("data7")));
                        entry.setSensitivity(GoogleContactsEntry.Sensitivity.fromValue(values.getAsString("data8")));
                        entry.setFileAs(values.getAsString("data6"));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_hobby")) {
                        // Each hobby row adds one tag from data1, the inverse of
                        // createHobbyValues.
                        entry.addTag(values.getAsString("data1"));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_user_defined_field")) {
                        entry.addUserDefinedField(valuesToUserDefinedField(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_external_id")) {
                        entry.addExternalId(valuesToExternalId(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_jot")) {
                        entry.addJot(valuesToJot(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_language")) {
                        entry.addLanguage(valuesToLanguage(values));
                    } else if (type.equals("vnd.com.google.cursor.item/contact_calendar_link")) {
                        // calendar links are not read
                    } else if (type.equals("vnd.com.google.cursor.item/contact_extended_property")) {
                        // Calendar-link rows fall into the empty branch above, so they are neither
                        // read here nor written by toContentValues.
                        entry.addExtendedProperty(valuesToExtendedProperty(values));
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Reads a Groups row, not a raw contact, into an entry. Returns null for system groups;
     * otherwise fills the group's feed URL, etag and, unless deleted, its edit link, notes and
     * title.
     */
    public GoogleContactsEntry parseContactEntry(Entity entity) {
        GoogleContactsEntry entry = new GoogleContactsEntry();
        ContentValues values = entity.getEntityValues();
        // system groups are skipped
        if (!TextUtils.isEmpty(values.getAsString(ContactsContract.Groups.SYSTEM_ID))) {
            // Any non-empty SYSTEM_ID marks a system group, and the caller receives null for it
            // instead of an entry.
            return null;
        }
        // The group SOURCE_ID becomes the full group feed URL, built the same way
        // valuesToGroupMembership builds membership ids, so a group and its memberships refer to
        // it by the same string.
        String sourceId = values.getAsString(ContactsContract.Groups.SOURCE_ID);
        // RawContacts._ID and Groups._ID are both the shared "_id" column name, so this reads the
        // group's own row id.
        entry.setVersion(entity.getEntityValues().getAsLong(ContactsContract.RawContacts._ID));
        if (!TextUtils.isEmpty(sourceId)) {
            entry.setGivenName(buildGroupUrl(sourceId)); //ID
        }
        String etag = values.getAsString(ContactsContract.Groups.SYNC2);
        if (!TextUtils.isEmpty(etag)) {
            entry.setEtag(etag); //ETAG
        }
        // DELETED is unboxed, so the group row must include it. Unlike parseEntity, the edit link
        // is only added for groups that are not deleted.
        if (values.getAsLong(ContactsContract.Groups.DELETED) != 0) {
            entry.setDeleted(true);
        } else {
            String link = values.getAsString(ContactsContract.Groups.SYNC1);
            if (!TextUtils.isEmpty(link)) {
                GoogleContactsFeed.Link linkObject = new GoogleContactsFeed.Link();
                linkObject.setHref(link);
                linkObject.setRel(GoogleContactsFeed.Link.REL.EDIT.getValue());
                linkObject.setType(GoogleContactsFeed.Link.Type.ATOM_XML.getValue());
                entry.addLink(linkObject);
            }
            // The group's NOTES go to yomiName and its TITLE to sipAddress; both may be null.
            entry.setYomiName(values.getAsString(ContactsContract.Groups.NOTES));
            entry.setSipAddress(values.getAsString(ContactsContract.Groups.TITLE));
        }
        return entry;
    }

    /**
     * Builds the TYPE_DEFAULT nickname row that carries the entry's organizationSymbol;
     * parseEntity maps TYPE_DEFAULT back to setOrganizationSymbol.
     */
    private ContentValues createDefaultNicknameValues(String orgSymbol) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

        values.put(
                ContactsContract.CommonDataKinds.Nickname.NAME,
                orgSymbol);
        values.put(
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
        return values;
    }

    /**
     * Builds the maiden-name nickname row that carries organizationName; the TYPE is what lets
     * parseEntity route it back to setOrganizationName.
     */
    private ContentValues createMaidenNameValues(String orgName) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

        values.put(
                ContactsContract.CommonDataKinds.Nickname.NAME,
                orgName);
        values.put(
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME);
        return values;
    }

    /**
     * Builds the short-name nickname row that carries the entry's content; parseEntity reads
     * TYPE_SHORT_NAME back into setContent.
     */
    private ContentValues createShortNameValues(String content) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

        values.put(
                ContactsContract.CommonDataKinds.Nickname.NAME,
                content);
        values.put(
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME);
        return values;
    }

    /**
     * Builds the initials nickname row that carries jobTitle; parseEntity reads TYPE_INITIALS back
     * into setJobTitle.
     */
    private ContentValues createInitialsValues(String jobTitle) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

        values.put(
                ContactsContract.CommonDataKinds.Nickname.NAME,
                jobTitle);
        values.put(
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS);
        return values;
    }

    /**
     * Picks the provider email type from the rel if set, else from the label, else OTHER. The
     * label is written only in the label-only case, so a label alongside a rel is not stored.
     * IS_PRIMARY is always written as 1 or 0.
     */
    private ContentValues emailToValues(GoogleContactsEntry.Email email) {
        ContentValues values = new ContentValues();
        int type = 0;
        String label = null;
        String address = email.getAddress();
        String displayName = email.getDisplayName();
        // When a rel is present the label is ignored: e.g. rel WORK with label "Gym" gives
        // TYPE_WORK and no LABEL.
        if (email.getRel() != null) {
            switch (email.getRel()) {
                case HOME:
                    type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                    break;
                case WORK:
                    type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                    break;
                // OTHER and any unlisted rel both end at TYPE_OTHER.
                case OTHER:
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                default:
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(email.getLabel())) {
            // Example: no rel and label "Gym" gives TYPE_CUSTOM with LABEL "Gym", which
            // valuesToEmail turns back into label "Gym" with the OTHER rel.
            type = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
            label = email.getLabel();
        } else {
            // Neither rel nor label: the row is stored as TYPE_OTHER.
            type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Email.DATA, address);
        values.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
        // label is only non-null in the custom branch above, so this writes LABEL only for
        // TYPE_CUSTOM rows.
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.CommonDataKinds.Email.LABEL, label);
        }
        // A display name is optional and is omitted, not stored empty, when blank.
        if (!TextUtils.isEmpty(displayName)) {
            values.put(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, displayName);
        }
        if (email.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Converts a non-birthday event. The date comes from the When object, preferring its start
     * time over its value string; the type comes from the rel, the label, or defaults to OTHER.
     * The label is written whenever it is non-empty, whatever type was chosen.
     */
    private ContentValues eventToValues(GoogleContactsEntry.Event event) {
        ContentValues values = new ContentValues();
        int type = 0;
        String when = null;
        String label = null;
        // The rel is read before the When check, but it only influences the type when a When
        // object exists.
        GoogleContactsEntry.Event.REL eventType = event.getType();
        label = event.getLabel();
        // Without a When the row gets TYPE_OTHER and a null START_DATE, even if a rel or label is
        // present.
        if (event.getWhen() != null) {
            // An empty start time falls back to the value string, e.g. a When with no start time
            // but value "2000-01-01" stores that value as START_DATE.
            if (!TextUtils.isEmpty(event.getWhen().getStartTime())) {
                when = event.getWhen().getStartTime();
            } else {
                when = event.getWhen().getValueString();
            }
            // Only ANNIVERSARY has its own provider type; every other non-null rel becomes
            // TYPE_OTHER.
            if (eventType != null) {
                switch (eventType) {
                    case ANNIVERSARY:
                        type = ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
                        break;
                    default:
                        type = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                        break;
                }
            } else {
                // With no rel, a label makes the event custom, so valuesToEvent-style reading in
                // parseEntity restores it through the LABEL column.
                if (!TextUtils.isEmpty(label)) {
                    type = ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;
                } else {
                    type = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                }
            }
        } else {
            type = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        }
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        // START_DATE is put even when null, which stores an explicit null in the row.
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, when);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.CommonDataKinds.Event.LABEL, label);
        }
        return values;
    }

    /**
     * Writes the birthday as an Event row of TYPE_BIRTHDAY with the birthday's when text as
     * START_DATE; no label is set.
     */
    private ContentValues birthdayToValues(GoogleContactsEntry.Birthday birthday) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday.getWhen());
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        return values;
    }

    /**
     * Writes a membership by group source id only. getGroupId is expected to hold a group feed URL
     * (or a bare id), and its last path segment becomes GROUP_SOURCE_ID.
     */
    private ContentValues groupMembershipToValues(GoogleContactsEntry.GroupMembershipInfo group) {
        ContentValues values = new ContentValues();
        String id = group.getGroupId();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        // Example: a group id ending in "/base/6" stores "6", which valuesToGroupMembership
        // expands back to the full URL through buildGroupUrl.
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, lastPathSegment(id));
        return values;
    }

    /**
     * Converts an IM address. The type comes from the rel, else the label, else OTHER; the
     * protocol comes from the protocol enum and defaults to PROTOCOL_CUSTOM. Unlike emailToValues,
     * the label is written whenever it is non-empty.
     */
    private ContentValues imToValues(GoogleContactsEntry.Im im) {
        ContentValues values = new ContentValues();
        int type = 0;
        // Starts as PROTOCOL_CUSTOM, so an IM with no protocol is stored as custom with no
        // CUSTOM_PROTOCOL text.
        int protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
        String custom = null;
        String label = null;

        // Rel takes precedence over the label for the type, as in emailToValues; OTHER and any
        // unlisted rel both give TYPE_OTHER.
        if (im.getRel() != null) {
            switch (im.getRel()) {
                case HOME:
                    type = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
                    break;
                case WORK:
                    type = ContactsContract.CommonDataKinds.Im.TYPE_WORK;
                    break;
                case OTHER:
                    type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                default:
                    type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(im.getLabel())) {
            // A label with no rel makes the type custom; the label itself is written further down.
            type = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
        } else {
            type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
        }
        // Each named protocol maps to the provider constant of the same name; valuesToIm reverses
        // this through imProtocolLabels.
        if (im.getProtocol() != null) {
            switch (im.getProtocol()) {
                case GOOGLE_TALK:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                    break;
                case NETMEETING:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;
                    break;
                case MSN:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                    break;
                case AIM:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
                    break;
                case QQ:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                    break;
                case ICQ:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                    break;
                case JABBER:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                    break;
                case SKYPE:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                    break;
                case YAHOO:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                    break;
                // Only the CUSTOM protocol carries its text; valuesToIm reads it back from
                // CUSTOM_PROTOCOL when the stored protocol is PROTOCOL_CUSTOM.
                case CUSTOM:
                    custom = im.getCustomProtocol();
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                    break;
                // Any other protocol value is stored as custom with no text.
                default:
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                    custom = null;
            }
        }
        String address = im.getAddress();
        // label is read here regardless of which type branch ran, so a rel and a label can both be
        // stored on the same row.
        label = im.getLabel();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Im.DATA, address);

        values.put(ContactsContract.CommonDataKinds.Im.TYPE, type);
        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);

        // CUSTOM_PROTOCOL is written only when there is custom text.
        if (!TextUtils.isEmpty(custom)) {
            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, custom);
        }
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.CommonDataKinds.Im.LABEL, label);
        }
        if (im.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Im.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Im.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds the Note row whose text is the entry's yomiName, as called from toContentValues.
     */
    private ContentValues createNoteValues(String note) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        values.put(
                ContactsContract.CommonDataKinds.Note.NOTE,
                note);
        return values;
    }

    /**
     * Converts an organization. The type comes from the rel, else custom when a label exists, else
     * stays OTHER. The company name and its reading come from the orgName pair, and each remaining
     * column is written only when non-empty. IS_PRIMARY is always written.
     */
    private ContentValues organizationToValues(GoogleContactsEntry.Organization org) {
        ContentValues values = new ContentValues();
        // Starts as TYPE_OTHER, so an organization with neither rel nor label is stored as other
        // without needing an else branch.
        int type = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
        String companyName = null, phoneticName = null;
        if (org.getRel() != null) {
            switch (org.getRel()) {
                case WORK:
                    type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
                    break;
                case OTHER:
                    type = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
                    break;
                default:
                    type = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
            }
        } else if (!TextUtils.isEmpty(org.getLabel())) {
            // Label-only organizations become custom; the label is added to the row below.
            type = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
        }
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Organization.TYPE, type);
        // orgName holds the company name and its phonetic reading together; without it neither
        // COMPANY nor PHONETIC_NAME is written.
        if (org.getOrgName() != null) {
            companyName = org.getOrgName().getValue();
            phoneticName = org.getOrgName().getYomi();
        }
        // label is read independently of the type choice, so a label accompanies the row even when
        // a rel set the type.
        String label = org.getLabel();
        String departmentName = org.getDepartment();
        String jobDescription = org.getJobDescription();
        String symbol = org.getSymbol();
        String jobTitle = org.getTitle();
        String location = org.getLocation();

        // Each optional field is guarded so blank strings are left out of the row rather than
        // stored empty.
        if (!TextUtils.isEmpty(companyName)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    companyName);
        }
        if (!TextUtils.isEmpty(label)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.LABEL,
                    label);
        }
        if (!TextUtils.isEmpty(departmentName)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    departmentName);
        }
        if (!TextUtils.isEmpty(jobDescription)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                    jobDescription);
        }
        if (!TextUtils.isEmpty(symbol)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.SYMBOL,
                    symbol);
        }
        if (!TextUtils.isEmpty(jobTitle)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.TITLE,
                    jobTitle);
        }
        if (!TextUtils.isEmpty(location)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
                    location);
        }
        if (!TextUtils.isEmpty(phoneticName)) {
            values.put(
                    ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                    phoneticName);
        }
        // Primary flag is stored as 1 or 0; valuesToOrganization reads it back with a non-zero
        // test.
        if (org.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Organization.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Organization.IS_PRIMARY, 0);
        }


        return values;
    }

    /**
     * Converts a phone number. The type comes from the rel, else custom when a label exists, else
     * OTHER. The label is written whenever non-empty and the number is always put, even when null.
     */
    private ContentValues phoneToValues(GoogleContactsEntry.PhoneNumber phone) {
        ContentValues values = new ContentValues();
        int type = 0;
        String custom = null;
        String temp = null;
        // The label (named custom here) is read first because it drives both the type fallback and
        // the LABEL column.
        custom = phone.getLabel();

        // Each Google phone rel maps to the provider constant of the same meaning; the fax rels
        // swap word order, e.g. HOME_FAX gives TYPE_FAX_HOME.
        if (phone.getRel() != null) {
            switch (phone.getRel()) {
                case ASSISTANT:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
                    break;
                case CALLBACK:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
                    break;
                case CAR:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
                    break;
                case COMPANY_MAIN:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
                    break;
                case HOME:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    break;
                case HOME_FAX:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                    break;
                case ISDN:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
                    break;
                case MAIN:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                    break;
                case MOBILE:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    break;
                case OTHER_FAX:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
                    break;
                case PAGER:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
                    break;
                case RADIO:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
                    break;
                case TELEX:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
                    break;
                case TTY_TDD:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
                    break;
                case WORK:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                    break;
                case WORK_MOBILE:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                    break;
                case WORK_PAGER:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
                    break;
                case WORK_FAX:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                    break;
                case OTHER:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                    break;
                // A rel not named in the switch is stored as TYPE_OTHER.
                default:
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(custom)) {
            // Example: no rel and label "Boat" gives TYPE_CUSTOM with LABEL "Boat", which
            // valuesToPhoneNumber restores as the label.
            type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        } else {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        // The number itself is named temp and is put whether or not it is null.
        temp = phone.getNumber();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, temp);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);

        // The label is written even when a rel chose a named type, so both survive on the row.
        if (!TextUtils.isEmpty(custom)) {
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, custom);
        }
        if (phone.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Converts a relation. A known rel maps to its provider type; an unknown rel, or a label
     * without a rel, becomes TYPE_CUSTOM. The related person's name goes in NAME, and the label is
     * written whenever non-empty.
     */
    private ContentValues relationToValues(GoogleContactsEntry.Relation rel) {
        ContentValues values = new ContentValues();
        int type = 0;
        String custom = null;
        String label = null;
        // With neither rel nor label, type stays at its initial 0, which is the value of the
        // provider's TYPE_CUSTOM constant.
        GoogleContactsEntry.Relation.REL relType = rel.getRel();
        label = rel.getLabel();
        if (relType != null) {
            switch (relType) {
                case ASSISTANT:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT;
                    break;
                case BROTHER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER;
                    break;
                case CHILD:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_CHILD;
                    break;
                case DOMESTIC_PARTNER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER;
                    break;
                case FATHER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_FATHER;
                    break;
                case FRIEND:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
                    break;
                case MANAGER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER;
                    break;
                case MOTHER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER;
                    break;
                case PARENT:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_PARENT;
                    break;
                case PARTNER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER;
                    break;
                case REFERRED_BY:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY;
                    break;
                case RELATIVE:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE;
                    break;
                case SISTER:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_SISTER;
                    break;
                case SPOUSE:
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE;
                    break;
                default:
                    // Unlike the other converters, an unlisted rel here falls back to custom, not
                    // to an other type.
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                    break;
            }
        } else if (!TextUtils.isEmpty(label)) {
            // A label with no rel selects the custom type; the label is written below.
            type = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
        }
        // The variable named custom holds the relation's name, which becomes the NAME column.
        custom = rel.getName();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Relation.NAME, custom);
        values.put(ContactsContract.CommonDataKinds.Relation.TYPE, type);

        // When reading back, valuesToRelation uses this label for custom rows.
        if (!TextUtils.isEmpty(rel.getLabel())) {
            values.put(ContactsContract.CommonDataKinds.Relation.LABEL, rel.getLabel());
        }
        return values;
    }

    /**
     * Writes a plain postal address as a Google-specific row: address text in data1, rel text in
     * data2, and label in data3 when non-empty. The rel object is dereferenced, so every postal
     * address passed here needs a non-null rel.
     */
    private ContentValues postalAddressToValues(GoogleContactsEntry.PostalAddress addr) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_postal_address");
        values.put("data1", addr.getAddress());
        // The rel is stored as its getValue() text, and valuesToPostalAddress restores it from
        // that text without any table lookup.
        values.put("data2", addr.getRel().getValue());
        if (!TextUtils.isEmpty(addr.getLabel())) {
            values.put("data3", addr.getLabel());
        }
        // IS_PRIMARY is the same data column whichever kind class names it, so the Phone constant
        // addresses the primary flag of this postal row.
        if (addr.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Builds the StructuredName row. Each name part is written only when its value is non-empty,
     * and its reading is captured only then. The phonetic columns are then filled either from the
     * part readings or, when all of those are empty, from the full-name reading alone.
     */
    private ContentValues nameToValues(GoogleContactsEntry.Name name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        String fullNameYomi = null;
        String givenNameYomi = null;
        String familyNameYomi = null;
        String middleNameYomi = null;
        GoogleContactsEntry.YomiName fullName = name.getFullName();
        GoogleContactsEntry.YomiName givenName = name.getGivenName();
        GoogleContactsEntry.YomiName familyName = name.getFamilyName();
        GoogleContactsEntry.YomiName middleName = name.getMiddleName();
        String namePrefix = name.getNamePrefix();
        String nameSuffix = name.getNameSuffix();

        // The full name goes to DISPLAY_NAME; its reading is used only by the fallback below.
        if (fullName != null && !TextUtils.isEmpty(fullName.getValue())) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName.getValue());
            fullNameYomi = fullName.getYomi();
        }
        if (givenName != null && !TextUtils.isEmpty(givenName.getValue())) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName.getValue());
            givenNameYomi = givenName.getYomi();
        }
        if (familyName != null && !TextUtils.isEmpty(familyName.getValue())) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName.getValue());
            familyNameYomi = familyName.getYomi();
        }
        if (middleName != null && !TextUtils.isEmpty(middleName.getValue())) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName.getValue());
            middleNameYomi = middleName.getYomi();
        }
        if (!TextUtils.isEmpty(namePrefix)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, namePrefix);
        }
        if (!TextUtils.isEmpty(nameSuffix)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, nameSuffix);
        }

        // without readings for the name parts, the full name's reading is stored as the phonetic given name
        if (TextUtils.isEmpty(givenNameYomi) && TextUtils.isEmpty(middleNameYomi) && TextUtils.isEmpty(familyNameYomi)) {
            // Example: given name "Ann" with no reading, no middle or family reading, and a
            // full-name reading "X" stores PHONETIC_GIVEN_NAME "X"; if the full name had no
            // reading, an explicit null is stored.
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, fullNameYomi);
        } else {
            // Once any part has a reading, all three phonetic columns are put, including null
            // ones, and the full-name reading is dropped.
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, givenNameYomi);
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, familyNameYomi);
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, middleNameYomi);
        }
        return values;
    }

    /**
     * Converts a structured postal address. The type comes from the rel, else custom when a label
     * exists, else OTHER. Every address part is written only when non-empty, and IS_PRIMARY is
     * always written.
     */
    private ContentValues structuredPostalToValues(GoogleContactsEntry.StructuredPostalAddress addr) {
        ContentValues values = new ContentValues();
        int type = 0;
        String label = null;

        // HOME, WORK and OTHER map directly; any other rel is stored as TYPE_OTHER.
        if (addr.getRel() != null) {
            switch (addr.getRel()) {
                case HOME:
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                    break;
                case WORK:
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                    break;
                case OTHER:
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                    break;
                default:
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(addr.getLabel())) {
            type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
        } else {
            type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        }
        // The label is read after the type choice and written whenever non-empty, so it is kept
        // even when a rel set the type.
        label = addr.getLabel();
        String formattedAddress = addr.getFormattedAddress();
        String street = addr.getStreet();
        String poBox = addr.getPobox();
        String neighborhood = addr.getNeighborhood();
        String city = addr.getCity();
        String region = addr.getRegion();
        String postcode = addr.getPostcode();
        String country = addr.getCountry();

        // MIMETYPE and TYPE are written unconditionally; the parts that follow are optional.
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);

        // Blank parts are left out; valuesToStructuredPostalAddress reads missing columns back as
        // null.
        if (!TextUtils.isEmpty(label)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, label);
        }
        if (!TextUtils.isEmpty(formattedAddress)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formattedAddress);
        }
        if (!TextUtils.isEmpty(street)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
        }
        if (!TextUtils.isEmpty(poBox)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, poBox);
        }
        if (!TextUtils.isEmpty(neighborhood)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
        }
        if (!TextUtils.isEmpty(city)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        }
        if (!TextUtils.isEmpty(region)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
        }
        if (!TextUtils.isEmpty(postcode)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
        }
        if (!TextUtils.isEmpty(country)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
        }
        // Primary flag stored as 1 or 0 for the non-zero test used on the read path.
        if (addr.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Converts a website. The type comes from the rel, else custom when a label exists, else
     * OTHER; the label and URL are each written only when non-empty, and IS_PRIMARY always.
     */
    private ContentValues websiteToValues(GoogleContactsEntry.Website web) {
        ContentValues values = new ContentValues();
        int type = 0;

        // HOME and HOME_PAGE are separate rels mapped to TYPE_HOME and TYPE_HOMEPAGE respectively.
        if (web.getRel() != null) {
            switch (web.getRel()) {
                case BLOG:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
                    break;
                case FTP:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_FTP;
                    break;
                case HOME_PAGE:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
                    break;
                case HOME:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                    break;
                case WORK:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                    break;
                case PROFILE:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
                    break;
                // OTHER and any unlisted rel give TYPE_OTHER.
                default:
                    type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                    break;
            }
        } else if (!TextUtils.isEmpty(web.getLabel())) {
            // A label with no rel makes the website custom; valuesToWebsite restores the label
            // from TYPE_CUSTOM rows.
            type = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
        } else {
            type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        }
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Website.TYPE, type);

        // The label is written even alongside a named rel.
        if (!TextUtils.isEmpty(web.getLabel())) {
            values.put(ContactsContract.CommonDataKinds.Website.LABEL, web.getLabel());
        }

        // A website without a URL still produces a row, just with no URL column.
        if (!TextUtils.isEmpty(web.getUrl())) {
            values.put(ContactsContract.CommonDataKinds.Website.URL, web.getUrl());
        }
        if (web.isPrimary()) {
            values.put(ContactsContract.CommonDataKinds.Website.IS_PRIMARY, 1);
        } else {
            values.put(ContactsContract.CommonDataKinds.Website.IS_PRIMARY, 0);
        }
        return values;
    }

    /**
     * Writes a jot as a Google-specific row: text in data1 and rel text in data2. The rel is
     * dereferenced, so each jot needs a non-null rel.
     */
    private ContentValues jotToValues(GoogleContactsEntry.Jot jot) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_jot");
        values.put("data1", jot.getText());
        // The rel is stored as text and valuesToJot sets it back from that text directly.
        values.put("data2", jot.getRel().getValue());
        return values;
    }

    /**
     * One hobby row per tag value, with the value in data1; parseEntity adds each back as a tag.
     */
    private ContentValues createHobbyValues(String hobby) {
        ContentValues values = new ContentValues();
        values.put(
                ContactsContract.Data.MIMETYPE,
                "vnd.com.google.cursor.item/contact_hobby");

        values.put(
                "data1",
                hobby);
        return values;
    }

    /**
     * Language name in data1 and language code in data2, both put even when null; valuesToLanguage
     * reads the same positions.
     */
    private ContentValues languageToValues(GoogleContactsEntry.Language lang) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_language");
        values.put("data1", lang.getLanguage());
        values.put("data2", lang.getCode());
        return values;
    }

    /**
     * Key in data1 and value in data2, the same positions valuesToUserDefinedField reads.
     */
    private ContentValues userDefinedFieldToValues(GoogleContactsEntry.UserDefinedField udf) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_user_defined_field");
        values.put("data1", udf.getKey());
        values.put("data2", udf.getValue());
        return values;
    }

    // returns null when the entry carries none of the misc fields
    private ContentValues contactMiscValues(GoogleContactsEntry entry) {
        // MIMETYPE is put first, so the row is never empty; the isEmpty flag, not the row size,
        // decides whether it is returned.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_misc");
        // Each field that is set clears isEmpty and occupies a fixed data column: suffix data1,
        // nickname data2, gender data3, phonetic first data4, phonetic last data5, fileAs data6,
        // priority data7, sensitivity data8. Example: with only a gender set, the row holds
        // MIMETYPE and data3.
        boolean isEmpty = true;
        if (!TextUtils.isEmpty(entry.getSuffix())) {
            isEmpty = false;
            values.put("data1", entry.getSuffix());
        }
        if (!TextUtils.isEmpty(entry.getNickname())) {
            isEmpty = false;
            values.put("data2", entry.getNickname());
        }
        if (entry.getGender() != null) {
            isEmpty = false;
            values.put("data3", entry.getGender().getValue());
        }
        if (!TextUtils.isEmpty(entry.getPhoneticFirstName())) {
            isEmpty = false;
            values.put("data4", entry.getPhoneticFirstName());
        }
        if (!TextUtils.isEmpty(entry.getPhoneticLastName())) {
            isEmpty = false;
            values.put("data5", entry.getPhoneticLastName());
        }
        if (!TextUtils.isEmpty(entry.getFileAs())) {
            isEmpty = false;
            values.put("data6", entry.getFileAs());
        }
        if (entry.getPriority() != null) {
            isEmpty = false;
            values.put("data7", entry.getPriority().getValue());
        }
        if (entry.getSensitivity() != null) {
            isEmpty = false;
            values.put("data8", entry.getSensitivity().getValue());
        }
        // With no field set, the row built so far is discarded and null is returned.
        if (isEmpty) {
            values = null;
        }
        return values;
    }

    /**
     * Writes an external id as value in data1, label in data2 and rel in data3, each put even when
     * null; valuesToExternalId reads the same positions.
     */
    private ContentValues externalIdToValues(GoogleContactsEntry.ExternalId id) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.com.google.cursor.item/contact_external_id");
        values.put("data1", id.getValue());
        values.put("data2", id.getLabel());
        // The rel is put as returned, with no enum translation, and is restored the same way.
        values.put("data3", id.getRel());
        return values;
    }

    /**
     * Writes an extended property: name in data1, and in data2 the value when non-empty, otherwise
     * the content.
     */
    private ContentValues extendedPropertyToValues(GoogleContactsEntry.ExtendedProperty property) {
        ContentValues values = new ContentValues();
        // The literal key "mimetype" is the same column name that Data.MIMETYPE holds, so this row
        // is tagged like the others.
        values.put("mimetype", "vnd.com.google.cursor.item/contact_extended_property");
        values.put("data1", property.getName());
        // Example: a property with an empty value and content "abc" stores "abc" in data2;
        // valuesToExtendedProperty then sets "abc" as the value, so the content comes back as the
        // value.
        if (TextUtils.isEmpty(property.getValue())) {
            values.put("data2", property.getContent());
        } else {
            values.put("data2", property.getValue());
        }
        return values;
    }

    /**
     * Reads an email data row into an Email. A non-empty label wins and is paired with the OTHER
     * rel; otherwise the TYPE is translated through emailLabels, falling back to OTHER for
     * unmapped codes. IS_PRIMARY is unboxed, so the row must carry it.
     */
    private GoogleContactsEntry.Email valuesToEmail(ContentValues values) {
        GoogleContactsEntry.Email email = new GoogleContactsEntry.Email();
        email.setAddress(values.getAsString(ContactsContract.CommonDataKinds.Email.DATA));
        email.setDisplayName(values.getAsString(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
        // The label branch keeps the label and also sets rel OTHER, so an email that was custom
        // when written comes back with both.
        String label = values.getAsString(ContactsContract.CommonDataKinds.Email.LABEL);
        if (!TextUtils.isEmpty(label)) {
            email.setLabel(label);
            email.setRel(GoogleContactsEntry.Email.REL.OTHER.getValue());
        } else {
            // Rows reaching this branch must carry a TYPE, since it is unboxed to int for the
            // SparseArray lookup.
            Integer emailType = values.getAsInteger(ContactsContract.CommonDataKinds.Email.TYPE);
            String type = emailLabels.get(emailType);
            // Codes without a table entry, such as mobile or a custom type with no label, are read
            // back as OTHER.
            if (type == null) {
                type = GoogleContactsEntry.Email.REL.OTHER.getValue();
            }
            email.setRel(type);
        }
        // Any non-zero IS_PRIMARY counts as primary.
        if (values.getAsLong(ContactsContract.CommonDataKinds.Email.IS_PRIMARY) != 0) {
            email.setPrimary(true);
        } else {
            email.setPrimary(false);
        }
        return email;
    }

    /**
     * Reads a membership row into a GroupMembershipInfo whose id is the full group feed URL;
     * groupMembershipToValues later reduces it back to the bare source id.
     */
    private GoogleContactsEntry.GroupMembershipInfo valuesToGroupMembership(ContentValues values) {
        GoogleContactsEntry.GroupMembershipInfo groupInfo = new GoogleContactsEntry.GroupMembershipInfo();
        String id = values.getAsString(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
        // The bare GROUP_SOURCE_ID is expanded to a URL; a null id is concatenated as the text
        // "null".
        groupInfo.setGroupId(buildGroupUrl(id));

        // DELETED may be absent here: a null or zero value reads as not deleted, any other value
        // as deleted.
        Integer deleted = values.getAsInteger(ContactsContract.CommonDataKinds.GroupMembership.DELETED);
        if (deleted != null && deleted != 0) {
            groupInfo.setDeleted(true);
        } else {
            groupInfo.setDeleted(false);
        }
        return groupInfo;
    }

    /**
     * Reads an IM data row. The rel or label comes from the TYPE column, held in the variable
     * named protocol; the protocol itself comes from the PROTOCOL column, read separately further
     * down. IS_PRIMARY is unboxed, so it must be present.
     */
    private GoogleContactsEntry.Im valuesToIm(ContentValues values) {
        GoogleContactsEntry.Im im = new GoogleContactsEntry.Im();
        // The variable named protocol holds Im.TYPE, which decides between rel and label.
        Integer protocol = values.getAsInteger(ContactsContract.CommonDataKinds.Im.TYPE);
        String label = values.getAsString(ContactsContract.CommonDataKinds.Im.LABEL);
        String address = values.getAsString(ContactsContract.CommonDataKinds.Im.DATA);
        // No TYPE: a label is kept if present, otherwise the IM defaults to the OTHER rel.
        if (protocol == null) {
            if (TextUtils.isEmpty(label)) {
                im.setRel(GoogleContactsEntry.Im.REL.OTHER.getValue());
            } else {
                im.setLabel(label);
            }
        } else if (protocol == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
            im.setLabel(label);
        } else {
            // A named type is translated through imLabels; a code with no entry gives a null rel.
            String rel = imLabels.get(protocol);
            im.setRel(rel);
        }

        im.setAddress(address);
        if (values.getAsLong(ContactsContract.CommonDataKinds.Im.IS_PRIMARY) != 0) {
            im.setPrimary(true);
        } else {
            im.setPrimary(false);
        }
        // The protocol is read independently of the type: null or PROTOCOL_CUSTOM take the
        // CUSTOM_PROTOCOL text (possibly null), any other code is looked up in imProtocolLabels.
        Integer imProtocol = values.getAsInteger(ContactsContract.CommonDataKinds.Im.PROTOCOL);
        // A row with no PROTOCOL is treated like a custom one and takes whatever CUSTOM_PROTOCOL
        // text it has.
        if (imProtocol == null) {
            String custom = values.getAsString(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
            im.setProtocol(custom);
        } else if (imProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
            String custom = values
                    .getAsString(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
            im.setProtocol(custom);
        } else {
            // Example: PROTOCOL_SKYPE gives the SKYPE protocol string from the table; an unmapped
            // code gives null.
            String rel = imProtocolLabels.get(imProtocol);
            im.setProtocol(rel);
        }
        return im;
    }

    /**
     * Reads an organization row. Type handling follows the same three-way pattern as the other
     * readers; the company name and phonetic name are paired into one YomiName; office location is
     * wrapped in a Where. IS_PRIMARY must be present.
     */
    private GoogleContactsEntry.Organization valuesToOrganization(ContentValues values) {
        GoogleContactsEntry.Organization org = new GoogleContactsEntry.Organization();
        Integer type = values.getAsInteger(ContactsContract.CommonDataKinds.Organization.TYPE);
        String label = values.getAsString(ContactsContract.CommonDataKinds.Organization.LABEL);
        // No TYPE: label if present, otherwise the OTHER rel.
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                org.setRel(GoogleContactsEntry.Organization.REL.OTHER.getValue());
            } else {
                org.setLabel(label);
            }
        } else if (type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
            org.setLabel(label);
        } else {
            // Only work and other codes resolve; any other named code gives a null rel.
            String rel = organizationLabels.get(type);
            org.setRel(rel);
        }
        org.setDepartment(values.getAsString(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
        org.setJobDescription(values.getAsString(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
        String companyName = values.getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY);
        String phoneticName = values.getAsString(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME);
        // The phonetic name is kept only together with a non-empty company name; a phonetic name
        // alone is dropped.
        if (!TextUtils.isEmpty(companyName)) {
            GoogleContactsEntry.YomiName yomiName = new GoogleContactsEntry.YomiName(companyName, phoneticName);
            org.setOrgName(yomiName);
        }
        org.setSymbol(values.getAsString(ContactsContract.CommonDataKinds.Organization.SYMBOL));
        org.setTitle(values.getAsString(ContactsContract.CommonDataKinds.Organization.TITLE));
        // A non-empty OFFICE_LOCATION becomes a Where holding that text.
        String location = values.getAsString(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION);
        if (!TextUtils.isEmpty(location)) {
            GoogleContactsEntry.Where where = new GoogleContactsEntry.Where();
            where.setValue(location);
            org.setWhere(where);
        }
        // IS_PRIMARY is unboxed for the comparison, so organization rows must include it.
        if (values.getAsLong(ContactsContract.CommonDataKinds.Organization.IS_PRIMARY) != 0) {
            org.setPrimary(true);
        } else {
            org.setPrimary(false);
        }
        return org;
    }

    /**
     * Reads a phone row: the rel or label from TYPE and LABEL, then the number and the primary
     * flag, which must be present.
     */
    private GoogleContactsEntry.PhoneNumber valuesToPhoneNumber(ContentValues values) {
        GoogleContactsEntry.PhoneNumber number = new GoogleContactsEntry.PhoneNumber();
        Integer type = values.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE);
        String label = values.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);
        // No TYPE: label if present, otherwise the OTHER rel.
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                number.setRel(GoogleContactsEntry.PhoneNumber.REL.OTHER.getValue());
            } else {
                number.setLabel(label);
            }
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            number.setLabel(label);
        } else {
            // A named type is translated through phoneLabels, the inverse of phoneToValues; e.g.
            // TYPE_FAX_WORK gives the WORK_FAX rel.
            String rel = phoneLabels.get(type);
            number.setRel(rel);
        }
        number.setNumber(values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (values.getAsLong(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY) != 0) {
            number.setPrimary(true);
        } else {
            number.setPrimary(false);
        }
        return number;
    }

    /**
     * Reads a relation row. Unlike the other readers, a row with neither TYPE nor LABEL yields
     * null instead of an object with a default rel, and that null is what parseEntity passes on to
     * addRelation.
     */
    private GoogleContactsEntry.Relation valuesToRelation(ContentValues values) {
        GoogleContactsEntry.Relation relation = new GoogleContactsEntry.Relation();
        String name = values.getAsString(ContactsContract.CommonDataKinds.Relation.NAME);
        String label = values.getAsString(ContactsContract.CommonDataKinds.Relation.LABEL);
        Integer type = values.getAsInteger(ContactsContract.CommonDataKinds.Relation.TYPE);
        // No TYPE: the label is kept if present, otherwise the method returns null immediately and
        // the name is not read into anything.
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                // This early return skips setName, so no relation object is created for such a
                // row.
                return null;
            } else {
                relation.setLabel(label);
            }
        } else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
            relation.setLabel(label);
        } else {
            // Named types go through relationLabels; an unmapped code gives a null rel.
            String rel = relationLabels.get(type);
            relation.setRel(rel);
        }
        relation.setName(name);
        return relation;
    }

    /**
     * Reads a Google postal-address row using the data1..data3 positions postalAddressToValues
     * writes: address, rel text and label. IS_PRIMARY must be present since it is unboxed.
     */
    private GoogleContactsEntry.PostalAddress valuesToPostalAddress(ContentValues values) {
        GoogleContactsEntry.PostalAddress postal = new GoogleContactsEntry.PostalAddress();
        postal.setAddress(values.getAsString("data1"));
        // The rel is restored from its stored text with no table lookup.
        postal.setRel(values.getAsString("data2"));
        postal.setLabel(values.getAsString("data3"));
        // Reads the shared is_primary column through the Phone constant, as the write side does.
        if (values.getAsLong(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY) != 0) {
            postal.setPrimary(true);
        } else {
            postal.setPrimary(false);
        }
        return postal;
    }

    /**
     * Reads a structured postal row: the rel or label first, then the primary flag, then the
     * address parts from their raw data columns.
     */
    private GoogleContactsEntry.StructuredPostalAddress valuesToStructuredPostalAddress(ContentValues values) {
        GoogleContactsEntry.StructuredPostalAddress struc = new GoogleContactsEntry.StructuredPostalAddress();
        // Relation.LABEL and StructuredPostal.LABEL both name the common data3 label column, so
        // this reads the postal row's own label.
        String label = values.getAsString(ContactsContract.CommonDataKinds.Relation.LABEL);
        Integer type = values.getAsInteger(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                struc.setRel(GoogleContactsEntry.StructuredPostalAddress.REL.OTHER.getValue());
            } else {
                struc.setLabel(label);
            }
        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
            struc.setLabel(label);
        } else {
            // Named types go through structuredPostalLabels; only home, other and work resolve to
            // a rel.
            String rel = structuredPostalLabels.get(type);
            struc.setRel(rel);
        }
        if (values.getAsLong(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY) != 0) {
            struc.setPrimary(true);
        } else {
            struc.setPrimary(false);
        }

        // These raw column names are the ones the StructuredPostal constants name: data1 formatted
        // address, data4 street, data5 PO box, data6 neighborhood, data7 city, data8 region, data9
        // postcode, data10 country.
        struc.setCity(values.getAsString("data7"));
        struc.setCountry(values.getAsString("data10"));
        struc.setFormattedAddress(values.getAsString("data1"));
        struc.setNeighborhood(values.getAsString("data6"));
        struc.setPobox(values.getAsString("data5"));
        struc.setPostcode(values.getAsString("data9"));
        struc.setRegion(values.getAsString("data8"));
        struc.setStreet(values.getAsString("data4"));
        return struc;
    }

    /**
     * Reads a website row: the rel or label from TYPE and LABEL, the primary flag, then the URL.
     */
    private GoogleContactsEntry.Website valuesToWebsite(ContentValues values) {
        GoogleContactsEntry.Website web = new GoogleContactsEntry.Website();
        String label = values.getAsString(ContactsContract.CommonDataKinds.Website.LABEL);
        Integer type = values.getAsInteger(ContactsContract.CommonDataKinds.Website.TYPE);
        if (type == null) {
            if (TextUtils.isEmpty(label)) {
                web.setRel(GoogleContactsEntry.Website.REL.OTHER.getValue());
            } else {
                web.setLabel(label);
            }
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
            web.setLabel(label);
        } else {
            String rel = websiteLabels.get(type);
            web.setRel(rel);
        }
        // IS_PRIMARY is the shared data column, so reading it through the StructuredPostal
        // constant gives this website row's flag; it must be present because it is unboxed.
        if (values.getAsLong(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY) != 0) {
            web.setPrimary(true);
        } else {
            web.setPrimary(false);
        }
        web.setUrl(values.getAsString(ContactsContract.CommonDataKinds.Website.URL));
        return web;
    }

    /**
     * Reads a StructuredName row into a Name. Each part with a non-empty value becomes a YomiName
     * paired with its phonetic column; the full name is built with a null reading.
     */
    private GoogleContactsEntry.Name valuesToName(ContentValues values) {
        GoogleContactsEntry.Name name = new GoogleContactsEntry.Name();
        String fullName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        String familyName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
        String givenName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        String middleName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
        String phoneticGivenName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
        String phoneticFamilyName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
        String phoneticMiddleName = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
        // The full name never gets a reading here, so a reading that nameToValues stored from the
        // full name comes back attached to the given name, and only when a given name exists.
        if (!TextUtils.isEmpty(fullName)) {
            GoogleContactsEntry.YomiName yomiFullName = new GoogleContactsEntry.YomiName(fullName, null);
            name.setFullName(yomiFullName);
        }
        if (!TextUtils.isEmpty(givenName)) {
            GoogleContactsEntry.YomiName yomiGivenName = new GoogleContactsEntry.YomiName(givenName, phoneticGivenName);
            name.setGivenName(yomiGivenName);
        }
        if (!TextUtils.isEmpty(familyName)) {
            GoogleContactsEntry.YomiName yomiFamilyName = new GoogleContactsEntry.YomiName(familyName, phoneticFamilyName);
            name.setFamilyName(yomiFamilyName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            GoogleContactsEntry.YomiName yomiMiddleName = new GoogleContactsEntry.YomiName(middleName, phoneticMiddleName);
            name.setMiddleName(yomiMiddleName);
        }
        // Prefix and suffix are copied as read, null included, without the emptiness checks used
        // for the other parts.
        name.setNamePrefix(values.getAsString(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
        name.setNameSuffix(values.getAsString(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
        return name;
    }

    /**
     * Reads the jot text from data1 and its rel text from data2, mirroring jotToValues.
     */
    private GoogleContactsEntry.Jot valuesToJot(ContentValues values) {
        GoogleContactsEntry.Jot jot = new GoogleContactsEntry.Jot();
        jot.setText(values.getAsString("data1"));
        jot.setRel(values.getAsString("data2"));
        return jot;
    }

    /**
     * Reads the language name from data1 and its code from data2, mirroring languageToValues.
     */
    private GoogleContactsEntry.Language valuesToLanguage(ContentValues values) {
        GoogleContactsEntry.Language lang = new GoogleContactsEntry.Language();
        lang.setLanguage(values.getAsString("data1"));
        lang.setCode(values.getAsString("data2"));
        return lang;
    }

    /**
     * Reads the key from data1 and the value from data2, mirroring userDefinedFieldToValues.
     */
    private GoogleContactsEntry.UserDefinedField valuesToUserDefinedField(ContentValues values) {
        GoogleContactsEntry.UserDefinedField udf = new GoogleContactsEntry.UserDefinedField();
        udf.setKey(values.getAsString("data1"));
        udf.setValue(values.getAsString("data2"));
        return udf;
    }

    /**
     * Reads the name from data1 and always sets data2 as the value, so a property written from its
     * content comes back with that text as the value.
     */
    private GoogleContactsEntry.ExtendedProperty valuesToExtendedProperty(ContentValues values) {
        GoogleContactsEntry.ExtendedProperty ext = new GoogleContactsEntry.ExtendedProperty();
        ext.setName(values.getAsString("data1"));
        ext.setValue(values.getAsString("data2"));
        return ext;
    }

    /**
     * Reads value, label and rel from data1, data2 and data3, the positions externalIdToValues
     * writes.
     */
    private GoogleContactsEntry.ExternalId valuesToExternalId(ContentValues values) {
        GoogleContactsEntry.ExternalId external = new GoogleContactsEntry.ExternalId();
        external.setValue(values.getAsString("data1"));
        external.setLabel(values.getAsString("data2"));
        external.setRel(values.getAsString("data3"));
        return external;
    }

    /**
     * Builds the group feed URL for this account by plain concatenation: the account's email
     * address and the id are inserted without encoding, e.g. id "6" gives a URL ending in
     * "/base/6". lastPathSegment reverses this for ids that contain no slash.
     */
    public String buildGroupUrl(String id) {
        return "http://www.google.com/m8/feeds/groups/" + account.getEmailAddress() + "/base/" + id;
    }

    /**
     * Builds the contact feed URL for this account by the same concatenation as buildGroupUrl,
     * under the contacts path instead of groups.
     */
    public String buildContactUrl(String id) {
        return "http://www.google.com/m8/feeds/contacts/" + account.getEmailAddress() + "/base/" + id;
    }

    /**
     * Returns the text after the last slash, e.g. a URL ending in "/base/6" gives "6". A string
     * with no slash is returned whole, because lastIndexOf gives -1 and the substring then starts
     * at 0; a null url throws.
     */
    public String lastPathSegment(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

}
