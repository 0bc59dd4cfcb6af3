package com.eldaren.email.google.contacts;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.gdata.BaseEntry;
import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.ContactFeed;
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
 * Writes a ContactFeed as a GData batch feed in UTF-8 XML. Every entry carries a batch operation:
 * delete when the entry is marked deleted, insert when it has no id, and update otherwise. Entries
 * are picked by index range, so one feed object can be sent in several requests.
 */
public class GoogleContactsXmlSerializer {
  private ContactFeed contacts;
  private XmlPullParserFactory factory;

  public GoogleContactsXmlSerializer(ContactFeed contacts) throws XmlPullParserException {
    this.contacts = contacts;
    try {
      // The factory is created once per serializer and reused on every serialize call, each of
      // which gets its own XmlSerializer.
      factory = XmlPullParserFactory.newInstance();
      // Namespace awareness lets startTag and attribute map the namespace URIs to the prefixes
      // bound in declareNamespaces.
      factory.setNamespaceAware(true);
    } catch (XmlPullParserException e) {
      Logger2.debug("GoogleContactsXmlSerializer", e, "Create XmlPullParserFactory failed. Exception :%s",
          e.toString());
      throw e;
    }
  }

  /**
   * Writes the entries in [from, to) as one complete XML document into out. Exceptions from the
   * serializer or the stream are logged and rethrown.
   */
  public void serialize(OutputStream out, int from, int to) throws IOException, XmlPullParserException {
    try {
      if (Logger2.DEBUG) {
        Logger2.debug("GoogleContactsXmlSerializer", "start to serialize google contacts feed.");
      }
      XmlSerializer xmlSerializer = factory.newSerializer();
      xmlSerializer.setOutput(out, "UTF-8");
      xmlSerializer.startDocument("UTF-8", false);
      // Prefixes bound with setPrefix apply to the next startTag. They must be set before the feed
      // tag so the declarations land on the root element and are shared by every entry.
      declareNamespaces(xmlSerializer);
      xmlSerializer.startTag(GDataSchema.GDataElement.Feed.getNamespace(),
          GDataSchema.GDataElement.Feed.getTagName());
      // from is inclusive and to is exclusive, and both must lie within the entry list. For
      // example, from=0 and to=100 writes entries 0 to 99. When from >= to, the result is a feed
      // element with no entries.
      for (int index = from; index < to; index++) {
        writeEntry(xmlSerializer, contacts.getEntries().get(index));
      }
      xmlSerializer.endTag(GDataSchema.GDataElement.Feed.getNamespace(),
          GDataSchema.GDataElement.Feed.getTagName());
      xmlSerializer.endDocument();
      // flush pushes buffered output into out. The stream is not closed here and stays with the
      // caller.
      xmlSerializer.flush();
      if (Logger2.DEBUG) {
        Logger2.debug("GoogleContactsXmlSerializer", "Complete serializing google contacts feed.");
      }
    } catch (XmlPullParserException | IOException e) {
      Logger2.debug("GoogleContactsXmlSerializer", e, "Serialize google contacts feed failed. Exception :%s",
          e.toString());
      throw e;
    }
  }

  private void declareNamespaces(XmlSerializer xmlSerializer) throws IOException {
    // The empty prefix makes Atom the default namespace, so Atom elements such as entry, id and
    // title are written without a prefix.
    xmlSerializer.setPrefix("", "http://www.w3.org/2005/Atom");
    xmlSerializer.setPrefix("batch", "http://schemas.google.com/gdata/batch");
    xmlSerializer.setPrefix("gd", "http://schemas.google.com/g/2005");
    xmlSerializer.setPrefix("gContact", "http://schemas.google.com/contact/2008");
  }

