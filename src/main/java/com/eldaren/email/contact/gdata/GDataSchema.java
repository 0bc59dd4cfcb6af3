/*
 * Defines the XML vocabulary used for parsing and naming: a map from namespace URI to prefix, an
 * enum of known elements keyed by namespace and local name, and an enum of attribute names.
 * Element lookup scans the enum and needs both parts of a qualified name to match, with a
 * catch-all constant for anything unknown. The attribute enum carries only names and has no
 * reverse lookup.
 */
package com.eldaren.email.contact.gdata;

import java.util.HashMap;

public class GDataSchema {

    // Maps XML namespace URIs to their prefixes.
    public static final HashMap<String, String> NAMESPACE_PREFIXES =
            new HashMap<String, String>();

    static {
        // Filled once at class load with six namespace entries; the map is a public HashMap, so a
        // later put from other code changes what every reader sees.
        NAMESPACE_PREFIXES.put("http://www.w3.org/2005/Atom", "");
        NAMESPACE_PREFIXES.put("http://schemas.google.com/g/2005", "gd");
        NAMESPACE_PREFIXES.put("http://schemas.google.com/contact/2008", "gContact");
        NAMESPACE_PREFIXES.put("http://schemas.google.com/gdata/batch", "batch");
        NAMESPACE_PREFIXES.put("http://www.w3.org/2007/app", "app");
        NAMESPACE_PREFIXES.put("http://a9.com/-/spec/opensearch/1.1/", "openSearch");
    }

    

    /**
     * Each constant pairs a namespace URI with a local name. Several share a local name across
     * namespaces, such as Name and ATOM_NAME, Email and ATOM_EMAIL, or ID and BATCH_ID, and only
     * the namespace tells them apart.
     */
    public static enum GDataElement {
        Feed("http://www.w3.org/2005/Atom", "feed"),
        ID("http://www.w3.org/2005/Atom", "id"),
        Updated("http://www.w3.org/2005/Atom", "updated"),
        Title("http://www.w3.org/2005/Atom", "title"),
        Link("http://www.w3.org/2005/Atom", "link"),
        Category("http://www.w3.org/2005/Atom", "category"),
        Author("http://www.w3.org/2005/Atom", "author"),
        TotalResults("http://a9.com/-/spec/opensearch/1.1/", "totalResults"),
        StartIndex("http://a9.com/-/spec/opensearch/1.1/", "startIndex"),
        ItemsPerPage("http://a9.com/-/spec/opensearch/1.1/", "itemsPerPage"),
        Entry("http://www.w3.org/2005/Atom", "entry"),
        Email("http://schemas.google.com/g/2005", "email"),
        Deleted("http://schemas.google.com/g/2005", "deleted"),
        BillingInformation("http://schemas.google.com/contact/2008", "billingInformation"),
        Birthday("http://schemas.google.com/contact/2008", "birthday"),
        Initials("http://schemas.google.com/contact/2008", "initials"),
        MaidenName("http://schemas.google.com/contact/2008", "maidenName"),
        Nickname("http://schemas.google.com/contact/2008", "nickname"),
        ShortName("http://schemas.google.com/contact/2008", "shortName"),
        AdditionalName("http://schemas.google.com/g/2005", "additionalName"),
        FamilyName("http://schemas.google.com/g/2005", "familyName"),
        FullName("http://schemas.google.com/g/2005", "fullName"),
        GivenName("http://schemas.google.com/g/2005", "givenName"),
        NamePrefix("http://schemas.google.com/g/2005", "namePrefix"),
        NameSuffix("http://schemas.google.com/g/2005", "nameSuffix"),
        Name("http://schemas.google.com/g/2005", "name"),
        PhoneNumber("http://schemas.google.com/g/2005", "phoneNumber"),
        Event("http://schemas.google.com/contact/2008", "event"),
        Edited("http://www.w3.org/2007/app", "edited"),

        /**
         * Atom-namespace elements whose local names match Name and Email in another namespace, so
         * they need constants of their own.
         */
        ATOM_NAME("http://www.w3.org/2005/Atom", "name"),
        ATOM_EMAIL("http://www.w3.org/2005/Atom", "email"),
        ATOM_URI("http://www.w3.org/2005/Atom", "uri"),

        Organization("http://schemas.google.com/g/2005", "organization"),
        StructuredPostalAddress("http://schemas.google.com/g/2005", "structuredPostalAddress"),
        PostalAddress("http://schemas.google.com/g/2005", "postalAddress"),

        Website("http://schemas.google.com/contact/2008", "website"),
        UserDefinedField("http://schemas.google.com/contact/2008", "userDefinedField"),

