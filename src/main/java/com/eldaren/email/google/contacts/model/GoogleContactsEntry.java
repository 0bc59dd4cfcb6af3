/*
 * Models one contact as a set of annotated fields. Repeated parts such as emails, phones, group
 * memberships and addresses live in lists that start empty. Single text values are wrapped in
 * SimpleTag objects, and three batch fields carry the per-entry operation, status or interruption.
 * Text setters wrap a non-empty string in a new SimpleTag, and the matching getters unwrap it,
 * returning null when nothing was set. List getters return the live lists, and the add methods
 * append without checks, so duplicates and null elements are kept. Deletion and the edit link are
 * worked out from the stored tag and links.
 */
package com.eldaren.email.google.contacts.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人
 */
public class GoogleContactsEntry {
    /**
     * Each list is created along with the object and never replaced, so list getters never return
     * null and callers can iterate without a check.
     */
    @SerializedTag
    private List<GoogleContactsEntry$Email> emails = new ArrayList<GoogleContactsEntry$Email>();
    @SerializedTag
    private List<GoogleContactsEntry$PhoneNumber> phoneNumbers = new ArrayList<GoogleContactsEntry$PhoneNumber>();
    /**
     * This class has no getter for links; getEditLink is the only method here that reads them,
     * searching this list.
     */
    @SerializedTag
    private List<GoogleContactsFeed$Link> links = new ArrayList<GoogleContactsFeed$Link>();
    /**
     * The structured name object is held separately from the givenName, familyName and related
     * SimpleTag fields. They are set independently, and nothing here keeps them in step.
     */
    @SerializedTag
    private GoogleContactsEntry$Name name;

    /**
     * Categories can only be appended, through addCategory, and this class never reads them back.
     */
    @SerializedTag
    private List<GoogleContactsFeed$Category> categories = new ArrayList<GoogleContactsFeed$Category>();

    /**
     * Nothing here removes memberships whose deleted flag is set, so they stay in this list.
     */
    @SerializedTag
    private List<GoogleContactsEntry$GroupMembershipInfo> groupMemberships = new ArrayList<GoogleContactsEntry$GroupMembershipInfo>();
    @SerializedTag
    private List<GoogleContactsEntry$SimpleTag> tags = new ArrayList<GoogleContactsEntry$SimpleTag>();
    @SerializedTag
    private List<GoogleContactsEntry$Jot> jots = new ArrayList<GoogleContactsEntry$Jot>();
    @SerializedTag
    private List<GoogleContactsEntry$Language> languages = new ArrayList<GoogleContactsEntry$Language>();

    @SerializedTag
    private List<GoogleContactsEntry$Relation> relations = new ArrayList<GoogleContactsEntry$Relation>();

    @SerializedTag
    private List<GoogleContactsEntry$UserDefinedField> userDefinedFields = new ArrayList<GoogleContactsEntry$UserDefinedField>();
    @SerializedTag
    private List<GoogleContactsEntry$Website> websites = new ArrayList<GoogleContactsEntry$Website>();
    
    @SerializedTag
    private List<GoogleContactsEntry$PostalAddress> postalAddresses = new ArrayList<GoogleContactsEntry$PostalAddress>();
    @SerializedTag
    private List<GoogleContactsEntry$StructuredPostalAddress> structuredPostalAddresses = new ArrayList<GoogleContactsEntry$StructuredPostalAddress>();
    @SerializedTag
    private List<GoogleContactsEntry$Organization> organizations = new ArrayList<GoogleContactsEntry$Organization>();
    @SerializedTag
    private List<GoogleContactsEntry$Event> events = new ArrayList<GoogleContactsEntry$Event>();
    @SerializedTag
    private List<GoogleContactsEntry$Im> ims = new ArrayList<GoogleContactsEntry$Im>();
    @SerializedTag
    private List<GoogleContactsEntry$ExternalId> externalIds = new ArrayList<GoogleContactsEntry$ExternalId>();

    @SerializedTag
    private List<GoogleContactsEntry$ExtendedProperty> extendedProperties = new ArrayList<GoogleContactsEntry$ExtendedProperty>();

    @SerializedTag
    private GoogleContactsEntry$SimpleTag nickname;

    @SerializedTag
    private GoogleContactsEntry$SystemGroup systemGroup;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag shortName;

