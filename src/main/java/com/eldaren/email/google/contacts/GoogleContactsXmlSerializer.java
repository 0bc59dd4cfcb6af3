/*
 * Turns a slice of the contact entries held in a PageInfo into one Atom feed of batch operations,
 * written as UTF-8 XML to a caller's stream. serialize opens the document and binds the namespace
 * prefixes, then calls writeEntry for each index in the half-open range from..to. writeEntry picks
 * an insert, update or delete operation for each entry and passes each field to a small write
 * method that emits one element. Every write method appends to the same XmlSerializer in sequence,
 * so each element's attributes must be written right after its startTag and before any text or
 * child element. The PageInfo given to the constructor is shared state: serialize reads its entry
 * list, and writeCategory reads its isMore flag for every entry.
 */
package com.eldaren.email.google.contacts;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.gdata.Feed;
import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.PageInfo;
import com.eldaren.email.contact.gdata.GDataSchema;
import com.eldaren.email.contact.gdata.GDataSchema.GDataElement;
import com.eldaren.email.log.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one PageInfo and one parser factory for its whole life; each serialize call asks the
 * factory for a fresh XmlSerializer, so no serializer state carries over between calls.
 */
public class GoogleContactsXmlSerializer {
  /**
   * Supplies both the entries that are written, through getLinks, and the flag that writeCategory
   * uses to choose the category term.
   */
  private PageInfo contacts;
  private XmlPullParserFactory factory;

  /**
   * Builds the factory eagerly, so a configuration failure surfaces when the object is constructed
   * rather than on the first serialize call.
   */
  public GoogleContactsXmlSerializer(PageInfo contacts) throws XmlPullParserException {
    this.contacts = contacts;
    try {
      factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
    } catch (XmlPullParserException e) {
      // The failure is logged with its exception and rethrown unchanged, so any instance that was
      // constructed has a factory to work with.
      Logger2.debug("GoogleContactsXmlSerializer", e, "Create XmlPullParserFactory failed. Exception :%s",
          e.toString());
      throw e;
    }
  }

  /**
   * Writes entries from index from (inclusive) up to index to (exclusive) of contacts.getLinks().
   * For example, from = 5 and to = 8 writes entries 5, 6 and 7. If from is not below to, the loop
   * does not run, but an empty feed element is still written. The stream is flushed but not
   * closed, so closing it is the caller's job.
   */
  public void serialize(OutputStream out, int from, int to) throws IOException, XmlPullParserException {
    try {
      // The start and end messages are logged only when Logger2.DEBUG is set.
      if (Logger2.DEBUG) {
        Logger2.debug("GoogleContactsXmlSerializer", "start to serialize google contacts feed.");
      }
      // A new serializer per call keeps one call's open tags and prefix bindings from leaking into
      // the next call.
      XmlSerializer xmlSerializer = factory.newSerializer();
      // Both the output encoding and the XML declaration name UTF-8, so the declaration matches
      // the bytes actually written. The document is declared as not standalone.
      xmlSerializer.setOutput(out, "UTF-8");
      xmlSerializer.startDocument("UTF-8", false);
      // The prefixes must be set before the feed startTag, because XmlSerializer.setPrefix binds
      // prefixes for the next start tag. The feed element therefore carries all four declarations,
      // and every entry inside it inherits them.
      declareNamespaces(xmlSerializer);
      xmlSerializer.startTag(GDataSchema.GDataElement.Feed.getNamespaceUri(),
          GDataSchema.GDataElement.Feed.getLocalName());
      // The bounds are not checked here, so the caller must keep from and to within the size of
      // the entry list.
      for (int index = from; index < to; index++) {
        writeEntry(xmlSerializer, contacts.getLinks().get(index));
      }
      xmlSerializer.endTag(GDataSchema.GDataElement.Feed.getNamespaceUri(),
          GDataSchema.GDataElement.Feed.getLocalName());
      // endDocument completes the document, and flush pushes any buffered bytes out to the stream.
      xmlSerializer.endDocument();
      xmlSerializer.flush();
      if (Logger2.DEBUG) {
        Logger2.debug("GoogleContactsXmlSerializer", "Complete serializing google contacts feed.");
      }
    } catch (XmlPullParserException | IOException e) {
      // Either kind of failure is logged and rethrown as is, and the stream keeps whatever was
      // written before the failure.
      Logger2.debug("GoogleContactsXmlSerializer", e, "Serialize google contacts feed failed. Exception :%s",
          e.toString());
      throw e;
    }
  }

