/*
 * Turns an EAS Sync response for the contacts folder into a ContactSyncResult. parseResponse reads
 * the response through the EasParser base, stores it on the result and closes the stream on every
 * path. The Add, Change and Delete overrides each walk their child elements until next() returns
 * 2. Add and Change pass each ApplicationData block to parseApplicationData, which gathers the
 * fields into locals and a ContactEntry, then files the entry as added or changed. Every method
 * writes into the one result field, which parseResponse returns.
 */
package com.eldaren.email.eas.sync.contact;

import com.eldaren.email.codec.Base64Codec;
import android.text.util.Rfc822Token;
import com.eldaren.email.codec.CookieParser;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasParser;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ContactParser extends EasParser {
    /**
     * Single accumulator shared by all parse methods; added, changed and deleted items from the
     * whole response end up here, and parseResponse returns this same instance.
     */
    private final ContactSyncResult result = new ContactSyncResult();

    public ContactParser(HttpConnection stream) {
        super(stream);
    }

    /**
     * Returns the accumulated result with the EasResponse from readResponse attached; parse errors
     * and I/O or status errors propagate to the caller instead of producing a partial result.
     */
    public ContactSyncResult parseResponse() throws EasStatusException, IOException {
        try {
            EasResponse response = super.readResponse();
            result.setResponse(response);
        } catch (EasException2.EasParseException e) {
            // On a parse failure the connection is aborted before the exception is rethrown, so
            // the broken stream is not reused; other exception types skip this step.
            abort();
            throw e;
        } finally {
            // Runs on success and on every exception, including after abort, so the stream is
            // always closed once parsing ends.
            close();
        }

        return result;
    }

    @Override
    protected void parseAdd() throws EasException2.EasParseException, UnsupportedEncodingException {
        // Holds the last ServerId read in this Add element; it is passed to the ApplicationData
        // that follows it.
        String serverId = null;

        // Loops over the children of the Add element until next() returns 2; each unknown tag is
        // skipped as a whole so the loop stays aligned with the element nesting.
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Add for Contact");
            }

            switch (tag) {
                case AirSync_ServerId:
                    serverId = getValue();
                    break;
                case AirSync_ApplicationData:
                    // Depends on element order: if ApplicationData comes before ServerId, the
                    // entry is built with a null server id.
                    parseApplicationData(serverId, false);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    protected void parseDelete() throws EasException2.EasParseException, UnsupportedEncodingException {
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Delete for Contact");
            }

            switch (tag) {
                case AirSync_ServerId:
                    // Each ServerId inside a Delete element is recorded directly as a deleted id;
                    // no ContactEntry is built for deletions.
                    result.addDeletedId(getValue());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    protected void parseChange() throws EasException2.EasParseException, UnsupportedEncodingException {
        // Works like parseAdd, but the same ServerId is used for a changed entry.
        String serverId = null;
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Change for Contact");
            }

            switch (tag) {
                case AirSync_ServerId:
                    serverId = getValue();
                    break;
                case AirSync_ApplicationData:
                    // The true flag makes parseApplicationData file the entry under changed
                    // contacts rather than added ones.
                    parseApplicationData(serverId, true);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    protected void skipContent() throws UnsupportedEncodingException {
        skipTag();
    }

    /**
     * Reads one ApplicationData block into a new ContactEntry tagged with serverId. Scalar fields
     * go into locals first and are applied only after the loop, so the tags may arrive in any
     * order; a repeated tag overwrites the earlier value. Phones and relations are added to the
     * entry as they are read, so repeats accumulate.
     */
    public void parseApplicationData(String serverId, boolean isChange) throws EasException2.EasParseException, UnsupportedEncodingException {
        String firstName = null;
        String lastName = null;
        String middleName = null;
        String suffix = null;
        // companyName and jobTitle start as empty strings, unlike the other name fields, so the
        // display-name fallback and the organization check below never see null from an absent
        // tag.
        String companyName = "";
        String yomiFirstName = null;
        String yomiLastName = null;
        String yomiCompanyName = null;
        String jobTitle = "";
        String department = null;
        String title = null;
        String officeLocation = null;
        // One holder per address type; each is filled field by field during the loop and is
        // attached only if at least one field was set.
        ContactEntry.Address homeAddress = new ContactEntry.Address(ContactEntry.Address.AddressType.HOME);
        ContactEntry.Address workAddress = new ContactEntry.Address(ContactEntry.Address.AddressType.WORK);
        ContactEntry.Address otherAddress = new ContactEntry.Address(ContactEntry.Address.AddressType.OTHER);
        ContactEntry.PhoneticName phoneticName = new ContactEntry.PhoneticName();
        ContactEntry.Nickname nickName = new ContactEntry.Nickname();
        ArrayList<String> children = new ArrayList<>();
        ArrayList<ContactEntry.Email2> emails = new ArrayList<>();
        ArrayList<String> imAddresses = new ArrayList<>();
        // The entry is created before the loop because phones, relations, birthday, notes, photo
        // and categories are written into it directly as their tags appear.
        ContactEntry contactEntry = new ContactEntry(serverId);
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync ApplicationData for Contact");
            }

            switch (tag) {
                case Contacts_FirstName:
                    firstName = getValue();
                    break;
                case Contacts_LastName:
                    lastName = getValue();
                    break;
                case Contacts_MiddleName:
                    middleName = getValue();
                    break;
                case Contacts_Suffix:
                    suffix = getValue();
                    break;
                case Contacts_CompanyName:
                    companyName = getValue();
                    break;
                case Contacts_JobTitle:
                    jobTitle = getValue();
                    break;
                case Contacts_Email1Address:
                case Contacts_Email2Address:
                case Contacts_Email3Address:
                    String emailAddress;
                    String emailName;
                    // Each email value is parsed as an address list and only the first token is
                    // kept, so any extra addresses in the same value are dropped.
                    Rfc822Token[] cookies = CookieParser.parseCookieArray(getValue());
                    if (cookies.length == 0) {
                        // A value that yields no tokens still adds an email with empty address and
                        // name, so the number of emails matches the number of email tags.
                        emailAddress = emailName = "";
                    } else {
                        Rfc822Token cookie = cookies[0];
                        emailAddress = cookie.getAddress();
                        emailName = cookie.getName();
                    }
                    emails.add(new ContactEntry.Email2(emailAddress, emailName));
                    break;
                // Both business numbers map to WORK, so a contact can end up with two WORK phones.
                case Contacts_Business2PhoneNumber:
                case Contacts_BusinessPhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.WORK, getValue());
                    break;
                case Contacts2_MMS:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.MMS, getValue());
                    break;
                case Contacts_BusinessFaxNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.FAX_WORK, getValue());
                    break;
                case Contacts2_CompanyMainPhone:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.COMPANY_MAIN, getValue());
                    break;
                case Contacts_HomeFaxNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.FAX_HOME, getValue());
                    break;
                // Both home numbers map to HOME, in the same way as the two business numbers.
                case Contacts_HomePhoneNumber:
                case Contacts_Home2PhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.HOME, getValue());
                    break;
                case Contacts_MobilePhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.MOBILE, getValue());
                    break;
                case Contacts_CarPhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.CAR, getValue());
                    break;
                case Contacts_RadioPhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.RADIO, getValue());
                    break;
                case Contacts_PagerNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.PAGER, getValue());
                    break;
                case Contacts_AssistantPhoneNumber:
                    contactEntry.addPhone(ContactEntry.Phone.PhoneType.ASSISTANT, getValue());
                    break;
                case Contacts2_IMAddress:
                case Contacts2_IMAddress2:
                case Contacts2_IMAddress3:
                    imAddresses.add(getValue());
                    break;
                case Contacts_BusinessAddressCity:
                    workAddress.street = getValue();
                    break;
                case Contacts_BusinessAddressCountry:
                    workAddress.city = getValue();
                    break;
                case Contacts_BusinessAddressPostalCode:
                    workAddress.region = getValue();
                    break;
                case Contacts_BusinessAddressState:
                    workAddress.country = getValue();
                    break;
                case Contacts_BusinessAddressStreet:
                    workAddress.postcode = getValue();
                    break;
                case Contacts_HomeAddressCity:
                    homeAddress.street = getValue();
                    break;
                case Contacts_HomeAddressCountry:
                    homeAddress.city = getValue();
                    break;
                case Contacts_HomeAddressPostalCode:
                    homeAddress.region = getValue();
                    break;
                case Contacts_HomeAddressState:
                    homeAddress.country = getValue();
                    break;
                case Contacts_HomeAddressStreet:
                    homeAddress.postcode = getValue();
                    break;
                case Contacts_OtherAddressCity:
                    otherAddress.street = getValue();
                    break;
                case Contacts_OtherAddressCountry:
                    otherAddress.city = getValue();
                    break;
                case Contacts_OtherAddressPostalCode:
                    otherAddress.region = getValue();
                    break;
                case Contacts_OtherAddressState:
                    otherAddress.country = getValue();
                    break;
                case Contacts_OtherAddressStreet:
                    otherAddress.postcode = getValue();
                    break;
                case Contacts_Children:
                    // The children list is filled in place by parseChildren.
                    parseChildren(children);
                    break;
                case Contacts_YomiCompanyName:
                    yomiCompanyName = getValue();
                    break;
                case Contacts_YomiFirstName:
                    yomiFirstName = getValue();
                    break;
                case Contacts_YomiLastName:
                    yomiLastName = getValue();
                    break;
                case Contacts2_NickName:
                    contactEntry.setUpdated(getValue());
                    break;
                case Contacts_AssistantName:
                    contactEntry.addRelation(ContactEntry.Relation.RelationType.ASSISTANT, getValue());
                    break;
                case Contacts_Spouse:
                    contactEntry.addRelation(ContactEntry.Relation.RelationType.SPOUSE, getValue());
                    break;
                case Contacts2_ManagerName:
                    contactEntry.addRelation(ContactEntry.Relation.RelationType.MANAGER, getValue());
                    break;
                case Contacts_Department:
                    department = getValue();
                    break;
                case Contacts_Title:
                    title = getValue();
                    break;
                case Contacts_OfficeLocation:
                    officeLocation = getValue();
                    break;
                case Contacts2_CustomerId:
                    phoneticName.givenName = getValue();
                    break;
                case Contacts2_GovernmentId:
                    phoneticName.familyName = getValue();
                    break;
                case Contacts2_AccountName:
                    phoneticName.middleName = getValue();
                    break;
                case Contacts_Anniversary:
                    nickName.value = getValue();
                    break;
                case Contacts_Birthday:
                    contactEntry.setBirthday(getValue());
                    break;
                case Contacts_WebPage:
                    contactEntry.setEtag(getValue());
                    break;
                case Contacts_Picture:
                    // The picture value is Base64-decoded before it is stored as the photo.
                    contactEntry.setPhoto(Base64Codec.decode(getValue(), 0));
                    break;
                case AirSyncBase_Body:
                    // AirSyncBase Body and the plain Contacts Body both set the notes; whichever
                    // element comes later in the block wins.
                    contactEntry.setNotes(parseBody());
                    break;
                case Contacts_Body:
                    contactEntry.setNotes(getValue());
                    break;
                case Contacts_Categories:
                    // The flag is set as soon as the Categories element appears, even if it holds
                    // no Category children.
                    result.setCategoriesSeen(true);
                    parseCategories(contactEntry);
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        // Display name: first and last name, or the company name when neither is present
        String name = null;
        // Examples: first "Ann" and last "Lee" gives "Ann Lee"; only "Ann" gives "Ann"; no first
        // or last name but company "Acme" gives "Acme". With none of these the name is the initial
        // empty companyName.
        if (firstName != null || lastName != null) {
            if (firstName == null) {
                name = lastName;
            } else if (lastName == null) {
                name = firstName;
            } else {
                name = firstName + " " + lastName;
            }
        } else if (companyName != null) {
            name = companyName;
        }

        // Applied after the loop so fields read in any order are combined into one structured
        // name.
        contactEntry.setStructuredName(title, firstName, lastName, middleName, suffix,
                name, yomiFirstName, yomiLastName);
        contactEntry.setPhoneticName(phoneticName);
        contactEntry.setNickname(nickName);
        contactEntry.setEmails(emails);
        contactEntry.setGroupIds(imAddresses);
        // Extended data is set only when at least one child was read, so an entry with no children
        // leaves it untouched.
        if (!children.isEmpty()) {
            contactEntry.setExtendedData(children);
        }
        // Addresses are added in the order work, home, other, and only those with a set field; for
        // example, a block with only a home field adds just the home address.
        if (workAddress.hasAnyField()) {
            contactEntry.addAddress(workAddress);
        }

        if (homeAddress.hasAnyField()) {
            contactEntry.addAddress(homeAddress);
        }

        if (otherAddress.hasAnyField()) {
            contactEntry.addAddress(otherAddress);
        }

        // Organization is set when either company name or job title is non-empty per
        // TextUtils2.isEmpty; department, yomi company name and office location alone do not
        // create one.
        if (!TextUtils2.isEmpty(companyName) || !TextUtils2.isEmpty(jobTitle)) {
            contactEntry.setOrganization(companyName, jobTitle, department,
                    yomiCompanyName, officeLocation);
        }

        // The same builder serves Add and Change; only this flag decides which result list
        // receives the entry.
        if (isChange) {
            result.addChangedContact(contactEntry);
        } else {
            result.addAddedContact(contactEntry);
        }
    }

    /**
     * Reads the Categories element, adding each Category value to the entry and skipping any other
     * child, until next() returns 2.
     */
    private void parseCategories(ContactEntry contactEntry) throws EasException2.EasParseException, UnsupportedEncodingException {
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Categories for Contact");
            }

            switch (tag) {
                case Contacts_Category:
                    contactEntry.addUrl(getValue());
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Returns the Data text of a Body element, or null if it has no Data child; if Data repeats,
     * the last one wins.
     */
    private String parseBody() throws EasException2.EasParseException, UnsupportedEncodingException {
        String result = null;
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSyncBase Body for Contact");
            }

            switch (tag) {
                case AirSyncBase_Data:
                    result = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return result;
    }

    /**
     * Appends Child values to the caller's list and skips other children.
     */
    private void parseChildren(ArrayList<String> children) throws EasException2.EasParseException, UnsupportedEncodingException {
        while ((2) != next()) {
            EasTag tag = getTag();
            if (null == tag) {
                throw new EasException2.EasParseException("the eas tag is null when parse Contacts children for Contact");
            }

            switch (tag) {
                case Contacts_Child:
                    final String value = getValue();
                    // only the first 8 children are kept
                    if (children.size() < 8) {
                        children.add(value);
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }
}
