package com.eldaren.email.api.model.contact;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class GoogleContactsEntry {

    @SerializedTag
    private GoogleContactsEntry$BatchOperation batchOperation;

    @SerializedTag
    private GoogleContactsEntry$BatchInterrupted batchInterrupted;

    /**
     * Every list field starts as an empty ArrayList and has no setter, so the shown code never
     * makes a list getter return null. An entry with no values yields an empty list.
     */
    @SerializedTag
    private List<GoogleContactsEntry$Email> emails = new ArrayList<GoogleContactsEntry$Email>();

    @SerializedTag
    private List<GoogleContactsEntry$PhoneNumber> phoneNumbers = new ArrayList<GoogleContactsEntry$PhoneNumber>();

    @SerializedTag
    private List<GoogleContactsFeed$Link> links = new ArrayList<GoogleContactsFeed$Link>();

    @SerializedTag
    private List<GoogleContactsFeed$Category> categories = new ArrayList<GoogleContactsFeed$Category>();

    @SerializedTag
    private GoogleContactsEntry$Name name;

    @SerializedTag
    private List<GoogleContactsEntry$GroupMembershipInfo> groupMemberships = new ArrayList<GoogleContactsEntry$GroupMembershipInfo>();

    @SerializedTag
    private List<GoogleContactsEntry$SimpleTag> groups = new ArrayList<GoogleContactsEntry$SimpleTag>();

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
    private List<GoogleContactsEntry$Im> instantMessages = new ArrayList<GoogleContactsEntry$Im>();

    @SerializedTag
    private List<GoogleContactsEntry$ExternalId> externalIds = new ArrayList<GoogleContactsEntry$ExternalId>();

    @SerializedTag
    private List<GoogleContactsEntry$ExtendedProperty> extendedProperties = new ArrayList<GoogleContactsEntry$ExtendedProperty>();

    @SerializedTag
    private GoogleContactsEntry$Sensitivity sensitivity;

    @SerializedTag
    private GoogleContactsEntry$Priority priority;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag notes;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag nickname;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag shortName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag phoneticGivenName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag phoneticAdditionalName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag maidenName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationTitle;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationDepartment;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag organizationSymbol;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag fileAs;

    @SerializedTag
    private GoogleContactsEntry$SystemGroup systemGroup;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag deleted;

    @SerializedTag
    private GoogleContactsEntry$Gender gender;

    private byte[] photo = null;

    @SerializedTag
    private GoogleContactsEntry$BatchStatus batchStatus;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag givenName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag additionalName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag familyName;

    @SerializedTag
    private GoogleContactsEntry$SimpleTag namePrefix;

    /**
     * The etag is declared as an attribute of the entry rather than as a child tag.
     */
    @SerializedAttribute
    private String etag;

    /**
     * Unlike its neighbours this field has no serialization annotation. It stays 0 until
     * setLastModified is called.
     */
    private long lastModified;

    @SerializedTag
    private GoogleContactsEntry$Birthday birthday;

    /**
     * Like every list getter in this class, this returns the live list itself, so a caller that
     * adds or removes elements changes this entry directly.
     */
    public List<GoogleContactsEntry$ExternalId> getExternalIds() {
        return externalIds;
    }

    /**
     * There is no null check, and ArrayList accepts null, so a null argument is stored as an
     * element. The same holds for every add method here except addGroup.
     */
    public void addExternalId(GoogleContactsEntry$ExternalId externalId) {
        this.externalIds.add(externalId);
    }

    public List<GoogleContactsEntry$ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    public void addExtendedProperty(GoogleContactsEntry$ExtendedProperty extendedProperty) {
        this.extendedProperties.add(extendedProperty);
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns null while no file-as tag has been set. The other string getters follow the same
     * rule.
     */
    public String getFileAs() {
        return fileAs == null ? null : fileAs.getValue();
    }

    /**
     * Null or empty input is ignored and any earlier value is kept, so these string setters can
     * never clear a field once it is set. Every string setter here follows this rule except
     * setOrganizationSymbol.
     */
    public void setFileAs(String fileAs) {
        if (!TextUtils.isEmpty(fileAs)) {
            this.fileAs = new GoogleContactsEntry$SimpleTag(fileAs);
        }
    }

    public String getNotes() {
        return this.notes == null ? null : this.notes.getValue();
    }

    public void setNotes(String notes) {
        if (!TextUtils.isEmpty(notes)) {
            this.notes = new GoogleContactsEntry$SimpleTag(notes);
        }
    }

    public GoogleContactsEntry$BatchOperation getBatchOperation() {
        return this.batchOperation;
    }

    public void setBatchOperation(GoogleContactsEntry$BatchOperation operation) {
        this.batchOperation = operation;
    }

    public GoogleContactsEntry$BatchStatus getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(GoogleContactsEntry$BatchStatus batchStatus) {
        this.batchStatus = batchStatus;
    }

    public GoogleContactsEntry$BatchInterrupted getBatchInterrupted() {
        return batchInterrupted;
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
     * True only when the tag exists and carries a non-null id. A SystemGroup whose id is null
     * counts as absent.
     */
    public boolean hasSystemGroup() {
        return this.systemGroup != null && this.systemGroup.getId() != null;
    }

    public String getGivenName() {
        return this.givenName == null ? null : this.givenName.getValue();
    }

    public void setGivenName(String givenName) {
        if (!TextUtils.isEmpty(givenName)) {
            this.givenName = new GoogleContactsEntry$SimpleTag(givenName);
        }
    }

    public String getAdditionalName() {
        return this.additionalName == null ? null : this.additionalName.getValue();
    }

    public void setAdditionalName(String additionalName) {
        if (!TextUtils.isEmpty(additionalName)) {
            this.additionalName = new GoogleContactsEntry$SimpleTag(additionalName);
        }
    }

    public void setFamilyName(String familyName) {
        if (!TextUtils.isEmpty(familyName)) {
            this.familyName = new GoogleContactsEntry$SimpleTag(familyName);
        }
    }

    public String getNamePrefix() {
        return this.namePrefix == null ? null : this.namePrefix.getValue();
    }

    public void setNamePrefix(String namePrefix) {
        if (!TextUtils.isEmpty(namePrefix)) {
            this.namePrefix = new GoogleContactsEntry$SimpleTag(namePrefix);
        }
    }

    public GoogleContactsEntry$Birthday getBirthday() {
        return birthday;
    }

    /**
     * Stored as given, so passing null removes the birthday.
     */
    public void setBirthday(GoogleContactsEntry$Birthday birthday) {
        this.birthday = birthday;
    }

    public String getOrganizationName() {
        return this.organizationName == null ? null : this.organizationName.getValue();
    }

    public void setOrganizationName(String organizationName) {
        if (!TextUtils.isEmpty(organizationName)) {
            this.organizationName = new GoogleContactsEntry$SimpleTag(organizationName);
        }
    }

    public String getOrganizationTitle() {
        return this.organizationTitle == null ? null : this.organizationTitle.getValue();
    }

    public void setOrganizationTitle(String organizationTitle) {
        if (!TextUtils.isEmpty(organizationTitle)) {
            this.organizationTitle = new GoogleContactsEntry$SimpleTag(organizationTitle);
        }
    }

    public String getOrganizationDepartment() {
        return this.organizationDepartment == null ? null : this.organizationDepartment.getValue();
    }

    public void setOrganizationDepartment(String organizationDepartment) {
        if (!TextUtils.isEmpty(organizationDepartment)) {
            this.organizationDepartment = new GoogleContactsEntry$SimpleTag(organizationDepartment);
        }
    }

    public String getOrganizationSymbol() {
        return this.organizationSymbol == null ? null : this.organizationSymbol.getValue();
    }

    /**
     * Unlike the other string setters, this one always replaces the tag, even for null or empty
     * input.
     */
    public void setOrganizationSymbol(String organizationSymbol) {
        this.organizationSymbol = new GoogleContactsEntry$SimpleTag(organizationSymbol);
    }

    public String getNickname() {
        return this.nickname == null ? null : this.nickname.getValue();
    }

    public void setNickname(String nickname) {
        if (!TextUtils.isEmpty(nickname)) {
            this.nickname = new GoogleContactsEntry$SimpleTag(nickname);
        }
    }

    public String getShortName() {
        return this.shortName == null ? null : this.shortName.getValue();
    }

    public void setShortName(String shortName) {
        if (!TextUtils.isEmpty(shortName)) {
            this.shortName = new GoogleContactsEntry$SimpleTag(shortName);
        }
    }

    public String getMaidenName() {
        return this.maidenName == null ? null : this.maidenName.getValue();
    }

    public void setMaidenName(String maidenName) {
        if (!TextUtils.isEmpty(maidenName)) {
            this.maidenName = new GoogleContactsEntry$SimpleTag(maidenName);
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

    public String getPhoneticGivenName() {
        return this.phoneticGivenName == null ? null : this.phoneticGivenName.getValue();
    }

    public void setPhoneticGivenName(String phoneticGivenName) {
        if (!TextUtils.isEmpty(phoneticGivenName)) {
            this.phoneticGivenName = new GoogleContactsEntry$SimpleTag(phoneticGivenName);
        }
    }

    public String getPhoneticAdditionalName() {
        return this.phoneticAdditionalName == null ? null : this.phoneticAdditionalName.getValue();
    }

    public void setPhoneticAdditionalName(String phoneticAdditionalName) {
        if (!TextUtils.isEmpty(phoneticAdditionalName)) {
            this.phoneticAdditionalName = new GoogleContactsEntry$SimpleTag(phoneticAdditionalName);
        }
    }

    public GoogleContactsEntry$Gender getGender() {
        return gender;
    }

    public void setGender(GoogleContactsEntry$Gender gender) {
        this.gender = gender;
    }

    public List<GoogleContactsEntry$Im> getInstantMessages() {
        return instantMessages;
    }

    public void addInstantMessage(GoogleContactsEntry$Im im) {
        instantMessages.add(im);
    }

    public List<GoogleContactsEntry$Event> getEvents() {
        return this.events;
    }

    public void addEvent(GoogleContactsEntry$Event event) {
        this.events.add(event);
    }

    public void addLink(GoogleContactsFeed$Link link) {
        this.links.add(link);
    }

    public GoogleContactsEntry$Name getName() {
        return name;
    }

    public void setName(GoogleContactsEntry$Name name) {
        this.name = name;
    }

    public void addCategory(GoogleContactsFeed$Category category) {
        this.categories.add(category);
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

    public void addPhoneNumber(GoogleContactsEntry$PhoneNumber phoneNumber) {
        this.phoneNumbers.add(phoneNumber);
    }

    /**
     * Deletion is signalled by whether the tag is present, not by anything inside it.
     */
    public boolean isDeleted() {
        return deleted != null;
    }

    /**
     * Passing false drops the tag entirely. Passing true installs an empty tag, which is enough
     * for isDeleted to report true.
     */
    public void setDeleted(boolean delete) {
        if (delete) {
            this.deleted = new GoogleContactsEntry$SimpleTag();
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

    public List<GoogleContactsEntry$GroupMembershipInfo> getGroupMemberships() {
        return groupMemberships;
    }

    public void addGroupMembership(GoogleContactsEntry$GroupMembershipInfo groupMembership) {
        groupMemberships.add(groupMembership);
    }

    public List<GoogleContactsEntry$SimpleTag> getGroups() {
        return groups;
    }

    /**
     * Null or empty names are skipped. Duplicates are not checked, so the same name can be added
     * more than once.
     */
    public void addGroup(String group) {
        if (!TextUtils.isEmpty(group)) {
            groups.add(new GoogleContactsEntry$SimpleTag(group));
        }
    }

    public List<GoogleContactsEntry$Jot> getJots() {
        return this.jots;
    }

    public void addJot(GoogleContactsEntry$Jot jot) {
        this.jots.add(jot);
    }

    public List<GoogleContactsEntry$Language> getLanguages() {
        return this.languages;
    }

    public void addLanguage(GoogleContactsEntry$Language language) {
        this.languages.add(language);
    }

    public List<GoogleContactsEntry$Relation> getRelations() {
        return this.relations;
    }

    public void addRelation(GoogleContactsEntry$Relation relation) {
        this.relations.add(relation);
    }

    public List<GoogleContactsEntry$UserDefinedField> getUserDefinedFields() {
        return this.userDefinedFields;
    }

    public void addUserDefinedField(GoogleContactsEntry$UserDefinedField userDefinedField) {
        this.userDefinedFields.add(userDefinedField);
    }

    public List<GoogleContactsEntry$Website> getWebsites() {
        return this.websites;
    }

    public void addWebsite(GoogleContactsEntry$Website website) {
        this.websites.add(website);
    }

    public List<GoogleContactsEntry$PostalAddress> getPostalAddresses() {
        return this.postalAddresses;
    }

    public void addPostalAddress(GoogleContactsEntry$PostalAddress postalAddress) {
        this.postalAddresses.add(postalAddress);
    }

    public List<GoogleContactsEntry$StructuredPostalAddress> getStructuredPostalAddresses() {
        return this.structuredPostalAddresses;
    }

    public void addStructuredPostalAddress(GoogleContactsEntry$StructuredPostalAddress structuredPostalAddress) {
        this.structuredPostalAddresses.add(structuredPostalAddress);
    }

    public List<GoogleContactsEntry$Organization> getOrganizations() {
        return organizations;
    }

    public void addOrganization(GoogleContactsEntry$Organization organization) {
        this.organizations.add(organization);
    }

    /**
     * Returns the first link whose rel is EDIT, and null when none matches, including when no
     * links were added. The comparison is by identity, so a link with a null rel never matches.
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