  /**
   * Writes one entry. The type computed here decides both the batch operation and whether the
   * contact fields are written.
   */
  private void writeEntry(XmlSerializer serializer, ContactEntry2 entry) throws IOException {
    // 1 = insert, 2 = update, 3 = delete
    int type;
    // Deletion is checked first, so a deleted entry is sent as a delete even when its id is empty.
    // Only entries that are not deleted and have an empty id become inserts.
    if (entry.isDeleted()) {
      type = 3;
    } else if (TextUtils2.isEmpty(entry.getId())) {
      type = 1;
    } else {
      type = 2;
    }

    serializer.startTag(GDataSchema.GDataElement.Entry.getNamespace(),
        GDataSchema.GDataElement.Entry.getTagName());
    // XmlSerializer accepts attributes only between startTag and the first child or text, so etag
    // must be written here. It uses the gd namespace and is omitted when empty.
    if (!TextUtils2.isEmpty(entry.getEtag())) {
      serializer.attribute("http://schemas.google.com/g/2005", "etag", entry.getEtag());
    }

    // Inserts have an empty id, so no id element is written for them.
    writeId(serializer, entry.getId());
    writeBatchOperation(serializer, entry, type);

    writeLink(serializer, entry.getLink());

    // A delete carries only the id, batch elements and link. None of the contact data below is
    // sent for it.
    if (!entry.isDeleted()) {
      // Only updates get an updated timestamp; inserts go out without one.
      if (type == 2) {
        writeUpdated(serializer);
      }

      writeTitle(serializer, entry);
      writeContent(serializer, entry);
      writeCategory(serializer);
      writeName(serializer, entry.getName());
      for (ContactEntry2.Email email : entry.getEmails()) {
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

      for (ContactEntry2.Organization organization : entry.getOrganizations()) {
        writeOrganization(serializer, organization);
      }

      for (ContactEntry2.ExtendedProperty property : entry.getExtendedProperties()) {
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

      for (ContactEntry2.StructuredPostalAddress address : entry.getStructuredPostalAddresses()) {
        writeStructuredPostalAddress(serializer, address);
      }

      for (ContactEntry2.ExternalId externalId : entry.getExternalIds()) {
        writeExternalId(serializer, externalId);
      }

      for (ContactEntry2.Hobby hobby : entry.getHobbies()) {
        writeTextElement(serializer, GDataSchema.GDataElement.Hobby, hobby.getValue());
      }

      for (ContactEntry2.Jot jot : entry.getJots()) {
        writeJot(serializer, jot);
      }

      for (ContactEntry2.Language language : entry.getLanguages()) {
        writeLanguage(serializer, language);
      }

      for (ContactEntry2.Relation relation : entry.getRelations()) {
        writeRelation(serializer, relation);
      }

      for (ContactEntry2.UserDefinedField field : entry.getUserDefinedFields()) {
        writeUserDefinedField(serializer, field);
      }
      for (ContactEntry2.PostalAddress postal : entry.getPostalAddresses()) {
        writePostalAddress(serializer, postal);
      }
      writeBirthday(serializer, entry.getBirthday());
      writeGender(serializer, entry.getGender());
      writePriority(serializer, entry.getPriority());
      writeSensitivity(serializer, entry.getSensitivity());
      writeTextElement(serializer, GDataSchema.GDataElement.Subject, entry.getSubject());
      writeTextElement(serializer, GDataSchema.GDataElement.Mileage, entry.getMileage());
      writeTextElement(serializer, GDataSchema.GDataElement.Occupation, entry.getOccupation());
      writeTextElement(serializer, GDataSchema.GDataElement.BillingInformation,
          entry.getBillingInformation());
      writeTextElement(serializer, GDataSchema.GDataElement.DirectoryServer, entry.getDirectoryServer());
      writeTextElement(serializer, GDataSchema.GDataElement.MaidenName, entry.getMaidenName());
      writeTextElement(serializer, GDataSchema.GDataElement.ShortName, entry.getShortName());
      writeTextElement(serializer, GDataSchema.GDataElement.Initials, entry.getInitials());
      writeTextElement(serializer, GDataSchema.GDataElement.Nickname, entry.getNickname());
      writeSystemGroup(serializer, entry.getSystemGroup());
    }

    serializer.endTag(GDataSchema.GDataElement.Entry.getNamespace(),
        GDataSchema.GDataElement.Entry.getTagName());
  }

  private void writeTitle(XmlSerializer xmlSerializer, ContactEntry2 entry) throws IOException {
    // The title is marked type="text" and is skipped when empty.
    if (!TextUtils2.isEmpty(entry.getTitle())) {
      String name = entry.getTitle();
      xmlSerializer.startTag(GDataSchema.GDataElement.Title.getNamespace(),
          GDataSchema.GDataElement.Title.getTagName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getName(), "text");
      xmlSerializer.text(name);
      xmlSerializer.endTag(GDataSchema.GDataElement.Title.getNamespace(),
          GDataSchema.GDataElement.Title.getTagName());
    }
  }

  private void writeId(XmlSerializer xmlSerializer, String id) throws IOException {
    if (!TextUtils2.isEmpty(id)) {
      xmlSerializer.startTag(GDataSchema.GDataElement.ID.getNamespace(),
          GDataSchema.GDataElement.ID.getTagName());
      xmlSerializer.text(id);
      xmlSerializer.endTag(GDataSchema.GDataElement.ID.getNamespace(),
          GDataSchema.GDataElement.ID.getTagName());
    }
  }

  /**
   * A link is written for every operation, deletes included. Its rel and type must both be
   * non-null when the link is present.
   */
  private void writeLink(XmlSerializer xmlSerializer, BaseEntry.Link link) throws IOException {
    if (link != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Link.getNamespace(),
          GDataSchema.GDataElement.Link.getTagName());
      // rel, type and href are all set together; no part of the link is optional once it is
      // written.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), link.getRel().getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getName(), link.getType().getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getName(), link.getHref());
      xmlSerializer.endTag(GDataSchema.GDataElement.Link.getNamespace(),
          GDataSchema.GDataElement.Link.getTagName());
    }
  }

  /**
   * The timestamp is the time of serialization, not a value stored on the entry, and has second
   * precision.
   */
  private void writeUpdated(XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.startTag(GDataSchema.GDataElement.Updated.getNamespace(),
        GDataSchema.GDataElement.Updated.getTagName());
    // The pattern has a literal Z. It stays correct only because the time zone is set to GMT
    // before formatting; local time would be mislabelled as UTC. Locale.US keeps the digits in
    // ASCII.
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    Date date = new Date();
    sdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String updated = sdFormat.format(date);
    xmlSerializer.text(updated);
    xmlSerializer.endTag(GDataSchema.GDataElement.Updated.getNamespace(),
        GDataSchema.GDataElement.Updated.getTagName());
  }

  /**
   * content is written as plain text with no type attribute, and only when it is non-empty.
   */
  private void writeContent(XmlSerializer xmlSerializer, ContactEntry2 entry) throws IOException {
    String content = entry.getContent();
    if (!TextUtils2.isEmpty(content)) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Content.getNamespace(),
          GDataSchema.GDataElement.Content.getTagName());
      xmlSerializer.text(content);
      xmlSerializer.endTag(GDataSchema.GDataElement.Content.getNamespace(),
          GDataSchema.GDataElement.Content.getTagName());
    }
  }

  private void writeCategory(XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.startTag(GDataSchema.GDataElement.Category.getNamespace(),
        GDataSchema.GDataElement.Category.getTagName());
    // The scheme is always the kind scheme; only the term varies.
    xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Scheme.getName(),
        "http://schemas.google.com/g/2005#kind");
    // The category term comes from the feed, so every entry in one document gets the same kind,
    // group or contact.
    if (contacts.isGroupFeed()) {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Term.getName(),
          "http://schemas.google.com/contact/2008#group");
    } else {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Term.getName(),
          "http://schemas.google.com/contact/2008#contact");
    }
    xmlSerializer.endTag(GDataSchema.GDataElement.Category.getNamespace(),
        GDataSchema.GDataElement.Category.getTagName());
  }

  /**
   * The name element is written whenever name is non-null, even if every part is empty and it ends
   * up with no children.
   */
  private void writeName(XmlSerializer xmlSerializer, ContactEntry2.Name name) throws IOException {
    if (name != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Name.getNamespace(),
          GDataSchema.GDataElement.Name.getTagName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.GivenName, name.getGivenName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.FamilyName, name.getFamilyName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.AdditionalName,
          name.getAdditionalName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.FullName, name.getFullName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.NamePrefix, name.getNamePrefix());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.NameSuffix, name.getNameSuffix());
      xmlSerializer.endTag(GDataSchema.GDataElement.Name.getNamespace(),
          GDataSchema.GDataElement.Name.getTagName());
    }
  }

  private void writeYomiField(XmlSerializer xmlSerializer, GDataElement element,
      ContactEntry2.YomiText yomiField) throws IOException {
    if (yomiField != null) {
      xmlSerializer.startTag(element.getNamespace(), element.getTagName());

      // The yomi attribute has to be added before the text below; the serializer rejects
      // attributes after content.
      if (!TextUtils2.isEmpty(yomiField.getYomi())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Yomi.getName(), yomiField.getYomi());
      }

      if (!TextUtils2.isEmpty(yomiField.getValue())) {
        xmlSerializer.text(yomiField.getValue());
      }

      xmlSerializer.endTag(element.getNamespace(), element.getTagName());
    }
  }

  /**
   * Null or empty text produces no element at all, so optional fields never appear as empty tags.
   */
  private void writeTextElement(XmlSerializer xmlSerializer, GDataElement name, String text)
      throws IOException {
    if (!TextUtils2.isEmpty(text)) {
      xmlSerializer.startTag(name.getNamespace(), name.getTagName());
      xmlSerializer.text(text);
      xmlSerializer.endTag(name.getNamespace(), name.getTagName());
    }
  }

  /**
   * An email with no address still produces an element carrying only a label or rel.
   */
  private void writeEmail(XmlSerializer xmlSerializer, ContactEntry2.Email email) throws IOException {
    if (email != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Email.getNamespace(),
          GDataSchema.GDataElement.Email.getTagName());
      String label = email.getLabel();
      // The label takes precedence over the typed rel, and only one of the two is written. When
      // the label is empty and the type is null, neither attribute appears. The same rule holds
      // for every labelled element below.
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (email.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), email.getType().getValue());
      }

      if (!TextUtils2.isEmpty(email.getAddress())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Address.getName(),
            email.getAddress());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Email.getNamespace(),
          GDataSchema.GDataElement.Email.getTagName());
    }
  }

  private void writeIm(XmlSerializer xmlSerializer, ContactEntry2.InstantMessenger im)
      throws IOException {
    if (im != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Im.getNamespace(),
          GDataSchema.GDataElement.Im.getTagName());
      String label = im.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (im.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), im.getType().getValue());
      }

      writePrimary(xmlSerializer, im.isPrimary());

      if (!TextUtils2.isEmpty(im.getAddress())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Address.getName(), im.getAddress());
      }

      if (!TextUtils2.isEmpty(im.getProtocolUri())) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Protocol.getName(), im.getProtocolUri());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Im.getNamespace(),
          GDataSchema.GDataElement.Im.getTagName());
    }
  }

  /**
   * primary is written only when true; leaving it out carries the false case.
   */
  private void writePrimary(XmlSerializer xmlSerializer, boolean isPrimary) throws IOException {
    if (isPrimary) {
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Primary.getName(), "true");
    }
  }

  private void writePhoneNumber(XmlSerializer xmlSerializer, ContactEntry2.PhoneNumber phone)
      throws IOException {
    if (phone != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.PhoneNumber.getNamespace(),
          GDataSchema.GDataElement.PhoneNumber.getTagName());

      String label = phone.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (phone.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), phone.getType().getValue());
      }

      writePrimary(xmlSerializer, phone.isPrimary());

      xmlSerializer.text(phone.getPhoneNumber());
      xmlSerializer.endTag(GDataSchema.GDataElement.PhoneNumber.getNamespace(),
          GDataSchema.GDataElement.PhoneNumber.getTagName());
    }
  }

  private void writeStructuredPostalAddress(XmlSerializer xmlSerializer,
      ContactEntry2.StructuredPostalAddress address) throws IOException {
    if (address != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.StructuredPostalAddress.getNamespace(),
          GDataSchema.GDataElement.StructuredPostalAddress.getTagName());

      String label = address.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (address.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), address.getType().getValue());
      }

      // primary must come before the child elements that follow, because attributes cannot be
      // added once a child tag is started.
      writePrimary(xmlSerializer, address.isPrimary());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.City, address.getCity());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Country, address.getCountry());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.FormattedAddress,
          address.getFormattedAddress());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Neighborhood,
          address.getNeighborhood());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Pobox, address.getPobox());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Postcode, address.getPostcode());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Region, address.getRegion());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Street, address.getStreet());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.Subregion,
          address.getSubregion());
      xmlSerializer.endTag(GDataSchema.GDataElement.StructuredPostalAddress.getNamespace(),
          GDataSchema.GDataElement.StructuredPostalAddress.getTagName());
    }
  }

  private void writeOrganization(XmlSerializer xmlSerializer, ContactEntry2.Organization orga)
      throws IOException {
    if (orga != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Organization.getNamespace(),
          GDataSchema.GDataElement.Organization.getTagName());
      String label = orga.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (orga.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), orga.getType().getValue());
      }

      // As with addresses, the primary attribute has to precede the child elements.
      writePrimary(xmlSerializer, orga.isPrimary());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgDepartment, orga.getDepartment());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgJobDescription,
          orga.getJobDescription());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgName, orga.getOrgName());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgSymbol, orga.getSymbol());
      writeTextElement(xmlSerializer, GDataSchema.GDataElement.OrgTitle, orga.getTitle());

      // where is written as a child element whose value sits in a valueString attribute, not as
      // text.
      String where = orga.getWhere();
      if (!TextUtils2.isEmpty(where)) {
        xmlSerializer.startTag(GDataElement.Where.getNamespace(), GDataElement.Where.getTagName());
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.ValueString.getName(), where);
        xmlSerializer.endTag(GDataElement.Where.getNamespace(), GDataElement.Where.getTagName());
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Organization.getNamespace(),
          GDataSchema.GDataElement.Organization.getTagName());
    }
  }

  private void writeGroupMembershipInfo(XmlSerializer xmlSerializer,
      ContactEntry2.GroupMembership info) throws IOException {
    if (info != null) {
      String groupId = info.getGroupId();
      boolean deleted = info.isDeleted();
      xmlSerializer.startTag(GDataSchema.GDataElement.GroupMembershipInfo.getNamespace(),
          GDataSchema.GDataElement.GroupMembershipInfo.getTagName());
      // deleted is always written, as "true" or "false", unlike primary, which appears only when
      // set.
      if (deleted) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Deleted.getName(), "true");
      } else {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Deleted.getName(), "false");
      }
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getName(), groupId);
      xmlSerializer.endTag(GDataSchema.GDataElement.GroupMembershipInfo.getNamespace(),
          GDataSchema.GDataElement.GroupMembershipInfo.getTagName());
    }
  }

  private void writeEvent(XmlSerializer xmlSerializer, ContactEntry2.Event event) throws IOException {
    if (event != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Event.getNamespace(),
          GDataSchema.GDataElement.Event.getTagName());
      String label = event.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (event.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), event.getType().getValue());
      }

      // getWhen() must be non-null here. The when element is written only when a start time is
      // present, so an event can have a rel or label and no date.
      String startTime = event.getWhen().getStartTime();
      if (!TextUtils2.isEmpty(startTime)) {
        xmlSerializer.startTag(GDataSchema.GDataElement.When.getNamespace(),
            GDataSchema.GDataElement.When.getTagName());
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.StartTime.getName(), startTime);
        xmlSerializer.endTag(GDataSchema.GDataElement.When.getNamespace(),
            GDataSchema.GDataElement.When.getTagName());
      }
      xmlSerializer.endTag(GDataSchema.GDataElement.Event.getNamespace(),
          GDataSchema.GDataElement.Event.getTagName());
    }
  }

  private void writeWebsite(XmlSerializer xmlSerializer, ContactEntry2.Website website)
      throws IOException {
    if (website != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Website.getNamespace(),
          GDataSchema.GDataElement.Website.getTagName());

      String label = website.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (website.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), website.getType().getValue());
      }

      writePrimary(xmlSerializer, website.isPrimary());

      String href = website.getHref();
      if (!TextUtils2.isEmpty(href)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Href.getName(), href);
      }

      xmlSerializer.endTag(GDataSchema.GDataElement.Website.getNamespace(),
          GDataSchema.GDataElement.Website.getTagName());
    }
  }

  private void writeRelation(XmlSerializer xmlSerializer, ContactEntry2.Relation relation)
      throws IOException {
    if (relation != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Relation.getNamespace(),
          GDataSchema.GDataElement.Relation.getTagName());

      String label = relation.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (relation.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), relation.getType().getValue());
      }

      xmlSerializer.text(relation.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Relation.getNamespace(),
          GDataSchema.GDataElement.Relation.getTagName());
    }
  }

  private void writePostalAddress(XmlSerializer xmlSerializer, ContactEntry2.PostalAddress postal)
      throws IOException {
    if (postal != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.PostalAddress.getNamespace(),
          GDataSchema.GDataElement.PostalAddress.getTagName());

      String label = postal.getLabel();
      if (!TextUtils2.isEmpty(label)) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), label);
      } else if (postal.getType() != null) {
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), postal.getType().getValue());
      }

      writePrimary(xmlSerializer, postal.isPrimary());
      xmlSerializer.text(postal.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.PostalAddress.getNamespace(),
          GDataSchema.GDataElement.PostalAddress.getTagName());
    }
  }

  private void writeBirthday(XmlSerializer xmlSerializer, ContactEntry2.Birthday birthday)
      throws IOException {
    if (birthday != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Birthday.getNamespace(),
          GDataSchema.GDataElement.Birthday.getTagName());

      // The when value is passed as is, and the birthday element carries no text.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.When.getName(), birthday.getWhen());
      xmlSerializer.endTag(GDataSchema.GDataElement.Birthday.getNamespace(),
          GDataSchema.GDataElement.Birthday.getTagName());
    }
  }

  private void writeJot(XmlSerializer xmlSerializer, ContactEntry2.Jot jot) throws IOException {
    if (jot != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Jot.getNamespace(),
          GDataSchema.GDataElement.Jot.getTagName());
      // Unlike the other typed elements, a jot has no label fallback, so its type must be
      // non-null.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), jot.getType().getValue());
      xmlSerializer.text(jot.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Jot.getNamespace(),
          GDataSchema.GDataElement.Jot.getTagName());
    }
  }

  private void writeLanguage(XmlSerializer xmlSerializer, ContactEntry2.Language language)
      throws IOException {
    if (language != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Language.getNamespace(),
          GDataSchema.GDataElement.Language.getTagName());

      // Both code and label are always written once a language is present.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Code.getName(), language.getCode());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), language.getLabel());
      xmlSerializer.endTag(GDataSchema.GDataElement.Language.getNamespace(),
          GDataSchema.GDataElement.Language.getTagName());
    }
  }

  private void writeUserDefinedField(XmlSerializer xmlSerializer,
      ContactEntry2.UserDefinedField field) throws IOException {
    if (field != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.UserDefinedField.getNamespace(),
          GDataSchema.GDataElement.UserDefinedField.getTagName());
      // key and value are written together; neither is checked for emptiness.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Key.getName(), field.getKey());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getName(), field.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.UserDefinedField.getNamespace(),
          GDataSchema.GDataElement.UserDefinedField.getTagName());
    }
  }

  private void writeGender(XmlSerializer xmlSerializer, ContactEntry2.Gender gender)
      throws IOException {
    if (gender != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Gender.getNamespace(),
          GDataSchema.GDataElement.Gender.getTagName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getName(), gender.getValue());
      xmlSerializer.endTag(GDataSchema.GDataElement.Gender.getNamespace(),
          GDataSchema.GDataElement.Gender.getTagName());
    }
  }

  private void writePriority(XmlSerializer xmlSerializer, ContactEntry2.Priority priority)
      throws IOException {
    if (priority != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Priority.getNamespace(),
          GDataSchema.GDataElement.Priority.getTagName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), priority.getRel());
      xmlSerializer.endTag(GDataSchema.GDataElement.Priority.getNamespace(),
          GDataSchema.GDataElement.Priority.getTagName());
    }
  }

  private void writeSensitivity(XmlSerializer xmlSerializer, ContactEntry2.Sensitivity sensitivity)
      throws IOException {
    if (sensitivity != null) {
      xmlSerializer.startTag(GDataSchema.GDataElement.Sensitivity.getNamespace(),
          GDataSchema.GDataElement.Sensitivity.getTagName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), sensitivity.getRel());
      xmlSerializer.endTag(GDataSchema.GDataElement.Sensitivity.getNamespace(),
          GDataSchema.GDataElement.Sensitivity.getTagName());
    }
  }

  private void writeBatchOperation(XmlSerializer xmlSerializer, ContactEntry2 entry, int type)
      throws IOException {
    xmlSerializer.startTag(GDataElement.Batch_Operation.getNamespace(),
        GDataElement.Batch_Operation.getTagName());
    // writeEntry only passes 1, 2 or 3. Any other value leaves the operation element without a
    // type attribute.
    switch (type) {
      case 1:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getName(),
            ContactEntry2.BatchOperation.OperationType.INSERT.getValue());
        break;
      case 2:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getName(),
            ContactEntry2.BatchOperation.OperationType.UPDATE.getValue());
        break;
      case 3:
        xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Type.getName(),
            ContactEntry2.BatchOperation.OperationType.DELETE.getValue());
        break;
      default:
        break;
    }
    xmlSerializer.endTag(GDataElement.Batch_Operation.getNamespace(),
        GDataElement.Batch_Operation.getTagName());
    // The batch id is written for every entry, including inserts that have no id yet.
    xmlSerializer.startTag(GDataElement.BATCH_ID.getNamespace(), GDataElement.BATCH_ID.getTagName());
    xmlSerializer.text(entry.getBatchId());
    xmlSerializer.endTag(GDataElement.BATCH_ID.getNamespace(), GDataElement.BATCH_ID.getTagName());
  }

  private void writeSystemGroup(XmlSerializer xmlSerializer, ContactEntry2.SystemGroup group)
      throws IOException {
    if (group != null) {
      // The system group is written as an empty element that carries only its id attribute.
      xmlSerializer.startTag(GDataElement.SystemGroup.getNamespace(), GDataElement.SystemGroup.getTagName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.ID.getName(), group.getId());
      xmlSerializer.endTag(GDataElement.SystemGroup.getNamespace(), GDataElement.SystemGroup.getTagName());
    }
  }

  private void writeExtendedProperty(XmlSerializer xmlSerializer,
      ContactEntry2.ExtendedProperty property) throws IOException {
    if (property != null) {
      xmlSerializer.startTag(GDataElement.ExtendedProperty.getNamespace(),
          GDataElement.ExtendedProperty.getTagName());
      // name and value are both written unconditionally for an extended property.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Name.getName(), property.getName());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getName(), property.getValue());
      xmlSerializer.endTag(GDataElement.ExtendedProperty.getNamespace(),
          GDataElement.ExtendedProperty.getTagName());
    }
  }

  private void writeExternalId(XmlSerializer xmlSerializer, ContactEntry2.ExternalId externalId)
      throws IOException {
    if (externalId != null) {
      xmlSerializer.startTag(GDataElement.ExternalId.getNamespace(), GDataElement.ExternalId.getTagName());
      // value, label and rel are all written for an external id without emptiness checks, unlike
      // most labelled elements above.
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Value.getName(), externalId.getValue());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Label.getName(), externalId.getLabel());
      xmlSerializer.attribute(null, GDataSchema.GDataAttribute.Rel.getName(), externalId.getRel());
      xmlSerializer.endTag(GDataElement.ExternalId.getNamespace(), GDataElement.ExternalId.getTagName());
    }
  }
}
