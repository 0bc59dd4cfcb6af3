/*
 * Models one contact entry of a contacts feed, together with the nested value types it carries:
 * emails, phone numbers, addresses, organizations, relations, events, and the batch operation and
 * status markers. Fields are marked as tags or attributes for serialization. List-valued parts
 * start as empty lists and grow only through add methods. Single text values are wrapped in
 * SimpleTag objects by setters and unwrapped by getters that return null when the tag is absent.
 * Each nested REL or type enum turns its stored wire string into a constant with a linear
 * fromValue scan; that scan returns null for unknown text, except Im.Protocol, which falls back to
 * CUSTOM.
 */
package com.eldaren.email.api.model.contact;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Every list field is created when the entry is constructed, so add methods work on a fresh entry
 * with no setup. The scalar tag fields stay null until a setter or deserialization fills them.
 */
public class GoogleContactsEntry {

    /**
     * The kind of batch request this entry is part of. It is kept as a nested object holding a raw
     * type string, which BatchOperation.getType converts to an enum on each read.
     */
    @SerializedTag
    private BatchOperation batchOperation;

    /**
     * Filled when a batch run stopped early. Its counts and reason describe how far processing
     * got; only the reason has a getter here.
     */
    @SerializedTag
    private BatchInterrupted batchInterrupted;

    @SerializedTag
    private List<Email> emails = new ArrayList<Email>();

    @SerializedTag
    private List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

    @SerializedTag
    private List<GoogleContactsFeed.Link> links = new ArrayList<GoogleContactsFeed.Link>();

    @SerializedTag
    private List<GoogleContactsFeed.Category> categories = new ArrayList<GoogleContactsFeed.Category>();

    @SerializedTag
    private Name name;

    @SerializedTag
    private List<GroupMembershipInfo> groupMemberships = new ArrayList<GroupMembershipInfo>();

    /**
     * Group names as SimpleTag wrappers. addGroup drops empty or null names, so every element
     * added through it carries non-empty text.
     */
    @SerializedTag
    private List<SimpleTag> groups = new ArrayList<SimpleTag>();

    @SerializedTag
    private List<Jot> jots = new ArrayList<Jot>();

    @SerializedTag
    private List<Language> languages = new ArrayList<Language>();

    @SerializedTag
    private List<Relation> relations = new ArrayList<Relation>();

    @SerializedTag
    private List<UserDefinedField> userDefinedFields = new ArrayList<UserDefinedField>();

    @SerializedTag
    private List<Website> websites = new ArrayList<Website>();

    @SerializedTag
    private List<PostalAddress> postalAddresses = new ArrayList<PostalAddress>();

    @SerializedTag
    private List<StructuredPostalAddress> structuredPostalAddresses = new ArrayList<StructuredPostalAddress>();

    @SerializedTag
    private List<Organization> organizations = new ArrayList<Organization>();

    @SerializedTag
    private List<Event> events = new ArrayList<Event>();

    @SerializedTag
    private List<Im> instantMessages = new ArrayList<Im>();

    @SerializedTag
    private List<ExternalId> externalIds = new ArrayList<ExternalId>();

    @SerializedTag
    private List<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();

    /**
     * Sensitivity and priority are stored directly as enum fields, unlike the REL-typed values
     * elsewhere, which are kept as strings and converted on read.
     */
    @SerializedTag
    private Sensitivity sensitivity;

    @SerializedTag
    private Priority priority;

    @SerializedTag
    private SimpleTag notes;

    @SerializedTag
    private SimpleTag nickname;

    @SerializedTag
    private SimpleTag shortName;

    @SerializedTag
    private SimpleTag phoneticGivenName;

    @SerializedTag
    private SimpleTag phoneticAdditionalName;

    @SerializedTag
    private SimpleTag maidenName;

    @SerializedTag
    private SimpleTag organizationName;

    @SerializedTag
    private SimpleTag organizationTitle;

    @SerializedTag
    private SimpleTag organizationDepartment;

    @SerializedTag
    private SimpleTag organizationSymbol;

    @SerializedTag
    private SimpleTag fileAs;

    @SerializedTag
    private SystemGroup systemGroup;

    /**
     * A presence-only marker: isDeleted tests for non-null, and setDeleted(true) stores a
     * SimpleTag whose value is null, so only the tag's existence carries meaning.
     */
    @SerializedTag
    private SimpleTag deleted;

    @SerializedTag
    private Gender gender;

    private byte[] photo = null;

    @SerializedTag
    private BatchStatus batchStatus;

    @SerializedTag
    private SimpleTag givenName;

    @SerializedTag
    private SimpleTag additionalName;

    @SerializedTag
    private SimpleTag familyName;

    @SerializedTag
    private SimpleTag namePrefix;

    /**
     * The entry's etag is an attribute, not a nested tag, so it is held as a plain String with an
     * unguarded setter.
     */
    @SerializedAttribute
    private String etag;