  /**
   * Binding Atom to the empty prefix makes it the default namespace, so Atom elements are written
   * without a prefix while batch, gd and gContact elements use their own prefixes.
   */
  private void declareNamespaces(XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.setPrefix("", "http://www.w3.org/2005/Atom");
    xmlSerializer.setPrefix("batch", "http://schemas.google.com/gdata/batch");
    xmlSerializer.setPrefix("gd", "http://schemas.google.com/g/2005");
    xmlSerializer.setPrefix("gContact", "http://schemas.google.com/contact/2008");
  }

  /**
   * Writes one entry element. A deleted entry carries only the etag, id, batch operation, batch id
   * and edit link. Every other entry then adds its full set of fields, in the fixed order below.
   */
  private void writeEntry(XmlSerializer serializer, ContactEntry2 entry) throws IOException {
    // 1 = insert, 2 = update, 3 = delete
    int type;
    // A deleted entry is always type 3, even when its family name is set. Otherwise an empty
    // family name selects insert (1) and a non-empty one selects update (2). For example, a live
    // entry whose getFamilyName returns "abc" becomes type 2.
    if (entry.isDeleted()) {
      type = 3;
    } else if (TextUtils2.isEmpty(entry.getFamilyName())) {
      type = 1;
    } else {
      type = 2;
    }

    serializer.startTag(GDataSchema.GDataElement.Entry.getNamespaceUri(),
        GDataSchema.GDataElement.Entry.getLocalName());
    // The etag must be written here, directly after startTag and before the id child, because
    // XmlSerializer accepts attributes only before an element's content. It goes in the gd
    // namespace and is left out when empty.
    if (!TextUtils2.isEmpty(entry.getEtag())) {
      serializer.attribute("http://schemas.google.com/g/2005", "etag", entry.getEtag());
    }

    // The id text comes from getFamilyName, the same value that chose between insert and update.
    // As a result, inserts, whose value is empty, never get an id element.
    writeId(serializer, entry.getFamilyName());
    // This is written for deleted entries too, so every entry carries a batch operation and a
    // batch id.
    writeBatchOperation(serializer, entry, type);

    // writeLink skips the link when getEditEntry returns null.
    writeLink(serializer, entry.getEditEntry());

    if (!entry.isDeleted()) {
      // Only updates get an updated timestamp; inserts do not.
      if (type == 2) {
        writeUpdated(serializer);
      }

      writeTitle(serializer, entry);
      writeContent(serializer, entry);
      // Unlike the conditional writers around it, writeCategory runs for every non-deleted entry.
      writeCategory(serializer);
      writeName(serializer, entry.getName());
      // Each repeated field writes one element per list item, in list order, and an empty list
      // writes nothing. The lists are iterated directly, so every getter here must return a
      // non-null list.
      for (ContactEntry2.Email2 email : entry.getEmails()) {
        writeEmail(serializer, email);
      }

      for (ContactEntry2.InstantMessenger im : entry.getInstantMessengers()) {
        writeIm(serializer, im);
      }

      for (ContactEntry2.PhoneNumber phoneNumber : entry.getPhoneNumbers()) {
        writePhoneNumber(serializer, phoneNumber);
      }

      for (ContactEntry2.PostalAddress address : entry.getPostalAddresses()) {
        writePostalAddress(serializer, address);
      }

      // Location2 items go to writeOrganization, and the Organization items further down go to
      // writeStructuredPostalAddress. The element each one produces is the one named inside that
      // writer.
      for (ContactEntry2.Location2 organization : entry.getLocations()) {
        writeOrganization(serializer, organization);
      }

      for (ContactEntry2.Link property : entry.getLinks()) {
        writeExtendedProperty(serializer, property);
      }

      for (ContactEntry2.GroupMembership membership : entry.getGroups()) {
        writeGroupMembershipInfo(serializer, membership);
      }

      for (ContactEntry2.Event event : entry.getEvents()) {
        writeEvent(serializer, event);
      }

      for (ContactEntry2.Website website : entry.getWebsites()) {
        writeWebsite(serializer, website);
      }

      for (ContactEntry2.Organization address : entry.getOrganizations()) {
        writeStructuredPostalAddress(serializer, address);
      }

      for (ContactEntry2.Category externalId : entry.getCategories()) {
        writeExternalId(serializer, externalId);
      }

      // Each nickname value is written as a Hobby element through writeTextElement, which drops
      // empty values.
      for (ContactEntry2.TextValue hobby : entry.getNicknames()) {
        writeTextElement(serializer, GDataSchema.GDataElement.Hobby, hobby.getValue());
      }

      for (ContactEntry2.Tag jot : entry.getTags()) {
        writeJot(serializer, jot);
      }

      for (ContactEntry2.Attribute language : entry.getAttributes()) {
        writeLanguage(serializer, language);
      }

      for (ContactEntry2.Relation relation : entry.getRelations()) {
        writeRelation(serializer, relation);
      }

      for (ContactEntry2.Property field : entry.getProperties()) {
        writeUserDefinedField(serializer, field);
      }
      // Each single-valued field below is skipped when it is null (for objects) or empty (for
      // strings), so an entry with none of them set adds nothing from here on.
      writeBirthday(serializer, entry.getBatch());
      writeGender(serializer, entry.getGender());
      writePriority(serializer, entry.getPriority());
      writeSensitivity(serializer, entry.getVisibility());
      // Each writeTextElement call pairs a schema element with the getter shown. For example, the
      // alias value becomes the text of the Subject element, and the sort key becomes the
      // Occupation text.
      writeTextElement(serializer, GDataSchema.GDataElement.Subject, entry.getAlias());
      writeTextElement(serializer, GDataSchema.GDataElement.Mileage, entry.getHomepage());
      writeTextElement(serializer, GDataSchema.GDataElement.Occupation, entry.getSortKey());
      writeTextElement(serializer, GDataSchema.GDataElement.BillingInformation,
          entry.getNamePrefix());
      writeTextElement(serializer, GDataSchema.GDataElement.DirectoryServer, entry.getTitle());
      writeTextElement(serializer, GDataSchema.GDataElement.MaidenName, entry.getFullName());
      writeTextElement(serializer, GDataSchema.GDataElement.ShortName, entry.getJobDescription());
      writeTextElement(serializer, GDataSchema.GDataElement.Initials, entry.getNameSuffix());
      writeTextElement(serializer, GDataSchema.GDataElement.Nickname, entry.getShortName());
      // The system group is the last child of a non-deleted entry and is omitted when null.
      writeSystemGroup(serializer, entry.getSystemGroup());
    }

    // This closes the entry opened above, for deleted and live entries alike, so the tags stay
    // balanced.
    serializer.endTag(GDataSchema.GDataElement.Entry.getNamespaceUri(),
        GDataSchema.GDataElement.Entry.getLocalName());
  }

