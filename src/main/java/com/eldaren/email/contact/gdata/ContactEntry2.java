/*
 * Models one contact entry as a mutable bean, with nested value classes and enums that turn raw
 * string codes (short words or schema URIs) into constants. Single text values sit in TextValue
 * wrappers whose one field carries the JSON name $t through Gson's @SerializedName, and most
 * string setters ignore empty input, so those setters cannot clear a value once it is set.
 * Repeated parts such as emails, phones, addresses, organizations, groups and links live in lists
 * that start empty and grow through add methods. The getters return those same list objects.
 * Nested records keep their type code as a raw string and decode it on every get through a
 * fromValue lookup, which returns null on no match (CUSTOM for IM protocols).
 */
package com.eldaren.email.contact.gdata;

import com.google.gson.annotations.SerializedName;
import com.eldaren.email.codec.TextUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no constructor, so every list field below is created by its initializer as an empty
 * list when the entry is built with new, before any method can run.
 */
public class ContactEntry2 {
    private long updatedTime;
    private String etag;
    /**
     * Structured Name object, separate from the flat familyName, givenName, fullName, namePrefix
     * and nameSuffix fields below; setting one side does not update the other.
     */
    private Name name;
    /**
     * TextValue fields like this one stay null until their setter receives non-empty text, and
     * each getter turns a null wrapper into a null String.
     */
    private TextValue fullName;
    private TextValue sortKey;
    private TextValue notes;
    private Priority priority;
    private Visibility visibility;
    private TextValue nameSuffix;
    private TextValue familyName;
    private TextValue givenName;
    private TextValue additionalName;
    private TextValue namePrefix;
    private TextValue shortName;
    private TextValue homepage;
    private TextValue jobDescription;
    /**
     * Serves only as a presence marker: setDeleted(true) stores a TextValue holding null, and
     * isDeleted checks the field for null without looking at the wrapped text.
     */
    private TextValue deleted;
    private TextValue alias;
    private TextValue organizationName;
    private Gender gender;
    private BatchOperation batchOperation;
    private LinkSet linkSet;
    private QueryParams queryParams;
    private SystemGroup systemGroup;
    /**
     * Repeated sub-records start empty. The getters return these same list objects, so a caller
     * that adds to or clears a returned list changes the entry itself.
     */
    private List<InstantMessenger> instantMessengers = new ArrayList<InstantMessenger>();
    private List<Event> events = new ArrayList<Event>();
    private byte[] rawData = null;

    /**
     * categories is declared near the end of the class. A method may refer to a field declared
     * later, and the field initializer has already run by the time any method is called.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Appends without checking for null or duplicates; adding the same Category twice keeps two
     * references to it.
     */
    public void addCategory(Category category) {
        categories.add(category);
    }

    /**
     * Holds ContactEntry2.Link values only. Batch links of type Feed.Link go into batchEntries
     * instead, and only those are searched by getEditEntry.
     */
    public List<Link> getLinks() {
        return links;
    }