    /**
     * A timestamp kept with the entry but, unlike its neighbours, carrying no serialization
     * marker. It is read and written only through its getter and setter.
     */
    private long lastModified;

    @SerializedTag
    private Birthday birthday;

    /**
     * Returns the backing list itself, not a copy, so additions or removals by the caller change
     * this entry directly. The other list getters behave the same way.
     */
    public List<ExternalId> getExternalIds() {
        return externalIds;
    }

    public void addExternalId(ExternalId externalId) {
        this.externalIds.add(externalId);
    }

    public List<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    public void addExtendedProperty(ExtendedProperty extendedProperty) {
        this.extendedProperties.add(extendedProperty);
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Unwraps the SimpleTag. The result is null both when the tag was never set and when a tag
     * exists whose value is null.
     */
    public String getFileAs() {
        return fileAs == null ? null : fileAs.getValue();
    }

    /**
     * Empty or null input is ignored rather than clearing the field: setFileAs("") after
     * setFileAs("Smith") leaves "Smith" in place. The other entry-level string setters guarded by
     * TextUtils.isEmpty follow this rule too.
     */
    public void setFileAs(String fileAs) {
        if (!TextUtils.isEmpty(fileAs)) {
            this.fileAs = new SimpleTag(fileAs);
        }
    }

    public String getNotes() {
        return this.notes == null ? null : this.notes.getValue();
    }

    public void setNotes(String notes) {
        if (!TextUtils.isEmpty(notes)) {
            this.notes = new SimpleTag(notes);
        }
    }

    public BatchOperation getBatchOperation() {
        return this.batchOperation;
    }

    public void setBatchOperation(BatchOperation operation) {
        this.batchOperation = operation;
    }

    public BatchStatus getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(BatchStatus batchStatus) {
        this.batchStatus = batchStatus;
    }

    public BatchInterrupted getBatchInterrupted() {
        return batchInterrupted;
    }

    public void setBatchInterrupted(BatchInterrupted batchInterrupted) {
        this.batchInterrupted = batchInterrupted;
    }

    public SystemGroup getSystemGroup() {
        return systemGroup;
    }

    public void setSystemGroup(SystemGroup systemGroup) {
        this.systemGroup = systemGroup;
    }

    /**
     * True only when the group object exists and its id is non-null. A SystemGroup built with the
     * no-argument constructor therefore counts as absent.
     */
    public boolean hasSystemGroup() {
        return this.systemGroup != null && this.systemGroup.getId() != null;
    }

    public String getGivenName() {
        return this.givenName == null ? null : this.givenName.getValue();
    }

    /**
     * A new SimpleTag replaces any earlier one on each non-empty call, so the last non-empty value
     * wins.
     */
    public void setGivenName(String givenName) {
        if (!TextUtils.isEmpty(givenName)) {
            this.givenName = new SimpleTag(givenName);
        }
    }

    public String getAdditionalName() {
        return this.additionalName == null ? null : this.additionalName.getValue();
    }

    public void setAdditionalName(String additionalName) {
        if (!TextUtils.isEmpty(additionalName)) {
            this.additionalName = new SimpleTag(additionalName);
        }
    }

    public void setFamilyName(String familyName) {
        if (!TextUtils.isEmpty(familyName)) {
            this.familyName = new SimpleTag(familyName);
        }
    }

    public String getNamePrefix() {
        return this.namePrefix == null ? null : this.namePrefix.getValue();
    }

    public void setNamePrefix(String namePrefix) {
        if (!TextUtils.isEmpty(namePrefix)) {
            this.namePrefix = new SimpleTag(namePrefix);
        }
    }

    public Birthday getBirthday() {
        return birthday;
    }

    public void setBirthday(Birthday birthday) {
        this.birthday = birthday;
    }

    public String getOrganizationName() {
        return this.organizationName == null ? null : this.organizationName.getValue();
    }

    public void setOrganizationName(String organizationName) {
        if (!TextUtils.isEmpty(organizationName)) {
            this.organizationName = new SimpleTag(organizationName);
        }
    }

    public String getOrganizationTitle() {
        return this.organizationTitle == null ? null : this.organizationTitle.getValue();
    }

    public void setOrganizationTitle(String organizationTitle) {
        if (!TextUtils.isEmpty(organizationTitle)) {
            this.organizationTitle = new SimpleTag(organizationTitle);
        }
    }

    public String getOrganizationDepartment() {
        return this.organizationDepartment == null ? null : this.organizationDepartment.getValue();
    }

    public void setOrganizationDepartment(String organizationDepartment) {
        if (!TextUtils.isEmpty(organizationDepartment)) {
            this.organizationDepartment = new SimpleTag(organizationDepartment);
        }
    }

    public String getOrganizationSymbol() {
        return this.organizationSymbol == null ? null : this.organizationSymbol.getValue();
    }

    public void setOrganizationSymbol(String organizationSymbol) {
        this.organizationSymbol = new SimpleTag(organizationSymbol);
    }

    public String getNickname() {
        return this.nickname == null ? null : this.nickname.getValue();
    }

    public void setNickname(String nickname) {
        if (!TextUtils.isEmpty(nickname)) {
            this.nickname = new SimpleTag(nickname);
        }
    }

    public String getShortName() {
        return this.shortName == null ? null : this.shortName.getValue();
    }

    public void setShortName(String shortName) {
        if (!TextUtils.isEmpty(shortName)) {
            this.shortName = new SimpleTag(shortName);
        }
    }

    public String getMaidenName() {
        return this.maidenName == null ? null : this.maidenName.getValue();
    }

    public void setMaidenName(String maidenName) {
        if (!TextUtils.isEmpty(maidenName)) {
            this.maidenName = new SimpleTag(maidenName);
        }
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Sensitivity getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Sensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getPhoneticGivenName() {
        return this.phoneticGivenName == null ? null : this.phoneticGivenName.getValue();
    }

    public void setPhoneticGivenName(String phoneticGivenName) {
        if (!TextUtils.isEmpty(phoneticGivenName)) {
            this.phoneticGivenName = new SimpleTag(phoneticGivenName);
        }
    }

    public String getPhoneticAdditionalName() {
        return this.phoneticAdditionalName == null ? null : this.phoneticAdditionalName.getValue();
    }

    public void setPhoneticAdditionalName(String phoneticAdditionalName) {
        if (!TextUtils.isEmpty(phoneticAdditionalName)) {
            this.phoneticAdditionalName = new SimpleTag(phoneticAdditionalName);
        }
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public List<Im> getInstantMessages() {
        return instantMessages;
    }

    public void addInstantMessage(Im im) {
        instantMessages.add(im);
    }

    public List<Event> getEvents() {
        return this.events;
    }

    public void addEvent(Event event) {
        this.events.add(event);
    }

    public void addLink(GoogleContactsFeed.Link link) {
        this.links.add(link);
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void addCategory(GoogleContactsFeed.Category category) {
        this.categories.add(category);
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void addEmail(Email email) {
        this.emails.add(email);
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void addPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumbers.add(phoneNumber);
    }

    /**
     * Derived from the marker tag, not from a boolean field. An entry read with an empty deleted
     * tag reports true even though the tag holds no value.
     */
    public boolean isDeleted() {
        return deleted != null;
    }

    /**
     * Passing false drops the marker entirely, so the entry no longer carries the tag; passing
     * true installs a fresh empty tag.
     */
    public void setDeleted(boolean delete) {
        if (delete) {
            this.deleted = new SimpleTag();
        } else {
            this.deleted = null;
        }
    }

    public String getEtag() {
        return this.etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public List<GroupMembershipInfo> getGroupMemberships() {
        return groupMemberships;
    }

    public void addGroupMembership(GroupMembershipInfo groupMembership) {
        groupMemberships.add(groupMembership);
    }

    public List<SimpleTag> getGroups() {
        return groups;
    }

    /**
     * Takes a plain name and wraps it itself. Empty input is skipped, so calling addGroup("")
     * twice leaves the list unchanged.
     */
    public void addGroup(String group) {
        if (!TextUtils.isEmpty(group)) {
            groups.add(new SimpleTag(group));
        }
    }

    public List<Jot> getJots() {
        return this.jots;
    }

    public void addJot(Jot jot) {
        this.jots.add(jot);
    }

    public List<Language> getLanguages() {
        return this.languages;
    }

    public void addLanguage(Language language) {
        this.languages.add(language);
    }

    public List<Relation> getRelations() {
        return this.relations;
    }

    public void addRelation(Relation relation) {
        this.relations.add(relation);
    }

    public List<UserDefinedField> getUserDefinedFields() {
        return this.userDefinedFields;
    }

    public void addUserDefinedField(UserDefinedField userDefinedField) {
        this.userDefinedFields.add(userDefinedField);
    }

    public List<Website> getWebsites() {
        return this.websites;
    }

    public void addWebsite(Website website) {
        this.websites.add(website);
    }

    public List<PostalAddress> getPostalAddresses() {
        return this.postalAddresses;
    }

    public void addPostalAddress(PostalAddress postalAddress) {
        this.postalAddresses.add(postalAddress);
    }

    public List<StructuredPostalAddress> getStructuredPostalAddresses() {
        return this.structuredPostalAddresses;
    }

    public void addStructuredPostalAddress(StructuredPostalAddress structuredPostalAddress) {
        this.structuredPostalAddresses.add(structuredPostalAddress);
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public void addOrganization(Organization organization) {
        this.organizations.add(organization);
    }

    /**
     * Scans links in insertion order and returns the first whose rel is EDIT, compared with ==. It
     * returns null when no link matches, including when no link was ever added.
     */
    public GoogleContactsFeed.Link getEditLink() {
        for (GoogleContactsFeed.Link link : this.links) {
            if (GoogleContactsFeed.Link.REL.EDIT == link.getRel()) {
                return link;
            }
        }

        return null;
    }

    /**
     * Counters from an interrupted batch: parsed, unprocessed and success are plain ints that
     * default to 0 when absent. The type and reason are free text.
     */
    public static class BatchInterrupted {
        @SerializedAttribute
        private String type;

        @SerializedAttribute
        private int parsed;

        @SerializedAttribute
        private int unprocessed;

        @SerializedAttribute
        private int success;

        @SerializedAttribute
        private String reason;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setSuccess(int success) {
            this.success = success;
        }

        public void setUnprocessed(int unprocessed) {
            this.unprocessed = unprocessed;
        }

        public void setParsed(int parsed) {
            this.parsed = parsed;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class BatchOperation {

        @SerializedAttribute
        private String type;

        /**
         * Converts the stored string on every call. An unknown or missing type yields null, so
         * callers must check before switching on the result.
         */
        public BatchOperation.Type getType() {
            return BatchOperation.Type.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public enum Type {
            QUERY("query"), UPDATE("update"), INSERT("insert"), DELETE("delete");

            private String value;

            private Type(String value) {
                this.value = value;
            }

            /**
             * Matching is exact and case-sensitive against the lower-case wire names: "insert"
             * gives INSERT, while "Insert" or null gives null.
             */
            public static BatchOperation.Type fromValue(String value) {
                if (value != null) {
                    for (BatchOperation.Type type : values()) {
                        if (type.value.equals(value)) {
                            return type;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * The status code is held as a String, not a number, so a value such as "200" must be compared
     * as text or parsed by the caller.
     */
    public static class BatchStatus {
        @SerializedAttribute
        private String code;

        @SerializedAttribute
        private String reason;

        @SerializedAttribute
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * The date text is stored and returned exactly as received. No parsing or format check happens
     * here.
     */
    public static class Birthday {
        @SerializedAttribute
        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    /**
     * One email address of the contact. The type attribute is kept as a raw string and exposed as
     * an Email.REL through getType; a label can describe types outside the enum.
     */
    public static class Email {
        @SerializedAttribute
        private String address;

        @SerializedAttribute
        private boolean primary;

        @SerializedAttribute
        private String type;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private String displayName;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Returns null when the stored type is absent or is not one of the three schema URIs
         * listed in Email.REL.
         */
        public Email.REL getType() {
            return Email.REL.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Only the address and the primary flag appear. For an address a@b with primary true, the
         * output is three lines: the header, "  emailAddress = a@b" and "  isPrimary = true".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("email :").append("\n");
            builder.append("  emailAddress = ").append(address).append("\n");
            builder.append("  isPrimary = ").append(primary).append("\n");
            return builder.toString();
        }

        public enum REL {
            OTHER("http://schemas.google.com/g/2005#other"), HOME(
                    "http://schemas.google.com/g/2005#home"), WORK(
                    "http://schemas.google.com/g/2005#work");

            String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * There is no explicit null check: a null state fails every equals call, because each
             * constant's value is non-null, so the loop ends and null is returned.
             */
            public static Email.REL fromValue(String state) {
                for (Email.REL e : Email.REL.values()) {
                    if (e.getValue().equals(state)) {
                        return e;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * An event such as an anniversary. The type is a short word rather than a schema URI, and its
     * date lives in the nested When tag.
     */
    public static class Event {

        @SerializedAttribute
        private String type;

        @SerializedAttribute
        private String label;

        @SerializedTag
        private When when;

        public Event.REL getType() {
            return Event.REL.fromValue(this.type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public When getWhen() {
            return when;
        }

        public void setWhen(When when) {
            this.when = when;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public enum REL {
            ANNIVERSARY("anniversary"),
            OTHER("other");

            private String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * Accepts only "anniversary" or "other", exactly as written; any other text, or null,
             * yields null.
             */
            public static Event.REL fromValue(String state) {
                if (null != state) {
                    for (Event.REL e : Event.REL
                            .values()) {
                        if (e.getValue().equals(state)) {
                            return e;
                        }
                    }
                }

                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * A name and value pair attached to the entry. The realm field carries no serialization
     * marker, so only name and value are annotated as attributes.
     */
    public static class ExtendedProperty {

        @SerializedAttribute
        private String name;

        @SerializedAttribute
        private String value;

        private String realm;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getRealm() {
            return realm;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }
    }

    /**
     * An external identifier. Unlike most nested types here, getRel returns the raw string, and
     * the nested REL enum has no fromValue and is package-private.
     */
    public static class ExternalId {

        @SerializedAttribute
        private String value;

        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getRel() {
            return this.rel;
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        enum REL {
            ACCOUNT("account"), CUSTOMER("customer"), NETWORK("network"), ORGANIZATION("organization");

            String value;

            REL(String value) {
                this.value = value;
            }
        }
    }

    /**
     * Constant names are capitalised, but the matched values are lower-case, so
     * fromValue("female") gives Female while fromValue("Female") gives null.
     */
    public enum Gender {
        Female("female"), Male("male");

        String value;

        Gender(String value) {
            this.value = value;
        }

        public static Gender fromValue(String state) {
            if (null != state) {
                for (Gender g : Gender.values()) {
                    if (g.getValue().equals(state)) {
                        return g;
                    }
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A membership of the contact in one group, keyed by group id. deleted starts false, and
     * toString lists the deleted flag before the id.
     */
    public static class GroupMembershipInfo {
        @SerializedAttribute
        private String groupId;

        @SerializedAttribute
        private boolean deleted = false;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("GroupMemberShip :").append("\n");
            builder.append("  deleted = ").append(this.deleted).append("\n");
            builder.append("  groupId = ").append(this.groupId).append("\n");
            return builder.toString();
        }
    }

    /**
     * Maps display labels to system group constants. The label differs from the constant name only
     * for My_Contacts, whose label is "Contacts".
     */
    public enum SystemGroupType {
        My_Contacts("Contacts"),
        Friends("Friends"),
        Family("Family"),
        Coworkers("Coworkers");

        private String label;
        SystemGroupType(String label){
            this.label = label;
        }

        /**
         * A null source returns null before the loop, and unmatched labels also give null. For
         * example, "Friends" gives Friends and "My_Contacts" gives null.
         */
        public static SystemGroupType fromLabel(String source){
            if(source == null)
                return null;
            for(SystemGroupType m : values()){
                if(m.label.equals(source)){
                    return m;
                }
            }
            return null;
        }

        public String getLabel(){
            return label;
        }
    }

    public static class UserDefinedField {

        @SerializedAttribute
        private String key;
        @SerializedAttribute
        private String value;

        public String getKey(){
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * A web address of the contact. The rel is a short word such as "home-page" rather than a
     * schema URI, and it is converted on read by getRel.
     */
    public static class Website {

        @SerializedAttribute
        private String href;
        @SerializedAttribute
        private String label;
        @SerializedAttribute
        private boolean primary;
        @SerializedAttribute
        private String rel;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public Website.REL getRel() {
            return Website.REL.fromValue(this.rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public enum REL {
            BLOG("blog"),
            FTP("ftp"),
            HOME("home"),
            HOME_PAGE("home-page"),
            OTHER("other"),
            PROFILE("profile"),
            WORK("work");

            private final String value;

            REL(String value){
                this.value = value;
            }

            /**
             * values() is called once and its array reused for the loop. A null argument fails
             * each equals check, because every constant's value is non-null, and so yields null.
             */
            public static Website.REL fromValue(String v){
                Website.REL[] rels;
                int length = (rels = values()).length;

                for(int i = 0; i < length; ++i) {
                    Website.REL e = rels[i];
                    if(e.value.equals(v)) {
                        return e;
                    }
                }

                return null;
            }

            public String getValue() {
                return this.value;
            }
        }
    }

    /**
     * Start and end times of an event, kept as unparsed strings. The end time and label may be
     * absent, in which case they are null.
     */
    public static class When {

        @SerializedAttribute
        private String endTime;
        @SerializedAttribute
        private String label;
        @SerializedAttribute
        private String startTime;

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Its address is package-visible and has no getter; Organization.getOfficeLocation reads the
     * field directly.
     */
    public static class Where {

        @SerializedAttribute
        String address;

        public Where() {
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    public static class YomiName {
        /**
         * The text is stored under the Gson JSON key "$t", while kind is an attribute. The two map
         * to different parts of the serialized form.
         */
        @SerializedName("$t")
        private String text;
        @SerializedAttribute
        private String kind;

        public YomiName(){}

        /**
         * Sets both parts at once. The no-argument constructor leaves both null for reflective
         * creation.
         */
        public YomiName(String text, String kind){
            this.text = text;
            this.kind = kind;
        }

        public String getKind(){
            return kind;
        }

        public String getText(){
            return text;
        }
    }

    /**
     * A tag whose only content is a single value attribute.
     */
    public static class SimpleTag {
        /**
         * The only content of the tag. It may be null when the tag was built with the no-argument
         * constructor, as setDeleted(true) does.
         */
        @SerializedAttribute
        private String value;

        public SimpleTag() {
        }

        public SimpleTag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The structured name. The four name parts are YomiName objects returned as stored, while
     * prefix and suffix are wrapped strings.
     */
    public static class Name {
        @SerializedTag
        private YomiName displayName;

        @SerializedTag
        private YomiName givenName;

        @SerializedTag
        private YomiName familyName;

        @SerializedTag
        private YomiName middleName;

        @SerializedTag
        private SimpleTag prefix;

        @SerializedTag
        private SimpleTag suffix;

        public YomiName getDisplayName() {
            return displayName;
        }

        public void setDisplayName(YomiName displayName) {
            this.displayName = displayName;
        }

        public YomiName getGivenName() {
            return givenName;
        }

        public void setGivenName(YomiName givenName) {
            this.givenName = givenName;
        }

        public YomiName getFamilyName() {
            return familyName;
        }

        public void setFamilyName(YomiName familyName) {
            this.familyName = familyName;
        }

        public YomiName getMiddleName() {
            return middleName;
        }

        public void setMiddleName(YomiName middleName) {
            this.middleName = middleName;
        }

        public String getPrefix() {
            return prefix == null ? null : prefix.getValue();
        }

        public void setPrefix(String prefix) {
            // Unlike the entry-level string setters, empty or null input clears the field here, so
            // setPrefix("") removes an existing prefix.
            this.prefix = TextUtils.isEmpty(prefix) ? null : new SimpleTag(prefix);
        }

        public String getSuffix() {
            return suffix == null ? null : suffix.getValue();
        }

        public void setSuffix(String suffix) {
            this.suffix = TextUtils.isEmpty(suffix) ? null : new SimpleTag(suffix);
        }
    }

    /**
     * One phone number. The number is stored verbatim; its rel is a schema URI string resolved
     * through PhoneNumber.REL.
     */
    public static class PhoneNumber {
        @SerializedAttribute
        private String number;

        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private boolean primary;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        /**
         * Returns null when the rel string is not one of the listed values.
         */
        public PhoneNumber.REL getRel() {
            return PhoneNumber.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        /**
         * Each constant holds a full schema URI ending in a fragment. fromValue needs the whole
         * URI, so the fragment alone, such as "mobile", does not match.
         */
        public enum REL {
            ASSISTANT("http://schemas.google.com/g/2005#assistant"),
            CALLBACK("http://schemas.google.com/g/2005#callback"),
            CAR("http://schemas.google.com/g/2005#car"),
            COMPANY_MAIN("http://schemas.google.com/g/2005#company_main"),
            FAX("http://schemas.google.com/g/2005#fax"),
            HOME("http://schemas.google.com/g/2005#home"),
            HOME_FAX("http://schemas.google.com/g/2005#home_fax"),
            ISDN("http://schemas.google.com/g/2005#isdn"),
            MAIN("http://schemas.google.com/g/2005#main"),
            MOBILE("http://schemas.google.com/g/2005#mobile"),
            OTHER("http://schemas.google.com/g/2005#other"),
            OTHER_FAX("http://schemas.google.com/g/2005#other_fax"),
            PAGER("http://schemas.google.com/g/2005#pager"),
            RADIO("http://schemas.google.com/g/2005#radio"),
            TELEX("http://schemas.google.com/g/2005#telex"),
            TTY_TDD("http://schemas.google.com/g/2005#tty_tdd"),
            WORK("http://schemas.google.com/g/2005#work"),
            WORK_FAX("http://schemas.google.com/g/2005#work_fax"),
            WORK_MOBILE("http://schemas.google.com/g/2005#work_mobile"),
            WORK_PAGER("http://schemas.google.com/g/2005#work_pager");

            private String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * The null guard returns null at once. Otherwise the constants are scanned in
             * declaration order, and the first exact match is returned.
             */
            public static PhoneNumber.REL fromValue(String value) {
                if (value != null) {
                    for (PhoneNumber.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * An unstructured postal address: one free-text address string with a rel resolved to HOME,
     * WORK or OTHER.
     */
    public static class PostalAddress {
        @SerializedAttribute
        private String address;

        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private boolean primary;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public PostalAddress.REL getRel() {
            return PostalAddress.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public enum REL {
            HOME("http://schemas.google.com/g/2005#home"),
            WORK("http://schemas.google.com/g/2005#work"),
            OTHER("http://schemas.google.com/g/2005#other");

            private String value;

            REL(String value) {
                this.value = value;
            }

            public static PostalAddress.REL fromValue(String value) {
                if (value != null) {
                    for (PostalAddress.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * An address split into parts, each a SimpleTag. The part setters map empty or null input to
     * null, so they can clear a part as well as set it.
     */
    public static class StructuredPostalAddress {
        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private boolean primary;

        @SerializedTag
        private SimpleTag city;

        @SerializedTag
        private SimpleTag country;

        @SerializedTag
        private SimpleTag formattedAddress;

        @SerializedTag
        private SimpleTag neighborhood;

        @SerializedTag
        private SimpleTag poBox;

        @SerializedTag
        private SimpleTag postcode;

        @SerializedTag
        private SimpleTag region;

        @SerializedTag
        private SimpleTag street;

        public StructuredPostalAddress.REL getRel() {
            return StructuredPostalAddress.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public String getCity() {
            return city == null ? null : city.getValue();
        }

        public void setCity(String city) {
            // setCity("") removes the city tag, and getCity then returns null. Every other part of
            // the address behaves the same way.
            this.city = TextUtils.isEmpty(city) ? null : new SimpleTag(city);
        }

        public String getCountry() {
            return country == null ? null : country.getValue();
        }

        public void setCountry(String country) {
            this.country = TextUtils.isEmpty(country) ? null : new SimpleTag(country);
        }

        public String getFormattedAddress() {
            return formattedAddress == null ? null : formattedAddress.getValue();
        }

        public void setFormattedAddress(String formattedAddress) {
            this.formattedAddress = TextUtils.isEmpty(formattedAddress) ? null : new SimpleTag(formattedAddress);
        }

        public String getNeighborhood() {
            return neighborhood == null ? null : neighborhood.getValue();
        }

        public void setNeighborhood(String neighborhood) {
            this.neighborhood = TextUtils.isEmpty(neighborhood) ? null : new SimpleTag(neighborhood);
        }

        public String getPoBox() {
            return poBox == null ? null : poBox.getValue();
        }

        public void setPoBox(String poBox) {
            this.poBox = TextUtils.isEmpty(poBox) ? null : new SimpleTag(poBox);
        }

        public String getPostcode() {
            return postcode == null ? null : postcode.getValue();
        }

        public void setPostcode(String postcode) {
            this.postcode = TextUtils.isEmpty(postcode) ? null : new SimpleTag(postcode);
        }

        public String getRegion() {
            return region == null ? null : region.getValue();
        }

        public void setRegion(String region) {
            this.region = TextUtils.isEmpty(region) ? null : new SimpleTag(region);
        }

        public String getStreet() {
            return street == null ? null : street.getValue();
        }

        public void setStreet(String street) {
            this.street = TextUtils.isEmpty(street) ? null : new SimpleTag(street);
        }

        public enum REL {
            HOME("http://schemas.google.com/g/2005#home"),
            WORK("http://schemas.google.com/g/2005#work"),
            OTHER("http://schemas.google.com/g/2005#other");

            private String value;

            REL(String value) {
                this.value = value;
            }

            public static StructuredPostalAddress.REL fromValue(String value) {
                if (value != null) {
                    for (StructuredPostalAddress.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * One organization of the contact. The company name is a YomiName, the office location is a
     * Where tag, and the remaining text parts are SimpleTags that clear on empty input.
     */
    public static class Organization {
        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private boolean primary;

        @SerializedTag
        private YomiName companyName;

        @SerializedTag
        private SimpleTag department;

        @SerializedTag
        private SimpleTag jobDescription;

        @SerializedTag
        private SimpleTag symbol;

        @SerializedTag
        private SimpleTag title;

        @SerializedTag
        private Where officeLocation;

        public Organization.REL getRel() {
            return Organization.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public YomiName getCompanyName() {
            return companyName;
        }

        public void setCompanyName(YomiName companyName) {
            this.companyName = companyName;
        }

        public String getDepartment() {
            return department == null ? null : department.getValue();
        }

        public void setDepartment(String department) {
            this.department = TextUtils.isEmpty(department) ? null : new SimpleTag(department);
        }

        public String getJobDescription() {
            return jobDescription == null ? null : jobDescription.getValue();
        }

        public void setJobDescription(String jobDescription) {
            this.jobDescription = TextUtils.isEmpty(jobDescription) ? null : new SimpleTag(jobDescription);
        }

        public String getSymbol() {
            return symbol == null ? null : symbol.getValue();
        }

        public void setSymbol(String symbol) {
            this.symbol = TextUtils.isEmpty(symbol) ? null : new SimpleTag(symbol);
        }

        public String getTitle() {
            return title == null ? null : title.getValue();
        }

        public void setTitle(String title) {
            this.title = TextUtils.isEmpty(title) ? null : new SimpleTag(title);
        }

        /**
         * The office location is a Where tag; this returns its address text.
         */
        public String getOfficeLocation() {
            return officeLocation == null ? null : officeLocation.address;
        }

        /**
         * Takes the Where object itself, while the getter returns only its address text. A Where
         * with a null address therefore reads back as null.
         */
        public void setOfficeLocation(Where officeLocation) {
            this.officeLocation = officeLocation;
        }

        public enum REL {
            WORK("http://schemas.google.com/g/2005#work"),
            OTHER("http://schemas.google.com/g/2005#other");

            private String value;

            REL(String value) {
                this.value = value;
            }

            public static Organization.REL fromValue(String value) {
                if (value != null) {
                    for (Organization.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * A related person, named as free text, with a rel from a fixed list of short words such as
     * "referred-by".
     */
    public static class Relation {
        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private String name;

        public Relation.REL getRel() {
            return Relation.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public enum REL {
            ASSISTANT("assistant"), BROTHER("brother"), CHILD("child"),
            DOMESTIC_PARTNER("domestic-partner"), FATHER("father"), FRIEND("friend"),
            MANAGER("manager"), MOTHER("mother"), PARENT("parent"), PARTNER("partner"),
            REFERRED_BY("referred-by"), RELATIVE("relative"), SISTER("sister"), SPOUSE("spouse");

            private String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * Hyphenated words must match exactly: "domestic-partner" gives DOMESTIC_PARTNER,
             * while "domestic partner" gives null.
             */
            public static Relation.REL fromValue(String value) {
                if (value != null) {
                    for (Relation.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * An instant messaging account. The handle accessors read and write the address field, so
     * "handle" and "address" name the same value.
     */
    public static class Im {
        @SerializedAttribute
        private String address;

        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private String protocol;

        @SerializedAttribute
        private boolean primary;

        public String getHandle() {
            return address;
        }

        public void setHandle(String handle) {
            this.address = handle;
        }

        public Im.REL getRel() {
            return Im.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Never null: a protocol that is not one of the listed URIs reads as CUSTOM, and its text
         * is then given by getCustomProtocol.
         */
        public Im.Protocol getProtocol() {
            return Im.Protocol.fromValue(protocol);
        }

        /**
         * Returns the stored protocol text whatever it is, including a listed URI. It is
         * meaningful as custom text only when getProtocol reports CUSTOM.
         */
        public String getCustomProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public enum Protocol {
            AIM("http://schemas.google.com/g/2005#AIM"), GOOGLE_TALK(
                    "http://schemas.google.com/g/2005#GOOGLE_TALK"), ICQ(
                    "http://schemas.google.com/g/2005#ICQ"), JABBER(
                    "http://schemas.google.com/g/2005#JABBER"), MSN(
                    "http://schemas.google.com/g/2005#MSN"), NETMEETING(
                    "http://schemas.google.com/g/2005#NETMEETING"), QQ(
                    "http://schemas.google.com/g/2005#QQ"), SKYPE(
                    "http://schemas.google.com/g/2005#SKYPE"), YAHOO(
                    "http://schemas.google.com/g/2005#YAHOO"),
            /**
             * Its empty value makes an empty protocol string resolve to CUSTOM through a direct
             * match, the same result as the fallback gives.
             */
            CUSTOM("");

            String value;

            Protocol(String value) {
                this.value = value;
            }

            /**
             * A null state matches nothing, because the equals call is made on each constant's
             * non-null value, so it falls through to CUSTOM. For example, "Signal" also gives
             * CUSTOM.
             */
            public static Im.Protocol fromValue(String state) {
                for (Im.Protocol p : Im.Protocol.values()) {
                    if (p.getValue().equals(state)) {
                        return p;
                    }
                }
                // may be the label/other, just treat it as custom
                return CUSTOM;
            }

            public String getValue() {
                return value;
            }
        }

        public enum REL {
            OTHER("http://schemas.google.com/g/2005#other"), HOME(
                    "http://schemas.google.com/g/2005#home"), WORK(
                    "http://schemas.google.com/g/2005#work");

            String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * Unlike Im.Protocol, an unmatched or null rel yields null here, not a default
             * constant.
             */
            public static Im.REL fromValue(String state) {
                for (Im.REL e : Im.REL.values()) {
                    if (e.getValue().equals(state)) {
                        return e;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * A short note attached to the contact. setType and getType read and write the rel field,
     * which holds words such as "keywords" or "user".
     */
    public static class Jot {
        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Jot.REL getType() {
            return Jot.REL.fromValue(rel);
        }

        public void setType(String type) {
            this.rel = type;
        }

        public enum REL {
            HOME("home"), WORK("work"), OTHER("other"), KEYWORDS("keywords"), USER("user");

            private String value;

            REL(String value) {
                this.value = value;
            }

            public static Jot.REL fromValue(String value) {
                if (value != null) {
                    for (Jot.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * A language of the contact. getLanguage and setLanguage work on the label attribute, and code
     * is a separate attribute.
     */
    public static class Language {
        @SerializedAttribute
        private String label;

        @SerializedAttribute
        private String code;

        public String getLanguage() {
            return label;
        }

        public void setLanguage(String language) {
            this.label = language;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * Lower-case wire words matched exactly; fromValue returns null for null or unknown input,
     * such as "Private".
     */
    public enum Sensitivity {
        CONFIDENTIAL("confidential"), NORMAL("normal"), PERSONAL("personal"), PRIVATE("private");

        private String value;

        Sensitivity(String value) {
            this.value = value;
        }

        public static Sensitivity fromValue(String value) {
            if (value != null) {
                for (Sensitivity s : values()) {
                    if (s.value.equals(value)) {
                        return s;
                    }
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Its NORMAL constant is distinct from Sensitivity.NORMAL, even though both match the same
     * word "normal".
     */
    public enum Priority {
        HIGH("high"), LOW("low"), NORMAL("normal");

        private String value;

        Priority(String value) {
            this.value = value;
        }

        public static Priority fromValue(String value) {
            if (value != null) {
                for (Priority p : values()) {
                    if (p.value.equals(value)) {
                        return p;
                    }
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The system group tag of a group entry. Its id is the system group's label ("Contacts",
     * "Friends", ...).
     */
    public static class SystemGroup {
        @SerializedAttribute
        private String id;

        public SystemGroup() {
        }

        public SystemGroup(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns the same id string as getId.
         */
        public String getSystemId() {
            return id;
        }

        /**
         * Resolves the id through SystemGroupType.fromLabel: an id of "Contacts" gives
         * My_Contacts, and a null or unknown id gives null.
         */
        public SystemGroupType getSystemGroupType() {
            return SystemGroupType.fromLabel(id);
        }
    }
}