    /**
     * The three batch fields are whole objects stored as given, so passing null clears them.
     */
    @SerializedTag
    private GoogleContactsEntry$BatchOperation batchOperation;
    @SerializedTag
    private GoogleContactsEntry$BatchStatus batchStatus;
    @SerializedTag
    private GoogleContactsEntry$BatchInterrupted batchInterrupted;
    /**
     * Deletion is marked by presence alone: a non-null tag means deleted, and isDeleted never
     * looks at the tag's value.
     */
    @SerializedTag
    private GoogleContactsEntry$SimpleTag deleted;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag givenName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag familyName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag middleName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag suffix;
    @SerializedTag
    private GoogleContactsEntry$Birthday birthday;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag jobTitle;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationSymbol;

    /**
     * Priority and sensitivity are whole objects set as given, so null clears them, unlike the
     * string-based setters.
     */
    @SerializedTag
    private GoogleContactsEntry$Priority priority;
    @SerializedTag
    private GoogleContactsEntry$Sensitivity sensitivity;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag fileAs;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag content;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag sipAddress;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag phoneticFirstName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag phoneticLastName;
    @SerializedTag
    private GoogleContactsEntry$SimpleTag yomiName;

    /**
     * Gender is stored as the enum constant itself, unlike the email and event relations, which
     * keep the raw string.
     */
    @SerializedTag
    private GoogleContactsEntry$Gender gender;
    /**
     * The etag is a plain attribute string that its accessors pass through unchanged.
     */
    @SerializedAttribute
    private String etag;
    /**
     * Photo and version have no serialization annotation, unlike every other field in this class.
     */
    private byte[] photo = null;
    private long version;

    /**
     * Returns the live list, so changes made through it show up in this entry.
     */
    public List<GoogleContactsEntry$ExternalId> getExternalIds() {
        return externalIds;
    }

    public void addExternalId(GoogleContactsEntry$ExternalId externalId) {
        externalIds.add(externalId);
    }

    public List<GoogleContactsEntry$ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    public void addExtendedProperty(GoogleContactsEntry$ExtendedProperty extendedProperty) {
        extendedProperties.add(extendedProperty);
    }

    public long getVersion() {
        return this.version;
    }

    /**
     * Version stays 0 until it is set, and nothing else in this class changes it.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Unwraps the tag, so null means no non-empty nickname was ever set.
     */
    public String getNickname() {
        return null == nickname ? null : nickname.getValue();
    }

    /**
     * TextUtils.isEmpty treats null and zero-length strings alike, so such input is ignored and
     * any earlier nickname stays; this setter cannot clear the value. The same rule holds for the
     * other text setters in this class except setContent.
     */
    public void setNickname(String nickname) {
        if (!TextUtils.isEmpty(nickname)) {
            this.nickname = new GoogleContactsEntry$SimpleTag(nickname);
        }
    }

    public String getShortName() {
        return null == shortName ? null : this.shortName.getValue();
    }

    public void setShortName(String shortName) {
        if (!TextUtils.isEmpty(shortName)) {
            this.shortName = new GoogleContactsEntry$SimpleTag(shortName);
        }
    }

    public GoogleContactsEntry$BatchOperation getBatchOperation() {
        return batchOperation;
    }

    public void setBatchOperation(GoogleContactsEntry$BatchOperation batchOperation) {
        this.batchOperation = batchOperation;
    }

    public GoogleContactsEntry$BatchStatus getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(GoogleContactsEntry$BatchStatus batchStatus) {
        this.batchStatus = batchStatus;
    }

    public GoogleContactsEntry$BatchInterrupted getBatchInterrupted() {
        return this.batchInterrupted;
    }

    public void setBatchInterrupted(GoogleContactsEntry$BatchInterrupted batchInterrupted) {
        this.batchInterrupted = batchInterrupted;
    }

    public GoogleContactsEntry$SystemGroup getSystemGroup() {
        return systemGroup;
    }

    public void setSystemGroup(GoogleContactsEntry$SystemGroup systemGroup) {
        this.systemGroup = systemGroup;
    }

    /**
     * True only when a system group object exists and its getId() is non-null. A group object
     * without an id counts as no system group.
     */
    public boolean hasSystemGroup() {
        return this.systemGroup != null && this.systemGroup.getId() != null;
    }

    public String getGivenName() {
        return null == givenName ? null : givenName.getValue();
    }

    /**
     * For example, setGivenName("Ann") followed by setGivenName("") leaves getGivenName returning
     * "Ann", because the second call is skipped.
     */
    public void setGivenName(String givenName) {
        if (!TextUtils.isEmpty(givenName)) {
            this.givenName = new GoogleContactsEntry$SimpleTag(givenName);
        }
    }

    public String getFamilyName() {
        return null == familyName ? null : familyName.getValue();
    }