  /**
   * Writes a Title element from getNotes only when that value is non-empty. The type attribute
   * "text" is written before the text, as the serializer requires.
   */
  private void writeTitle(XmlSerializer xmlSerializer, ContactEntry2 entry) throws IOException {
    if (!TextUtils2.isEmpty(entry.getNotes())) {
      String name = entry.getNotes();
      xmlSerializer.startTag(GDataSchema.GDataElement.Title.getNamespaceUri(),
          GDataSchema.GDataElement.Title.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getValue(), "text");
      xmlSerializer.text(name);
      xmlSerializer.endTag(GDataSchema.GDataElement.Title.getNamespaceUri(),
          GDataSchema.GDataElement.Title.getLocalName());
    }
  }

  /**
   * Writes nothing for a null or empty id, so no empty id element is produced.
   */
  private void writeId(XmlSerializer xmlSerializer, String id) throws IOException {
    if (!TextUtils2.isEmpty(id)) {
      xmlSerializer.startTag(GDataSchema.GDataElement.ID.getNamespaceUri(),
          GDataSchema.GDataElement.ID.getLocalName());
      xmlSerializer.text(id);
      xmlSerializer.endTag(GDataSchema.GDataElement.ID.getNamespaceUri(),
          GDataSchema.GDataElement.ID.getLocalName());
    }
  }

