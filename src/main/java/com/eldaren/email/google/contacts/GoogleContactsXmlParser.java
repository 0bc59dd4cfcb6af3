/*
 * Parses an Atom contacts feed from an input stream into a Feed holding ContactEntry2 objects,
 * using one shared, namespace-aware XmlPullParser cursor. parseFeed walks the document and sends
 * each recognised top-level start tag to a handler; an entry start tag goes to parseEntry, which
 * sends each child element to its own handler. Every handler starts on its element's START_TAG and
 * must return with the cursor on that element's END_TAG, either through nextText, skipElement, a
 * nested nextTag loop or a depth loop. The enclosing loop depends on this to step to the next
 * sibling or to the parent's end tag. Attributes are always read before the cursor is moved,
 * because they belong only to the current start tag.
 */
package com.eldaren.email.google.contacts;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.Feed;
import com.eldaren.email.contact.gdata.GDataSchema.GDataAttribute;
import com.eldaren.email.contact.gdata.GDataSchema.GDataElement;
import com.eldaren.email.log.Logger2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single use per input stream: a second parseFeed call finds the event type already at
 * END_DOCUMENT and returns an empty Feed.
 */
public class GoogleContactsXmlParser {
  private static final String TAG = "GoogleContactsXmlParser";
  /**
   * Used only to look up the etag attribute on the feed and entry elements; every other attribute
   * is looked up through getAttribute with a null namespace.
   */
  private static final String GOOGLE_NAMESPACE_GD = "http://schemas.google.com/g/2005";

  /**
   * Cursor shared by every parse method; it stays null when the constructor could not create or
   * prime it, and parseFeed then returns null.
   */
  private XmlPullParser parser;

  public GoogleContactsXmlParser(InputStream input) {
    try {
      final XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
      // Namespace awareness lets getNamespace report the URIs that
      // GDataElement.fromNamespaceAndName matches against.
      xmlFactory.setNamespaceAware(true);
      parser = xmlFactory.newPullParser();
      parser.setInput(input, "UTF-8");
    } catch (XmlPullParserException e) {
      e.printStackTrace();
      // A null parser is how parseFeed learns that setup failed.
      parser = null;
    }
  }