    public void setFamilyName(String familyName) {
        if (!TextUtils.isEmpty(familyName)) {
            this.familyName = new GoogleContactsEntry$SimpleTag(familyName);
        }
    }

    public void setMiddleName(String middleName) {
        if (!TextUtils.isEmpty(middleName)) {
            this.middleName = new GoogleContactsEntry$SimpleTag(middleName);
        }
    }

    public String getSuffix() {
        return null == suffix ? null : suffix.getValue();
    }

    public void setSuffix(String suffix) {
        if (!TextUtils.isEmpty(suffix)) {
            this.suffix = new GoogleContactsEntry$SimpleTag(suffix);
        }
    }

    /**
     * Birthday is stored as an object, so setting null clears it, unlike the text setters that
     * skip empty input.
     */
    public GoogleContactsEntry$Birthday getBirthday() {
        return this.birthday;
    }

    public void setBirthday(GoogleContactsEntry$Birthday birthday) {
        this.birthday = birthday;
    }

    public String getJobTitle() {
        return null == jobTitle ? null : jobTitle.getValue();
    }

    public void setJobTitle(String jobTitle) {
        if (!TextUtils.isEmpty(jobTitle)) {
            this.jobTitle = new GoogleContactsEntry$SimpleTag(jobTitle);
        }
    }

    public String getOrganizationName() {
        return null == organizationName ? null : organizationName.getValue();
    }

    public void setOrganizationName(String organizationName) {
        if (!TextUtils.isEmpty(organizationName)) {
            this.organizationName = new GoogleContactsEntry$SimpleTag(organizationName);
        }
    }

    public String getOrganizationSymbol() {
        return null == organizationSymbol ? null : organizationSymbol.getValue();
    }

    public void setOrganizationSymbol(String organizationSymbol) {
        if (!TextUtils.isEmpty(organizationSymbol)) {
            this.organizationSymbol = new GoogleContactsEntry$SimpleTag(organizationSymbol);
        }
    }

    public String getContent() {
        return null == content ? null : content.getValue();
    }

    /**
     * Unlike the other text setters, this one always builds a new tag, even for null or empty
     * input, so the content tag is never left null after a call.
     */
    public void setContent(String content) {
        this.content = new GoogleContactsEntry$SimpleTag(content);
    }

    public String getSipAddress() {
        return null == sipAddress ? null : sipAddress.getValue();
    }

    public void setSipAddress(String sipAddress) {
        if (!TextUtils.isEmpty(sipAddress)) {
            this.sipAddress = new GoogleContactsEntry$SimpleTag(sipAddress);
        }
    }

    public String getPhoneticFirstName() {
        return null == this.phoneticFirstName ? null : this.phoneticFirstName.getValue();
    }

    public void setPhoneticFirstName(String phoneticFirstName) {
        if (!TextUtils.isEmpty(phoneticFirstName)) {
            this.phoneticFirstName = new GoogleContactsEntry$SimpleTag(phoneticFirstName);
        }
    }

    public String getPhoneticLastName() {
        return null == this.phoneticLastName ? null : this.phoneticLastName.getValue();
    }

    public void setPhoneticLastName(String phoneticLastName) {
        if (!TextUtils.isEmpty(phoneticLastName)) {
            this.phoneticLastName = new GoogleContactsEntry$SimpleTag(phoneticLastName);
        }
    }

    public GoogleContactsEntry$Priority getPriority() {
        return priority;
    }

    public void setPriority(GoogleContactsEntry$Priority priority) {
        this.priority = priority;
    }