  /**
   * Writes an empty link element carrying rel, type and href attributes. Because getValue is
   * called on the rel and type parts directly, both must be non-null whenever the link itself is.
   */
  private void writeLink(XmlSerializer xmlSerializer, Feed.Link link) throws IOException {
    if (link != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Link.getNamespaceUri(),
          GDataSchema.GDataElement.Link.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), link.getRel().getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getValue(), link.getType().getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getValue(), link.getHref());
      xmlSerializer.endTag(GDataSchema.GDataElement.Link.getNamespaceUri(),
          GDataSchema.GDataElement.Link.getLocalName());
    }
  }

  /**
   * Stamps the time of serialization, not any time stored on the entry.
   */
  private void writeUpdated(XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.startTag(GDataSchema.GDataElement.Updated.getNamespaceUri(),
        GDataSchema.GDataElement.Updated.getLocalName());
    // The Z is a literal character in the pattern and not a zone field, so the text is correct UTC
    // only because the zone is set to GMT below. Locale.US keeps the digits the same whatever the
    // default locale is.
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    Date date = new Date();
    // The zone must be set before format is called; otherwise the text would use the default zone
    // while still ending in Z.
    sdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String updated = sdFormat.format(date);
    xmlSerializer.text(updated);
    xmlSerializer.endTag(GDataSchema.GDataElement.Updated.getNamespaceUri(),
        GDataSchema.GDataElement.Updated.getLocalName());
  }

  /**
   * The content text comes from getOrganizationName, and the element is left out when that value
   * is empty.
   */
  private void writeContent(XmlSerializer xmlSerializer, ContactEntry2 entry) throws IOException {
    String content = entry.getOrganizationName();
    if (!TextUtils2.isEmpty(content)) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Content.getNamespaceUri(),
          GDataSchema.GDataElement.Content.getLocalName());
      xmlSerializer.text(content);
      xmlSerializer.endTag(GDataSchema.GDataElement.Content.getNamespaceUri(),
          GDataSchema.GDataElement.Content.getLocalName());
    }
  }

  /**
   * The term depends on contacts.isMore() and not on the entry, so within one serialize call every
   * entry gets the same kind. The flag being true selects the group term; otherwise the contact
   * term is used. The scheme attribute is the same in both cases.
   */
  private void writeCategory(XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.startTag(GDataSchema.GDataElement.Category.getNamespaceUri(),
        GDataSchema.GDataElement.Category.getLocalName());
    xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Scheme.getValue(),
        "http://schemas.google.com/g/2005#kind");
    if (contacts.isMore()) {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Term.getValue(),
          "http://schemas.google.com/contact/2008#group");
    } else {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Term.getValue(),
          "http://schemas.google.com/contact/2008#contact");
    }
    xmlSerializer.endTag(GDataSchema.GDataElement.Category.getNamespaceUri(),
        GDataSchema.GDataElement.Category.getLocalName());
  }

  /**
   * Writes a name element with up to six children. The four parts written by writeYomiField appear
   * whenever they are non-null, even as empty elements, while the prefix and suffix appear only
   * when non-empty. A null name writes nothing at all.
   */
  private void writeName(XmlSerializer xmlSerializer, ContactEntry2.Name name) throws IOException {
    if (name != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Name.getNamespaceUri(),
          GDataSchema.GDataElement.Name.getLocalName());
      writeYomiField(xmlSerializer, GDataSchema.GDataElement.GivenName, name.getGivenName());
      writeYomiField(xmlSerializer, GDataSchema.GDataElement.FamilyName, name.getFamilyName());
      writeYomiField(xmlSerializer, GDataSchema.GDataElement.AdditionalName,
          name.getAdditionalName());
      writeYomiField(xmlSerializer, GDataSchema.GDataElement.FullName, name.getFullName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.NamePrefix, name.getNamePrefix());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.NameSuffix, name.getNameSuffix());
      xmlSerializer.endTag(GDataSchema.GDataElement.Name.getNamespaceUri(),
          GDataSchema.GDataElement.Name.getLocalName());
    }
  }

  /**
   * Writes the element whenever yomiField is non-null. The yomi attribute from getType and the
   * text from getValue are each added only when non-empty, so a field with both empty still
   * produces an empty element. The attribute is written before the text, as the serializer
   * requires.
   */
  private void writeYomiField(XmlSerializer xmlSerializer, GDataElement element,
      ContactEntry2.TypedValue2 yomiField) throws IOException {
    if (yomiField != null) {
      xmlSerializer.startTag(element.getNamespaceUri(), element.getLocalName());

      if (!TextUtils2.isEmpty(yomiField.getType())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Yomi.getValue(), yomiField.getType());
      }

      if (!TextUtils2.isEmpty(yomiField.getValue())) {
        xmlSerializer.text(yomiField.getValue());
      }

      xmlSerializer.endTag(element.getNamespaceUri(), element.getLocalName());
    }
  }

  /**
   * Shared helper for plain text children: null or empty text produces no element, so callers need
   * no check of their own.
   */
  private void writeTextElement(XmlSerializer xmlSerializer, GDataElement name, String text)
      throws IOException {
    if (!TextUtils2.isEmpty(text)) {
      xmlSerializer.startTag(name.getNamespaceUri(), name.getLocalName());
      xmlSerializer.text(text);
      xmlSerializer.endTag(name.getNamespaceUri(), name.getLocalName());
    }
  }

  /**
   * Label and rel exclude each other. A non-empty label is written and the type is ignored; only
   * when there is no label does the type's value go into rel; with neither, the element has no
   * kind attribute. For example, the label "Work" together with a type writes only label="Work".
   */
  private void writeEmail(XmlSerializer xmlSerializer, ContactEntry2.Email2 email) throws IOException {
    if (email != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Email.getNamespaceUri(),
          GDataSchema.GDataElement.Email.getLocalName());
      String label = email.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (email.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), email.getType().getValue());
      }

      // The address is an attribute rather than text, so the email element has no content.
      if (!TextUtils2.isEmpty(email.getAddress())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Address.getValue(),
            email.getAddress());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Email.getNamespaceUri(),
          GDataSchema.GDataElement.Email.getLocalName());
    }
  }

  /**
   * Follows the same label-or-rel rule as writeEmail, then adds primary, address and protocol
   * attributes in that order. The im element has no text.
   */
  private void writeIm(XmlSerializer xmlSerializer, ContactEntry2.InstantMessenger im)
      throws IOException {
    if (im != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Im.getNamespaceUri(),
          GDataSchema.GDataElement.Im.getLocalName());
      String label = im.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (im.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), im.getType().getValue());
      }

      writePrimary(xmlSerializer, im.isPrimary());

      if (!TextUtils2.isEmpty(im.getAddress())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Address.getValue(), im.getAddress());
      }

      if (!TextUtils2.isEmpty(im.getProtocolUri())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Protocol.getValue(), im.getProtocolUri());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Im.getNamespaceUri(),
          GDataSchema.GDataElement.Im.getLocalName());
    }
  }

  /**
   * Writes primary="true" only for primary items; a false value is shown by leaving the attribute
   * out. It must be called before any text is written into the element.
   */
  private void writePrimary(XmlSerializer xmlSerializer, boolean isPrimary) throws IOException {
    if (isPrimary) {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Primary.getValue(), "true");
    }
  }

  /**
   * Uses the same label-or-rel and primary attributes as the other writers, but unlike email the
   * number is the element's text, written after all attributes.
   */
  private void writePhoneNumber(XmlSerializer xmlSerializer, ContactEntry2.PhoneNumber phone)
      throws IOException {
    if (phone != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.PhoneNumber.getNamespaceUri(),
          GDataSchema.GDataElement.PhoneNumber.getLocalName());

      String label = phone.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (phone.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), phone.getType().getValue());
      }

      writePrimary(xmlSerializer, phone.isPrimary());

      // The number is written without the emptiness check that the attributes get.
      xmlSerializer.text(phone.getPhoneNumber());
      xmlSerializer.endTag(GDataSchema.GDataElement.PhoneNumber.getNamespaceUri(),
          GDataSchema.GDataElement.PhoneNumber.getLocalName());
    }
  }

  /**
   * Each Organization item becomes a StructuredPostalAddress element. getName supplies the label,
   * with getType as the rel fallback, and each getter below fills the child it is paired with: for
   * example, getDescription becomes City and getOrgName becomes Street. Empty values are skipped
   * by writeTextElement.
   */
  private void writeStructuredPostalAddress(XmlSerializer xmlSerializer,
      ContactEntry2.Organization address) throws IOException {
    if (address != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.StructuredPostalAddress.getNamespaceUri(),
          GDataSchema.GDataElement.StructuredPostalAddress.getLocalName());

      String label = address.getName();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (address.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), address.getType().getValue());
      }

      writePrimary(xmlSerializer, address.isPrimary());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.City, address.getDescription());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Country, address.getLocation());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.FormattedAddress,
          address.getJobDescription());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Neighborhood,
          address.getFullTimeEquivalent());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Pobox, address.getCostCenter());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Postcode, address.getTitle());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Region, address.getWhere());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Street, address.getOrgName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Subregion,
          address.getSubDepartment());
      xmlSerializer.endTag(GDataSchema.GDataElement.StructuredPostalAddress.getNamespaceUri(),
          GDataSchema.GDataElement.StructuredPostalAddress.getLocalName());
    }
  }

  /**
   * Each Location2 item becomes an Organization element with the usual label-or-rel and primary
   * attributes. getWhere goes through writeYomiField, so an OrgName child appears whenever it is
   * non-null, while the plain text children need non-empty values.
   */
  private void writeOrganization(XmlSerializer xmlSerializer, ContactEntry2.Location2 orga)
      throws IOException {
    if (orga != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Organization.getNamespaceUri(),
          GDataSchema.GDataElement.Organization.getLocalName());
      String label = orga.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (orga.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), orga.getType().getValue());
      }

      writePrimary(xmlSerializer, orga.isPrimary());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgDepartment, orga.getStreet());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgJobDescription,
          orga.getCity());
      writeYomiField(xmlSerializer, GDataSchema.GDataElement.OrgName, orga.getWhere());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgSymbol, orga.getRegion());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgTitle, orga.getPostcode());

      // The where child holds getImHandle as an attribute rather than text, and is left out when
      // that value is empty.
      String where = orga.getImHandle();
      if (!TextUtils2.isEmpty(where)) {
        xmlSerializer.startTag(GDataElement.Where.getNamespaceUri(), GDataElement.Where.getLocalName());
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.ValueString.getValue(), where);
        xmlSerializer.endTag(GDataElement.Where.getNamespaceUri(), GDataElement.Where.getLocalName());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Organization.getNamespaceUri(),
          GDataSchema.GDataElement.Organization.getLocalName());
    }
  }

  /**
   * The deleted attribute is written every time, as either "true" or "false", and the group id
   * follows it as href.
   */
  private void writeGroupMembershipInfo(XmlSerializer xmlSerializer,
      ContactEntry2.GroupMembership info) throws IOException {
    if (info != null) {
      String groupId = info.getGroupId();
      boolean deleted = info.isDeleted();
      xmlSerializer.startTag(GDataSchema.GDataElement.GroupMembershipInfo.getNamespaceUri(),
          GDataSchema.GDataElement.GroupMembershipInfo.getLocalName());
      if (deleted) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Deleted.getValue(), "true");
      } else {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Deleted.getValue(), "false");
      }
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getValue(), groupId);
      xmlSerializer.endTag(GDataSchema.GDataElement.GroupMembershipInfo.getNamespaceUri(),
          GDataSchema.GDataElement.GroupMembershipInfo.getLocalName());
    }
  }

  /**
   * getDate supplies the label, with the type as rel when the label is empty. getDateValue is
   * dereferenced directly, so it must be non-null for any non-null event. The when child is
   * written only for a non-empty start time.
   */
  private void writeEvent(XmlSerializer xmlSerializer, ContactEntry2.Event event) throws IOException {
    if (event != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Event.getNamespaceUri(),
          GDataSchema.GDataElement.Event.getLocalName());
      String label = event.getDate();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (event.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), event.getType().getValue());
      }

      String startTime = event.getDateValue().getValue();
      if (!TextUtils2.isEmpty(startTime)) {
        xmlSerializer.startTag(GDataSchema.GDataElement.When.getNamespaceUri(),
            GDataSchema.GDataElement.When.getLocalName());
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.StartTime.getValue(), startTime);
        xmlSerializer.endTag(GDataSchema.GDataElement.When.getNamespaceUri(),
            GDataSchema.GDataElement.When.getLocalName());
      }
      xmlSerializer.endTag(GDataSchema.GDataElement.Event.getNamespaceUri(),
          GDataSchema.GDataElement.Event.getLocalName());
    }
  }

  /**
   * Label-or-rel and primary come first, then href as an attribute when non-empty, so the website
   * element never has text.
   */
  private void writeWebsite(XmlSerializer xmlSerializer, ContactEntry2.Website website)
      throws IOException {
    if (website != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Website.getNamespaceUri(),
          GDataSchema.GDataElement.Website.getLocalName());

      String label = website.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (website.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), website.getType().getValue());
      }

      writePrimary(xmlSerializer, website.isPrimary());

      String href = website.getHref();
      if (!TextUtils2.isEmpty(href)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getValue(), href);
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Website.getNamespaceUri(),
          GDataSchema.GDataElement.Website.getLocalName());
    }
  }

  /**
   * getPerson supplies the label, with the type as rel when it is empty. getValue becomes the
   * element's text, written after the attributes.
   */
  private void writeRelation(XmlSerializer xmlSerializer, ContactEntry2.Relation relation)
      throws IOException {
    if (relation != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Relation.getNamespaceUri(),
          GDataSchema.GDataElement.Relation.getLocalName());

      String label = relation.getPerson();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (relation.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), relation.getType().getValue());
      }

      xmlSerializer.text(relation.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Relation.getNamespaceUri(),
          GDataSchema.GDataElement.Relation.getLocalName());
    }
  }

  /**
   * Label-or-rel and primary come first; the postal value is then written as text, with no
   * emptiness check.
   */
  private void writePostalAddress(XmlSerializer xmlSerializer, ContactEntry2.PostalAddress postal)
      throws IOException {
    if (postal != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.PostalAddress.getNamespaceUri(),
          GDataSchema.GDataElement.PostalAddress.getLocalName());

      String label = postal.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), label);
      } else if (postal.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), postal.getType().getValue());
      }

      writePrimary(xmlSerializer, postal.isPrimary());
      xmlSerializer.text(postal.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.PostalAddress.getNamespaceUri(),
          GDataSchema.GDataElement.PostalAddress.getLocalName());
    }
  }

  /**
   * Writes the birthday element with its when attribute set from the batch object's getBatchId,
   * and writes nothing when that object is null.
   */
  private void writeBirthday(XmlSerializer xmlSerializer, ContactEntry2.Batch birthday)
      throws IOException {
    if (birthday != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Birthday.getNamespaceUri(),
          GDataSchema.GDataElement.Birthday.getLocalName());

      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.When.getValue(), birthday.getBatchId());
      xmlSerializer.endTag(GDataSchema.GDataElement.Birthday.getNamespaceUri(),
          GDataSchema.GDataElement.Birthday.getLocalName());
    }
  }

  /**
   * Unlike the other writers, this one writes rel unconditionally from getType().getValue(), so a
   * non-null jot must have a non-null type. The value follows as text.
   */
  private void writeJot(XmlSerializer xmlSerializer, ContactEntry2.Tag jot) throws IOException {
    if (jot != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Jot.getNamespaceUri(),
          GDataSchema.GDataElement.Jot.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), jot.getType().getValue());
      xmlSerializer.text(jot.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Jot.getNamespaceUri(),
          GDataSchema.GDataElement.Jot.getLocalName());
    }
  }

  /**
   * The code attribute comes from getValue and the label from getName. Both are written with no
   * emptiness check.
   */
  private void writeLanguage(XmlSerializer xmlSerializer, ContactEntry2.Attribute language)
      throws IOException {
    if (language != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Language.getNamespaceUri(),
          GDataSchema.GDataElement.Language.getLocalName());

      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Code.getValue(), language.getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), language.getName());
      xmlSerializer.endTag(GDataSchema.GDataElement.Language.getNamespaceUri(),
          GDataSchema.GDataElement.Language.getLocalName());
    }
  }

  /**
   * Each property becomes an element whose key and value attributes come from its name and value.
   */
  private void writeUserDefinedField(XmlSerializer xmlSerializer,
      ContactEntry2.Property field) throws IOException {
    if (field != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.UserDefinedField.getNamespaceUri(),
          GDataSchema.GDataElement.UserDefinedField.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Key.getValue(), field.getName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getValue(), field.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.UserDefinedField.getNamespaceUri(),
          GDataSchema.GDataElement.UserDefinedField.getLocalName());
    }
  }

  /**
   * Writes a single value attribute and no text; a null gender writes nothing.
   */
  private void writeGender(XmlSerializer xmlSerializer, ContactEntry2.Gender gender)
      throws IOException {
    if (gender != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Gender.getNamespaceUri(),
          GDataSchema.GDataElement.Gender.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getValue(), gender.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Gender.getNamespaceUri(),
          GDataSchema.GDataElement.Gender.getLocalName());
    }
  }

  /**
   * Priority, like sensitivity below, puts its value in the rel attribute rather than in text.
   */
  private void writePriority(XmlSerializer xmlSerializer, ContactEntry2.Priority priority)
      throws IOException {
    if (priority != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Priority.getNamespaceUri(),
          GDataSchema.GDataElement.Priority.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), priority.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Priority.getNamespaceUri(),
          GDataSchema.GDataElement.Priority.getLocalName());
    }
  }

  private void writeSensitivity(XmlSerializer xmlSerializer, ContactEntry2.Visibility sensitivity)
      throws IOException {
    if (sensitivity != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Sensitivity.getNamespaceUri(),
          GDataSchema.GDataElement.Sensitivity.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), sensitivity.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Sensitivity.getNamespaceUri(),
          GDataSchema.GDataElement.Sensitivity.getLocalName());
    }
  }

  /**
   * Writes two sibling elements. The first is the batch operation element, whose type attribute
   * maps 1, 2 and 3 to insert, update and delete. Any other value leaves that element without a
   * type attribute, although writeEntry only ever passes 1 to 3.
   */
  private void writeBatchOperation(XmlSerializer xmlSerializer, ContactEntry2 entry, int type)
      throws IOException {
    xmlSerializer.startTag(GDataElement.Batch_Operation.getNamespaceUri(),
        GDataElement.Batch_Operation.getLocalName());
    switch (type) {
      case 1:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getValue(),
            ContactEntry2.BatchOperation.OperationType.INSERT.getValue());
        break;
      case 2:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getValue(),
            ContactEntry2.BatchOperation.OperationType.UPDATE.getValue());
        break;
      case 3:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getValue(),
            ContactEntry2.BatchOperation.OperationType.DELETE.getValue());
        break;
      default:
        break;
    }
    xmlSerializer.endTag(GDataElement.Batch_Operation.getNamespaceUri(),
        GDataElement.Batch_Operation.getLocalName());
    // The batch id follows the operation for every entry, deleted or not, and its text comes from
    // the entry's getContent.
    xmlSerializer.startTag(GDataElement.BATCH_ID.getNamespaceUri(), GDataElement.BATCH_ID.getLocalName());
    xmlSerializer.text(entry.getContent());
    xmlSerializer.endTag(GDataElement.BATCH_ID.getNamespaceUri(), GDataElement.BATCH_ID.getLocalName());
  }

  /**
   * The system group's href is written as the element's id attribute; nothing is written for null.
   */
  private void writeSystemGroup(XmlSerializer xmlSerializer, ContactEntry2.SystemGroup group)
      throws IOException {
    if (group != null) {
      xmlSerializer.startTag(GDataElement.SystemGroup.getNamespaceUri(), GDataElement.SystemGroup.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.ID.getValue(), group.getHref());
      xmlSerializer.endTag(GDataElement.SystemGroup.getNamespaceUri(), GDataElement.SystemGroup.getLocalName());
    }
  }

  /**
   * Each link item becomes an extended property element, with getRel as its name attribute and
   * getHref as its value attribute.
   */
  private void writeExtendedProperty(XmlSerializer xmlSerializer,
      ContactEntry2.Link property) throws IOException {
    if (property != null) {
      xmlSerializer.startTag(GDataElement.ExtendedProperty.getNamespaceUri(),
          GDataElement.ExtendedProperty.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Name.getValue(), property.getRel());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getValue(), property.getHref());
      xmlSerializer.endTag(GDataElement.ExtendedProperty.getNamespaceUri(),
          GDataElement.ExtendedProperty.getLocalName());
    }
  }

  /**
   * Each category item becomes an external id element: getTerm fills the value attribute,
   * getScheme the label attribute and getLabel the rel attribute.
   */
  private void writeExternalId(XmlSerializer xmlSerializer, ContactEntry2.Category externalId)
      throws IOException {
    if (externalId != null) {
      xmlSerializer.startTag(GDataElement.ExternalId.getNamespaceUri(), GDataElement.ExternalId.getLocalName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getValue(), externalId.getTerm());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getValue(), externalId.getScheme());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getValue(), externalId.getLabel());
      xmlSerializer.endTag(GDataElement.ExternalId.getNamespaceUri(), GDataElement.ExternalId.getLocalName());
    }
  }
}