        Content("http://www.w3.org/2005/Atom", "content"),
        Subject("http://schemas.google.com/contact/2008", "subject"),
        Sensitivity("http://schemas.google.com/contact/2008", "sensitivity"),
        Relation("http://schemas.google.com/contact/2008", "relation"),
        Priority("http://schemas.google.com/contact/2008", "priority"),
        Occupation("http://schemas.google.com/contact/2008", "occupation"),
        Mileage("http://schemas.google.com/contact/2008", "mileage"),
        Language("http://schemas.google.com/contact/2008", "language"),
        Jot("http://schemas.google.com/contact/2008", "jot"),
        Hobby("http://schemas.google.com/contact/2008", "hobby"),
        GroupMembershipInfo("http://schemas.google.com/contact/2008", "groupMembershipInfo"),

        Im("http://schemas.google.com/g/2005", "im"),

        When("http://schemas.google.com/g/2005", "when"),
        OrgDepartment("http://schemas.google.com/g/2005", "orgDepartment"),
        OrgJobDescription("http://schemas.google.com/g/2005", "orgJobDescription"),
        OrgSymbol("http://schemas.google.com/g/2005", "orgSymbol"),
        OrgTitle("http://schemas.google.com/g/2005", "orgTitle"),
        OrgName("http://schemas.google.com/g/2005", "orgName"),
        Where("http://schemas.google.com/g/2005", "where"),
        Agent("http://schemas.google.com/g/2005", "agent"),
        City("http://schemas.google.com/g/2005", "city"),
        Country("http://schemas.google.com/g/2005", "country"),
        FormattedAddress("http://schemas.google.com/g/2005", "formattedAddress"),
        Housename("http://schemas.google.com/g/2005", "housename"),
        Neighborhood("http://schemas.google.com/g/2005", "neighborhood"),
        Pobox("http://schemas.google.com/g/2005", "pobox"),
        Postcode("http://schemas.google.com/g/2005", "postcode"),
        Region("http://schemas.google.com/g/2005", "region"),
        Street("http://schemas.google.com/g/2005", "street"),
        Subregion("http://schemas.google.com/g/2005", "subregion"),
        Gender("http://schemas.google.com/contact/2008", "gender"),
        SystemGroup("http://schemas.google.com/contact/2008", "systemGroup"),

        /**
         * Elements from the namespace mapped to the batch prefix above.
         */
        Batch_Operation("http://schemas.google.com/gdata/batch", "operation"),

        BATCH_ID("http://schemas.google.com/gdata/batch", "id"),
        BATCH_STATUS("http://schemas.google.com/gdata/batch", "status"),
        BATCH_INTERRUPTED("http://schemas.google.com/gdata/batch", "interrupted"),
        DirectoryServer("http://schemas.google.com/contact/2008", "directoryServer"),
        ExternalId("http://schemas.google.com/contact/2008", "externalId"),
        ExtendedProperty("http://schemas.google.com/g/2005", "extendedProperty"),

        /**
         * Catch-all returned by fromNamespaceAndName when nothing matches; it is also part of
         * values(), so it is checked last in the scan.
         */
        Others("", "");

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private String namespaceUri;
        private String localName;

        private GDataElement(String namespaceUri, String localName) {
            this.namespaceUri = namespaceUri;
            this.localName = localName;
        }

        /**
         * Walks values() in declaration order and returns the first constant whose namespace and
         * local name both equal the arguments, case-sensitively. A null argument never matches,
         * because String.equals(null) is false, so it yields Others. For example, the Atom
         * namespace with local name name gives ATOM_NAME, while the gd-prefixed namespace with the
         * same local name gives Name.
         */
        public static GDataElement fromNamespaceAndName(String namespaceUri, String localName) {
            for (GDataElement element : values()) {
                if (element.namespaceUri.equals(namespaceUri)
                        && element.localName.equals(localName)) {
                    return element;
                }
            }
            return Others;
        }

        /**
         * Both getters return the strings fixed at construction.
         */
        public String getLocalName() {
            return localName;
        }

        public String getNamespaceUri() {
            return namespaceUri;
        }
    }
    
    /**
     * Holds attribute names without namespace information, so an attribute is identified by its
     * local name alone. There is no fromValue method, so callers compare names against getValue
     * themselves.
     */
    public static enum GDataAttribute {
        ID("id"),
        Rel("rel"),
        Label("label"),
        Type("type"),
        Href("href"),
        Primary("primary"),
        DisplayName("displayName"),
        Address("address"),
        Scheme("scheme"),
        Term("term"),
        Uri("uri"),
        When("when"),
        ETag("gd$etag"),
        StartTime("startTime"),
        EndTime("endTime"),
        ValueString("valueString"),
        Usage("usage"),
        MailClass("mailClass"),
        Key("key"),
        Value("value"),
        Protocol("protocol"),
        Deleted("deleted"),
        Code("code"),
        Length("length"),
        Title("title"),
        Lang("lang"),
        Hreflang("hreflang"),
        /**
         * The string differs from the constant name: ContentType stands for content-type with a
         * hyphen.
         */
        ContentType("content-type"),
        Reason("reason"),
        Error("error"),
        UnProcessed("unprocessed"),
        Success("success"),
        Parsed("parsed"),
        
        Name("name"),
        Yomi("yomi");

        private String value;

        /**
         * Stores the exact attribute name text returned by getValue.
         */
        private GDataAttribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