    public GoogleContactsEntry$Sensitivity getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(GoogleContactsEntry$Sensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getFileAs() {
        return null == fileAs ? null : fileAs.getValue();
    }

    public void setFileAs(String fileAs) {
        if (!TextUtils.isEmpty(fileAs)) {
            this.fileAs = new GoogleContactsEntry$SimpleTag(fileAs);
        }
    }

    public String getYomiName() {
        return null == yomiName ? null : yomiName.getValue();
    }

    public void setYomiName(String yomiName) {
        if (!TextUtils.isEmpty(yomiName)) {
            this.yomiName = new GoogleContactsEntry$SimpleTag(yomiName);
        }
    }

    public GoogleContactsEntry$Gender getGender() {
        return gender;
    }

    public void setGender(GoogleContactsEntry$Gender gender) {
        this.gender = gender;
    }

    public List<GoogleContactsEntry$Im> getIms() {
        return ims;
    }

    /**
     * Appends the IM as given, with no check for duplicates or null.
     */
    public void addIm(GoogleContactsEntry$Im im) {
        this.ims.add(im);
    }

    public List<GoogleContactsEntry$Event> getEvents() {
        return events;
    }

    public void addEvent(GoogleContactsEntry$Event event) {
        this.events.add(event);
    }

    /**
     * Links added here are what getEditLink searches, in the order they were added.
     */
    public void addLink(GoogleContactsFeed$Link link) {
        this.links.add(link);
    }

    public GoogleContactsEntry$Name getName() {
        return name;
    }

    public void setName(GoogleContactsEntry$Name name) {
        this.name = name;
    }

    public void addCategory(GoogleContactsFeed$Category ctg) {
        this.categories.add(ctg);
    }

    public List<GoogleContactsEntry$Email> getEmails() {
        return emails;
    }

    public void addEmail(GoogleContactsEntry$Email email) {
        this.emails.add(email);
    }

    public List<GoogleContactsEntry$PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void addPhoneNumber(GoogleContactsEntry$PhoneNumber phone) {
        this.phoneNumbers.add(phone);
    }

    /**
     * Worked out from whether the tag is present, so a newly built entry reads as not deleted.
     */
    public boolean isDeleted() {
        return this.deleted != null;
    }

    /**
     * True installs a new tag built with no value, and false removes the tag. Calling it with true
     * twice simply replaces one such tag with another.
     */
    public void setDeleted(boolean deleted) {
        if (deleted) {
            this.deleted = new GoogleContactsEntry$SimpleTag();
        } else {
            this.deleted = null;
        }
    }

    public String getEtag() {
        return etag;
    }

    /**
     * Stored without any check, so null clears the etag.
     */
    public void setEtag(String eTag) {
        this.etag = eTag;
    }

    /**
     * The returned list still includes memberships whose deleted flag is set.
     */
    public List<GoogleContactsEntry$GroupMembershipInfo> getGroupMemberships() {
        return groupMemberships;
    }

    public void addGroupMembership(GoogleContactsEntry$GroupMembershipInfo groupMemberShip) {
        this.groupMemberships.add(groupMemberShip);
    }

    public List<GoogleContactsEntry$SimpleTag> getTags() {
        return tags;
    }

    /**
     * Tags get the same empty check as the text setters. For example, addTag("a"), addTag("") and
     * addTag(null) leave one tag, so the list size counts only non-empty tags.
     */
    public void addTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            this.tags.add(new GoogleContactsEntry$SimpleTag(tag));
        }
    }

    public List<GoogleContactsEntry$Jot> getJots() {
        return jots;
    }

    public void addJot(GoogleContactsEntry$Jot jot) {
        this.jots.add(jot);
    }

    public List<GoogleContactsEntry$Language> getLanguages() {
        return languages;
    }

    public void addLanguage(GoogleContactsEntry$Language language) {
        this.languages.add(language);
    }

    public List<GoogleContactsEntry$Relation> getRelations() {
        return relations;
    }

    public void addRelation(GoogleContactsEntry$Relation relation) {
        this.relations.add(relation);
    }

    public List<GoogleContactsEntry$UserDefinedField> getUserDefinedFields() {
        return userDefinedFields;
    }

    public void addUserDefinedField(GoogleContactsEntry$UserDefinedField field) {
        this.userDefinedFields.add(field);
    }

    public List<GoogleContactsEntry$Website> getWebsites() {
        return websites;
    }

    public void addWebsite(GoogleContactsEntry$Website website) {
        this.websites.add(website);
    }

    public List<GoogleContactsEntry$PostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public void addPostalAddress(GoogleContactsEntry$PostalAddress postalAddress) {
        this.postalAddresses.add(postalAddress);
    }

    public List<GoogleContactsEntry$StructuredPostalAddress> getStructuredPostalAddresses() {
        return structuredPostalAddresses;
    }

    public void addStructuredPostalAddress(GoogleContactsEntry$StructuredPostalAddress address) {
        this.structuredPostalAddresses.add(address);
    }

    public List<GoogleContactsEntry$Organization> getOrganizations() {
        return organizations;
    }

    public void addOrganization(GoogleContactsEntry$Organization organization) {
        this.organizations.add(organization);
    }

    /**
     * Scans the links in the order they were added and returns the first one whose rel is the EDIT
     * constant, compared with ==, or null when none matches. If there are two edit links, the one
     * added first wins.
     */
    public GoogleContactsFeed$Link getEditLink() {
        for (GoogleContactsFeed$Link link : this.links) {
            if (GoogleContactsFeed$Link$REL.EDIT == link.getRel()) {
                return link;
            }
        }
        return null;
    }
}