    public void addLink(Link link) {
        links.add(link);
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Unwraps the TextValue. A title that was never set, or only offered empty text, comes back as
     * null.
     */
    public String getTitle() {
        return title == null ? null : title.getValue();
    }

    public void setTitle(String title) {
        // When TextUtils2.isEmpty reports the input empty, the method returns before touching the
        // field, so any earlier title survives and this setter cannot remove a title.
        if (TextUtils2.isEmpty(title)) {
            return;
        }
        this.title = new TextValue(title);
    }

    public String getContent() {
        return content == null ? null : content.getValue();
    }

    public void setContent(String content) {
        // Follows the same skip-on-empty rule as setTitle. After setContent("x") and then
        // setContent(""), getContent() still returns "x".
        if (TextUtils2.isEmpty(content)) {
            return;
        }
        this.content = new TextValue(content);
    }

    public BatchOperation getBatchOperation() {
        return batchOperation;
    }

    /**
     * Stores the object as given, null included. The operation word is decoded only when
     * BatchOperation.getOperationType is called.
     */
    public void setBatchOperation(BatchOperation operation) {
        this.batchOperation = operation;
    }

    public LinkSet getLinkSet() {
        return linkSet;
    }

    public void setLinkSet(LinkSet linkSet) {
        this.linkSet = linkSet;
    }

    public QueryParams getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(QueryParams params) {
        this.queryParams = params;
    }

    public SystemGroup getSystemGroup() {
        return systemGroup;
    }

    public void setSystemGroup(SystemGroup systemGroup) {
        this.systemGroup = systemGroup;
    }

    /**
     * True only when a SystemGroup is present and its href decodes to a SystemGroupType. An href
     * of exactly "Friends" passes; a null href, or text equal to none of the four codes, gives
     * false.
     */
    public boolean hasSystemGroup() {
        return systemGroup != null && systemGroup.getGroupType() != null;
    }

    public String getFamilyName() {
        return familyName == null ? null : familyName.getValue();
    }

    /**
     * Writes only the flat familyName wrapper. A TypedValue2 held by the structured name field is
     * not created or changed.
     */
    public void setFamilyName(String familyName) {
        if (TextUtils2.isEmpty(familyName)) {
            return;
        }

        this.familyName = new TextValue(familyName);
    }

    public String getGivenName() {
        return givenName == null ? null : givenName.getValue();
    }

    /**
     * Like setFamilyName, this keeps the flat given name apart from Name.givenName, and it leaves
     * the field as it was when the input is empty.
     */
    public void setGivenName(String givenName) {
        if (TextUtils2.isEmpty(givenName)) {
            return;
        }

        this.givenName = new TextValue(givenName);
    }

    /**
     * Skips empty input like the other text setters. The structured Name keeps its own
     * additionalName as a TypedValue2, and this call does not reach it.
     */
    public void setAdditionalName(String additionalName) {
        if (TextUtils2.isEmpty(additionalName)) {
            return;
        }

        this.additionalName = new TextValue(additionalName);
    }

    public String getNamePrefix() {
        return namePrefix == null ? null : namePrefix.getValue();
    }

    /**
     * Fills the entry-level prefix only. Name.setNamePrefix writes a different field with the same
     * skip-on-empty rule.
     */
    public void setNamePrefix(String namePrefix) {
        if (TextUtils2.isEmpty(namePrefix)) {
            return;
        }

        this.namePrefix = new TextValue(namePrefix);
    }

    /**
     * Batch carries only a batch id. It is a different object from batchOperation, which holds the
     * operation kind.
     */
    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public String getNameSuffix() {
        return nameSuffix == null ? null : nameSuffix.getValue();
    }

    /**
     * An empty argument leaves the previous suffix in place, so callers wanting an absent suffix
     * must never have set one.
     */
    public void setNameSuffix(String nameSuffix) {
        if (TextUtils2.isEmpty(nameSuffix)) {
            return;
        }

        this.nameSuffix = new TextValue(nameSuffix);
    }

    public String getFullName() {
        return fullName == null ? null : fullName.getValue();
    }

    /**
     * With Gson, setFullName("x") leads to JSON of the form {"$t":"x"} for this field, because
     * TextValue stores its text under that name.
     */
    public void setFullName(String fullName) {
        if (TextUtils2.isEmpty(fullName)) {
            return;
        }
        this.fullName = new TextValue(fullName);
    }

    public String getShortName() {
        return shortName == null ? null : shortName.getValue();
    }

    public void setShortName(String shortName) {
        if (TextUtils2.isEmpty(shortName)) {
            return;
        }
        this.shortName = new TextValue(shortName);
    }

    public String getJobDescription() {
        return jobDescription == null ? null : jobDescription.getValue();
    }

    public void setJobDescription(String jobDescription) {
        // Unlike the neighbouring text setters, this one has no empty check. Any argument, null
        // included, replaces the field with a new TextValue, and getJobDescription then returns
        // exactly that argument.
        this.jobDescription = new TextValue(jobDescription);
    }

    public String getNotes() {
        return notes == null ? null : notes.getValue();
    }

    public void setNotes(String notes) {
        // Empty notes are ignored rather than stored, so getNotes keeps returning the last
        // non-empty text that was given.
        if (TextUtils2.isEmpty(notes)) {
            return;
        }
        this.notes = new TextValue(notes);
    }

    public String getHomepage() {
        return homepage == null ? null : homepage.getValue();
    }

    /**
     * The homepage is kept as plain text inside a TextValue; no URL parsing or checking happens
     * here.
     */
    public void setHomepage(String homepage) {
        if (TextUtils2.isEmpty(homepage)) {
            return;
        }
        this.homepage = new TextValue(homepage);
    }

    public String getSortKey() {
        return sortKey == null ? null : sortKey.getValue();
    }

    /**
     * The sort key is stored verbatim; nothing in this class derives it from the name fields.
     */
    public void setSortKey(String sortKey) {
        if (TextUtils2.isEmpty(sortKey)) {
            return;
        }
        this.sortKey = new TextValue(sortKey);
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Stores the enum constant itself. Its wire code, such as "high", is available through
     * Priority.getValue.
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public String getAlias() {
        return alias == null ? null : alias.getValue();
    }

    /**
     * Skips empty input, so an alias cannot be reset through this setter once it holds text.
     */
    public void setAlias(String alias) {
        if (TextUtils2.isEmpty(alias)) {
            return;
        }

        this.alias = new TextValue(alias);
    }

    public String getOrganizationName() {
        return organizationName == null ? null : organizationName.getValue();
    }

    /**
     * Entry-level organization name, independent of every Organization in the organizations list.
     */
    public void setOrganizationName(String organizationName) {
        if (TextUtils2.isEmpty(organizationName)) {
            return;
        }

        this.organizationName = new TextValue(organizationName);
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * Takes the decoded constant; use Gender.fromValue to turn a code such as "male" into it,
     * which gives null for unknown codes.
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public List<InstantMessenger> getInstantMessengers() {
        return instantMessengers;
    }

    /**
     * Appends as given, with no duplicate or null check; order of insertion is kept.
     */
    public void addInstantMessenger(InstantMessenger im) {
        instantMessengers.add(im);
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * Adds to the events list that getEvents returns, keeping insertion order.
     */
    public void addEvent(Event event) {
        this.events.add(event);
    }

    /**
     * Maps lower-case codes to constants. The lookup is case-sensitive, so "female" gives Female
     * but "Female" gives null.
     */
    public enum Gender {
        Female("female"), Male("male");

        String value;

        private Gender(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }

        public static Gender fromValue(String v) {
            // The null guard skips the loop. A null input would also fall through to null without
            // it, since equals(null) is false for every constant.
            if (v != null) {
                for (Gender g : Gender.values()) {
                    if (g.value.equals(v)) {
                        return g;
                    }
                }
            }
            return null;
        }

    }

    /**
     * fromValue("normal") returns Normal. Any other text, including null or a differently cased
     * word, returns null rather than a default.
     */
    public enum Priority {
        High("high"), Normal("normal"), Low("low");

        private String value;

        private Priority(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }

        public static Priority fromValue(String v) {
            if (v != null) {
                for (Priority p : Priority.values()) {
                    if (p.value.equals(v)) {
                        return p;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Constant names are not their codes. My_Contacts is found by "Contacts", so
     * fromValue("My_Contacts") returns null.
     */
    public enum SystemGroupType {
        My_Contacts("Contacts"), Friends("Friends"), Family("Family"), Coworkers("Coworkers");

        private String value;

        private SystemGroupType(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }

        public static SystemGroupType fromValue(String v) {
            if (v != null) {
                for (SystemGroupType g : SystemGroupType.values()) {
                    if (g.value.equals(v)) {
                        return g;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Visibility.Normal and Priority.Normal share the code "normal" but belong to separate enums,
     * and each fromValue searches only its own constants.
     */
    public enum Visibility {
        Confidential("confidential"), Normal("normal"), Personal("personal"), Private("private");

        String value;

        private Visibility(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }

        public static Visibility fromValue(String v) {
            if (v != null) {
                for (Visibility g : Visibility.values()) {
                    if (g.value.equals(v)) {
                        return g;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Plain holder of paging and ordering options. None of the setters check ranges, so zero or
     * negative counts are stored as given.
     */
    public static class QueryParams {
        private String sortOrder;
        private int maxResults;
        private int pageSize;
        private int startIndex;
        private String projection;

        public String getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public void setProjection(String projection) {
            this.projection = projection;
        }

    }

    /**
     * Keeps feed, self and edit URLs as plain strings without parsing or checking them.
     */
    public static class LinkSet {
        private String feedUrl;
        private String selfUrl;
        private String editUrl;

        public String getSelfUrl() {
            return selfUrl;
        }

        public void setSelfUrl(String selfUrl) {
            this.selfUrl = selfUrl;
        }

        public void setFeedUrl(String feedUrl) {
            this.feedUrl = feedUrl;
        }

        public String getEditUrl() {
            return editUrl;
        }

        public void setEditUrl(String editUrl) {
            this.editUrl = editUrl;
        }

    }

    /**
     * Keeps protocol and type as raw URI strings and decodes them on each call to getProtocol or
     * getType. An unknown string therefore stays intact for getProtocolUri to return.
     */
    public static class InstantMessenger {
        private String address;
        private String label;
        private boolean primary;
        private String protocolUri;
        private String type;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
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

        public void setProtocolUri(String protocolUri) {
            this.protocolUri = protocolUri;
        }

        public String getProtocolUri() {
            return protocolUri;
        }

        /**
         * Never returns null: a protocolUri that is null or matches no listed constant decodes to
         * ImProtocol.CUSTOM.
         */
        public ImProtocol getProtocol() {
            return ImProtocol.fromValue(protocolUri);
        }

        /**
         * Returns null when type is unset or equals none of the three ImType URIs.
         */
        public ImType getType() {
            return ImType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Each code is a schema URI ending in #other, #home or #work, and matching compares the
         * whole string, not just the part after #.
         */
        public enum ImType {
            OTHER("http://schemas.google.com/g/2005#other"), HOME("http://schemas.google.com/g/2005#home"),
            WORK("http://schemas.google.com/g/2005#work");

            String value;

            ImType(String v) {
                this.value = v;
            }

            public String getValue() {
                return value;
            }

            public static ImType fromValue(String v) {
                // Has no explicit null guard. For a null argument every equals call is false, so
                // the loop ends and null is returned.
                for (ImType imType : ImType.values()) {
                    if (imType.value.equals(v)) {
                        return imType;
                    }
                }
                return null;

            }
        }

        /**
         * CUSTOM acts as the catch-all, so a result other than CUSTOM means the URI equalled one
         * of the listed protocol codes.
         */
        public enum ImProtocol {
            AIM("http://schemas.google.com/g/2005#AIM"), GOOGLE_TALK("http://schemas.google.com/g/2005#GOOGLE_TALK"), ICQ(
                    "http://schemas.google.com/g/2005#ICQ"), JABBER("http://schemas.google.com/g/2005#JABBER"),
            MSN("http://schemas.google.com/g/2005#MSN"), NETMEETING("http://schemas.google.com/g/2005#NETMEETING"),
            QQ("http://schemas.google.com/g/2005#QQ"), SKYPE("http://schemas.google.com/g/2005#SKYPE"), YAHOO(
                    "http://schemas.google.com/g/2005#YAHOO"), CUSTOM("");

            String value;

            private ImProtocol(String v) {
                this.value = v;
            }

            public static ImProtocol fromValue(String v) {
                // Scans constants in declaration order and falls back to CUSTOM. A null argument
                // matches nothing, because equals(null) is false, and so it also yields CUSTOM.
                for (ImProtocol p : ImProtocol.values()) {
                    if (p.value.equals(v)) {
                        return p;
                    }
                }
                return CUSTOM;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Keeps a date string and a DateValue side by side. Neither setter fills the other, so a
     * reader must check whichever one the writer used.
     */
    public static class Event {
        private String type;
        private String date;
        private DateValue dateValue;

        public EventType getType() {
            // Decodes the raw type on each call. "anniversary" gives ANNIVERSARY and "other" gives
            // OTHER; every other value, null included, gives null.
            return EventType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public DateValue getDateValue() {
            return dateValue;
        }

        public void setDateValue(DateValue dateValue) {
            this.dateValue = dateValue;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public enum EventType {
            ANNIVERSARY("anniversary"), OTHER("other");

            private String value;

            private EventType(String value) {
                this.value = value;
            }

            public static EventType fromValue(String value) {
                for (EventType t : EventType.values()) {
                    if (t.value.equals(value)) {
                        return t;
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
     * Three independent strings. Setting value does not compute formatted, and setting formatted
     * does not parse it into value.
     */
    public static class DateValue {
        private String value;
        private String label;
        private String formatted;

        public String getFormatted() {
            return formatted;
        }

        public void setFormatted(String formatted) {
            this.formatted = formatted;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * handle has no getter. Location2.getImHandle reads the private field directly, which Java
     * permits between classes nested in the same top-level class.
     */
    public static class ImHandle {
        private String handle;

        public void setHandle(String handle) {
            this.handle = handle;
        }
    }

    /**
     * Stores the operation word as text and decodes it on demand. "insert" gives INSERT, while
     * "Insert" or null give null.
     */
    public static class BatchOperation {
        private String type;

        public OperationType getOperationType() {
            return OperationType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public enum OperationType {
            QUERY("query"), UPDATE("update"), INSERT("insert"), DELETE("delete");

            private String value;

            private OperationType(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public static OperationType fromValue(String operation) {
                if (operation != null) {
                    for (OperationType t : OperationType.values()) {
                        if (t.value.equals(operation)) {
                            return t;
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Holds one href string. getGroupType passes it whole to SystemGroupType.fromValue, so only an
     * href exactly equal to a code such as "Family" is recognised.
     */
    public static class SystemGroup {
        String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public SystemGroupType getGroupType() {
            return href == null ? null : SystemGroupType.fromValue(href);
        }
    }

    /**
     * Address-like record whose String-taking text setters follow the entry's skip-on-empty rule;
     * type stays a raw URI until getType decodes it.
     */
    public static class Location2 {
        private String label;
        private String type;
        private boolean primary;
        private TextValue street;
        private TextValue city;
        private TypedValue2 where;
        private TextValue region;
        private TextValue postcode;
        private ImHandle im;

        public String getImHandle() {
            // Returns null when no ImHandle is attached; otherwise returns its handle, which may
            // itself be null.
            return im != null ? im.handle : null;
        }

        public void setIm(ImHandle im) {
            this.im = im;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public LocationType getType() {
            // LocationType has only OTHER and WORK, so a type URI ending in #home decodes to null
            // here even though other enums in this class accept it.
            return LocationType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public String getStreet() {
            return street == null ? null : street.getValue();
        }

        public void setStreet(String street) {
            // Empty input is ignored, so a street set earlier is kept.
            if (TextUtils2.isEmpty(street)) {
                return;
            }
            this.street = new TextValue(street);
        }

        public String getCity() {
            return city == null ? null : city.getValue();
        }

        public void setCity(String city) {
            if (TextUtils2.isEmpty(city)) {
                return;
            }
            this.city = new TextValue(city);
        }

        public TypedValue2 getWhere() {
            return where;
        }

        /**
         * Stores the TypedValue2 as given, with no empty check, unlike the String-based setters of
         * this class.
         */
        public void setWhere(TypedValue2 where) {
            this.where = where;
        }

        public String getRegion() {
            return region == null ? null : region.getValue();
        }

        public void setRegion(String region) {
            if (TextUtils2.isEmpty(region)) {
                return;
            }
            this.region = new TextValue(region);
        }

        public String getPostcode() {
            return postcode == null ? null : postcode.getValue();
        }

        public void setPostcode(String postcode) {
            if (TextUtils2.isEmpty(postcode)) {
                return;
            }
            this.postcode = new TextValue(postcode);
        }

        /**
         * Codes are full schema URIs and the lookup compares the whole string, case included.
         */
        public enum LocationType {
            OTHER(
                    "http://schemas.google.com/g/2005#other"), WORK("http://schemas.google.com/g/2005#work");
            private String value;

            private LocationType(String value) {
                this.value = value;
            }

            public static LocationType fromValue(String value) {
                for (LocationType type : LocationType.values()) {
                    if (type.value.equals(value)) {
                        return type;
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
     * Phone list declared mid-class. Like the other list fields it is created empty when the entry
     * is constructed.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

    public static class PhoneNumber {
        private String label;
        private boolean primary;
        private String type;
        private String uri;
        @SerializedName("$t")
        private String phoneNumber;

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

        public PhoneType getType() {
            // Decodes the type URI on each call; the URI ending in #mobile gives MOBILE, and an
            // unset or unlisted type gives null.
            return PhoneType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public String toString() {
            // Prints only the number and the primary flag. For number "123" marked primary, the
            // output is the header line, then "  phoneNumber = 123" and "  isPrimary = true", each
            // ending in a newline.
            final StringBuilder sb = new StringBuilder();
            sb.append("PhoneNumber : ").append("\n");
            sb.append("  phoneNumber = ").append(phoneNumber).append("\n");
            sb.append("  isPrimary = ").append(primary).append("\n");
            return sb.toString();
        }

        /**
         * Each code is the schema URI with the constant name in lower case after #, for example
         * WORK_MOBILE with #work_mobile. fromValue needs the whole URI.
         */
        public enum PhoneType {
            ASSISTANT(
                    "http://schemas.google.com/g/2005#assistant"), CALLBACK(
                            "http://schemas.google.com/g/2005#callback"),
            CAR("http://schemas.google.com/g/2005#car"), COMPANY_MAIN(
                    "http://schemas.google.com/g/2005#company_main"),
            FAX("http://schemas.google.com/g/2005#fax"), HOME("http://schemas.google.com/g/2005#home"),
            HOME_FAX(
                    "http://schemas.google.com/g/2005#home_fax"), ISDN(
                            "http://schemas.google.com/g/2005#isdn"),
            MAIN("http://schemas.google.com/g/2005#main"), MOBILE(
                    "http://schemas.google.com/g/2005#mobile"),
            OTHER("http://schemas.google.com/g/2005#other"), OTHER_FAX(
                    "http://schemas.google.com/g/2005#other_fax"),
            PAGER("http://schemas.google.com/g/2005#pager"), RADIO(
                    "http://schemas.google.com/g/2005#radio"),
            TELEX("http://schemas.google.com/g/2005#telex"),
            TTY_TDD("http://schemas.google.com/g/2005#tty_tdd"), WORK(
                    "http://schemas.google.com/g/2005#work"), WORK_FAX(
                            "http://schemas.google.com/g/2005#work_fax"),
            WORK_MOBILE("http://schemas.google.com/g/2005#work_mobile"), WORK_PAGER(
                    "http://schemas.google.com/g/2005#work_pager");
            private String value;

            private PhoneType(String value) {
                this.value = value;
            }

            public static PhoneType fromValue(String value) {
                for (PhoneType type : PhoneType.values()) {
                    if (type.value.equals(value)) {
                        return type;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Appends without de-duplication; two numbers with the same text both stay.
     */
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    /**
     * Structured name parts. Full, given, family and additional are TypedValue2 (text plus a type
     * string), while prefix and suffix are TextValue and go through skip-on-empty setters.
     */
    public static class Name {
        private TypedValue2 fullName;
        private TypedValue2 givenName;
        private TypedValue2 familyName;
        private TypedValue2 additionalName;
        private TextValue namePrefix;
        private TextValue nameSuffix;

        public String getNameSuffix() {
            // Returns null when no suffix was set, without creating a wrapper.
            return nameSuffix == null ? null : nameSuffix.getValue();
        }

        public TypedValue2 getFullName() {
            return fullName;
        }

        /**
         * Stores the TypedValue2 reference as given, null included, with no empty check.
         */
        public void setFullName(TypedValue2 fullName) {
            this.fullName = fullName;
        }

        public TypedValue2 getGivenName() {
            return givenName;
        }

        public void setGivenName(TypedValue2 givenName) {
            this.givenName = givenName;
        }

        public TypedValue2 getFamilyName() {
            return familyName;
        }

        public void setFamilyName(TypedValue2 familyName) {
            this.familyName = familyName;
        }

        public void setNameSuffix(String nameSuffix) {
            // Empty input leaves the earlier suffix in place. This suffix is separate from the
            // entry-level nameSuffix.
            if (TextUtils2.isEmpty(nameSuffix)) {
                return;
            }

            this.nameSuffix = new TextValue(nameSuffix);
        }

        public String getNamePrefix() {
            return namePrefix == null ? null : namePrefix.getValue();
        }

        public void setNamePrefix(String namePrefix) {
            if (TextUtils2.isEmpty(namePrefix)) {
                return;
            }

            this.namePrefix = new TextValue(namePrefix);
        }

        public TypedValue2 getAdditionalName() {
            return additionalName;
        }

        public void setAdditionalName(TypedValue2 additionalName) {
            this.additionalName = additionalName;
        }

        @Override
        public String toString() {
            // Emits a header line, then one indented line for each part that is not null. A Name
            // with only givenName "A" gives "Name : " and "  givenName = A". A part whose wrapper
            // exists but holds null text prints as "null".
            final StringBuilder sb = new StringBuilder();
            sb.append("Name : ").append("\n");
            if (fullName != null) {
                sb.append("  fullName = ").append(fullName.getValue()).append("\n");
            }
            if (givenName != null) {
                sb.append("  givenName = ").append(givenName.getValue()).append("\n");
            }
            if (familyName != null) {
                sb.append("  familyName = ").append(familyName.getValue()).append("\n");
            }
            if (additionalName != null) {
                sb.append("  additionalName = ").append(additionalName.getValue()).append("\n");
            }
            if (namePrefix != null) {
                sb.append("  namePrefix = ").append(namePrefix.getValue()).append("\n");
            }
            if (nameSuffix != null) {
                sb.append("  nameSuffix = ").append(nameSuffix.getValue()).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Pairs a type string with text that Gson reads and writes under the name $t. With no setters,
     * the fields change only through the constructors; the no-argument constructor leaves both
     * null.
     */
    public static class TypedValue2 {
        private String type;
        @SerializedName("$t")
        private String value;

        public TypedValue2() {
        }

        /**
         * Takes value first and type second, the reverse of the field order. new TypedValue2("x",
         * "t") gives getValue() "x" and getType() "t".
         */
        public TypedValue2(String value, String type) {
            this.value = value;
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Single-string wrapper whose field has the JSON name $t, so a text field appears as an object
     * holding that key rather than as a bare string.
     */
    public static class TextValue {
        @SerializedName("$t")
        private String value;

        /**
         * Creates a wrapper holding null text, which setDeleted uses as its deletion marker.
         */
        public TextValue() {
            this(null);
        }

        public TextValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public int getIntValue() {
            // Parses with Integer.parseInt. "42" gives 42, while null, non-numeric text such as
            // "4.2", or a number outside int range throws NumberFormatException.
            return Integer.parseInt(value);
        }

        @Override
        public String toString() {
            // Returns the wrapped text itself, so printing a TextValue shows its content rather
            // than a class name and hash.
            return value;
        }
    }

    /**
     * Has both address and value strings with separate accessors. Neither is derived from the
     * other, and toString reports only address and primary.
     */
    public static class Email2 {
        private String address;
        private boolean primary;
        private String type;
        private String value;
        private String label;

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

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public EmailType getType() {
            // Decodes the type URI on each call; a value equal to none of the three EmailType
            // codes gives null.
            return EmailType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("email :").append("\n");
            sb.append("  emailAddress = ").append(address).append("\n");
            sb.append("  isPrimary = ").append(primary).append("\n");
            return sb.toString();
        }

        /**
         * Same three schema URIs as ImType, but a separate enum, so constants from the two types
         * are not interchangeable.
         */
        public enum EmailType {
            OTHER(
                    "http://schemas.google.com/g/2005#other"), HOME(
                            "http://schemas.google.com/g/2005#home"),
            WORK("http://schemas.google.com/g/2005#work");

            String value;

            private EmailType(String v) {
                this.value = v;
            }

            public static EmailType fromValue(String v) {
                for (EmailType et : EmailType.values()) {
                    if (et.value.equals(v)) {
                        return et;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public void addEmail(Email2 email) {
        // emails is declared just below this method. The initializer has run before any call, so
        // the list is ready here.
        emails.add(email);
    }

    private List<Email2> emails = new ArrayList<Email2>();
    /**
     * Feed.Link batch links, kept apart from the ContactEntry2.Link list; getEditEntry searches
     * only this list.
     */
    private List<Feed.Link> batchEntries = new ArrayList<Feed.Link>();
    private Batch batch;
    /**
     * Feed.Category results appended by addBatchResult, kept apart from the ContactEntry2.Category
     * list.
     */
    private List<Feed.Category> batchResults = new ArrayList<>();

    public static class Batch {
        private String batchId;

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }
    }

    public void addBatchEntry(Feed.Link batchEntry) {
        // Entries added here are what getEditEntry later scans, in insertion order.
        batchEntries.add(batchEntry);
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void addBatchResult(Feed.Category batchResult) {
        // Appends as given; no lookup in this class reads these results back.
        batchResults.add(batchResult);
    }

    /**
     * Returns the Email2 list built by addEmail. The Property list is
     * returned by getProperties.
     */
    public List<Email2> getEmails() {
        return emails;
    }

    public boolean isDeleted() {
        // Depends only on whether the marker wrapper exists, not on its text.
        return deleted != null;
    }

    public void setDeleted(boolean deleted) {
        // true installs a fresh TextValue holding null and false drops the field. Calling true
        // twice just replaces one marker with another.
        if (deleted) {
            this.deleted = new TextValue();
        } else {
            this.deleted = null;
        }
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Group memberships in insertion order; duplicates of the same groupId are not merged.
     */
    private List<GroupMembership> groups = new ArrayList<GroupMembership>();

    /**
     * deleted here marks one membership and starts false. It is independent of the entry-level
     * deleted marker.
     */
    public static class GroupMembership {
        private String groupId;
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
            // Prints deleted before groupId, each on its own indented line.
            final StringBuilder sb = new StringBuilder();
            sb.append("GroupMemberShip :").append("\n");
            sb.append("  deleted = ").append(deleted).append("\n");
            sb.append("  groupId = ").append(groupId).append("\n");
            return sb.toString();
        }
    }

    public List<GroupMembership> getGroups() {
        return groups;
    }

    public void addGroup(GroupMembership group) {
        groups.add(group);
    }

    /**
     * Nicknames stored as TextValue wrappers, so each serializes as an object with the key $t.
     */
    private List<TextValue> nicknames = new ArrayList<TextValue>();

    public List<TextValue> getNicknames() {
        return nicknames;
    }

    public void addNickname(String nickname) {
        // Empty nicknames are dropped. Duplicates are not: adding "Al" twice stores two entries.
        if (TextUtils2.isEmpty(nickname)) {
            return;
        }
        nicknames.add(new TextValue(nickname));
    }

    private List<Tag> tags = new ArrayList<Tag>();

    /**
     * The tag text has the JSON name $t, while type stays a short raw word decoded by getType.
     */
    public static class Tag {
        private String type;
        @SerializedName("$t")
        private String value;

        public TagType getType() {
            return TagType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Short lower-case codes; fromValue is case-sensitive, so "Work" gives null while "work"
         * gives WORK.
         */
        public enum TagType {
            HOME("home"), KEYWORDS("keywords"), OTHER("other"), USER("user"), WORK("work");

            String value;

            private TagType(String value) {
                this.value = value;
            }

            public static TagType fromValue(String v) {
                for (TagType ta : TagType.values()) {
                    if (ta.value.equals(v)) {
                        return ta;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void addTag(Tag tag) {
        this.tags.add(tag);
    }

    /**
     * Name and value pairs in insertion order. The same name may appear more than once, and
     * nothing here merges or looks them up by name.
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();

    public static class Attribute {
        private String name;
        private String value;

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
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    private List<Relation> relations = new ArrayList<Relation>();

    /**
     * person and value are separate strings, and only value has the JSON name $t.
     */
    public static class Relation {
        private String type;
        private String person;
        @SerializedName("$t")
        private String value;

        public RelationType getType() {
            return RelationType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getPerson() {
            return person;
        }

        public void setPerson(String person) {
            this.person = person;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Some codes contain hyphens. "domestic-partner" gives DOMESTIC_PARTNER and "referred-by"
         * gives REFERRED_BY, while the underscore forms give null.
         */
        public enum RelationType {
            ASSISTANT("assistant"), BROTHER("brother"), CHILD("child"), DOMESTIC_PARTNER(
                    "domestic-partner"), FATHER(
                            "father"), FRIEND("friend"), MANAGER("manager"), MOTHER("mother"), PARENT("parent"), PARTNER(
                                    "partner"), REFERRED_BY(
                                            "referred-by"), RELATIVE(
                                                    "relative"), SISTER("sister"), SPOUSE("spouse");
            private final String value;

            private RelationType(String v) {
                this.value = v;
            }

            public static RelationType fromValue(String v) {
                for (RelationType type : RelationType.values()) {
                    if (type.value.equals(v)) {
                        return type;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void addRelation(Relation relation) {
        relations.add(relation);
    }

    /**
     * Same shape as attributes but a separate list; adding to one does not affect the other.
     */
    private List<Property> properties = new ArrayList<Property>();

    public static class Property {
        private String name;
        private String value;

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
    }

    /**
     * Returns the Property list filled by addProperty.
     */
    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        // Appends as given, with no check for an existing property of the same name.
        this.properties.add(property);
    }

    private List<Website> websites = new ArrayList<Website>();

    /**
     * href stays a plain string; type is a raw word decoded by getType.
     */
    public static class Website {
        private String href;
        private String label;
        private boolean primary;
        private String type;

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

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setType(String type) {
            this.type = type;
        }

        public WebsiteType getType() {
            return WebsiteType.fromValue(type);
        }

        /**
         * "home" and "home-page" are distinct codes, giving HOME and HOME_PAGE; exact matching
         * keeps them apart.
         */
        public enum WebsiteType {
            BLOG("blog"), FTP("ftp"), HOME("home"), HOME_PAGE("home-page"), OTHER("other"), PROFILE("profile"), WORK(
                    "work");
            private final String value;

            private WebsiteType(String v) {
                this.value = v;
            }

            public static WebsiteType fromValue(String value) {
                for (WebsiteType type : WebsiteType.values()) {
                    if (type.value.equals(value)) {
                        return type;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<Website> getWebsites() {
        return websites;
    }

    public void addWebsite(Website website) {
        websites.add(website);
    }

    private List<PostalAddress> postalAddresses = new ArrayList<PostalAddress>();

    /**
     * Holds the whole address as one string under $t, with no split into street, city and
     * postcode. That split exists only in Location2.
     */
    public static class PostalAddress {
        private String label;
        private String type;
        private boolean primary;
        @SerializedName("$t")
        private String value;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public AddressType getType() {
            return AddressType.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Full schema URIs matched exactly; an unset or unlisted type gives null from getType.
         */
        public enum AddressType {
            OTHER(
                    "http://schemas.google.com/g/2005#other"), WORK(
                            "http://schemas.google.com/g/2005#work"),
            HOME("http://schemas.google.com/g/2005#home");

            private String value;

            private AddressType(String v) {
                this.value = v;
            }

            public static AddressType fromValue(String v) {
                for (AddressType t : AddressType.values()) {
                    if (t.value.equals(v)) {
                        return t;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<PostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public void addPostalAddress(PostalAddress pa) {
        postalAddresses.add(pa);
    }

    /**
     * Organization records in insertion order, separate from the entry-level organizationName.
     */
    private List<com.eldaren.email.contact.gdata.ContactEntry2.Organization> organizations = new ArrayList<>();

    /**
     * name is a plain String stored as given, while orgName is a TextValue whose setter skips
     * empty input; the two are independent. The raw type URI sits in typeValue.
     */
    public static class Organization {
        private String name;
        private String label;
        private String typeValue;
        private boolean primary;
        private TextValue department;
        private TextValue symbol;
        private TextValue description;
        private TextValue location;
        private TextValue jobDescription;
        private TextValue domain;
        private TextValue fullTimeEquivalent;
        private TextValue costCenter;
        private TextValue title;
        private TextValue where;
        private TextValue orgName;
        private TextValue subDepartment;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public OrganizationType getType() {
            // Decodes typeValue on each call; the URI ending in #work gives WORK, and an unlisted
            // value gives null.
            return OrganizationType.fromValue(typeValue);
        }

        public void setTypeValue(String typeValue) {
            this.typeValue = typeValue;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public void setDepartment(String department) {
            // Empty input leaves the current department as it was.
            if (TextUtils2.isEmpty(department)) {
                return;
            }

            this.department = new TextValue(department);
        }

        public void setSymbol(String symbol) {
            if (TextUtils2.isEmpty(symbol)) {
                return;
            }

            this.symbol = new TextValue(symbol);
        }

        public String getDescription() {
            return description == null ? null : description.getValue();
        }

        public void setDescription(String description) {
            if (TextUtils2.isEmpty(description)) {
                return;
            }

            this.description = new TextValue(description);
        }

        public String getLocation() {
            return location == null ? null : location.getValue();
        }

        public void setLocation(String location) {
            if (TextUtils2.isEmpty(location)) {
                return;
            }

            this.location = new TextValue(location);
        }

        public String getJobDescription() {
            return jobDescription == null ? null : jobDescription.getValue();
        }

        public void setJobDescription(String jobDescription) {
            // Here, unlike ContactEntry2.setJobDescription, empty input is ignored and the
            // previous value is kept.
            if (TextUtils2.isEmpty(jobDescription)) {
                return;
            }

            this.jobDescription = new TextValue(jobDescription);
        }

        public void setDomain(String domain) {
            if (TextUtils2.isEmpty(domain)) {
                return;
            }

            this.domain = new TextValue(domain);
        }

        public String getFullTimeEquivalent() {
            return fullTimeEquivalent == null ? null : fullTimeEquivalent.getValue();
        }

        public void setFullTimeEquivalent(String fullTimeEquivalent) {
            // Kept as text; nothing in this class converts it to a number.
            if (TextUtils2.isEmpty(fullTimeEquivalent)) {
                return;
            }

            this.fullTimeEquivalent = new TextValue(fullTimeEquivalent);
        }

        public String getCostCenter() {
            return costCenter == null ? null : costCenter.getValue();
        }

        public void setCostCenter(String costCenter) {
            if (TextUtils2.isEmpty(costCenter)) {
                return;
            }
            this.costCenter = new TextValue(costCenter);
        }

        public String getTitle() {
            return title == null ? null : title.getValue();
        }

        public void setTitle(String title) {
            if (TextUtils2.isEmpty(title)) {
                return;
            }
            this.title = new TextValue(title);
        }

        public String getWhere() {
            return where == null ? null : where.getValue();
        }

        public void setWhere(String where) {
            if (TextUtils2.isEmpty(where)) {
                return;
            }
            this.where = new TextValue(where);
        }

        public String getOrgName() {
            return orgName == null ? null : orgName.getValue();
        }

        public void setOrgName(String orgName) {
            if (TextUtils2.isEmpty(orgName)) {
                return;
            }
            this.orgName = new TextValue(orgName);
        }

        public String getSubDepartment() {
            return subDepartment == null ? null : subDepartment.getValue();
        }

        public void setSubDepartment(String subDepartment) {
            if (TextUtils2.isEmpty(subDepartment)) {
                return;
            }
            this.subDepartment = new TextValue(subDepartment);
        }

        /**
         * Codes are full schema URIs, and the lookup compares the whole string.
         */
        public enum OrganizationType {
            OTHER("http://schemas.google.com/g/2005#other"),
            WORK("http://schemas.google.com/g/2005#work"),
            HOME("http://schemas.google.com/g/2005#home");

            private String value;

            OrganizationType(String v) {
                this.value = v;
            }

            public static OrganizationType fromValue(String v) {
                for (OrganizationType t : OrganizationType.values()) {
                    if (t.value.equals(v)) {
                        return t;
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public void addOrganization(Organization organization) {
        // Appends without checking for duplicates or null.
        organizations.add(organization);
    }

    public Feed.Link getEditEntry() {
        // Walks batchEntries in insertion order and returns the first link whose getRel() is the
        // same object as Feed.Link.LinkRel.EDIT. With no batch entries, or none marked that way,
        // it returns null; the ContactEntry2.Link list is not searched.
        for (Feed.Link link : batchEntries) {
            if (Feed.Link.LinkRel.EDIT == link.getRel()) {
                return link;
            }
        }
        return null;
    }

    /**
     * Backing wrappers for getContent and getTitle. They stay null until their setter receives
     * non-empty text.
     */
    private TextValue content;
    private TextValue title;
    private List<Category> categories = new ArrayList<Category>();

    /**
     * Scheme, term and label are independent strings stored without checks.
     */
    public static class Category {
        private String scheme;
        private String label;
        private String term;

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getTerm() {
            return term;
        }

        public void setTerm(String term) {
            this.term = term;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    private List<Link> links = new ArrayList<Link>();

    /**
     * rel is a raw string here, unlike Feed.Link, whose getRel result is compared against a
     * LinkRel constant.
     */
    public static class Link {
        private String rel;
        private String href;
        private String type;

        public String getRel() {
            return rel;
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Location2 records in insertion order, created empty with the entry.
     */
    private List<com.eldaren.email.contact.gdata.ContactEntry2.Location2> locations = new ArrayList<Location2>();

    public List<com.eldaren.email.contact.gdata.ContactEntry2.Location2> getLocations() {
        return locations;
    }

    public void addLocation(com.eldaren.email.contact.gdata.ContactEntry2.Location2 location) {
        // Appends as given; several locations of the same type may coexist.
        this.locations.add(location);
    }
}