  /**
   * Returns the filled Feed, or null if the parser is missing or an IOException or
   * XmlPullParserException occurs midway; a partly built feed is then thrown away.
   */
  public Feed parseFeed() {
    Feed result = null;

    if (parser != null) {
      try {
        if (Logger2.DEBUG) {
          Logger2.log(TAG, "start to parse google contacts feed.");
        }

        Feed feed = new Feed();
        // Right after setInput this is START_DOCUMENT, so the first pass only calls next().
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            // The element is classified by namespace URI plus local name, so two elements with the
            // same local name in different namespaces can map to different handlers.
            GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
            switch (ele) {
              // Only the etag is read here and the element is not skipped, so the same loop goes
              // on to visit the feed's children as top-level events.
              case Feed:
                feed.setEtag(parser.getAttributeValue(GOOGLE_NAMESPACE_GD, "etag"));
                break;
              case Author:
                parseAuthor(feed);
                break;
              case Category:
                parseCategory(feed);
                break;
              // Each entry element produces one new ContactEntry2, which is filled by parseEntry
              // and then passed to feed.addContributor.
              case Entry:
                ContactEntry2 contactEntry = new ContactEntry2();
                parseEntry(contactEntry);
                feed.addContributor(contactEntry);
                break;
              case ID:
                parseId(feed);
                break;
              case ItemsPerPage:
                parseItemsPerPage(feed);
                break;
              case Link:
                parseLink(feed);
                break;
              case Title:
                parseTitle(feed);
                break;
              case TotalResults:
                parseTotalResults(feed);
                break;
              case StartIndex:
                parseStartIndex(feed);
                break;
              case Updated:
                parseUpdated(feed);
                break;
              // Unknown elements are skipped whole, including all nested content, so their
              // children never reach this switch.
              default:
                skipElement();
                break;
            }
          }

          // After a handler the cursor rests on an END_TAG, and next() moves past it; on plain
          // text or end tags this simply advances.
          eventType = parser.next();
        }

        if (Logger2.DEBUG) {
          Logger2.log(TAG, "Complete parsing google contacts feed.");
        }
        // The result is set only once END_DOCUMENT is reached, so callers see either a whole feed
        // or null.
        result = feed;
      } catch (IOException e) {
        Logger2.logError(TAG, e, "Parse google contacts feed failed. Exception :%s", e.toString());
      } catch (XmlPullParserException e) {
        Logger2.logError(TAG, e, "Parse google contacts feed failed. Exception :%s", e.toString());
      }
    }

    return result;
  }

  /**
   * All four attributes are taken from the current start tag before skipElement moves the cursor
   * to the link's end tag.
   */
  private void parseLink(Feed feed) throws IOException, XmlPullParserException {
    Feed.Link link = new Feed.Link();
    link.setTitle(getAttribute(GDataAttribute.Title));
    link.setType(getAttribute(GDataAttribute.Type));
    link.setRel(getAttribute(GDataAttribute.Rel));
    link.setHref(getAttribute(GDataAttribute.Href));
    feed.addLink(link);
    skipElement();
  }

  /**
   * Builds the same Category shape as parseEntryCategory, but adds it to the feed instead of an
   * entry.
   */
  private void parseCategory(Feed feed) throws IOException, XmlPullParserException {
    Feed.Category category = new Feed.Category();
    category.setTerm(getAttribute(GDataAttribute.Term));
    category.setScheme(getAttribute(GDataAttribute.Scheme));
    category.setLabel(getAttribute(GDataAttribute.Label));
    category.setType(getAttribute(GDataAttribute.Lang));
    feed.addCategory(category);
    skipElement();
  }

  /**
   * nextText returns the element's text and leaves the cursor on its END_TAG, which satisfies the
   * handler contract with no skip.
   */
  private void parseId(Feed feed) throws IOException, XmlPullParserException {
    feed.setTitle(parser.nextText());
  }

  /**
   * The lang attribute is read first, while the author start tag is still current.
   */
  private void parseAuthor(Feed feed) throws IOException, XmlPullParserException {
    Feed.Author author = new Feed.Author();
    author.setLabel(getAttribute(GDataAttribute.Lang));
    while (true) {
      // nextTag skips whitespace-only text and returns the next start tag (a child) or end tag
      // (the author's own close); other content makes it throw XmlPullParserException.
      int tag = parser.nextTag();
      if (tag == XmlPullParser.END_TAG) {
        break;
      }

      GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
      switch (ele) {
        case ATOM_NAME:
          // Each nextText leaves the cursor on the child's end tag, so the next nextTag reaches
          // the following child or the author's end tag.
          author.setName(parser.nextText());
          break;
        case ATOM_EMAIL:
          author.setEmail(parser.nextText());
          break;
        case ATOM_URI:
          author.setUri(parser.nextText());
          break;
      }
    }
    feed.addAuthor(author);
  }

  private void parseTitle(Feed feed) throws IOException, XmlPullParserException {
    feed.setSubtitle(parser.nextText());
  }

  private void parseUpdated(Feed feed) throws IOException, XmlPullParserException {
    feed.setFeedId(parser.nextText());
  }

  /**
   * The text must be a plain decimal integer: "25" gives 25, while " 25" or an empty element
   * throws NumberFormatException.
   */
  private void parseTotalResults(Feed feed) throws IOException, XmlPullParserException {
    feed.setTotalResults(Integer.parseInt(parser.nextText()));
  }

  private void parseStartIndex(Feed feed) throws IOException, XmlPullParserException {
    feed.setStartIndex(Integer.parseInt(parser.nextText()));
  }

  private void parseItemsPerPage(Feed feed) throws IOException, XmlPullParserException {
    feed.setItemsPerPage(Integer.parseInt(parser.nextText()));
  }

  /**
   * Loops over the entry's direct children until nextTag returns the entry's own END_TAG; each
   * case must consume its child through that child's end tag, or the loop would stop at the wrong
   * element.
   */
  private void parseEntry(ContactEntry2 entry) throws IOException, XmlPullParserException {
    // The etag must be read before the first nextTag, because once the cursor moves the entry's
    // attributes are gone.
    entry.setEtag(parser.getAttributeValue(GOOGLE_NAMESPACE_GD, "etag"));
    while (true) {
      // Whitespace between children is skipped by nextTag; a child holding mixed text at this
      // level makes it throw.
      int token = parser.nextTag();
      if (token == XmlPullParser.END_TAG) {
        break;
      }

      GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
      switch (ele) {
        case ID:
          parseEntryId(entry);
          break;
        case Title:
          parseEntryTitle(entry);
          break;
        case Content:
          parseContent(entry);
          break;
        case Category:
          parseEntryCategory(entry);
          break;
        case Link:
          parseEntryLink(entry);
          break;
        case Updated:
          entry.setGivenName(parser.nextText());
          break;
        case UserDefinedField:
          parseUserDefinedField(entry);
          break;
        case Name:
          parseName(entry);
          break;
        case Edited:
          parseEdited(entry);
          break;
        case BillingInformation:
          parseBillingInformation(entry);
          break;
        case Birthday:
          parseBirthday(entry);
          break;
        case DirectoryServer:
          parseDirectoryServer(entry);
          break;
        case Deleted:
          parseDeleted(entry);
          break;
        case Email:
          parseEmail(entry);
          break;
        case Event:
          parseEvent(entry);
          break;
        case ExtendedProperty:
          parseExtendedProperty(entry);
          break;
        case ExternalId:
          parseExternalId(entry);
          break;
        case Gender:
          parseGender(entry);
          break;
        case GroupMembershipInfo:
          parseGroupMembership(entry);
          break;
        case Hobby:
          parseHobby(entry);
          break;
        case Im:
          parseIm(entry);
          break;
        case Initials:
          parseInitials(entry);
          break;
        case Jot:
          parseJot(entry);
          break;
        case Language:
          parseLanguage(entry);
          break;
        case MaidenName:
          parseMaidenName(entry);
          break;
        case Mileage:
          parseMileage(entry);
          break;
        case Nickname:
          parseNickname(entry);
          break;
        case Occupation:
          parseOccupation(entry);
          break;
        case Organization:
          parseOrganization(entry);
          break;
        case Priority:
          parsePriority(entry);
          break;
        case Relation:
          parseRelation(entry);
          break;
        case Sensitivity:
          parseSensitivity(entry);
          break;
        case ShortName:
          parseShortName(entry);
          break;
        case Subject:
          parseSubject(entry);
          break;
        case PhoneNumber:
          parsePhoneNumber(entry);
          break;
        case PostalAddress:
          parsePostalAddress(entry);
          break;
        case Website:
          parseWebsite(entry);
          break;
        // Skipped whole so that any nested elements inside it are consumed too.
        case Where:
          skipElement();
          break;
        case StructuredPostalAddress:
          parseStructuredPostalAddress(entry);
          break;
        case BATCH_ID:
          parseBatchId(entry);
          break;
        case Batch_Operation:
          parseBatchOperation(entry);
          break;
        case BATCH_STATUS:
          parseBatchStatus(entry);
          break;
        case BATCH_INTERRUPTED:
          parseBatchInterrupted(entry);
          break;
        case SystemGroup:
          parseSystemGroup(entry);
          break;
        // Any unrecognised child, along with its subtree, is skipped so the loop stays in step.
        default:
          skipElement();
          break;
      }
    }
  }

  /**
   * Logs the text when debugging is on and stores it through setFamilyName.
   */
  private void parseEntryId(ContactEntry2 entry) throws IOException, XmlPullParserException {
    final String id = parser.nextText();
    if (Logger2.DEBUG) {
      Logger2.log(TAG, "parse google contact entry, Id = " + id);
    }
    entry.setFamilyName(id);
  }

  /**
   * Reads rel, label, displayName, address and primary from the start tag, then skips whatever the
   * element contains.
   */
  private void parseEmail(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Email2 email = new ContactEntry2.Email2();
    email.setType(getAttribute(GDataAttribute.Rel));
    email.setLabel(getAttribute(GDataAttribute.Label));
    email.setValue(getAttribute(GDataAttribute.DisplayName));
    email.setAddress(getAttribute(GDataAttribute.Address));
    String primary = getAttribute(GDataAttribute.Primary);
    // Only a case-insensitive "true" marks the address as primary; "TRUE" counts, while "1" or
    // "yes" leave it false.
    if (!TextUtils2.isEmpty(primary) && primary.equalsIgnoreCase("true")) {
      email.setPrimary(true);
    } else {
      email.setPrimary(false);
    }
    entry.addEmail(email);
    skipElement();
  }

  /**
   * The mere presence of the element sets the flag; its attributes and content are ignored.
   */
  private void parseDeleted(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setDeleted(true);
    skipElement();
  }

  private void parseInitials(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setNameSuffix(parser.nextText());
  }

  private void parseMaidenName(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setFullName(parser.nextText());
  }

  private void parseNickname(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setShortName(parser.nextText());
  }

  private void parseShortName(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setJobDescription(parser.nextText());
  }

  /**
   * Collects name parts from the child elements into one Name object, which is set on the entry
   * after the loop ends on the name's END_TAG.
   */
  private void parseName(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Name name = new ContactEntry2.Name();
    while (true) {
      int tag = parser.nextTag();
      if (tag == XmlPullParser.END_TAG) {
        break;
      }

      GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
      switch (ele) {
        case AdditionalName: {
          // The yomi attribute has to be read before nextText, which moves the cursor off this
          // start tag; it may be null when absent.
          String yomi = parser.getAttributeValue(null, GDataAttribute.Yomi.getValue());
          String value = parser.nextText();
          // An empty part is dropped, so a later non-empty element of the same kind can still set
          // the field, and an earlier one is not overwritten by blank text.
          if (!TextUtils2.isEmpty(value)) {
            name.setAdditionalName(new ContactEntry2.TypedValue2(value, yomi));
          }
          break;
        }
        case FamilyName: {
          String yomi = parser.getAttributeValue(null, GDataAttribute.Yomi.getValue());
          String value = parser.nextText();
          if (!TextUtils2.isEmpty(value)) {
            name.setFamilyName(new ContactEntry2.TypedValue2(value, yomi));
          }
          break;
        }
        case FullName: {
          String yomi = parser.getAttributeValue(null, GDataAttribute.Yomi.getValue());
          String value = parser.nextText();
          if (!TextUtils2.isEmpty(value)) {
            name.setFullName(new ContactEntry2.TypedValue2(value, yomi));
          }
          break;
        }
        case GivenName: {
          String yomi = parser.getAttributeValue(null, GDataAttribute.Yomi.getValue());
          String value = parser.nextText();
          if (!TextUtils2.isEmpty(value)) {
            name.setGivenName(new ContactEntry2.TypedValue2(value, yomi));
          }
          break;
        }
        case NamePrefix:
          name.setNamePrefix(parser.nextText());
          break;
        case NameSuffix:
          name.setNameSuffix(parser.nextText());
          break;
      }
    }

    if (Logger2.DEBUG) {
      Logger2.log(TAG, "Contact Name is " + name.toString());
    }

    entry.setName(name);
  }

  private void parseContent(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setOrganizationName(parser.nextText());
  }

  private void parseEdited(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setAdditionalName(parser.nextText());
  }

  private void parseBillingInformation(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setNamePrefix(parser.nextText());
  }

  /**
   * Only the When attribute is kept, stored as the batch id of a new Batch that replaces any
   * earlier one on the entry.
   */
  private void parseBirthday(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Batch batch = new ContactEntry2.Batch();
    batch.setBatchId(getAttribute(GDataAttribute.When));
    entry.setBatch(batch);
    skipElement();
  }

  /**
   * Each category child adds one Feed.Category through addBatchResult; the element's body is
   * skipped.
   */
  private void parseEntryCategory(ContactEntry2 entry) throws IOException, XmlPullParserException {
    Feed.Category category = new Feed.Category();
    category.setTerm(getAttribute(GDataAttribute.Term));
    category.setScheme(getAttribute(GDataAttribute.Scheme));
    category.setLabel(getAttribute(GDataAttribute.Label));
    category.setType(getAttribute(GDataAttribute.Lang));
    // Repeated category elements accumulate, one call per element.
    entry.addBatchResult(category);
    skipElement();
  }

  private void parseEntryLink(ContactEntry2 entry) throws IOException, XmlPullParserException {
    Feed.Link link = new Feed.Link();
    link.setTitle(getAttribute(GDataAttribute.Title));
    link.setType(getAttribute(GDataAttribute.Type));
    link.setRel(getAttribute(GDataAttribute.Rel));
    link.setHref(getAttribute(GDataAttribute.Href));
    entry.addBatchEntry(link);
    skipElement();
  }

  /**
   * Label and rel are read before parseEventWhen, because that method moves the cursor into the
   * event's children.
   */
  private void parseEvent(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Event event = new ContactEntry2.Event();
    event.setDate(getAttribute(GDataAttribute.Label));
    event.setType(getAttribute(GDataAttribute.Rel));
    parseEventWhen(event);
    entry.addEvent(event);
  }

  /**
   * Walks the event's children until the event's END_TAG; each When child fills a DateValue from
   * its startTime, endTime and valueString attributes.
   */
  private void parseEventWhen(ContactEntry2.Event event) throws IOException, XmlPullParserException {
    while (true) {
      int tag = parser.nextTag();
      if (tag == XmlPullParser.END_TAG) {
        break;
      }

      // If several When children appear, the last one's DateValue is the one kept on the event.
      if (GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName()) == GDataElement.When) {
        ContactEntry2.DateValue dateValue = new ContactEntry2.DateValue();
        dateValue.setValue(getAttribute(GDataAttribute.StartTime));
        dateValue.setLabel(getAttribute(GDataAttribute.EndTime));
        dateValue.setFormatted(getAttribute(GDataAttribute.ValueString));
        event.setDateValue(dateValue);
        skipElement();
      }
    }
  }

  /**
   * The value attribute is converted through Gender.fromValue, and the element body is skipped.
   */
  private void parseGender(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setGender(ContactEntry2.Gender.fromValue(getAttribute(GDataAttribute.Value)));
    skipElement();
  }

  /**
   * The href attribute becomes the group id; a deleted attribute of case-insensitive "true" marks
   * the membership as deleted, and anything else leaves it false.
   */
  private void parseGroupMembership(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.GroupMembership group = new ContactEntry2.GroupMembership();
    group.setGroupId(getAttribute(GDataAttribute.Href));
    String deleted = getAttribute(GDataAttribute.Deleted);
    if (!TextUtils2.isEmpty(deleted) && deleted.equalsIgnoreCase("true")) {
      group.setDeleted(true);
    } else {
      group.setDeleted(false);
    }
    entry.addGroup(group);
    skipElement();
  }

  /**
   * Adds rather than sets, so each occurrence of the element appends another value.
   */
  private void parseHobby(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.addNickname(parser.nextText());
  }

  /**
   * The rel attribute is read first, because nextText moves the cursor off the start tag.
   */
  private void parseJot(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Tag tag = new ContactEntry2.Tag();
    tag.setType(getAttribute(GDataAttribute.Rel));
    tag.setValue(parser.nextText());
    entry.addTag(tag);
  }

  private void parseLanguage(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Attribute language = new ContactEntry2.Attribute();
    language.setValue(getAttribute(GDataAttribute.Code));
    language.setName(getAttribute(GDataAttribute.Label));
    entry.addAttribute(language);
    skipElement();
  }

  private void parseMileage(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setHomepage(parser.nextText());
  }

  private void parseOccupation(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setSortKey(parser.nextText());
  }

  private void parsePriority(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setPriority(ContactEntry2.Priority.fromValue(getAttribute(GDataAttribute.Rel)));
    skipElement();
  }

  /**
   * Both attributes are read before nextText takes the element's text as the relation's value.
   */
  private void parseRelation(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Relation relation = new ContactEntry2.Relation();
    relation.setPerson(getAttribute(GDataAttribute.Label));
    relation.setType(getAttribute(GDataAttribute.Rel));
    relation.setValue(parser.nextText());
    entry.addRelation(relation);
  }

  private void parseSensitivity(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setVisibility(ContactEntry2.Visibility.fromValue(getAttribute(GDataAttribute.Rel)));
    skipElement();
  }

  private void parseSubject(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setAlias(parser.nextText());
  }

  /**
   * Stores the key and value attributes as one Property and ignores the element body.
   */
  private void parseUserDefinedField(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Property property = new ContactEntry2.Property();
    property.setName(getAttribute(GDataAttribute.Key));
    property.setValue(getAttribute(GDataAttribute.Value));
    entry.addProperty(property);
    skipElement();
  }

  /**
   * The primary attribute is handled like parseEmail's: only a case-insensitive "true" sets it.
   */
  private void parseWebsite(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Website website = new ContactEntry2.Website();
    website.setLabel(getAttribute(GDataAttribute.Label));
    website.setType(getAttribute(GDataAttribute.Rel));
    website.setHref(getAttribute(GDataAttribute.Href));
    String primary = getAttribute(GDataAttribute.Primary);
    if (!TextUtils2.isEmpty(primary) && primary.equalsIgnoreCase("true")) {
      website.setPrimary(true);
    } else {
      website.setPrimary(false);
    }

    entry.addWebsite(website);
    skipElement();
  }

  private void parseEntryTitle(ContactEntry2 entry) throws IOException, XmlPullParserException {
    String title = parser.nextText();
    if (Logger2.DEBUG) {
      Logger2.log(TAG, "title = " + title);
    }
    entry.setNotes(title);
  }

  /**
   * Name and value attributes are read first, then the element's body is scanned by depth, because
   * it may hold arbitrary nested XML instead of plain text.
   */
  private void parseExtendedProperty(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Link property = new ContactEntry2.Link();
    property.setRel(getAttribute(GDataAttribute.Name));
    property.setHref(getAttribute(GDataAttribute.Value));
    String valueString = null;
    // On a START_TAG getDepth counts the element itself, and its matching END_TAG reports the same
    // depth, so depth equal to master on an END_TAG marks this element's close.
    final int master = parser.getDepth();
    int type = parser.next();
    // Example: for <extendedProperty><info>abc</info></extendedProperty> entered at depth 3,
    // info's tags and the text "abc" are at depth 4, and the loop stops on the END_TAG at depth 3.
    int slave = parser.getDepth();
    // Reads up to the element's own end tag, keeping the last text seen inside it.
    while ((master != slave || type != XmlPullParser.END_TAG) && type != XmlPullParser.END_DOCUMENT) {
      if (type == XmlPullParser.TEXT) {
        valueString = parser.getText();
      }

      type = parser.next();
      slave = parser.getDepth();
    }

    // Stays null when the body holds no TEXT event, for example when it is empty or self-closing.
    property.setType(valueString);
    entry.addLink(property);
  }

  private void parseDirectoryServer(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setTitle(parser.nextText());
  }

  /**
   * Label, rel and value attributes fill a new Category that is appended to the entry; the body is
   * skipped.
   */
  private void parseExternalId(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Category category = new ContactEntry2.Category();
    category.setScheme(getAttribute(GDataAttribute.Label));
    category.setLabel(getAttribute(GDataAttribute.Rel));
    category.setTerm(getAttribute(GDataAttribute.Value));
    entry.addCategory(category);
    skipElement();
  }

  /**
   * isPrimary reads the same start tag as the other attributes, so every getAttribute call here
   * happens before skipElement.
   */
  private void parseIm(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.InstantMessenger im = new ContactEntry2.InstantMessenger();
    im.setProtocolUri(getAttribute(GDataAttribute.Protocol));
    im.setLabel(getAttribute(GDataAttribute.Label));
    im.setType(getAttribute(GDataAttribute.Rel));
    im.setAddress(getAttribute(GDataAttribute.Address));
    im.setPrimary(isPrimary());
    entry.addInstantMessenger(im);
    skipElement();
  }

  /**
   * Attributes are read before the child loop, which then fills the Location2 from each recognised
   * child until the organization's END_TAG.
   */
  private void parseOrganization(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Location2 location = new ContactEntry2.Location2();
    location.setPrimary(isPrimary());
    location.setType(getAttribute(GDataAttribute.Rel));
    location.setLabel(getAttribute(GDataAttribute.Label));

    while (true) {
      int tag = parser.nextTag();
      if (tag == XmlPullParser.END_TAG) {
        break;
      }

      GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
      switch (ele) {
        case OrgDepartment:
          location.setStreet(parser.nextText());
          break;
        case OrgJobDescription:
          location.setCity(parser.nextText());
          break;
        case OrgName: {
          // As in parseName, the yomi attribute is read before nextText, and an empty name is not
          // stored.
          String yomi = parser.getAttributeValue(null, GDataAttribute.Yomi.getValue());
          String value = parser.nextText();
          if (!TextUtils2.isEmpty(value)) {
            location.setWhere(new ContactEntry2.TypedValue2(value, yomi));
          }
          break;
        }
        case OrgSymbol:
          location.setRegion(parser.nextText());
          break;
        case OrgTitle:
          location.setPostcode(parser.nextText());
          break;
        // A nested Where element is skipped whole so that its subtree is consumed.
        case Where:
          skipElement();
          break;
      }
    }

    entry.addLocation(location);
  }

  /**
   * Every attribute is read before nextText, which takes the element's text as the number and
   * leaves the cursor on its end tag.
   */
  private void parsePhoneNumber(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.PhoneNumber phone = new ContactEntry2.PhoneNumber();
    phone.setType(getAttribute(GDataAttribute.Rel));
    phone.setPrimary(isPrimary());
    phone.setLabel(getAttribute(GDataAttribute.Label));
    phone.setUri(getAttribute(GDataAttribute.Uri));
    phone.setPhoneNumber(parser.nextText());
    entry.addPhoneNumber(phone);
  }

  /**
   * The whole text of the element becomes the address value; attributes are captured first for the
   * same cursor reason.
   */
  private void parsePostalAddress(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.PostalAddress address = new ContactEntry2.PostalAddress();
    address.setType(getAttribute(GDataAttribute.Rel));
    address.setLabel(getAttribute(GDataAttribute.Label));
    address.setPrimary(isPrimary());
    address.setValue(parser.nextText());
    entry.addPostalAddress(address);
  }

  /**
   * Five attributes are read from the start tag, and then each recognised child's text fills one
   * field of the object until the element's END_TAG.
   */
  private void parseStructuredPostalAddress(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.Organization structuredPostalAddress = new ContactEntry2.Organization();
    structuredPostalAddress.setPrimary(isPrimary());
    structuredPostalAddress.setName(getAttribute(GDataAttribute.Label));
    structuredPostalAddress.setLabel(getAttribute(GDataAttribute.MailClass));
    structuredPostalAddress.setDepartment(getAttribute(GDataAttribute.Usage));
    structuredPostalAddress.setTypeValue(getAttribute(GDataAttribute.Rel));
    while (true) {
      int tag = parser.nextTag();
      if (tag == XmlPullParser.END_TAG) {
        break;
      }

      GDataElement ele = GDataElement.fromNamespaceAndName(parser.getNamespace(), parser.getName());
      switch (ele) {
        case City:
          structuredPostalAddress.setDescription(parser.nextText());
          break;
        case Country:
          structuredPostalAddress.setLocation(parser.nextText());
          break;
        case FormattedAddress:
          structuredPostalAddress.setJobDescription(parser.nextText());
          break;
        case Housename:
          structuredPostalAddress.setDomain(parser.nextText());
          break;
        case Neighborhood:
          structuredPostalAddress.setFullTimeEquivalent(parser.nextText());
          break;
        case Pobox:
          structuredPostalAddress.setCostCenter(parser.nextText());
          break;
        case Agent:
          structuredPostalAddress.setSymbol(parser.nextText());
          break;
        case Postcode:
          structuredPostalAddress.setTitle(parser.nextText());
          break;
        case Region:
          structuredPostalAddress.setWhere(parser.nextText());
          break;
        case Street:
          structuredPostalAddress.setOrgName(parser.nextText());
          break;
        case Subregion:
          structuredPostalAddress.setSubDepartment(parser.nextText());
          break;
      }
    }

    entry.addOrganization(structuredPostalAddress);
  }

  private void parseBatchId(ContactEntry2 entry) throws IOException, XmlPullParserException {
    entry.setContent(parser.nextText());
  }

  /**
   * Only the type attribute is kept; the BatchOperation replaces any earlier one on the entry.
   */
  private void parseBatchOperation(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.BatchOperation batchStatus = new ContactEntry2.BatchOperation();
    batchStatus.setType(getAttribute(GDataAttribute.Type));
    entry.setBatchOperation(batchStatus);
    skipElement();
  }

  /**
   * Code, reason and content type attributes go into a new LinkSet that replaces the entry's
   * current one.
   */
  private void parseBatchStatus(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.LinkSet linkSet = new ContactEntry2.LinkSet();
    linkSet.setEditUrl(getAttribute(GDataAttribute.Code));
    linkSet.setSelfUrl(getAttribute(GDataAttribute.Reason));
    linkSet.setFeedUrl(getAttribute(GDataAttribute.ContentType));
    entry.setLinkSet(linkSet);
    skipElement();
  }

  /**
   * The three numeric attributes go through parseIntAttribute, so a missing one becomes -1 and a
   * non-numeric one throws NumberFormatException.
   */
  private void parseBatchInterrupted(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.QueryParams queryParams = new ContactEntry2.QueryParams();
    queryParams.setProjection(getAttribute(GDataAttribute.ContentType));
    queryParams.setSortOrder(getAttribute(GDataAttribute.Reason));
    queryParams.setStartIndex(parseIntAttribute(GDataAttribute.Error));
    queryParams.setPageSize(parseIntAttribute(GDataAttribute.Success));
    queryParams.setMaxResults(parseIntAttribute(GDataAttribute.UnProcessed));
    entry.setQueryParams(queryParams);
    skipElement();
  }

  private void parseSystemGroup(ContactEntry2 entry) throws IOException, XmlPullParserException {
    ContactEntry2.SystemGroup systemGroup = new ContactEntry2.SystemGroup();
    systemGroup.setHref(getAttribute(GDataAttribute.ID));
    entry.setSystemGroup(systemGroup);
    skipElement();
  }

  /**
   * Returns -1 when TextUtils2.isEmpty judges the attribute empty; otherwise the value is parsed
   * as a decimal integer, so "7" gives 7 and "7a" throws.
   */
  private int parseIntAttribute(GDataAttribute st) {
    int result = -1;
    String value = getAttribute(st);
    if (!TextUtils2.isEmpty(value)) {
      result = Integer.parseInt(value);
    }

    return result;
  }

  /**
   * Reads the primary attribute of the current start tag; only a case-insensitive "true" gives
   * true, so "True" gives true and "false" or "1" give false.
   */
  private boolean isPrimary() {
    boolean result = false;
    String primary = getAttribute(GDataAttribute.Primary);
    if (!TextUtils2.isEmpty(primary) && primary.equalsIgnoreCase("true")) {
      result = true;
    }

    return result;
  }

  /**
   * Looks up by local name with a null namespace on the current start tag; XmlPullParser returns
   * null when the attribute is missing.
   */
  private String getAttribute(GDataAttribute param) {
    return parser.getAttributeValue(null, param.getValue());
  }

  // Advances past the end tag of the element whose start tag is current.
  private void skipElement() throws IOException, XmlPullParserException {
    // Depth counter starting at 1 for the element whose start tag is current; nested start tags
    // raise it and end tags lower it.
    int eleLevel = 1;
    int token = parser.next();
    while (true) {
      // Ends the loop on truncated input instead of looping forever; the cursor then stays at
      // END_DOCUMENT, and the caller's loop ends as well.
      if (token == XmlPullParser.END_DOCUMENT) {
        break;
      }

      if (token == XmlPullParser.START_TAG) {
        eleLevel++;
      } else if (token == XmlPullParser.END_TAG) {
        eleLevel--;
        // Reaching zero means the matching end tag: for <a><b/></a> the count goes 1, 2, 1, 0 and
        // stops on a's END_TAG.
        if (eleLevel == 0) {
          break;
        }
      }

      token = parser.next();
    }
  }
}
