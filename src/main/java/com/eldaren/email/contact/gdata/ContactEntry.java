/*
 * Holds one contact as public mutable fields, plus small nested value types for phones, relations,
 * names, organization, emails, addresses and extra data. The constructor starts every list empty
 * and fixes the entry id. After that, callers fill the entry through add and set methods that
 * mostly store values as given. A few setters filter or reshape input: phones are routed by type
 * into three lists, and notes, phonetic names or nicknames that carry nothing are ignored. A
 * birthday timestamp is reduced to a GMT calendar date, with afternoon times moved forward a day.
 */
package com.eldaren.email.contact.gdata;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ContactEntry {

    /**
     * Zero-padded strings for 0 through 12, indexed directly by formatTwoDigits; a day of the
     * month above 12 is already two digits and needs no entry.
     */
    static final String[] TWO_DIGIT_STRINGS =
            new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
                    "11", "12"};

    public String title;
    public String birthday;
    public String etag;
    public byte[] photo;
    public String notes;
    public String updated;
    public List<Phone> otherPhones;
    public List<Phone> homePhones;
    public List<Phone> workPhones;
    public List<Relation> relations;
    public List<Address> addresses;
    public List<String> urls;
    public StructuredName structuredName;
    public PhoneticName phoneticName;
    public ExtendedData extendedData;
    public Nickname nickname;
    public List<Email2> emails;
    public Organization organization;
    public List<String> groupIds;
    /**
     * Fixed at construction; every other field can be replaced later.
     */
    public final String entryId;
    
    /**
     * Every list starts as an empty ArrayList, so callers can add without a null check; the
     * single-valued and nested-object fields stay null until set.
     */
    public ContactEntry(String entryId) {
        otherPhones = new ArrayList<Phone>();
        homePhones = new ArrayList<Phone>();
        workPhones = new ArrayList<Phone>();
        relations = new ArrayList<Relation>();
        addresses = new ArrayList<Address>();
        urls = new ArrayList<String>();
        emails = new ArrayList<Email2>();
        groupIds = new ArrayList<String>();
        this.entryId = entryId;
    }

    public static final class Organization {
        public final String name;
        public final String title;
        public final String department;
        public final String jobDescription;
        public final String symbol;

        public Organization(String aName, String aTitle, String aDepartment,
                String aJobDescription, String aSymbol) {
            name = aName;
            title = aTitle;
            department = aDepartment;
            jobDescription = aJobDescription;
            symbol = aSymbol;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only HOME and WORK get their own lists. Every other type, including FAX_HOME, FAX_WORK and
     * MOBILE, lands in otherPhones, with its type kept on the Phone.
     */
    public void addPhone(Phone.PhoneType aType, String aPhone) {
        Phone phone = new Phone(aType, aPhone);
        if (aType == Phone.PhoneType.HOME) {
            homePhones.add(phone);
        } else if (aType == Phone.PhoneType.WORK) {
            workPhones.add(phone);
        } else {
            otherPhones.add(phone);
        }
    }

    /**
     * Keeps only a year-month-day string. For example, a time of 13:00 gives the next day's date,
     * and when that day is the last of its month the add rolls over into the first day of the next
     * month, and the next year if needed.
     */
    public void setBirthday(String isoDate) {
        long timestamp = parseIsoDate(isoDate);
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timestamp);
        // Times at or after noon GMT count as the following day.
        if (calendar.get(GregorianCalendar.HOUR_OF_DAY) >= 12) {
            calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        this.birthday = formatDate(calendar);
    }

    /**
     * Reads fixed character positions: year from 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15
     * and second 17-18, so the input must be at least 19 characters in that layout. Anything after
     * position 18, such as a fraction or zone suffix, is ignored. A shorter or non-numeric string
     * throws. The month is reduced by one because calendar months count from zero.
     */
    private static long parseIsoDate(String isoDate) {
        GregorianCalendar calendar =
                new GregorianCalendar(Integer.parseInt(isoDate.substring(0, 4)),
                        Integer.parseInt(isoDate.substring(5, 7)) - 1,
                        Integer.parseInt(isoDate.substring(8, 10)),
                        Integer.parseInt(isoDate.substring(11, 13)),
                        Integer.parseInt(isoDate.substring(14, 16)),
                        Integer.parseInt(isoDate.substring(17, 19)));
        // The constructor only set fields without computing a time, so switching to GMT here,
        // before getTimeInMillis computes it, makes those fields read as GMT rather than the
        // default zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return calendar.getTimeInMillis();
    }

    /**
     * Produces year-MM-dd with the year unpadded; MONTH is zero-based, so one is added before
     * padding.
     */
    private static String formatDate(final GregorianCalendar calendar) {
        return calendar.get(GregorianCalendar.YEAR) + "-"
                + formatTwoDigits(calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                + formatTwoDigits(calendar.get(GregorianCalendar.DAY_OF_MONTH));
    }

    /**
     * Values up to 12 come from the table, which gives a leading zero below 10; larger values are
     * printed as they are.
     */
    private static String formatTwoDigits(int number) {
        if (number <= 12) {
            return TWO_DIGIT_STRINGS[number];
        } else {
            return Integer.toString(number);
        }
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Converts CRLF to LF, then scans for the first non-whitespace character. A null or blank
     * argument leaves any earlier notes in place rather than clearing them, and notes that are
     * kept are not trimmed.
     */
    public void setNotes(String aNotes) {
        if (aNotes != null) {
            aNotes = aNotes.replaceAll("\r\n", "\n");
            final int length = aNotes.length();
            int pos = 0;
            while (pos < length) {
                if (!Character.isWhitespace(aNotes.charAt(pos))) {
                    break;
                }
                pos++;
            }
            // Notes made only of whitespace are ignored.
            if (pos != length) {
                this.notes = aNotes;
            }
        }
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void addRelation(Relation.RelationType type, String value) {
        relations.add(new Relation(type, value));
    }

    public void addUrl(String aUrl) {
        urls.add(aUrl);
    }

    /**
     * Always replaces any earlier name with a new immutable StructuredName, even when every
     * argument is null.
     */
    public void setStructuredName(String familyName, String givenName, String namePrefix,
            String nameSuffix, String fullName, String yomiGivenName, String yomiFamilyName,
            String additionalName) {
        structuredName =
                new StructuredName(familyName, givenName, namePrefix, nameSuffix, fullName,
                        yomiGivenName, yomiFamilyName, additionalName);
    }

    /**
     * Calls hasAnyValue on the argument, so it must not be null. An object with all three parts
     * null is dropped, and any earlier phonetic name stays.
     */
    public void setPhoneticName(PhoneticName aPhoneticName) {
        if (aPhoneticName.hasAnyValue()) {
            phoneticName = aPhoneticName;
        }
    }

    /**
     * Same rule as setPhoneticName: an empty nickname is dropped and the previous one is kept.
     */
    public void setNickname(Nickname aNickname) {
        if (aNickname.hasAnyValue()) {
            nickname = aNickname;
        }
    }

    public void addEmail(Email2 aEmail) {
        emails.add(aEmail);
    }

    /**
     * Stores the given list object itself, so later changes to the caller's list show up in this
     * entry.
     */
    public void setEmails(List<Email2> aEmails) {
        emails = aEmails;
    }

    /**
     * Wraps the given list without copying it.
     */
    public void setExtendedData(List<String> aValueList) {
        extendedData = new ExtendedData(aValueList);
    }

    public void addAddress(Address aAddr) {
        addresses.add(aAddr);
    }

    public void setOrganization(String name, String title, String department,
            String jobDescription, String symbol) {
        organization = new Organization(name, title, department, jobDescription, symbol);
    }

    public String getEntryId() {
        return entryId;
    }

    public static final class Relation {
        public final RelationType type;
        public final String value;

        public static enum RelationType {
            MANAGER,
            SPOUSE,
            ASSISTANT
        }

        public Relation(RelationType aType, String aValue) {
            type = aType;
            value = aValue;
        }
    }

    public static final class Phone {
        public final PhoneType type;
        public final String number;

        public static enum PhoneType {
            MMS,
            FAX_WORK,
            COMPANY_MAIN,
            FAX_HOME,
            HOME,
            WORK,
            MOBILE,
            CAR,
            RADIO,
            PAGER,
            ASSISTANT;
        }

        public Phone(PhoneType aType, String aNumber) {
            type = aType;
            number = aNumber;
        }
    }

    public static class StructuredName {
        public final String familyName;
        public final String givenName;
        public final String namePrefix;
        public final String nameSuffix;
        public final String fullName;
        public final String yomiGivenName;
        public final String yomiFamilyName;
        public final String additionalName;

        public StructuredName(String aFamilyName, String aGivenName, String aNamePrefix,
                String aNameSuffix, String aFullName, String aYomiGivenName, String aYomiFamilyName,
                String aAdditionalName) {
            familyName = aFamilyName;
            givenName = aGivenName;
            namePrefix = aNamePrefix;
            nameSuffix = aNameSuffix;
            fullName = aFullName;
            yomiGivenName = aYomiGivenName;
            yomiFamilyName = aYomiFamilyName;
            additionalName = aAdditionalName;
        }
    }

    /**
     * Fields are set one by one after construction; hasAnyValue lets setPhoneticName reject an
     * instance with nothing set.
     */
    public static final class PhoneticName {
        public String givenName;
        public String familyName;
        public String middleName;

        public boolean hasAnyValue() {
            return givenName != null || familyName != null || middleName != null;
        }
    }

    public static final class Nickname {
        public String value;
        public String type;

        public boolean hasAnyValue() {
            return value != null || type != null;
        }
    }

    /**
     * The values list is stored as given; nothing here ties its length or order to the eight
     * DATA_KEYS.
     */
    public static final class ExtendedData {
        public static final String[] DATA_KEYS = new String[]{"data2", "data3", "data4", "data5",
                "data6", "data7", "data8", "data9"};
        public final List<String> values;

        public ExtendedData(List<String> aValues) {
            values = aValues;
        }
    }

    public static final class Email2 {
        public final String address;
        public final String label;

        public Email2(String aAddress, String aLabel) {
            address = aAddress;
            label = aLabel;
        }
    }

    /**
     * The location fields stay mutable so they can be filled in after construction, while the type
     * is fixed by the constructor.
     */
    public static final class Address {
        public String street;
        public String city;
        public String region;
        public String postcode;
        public String country;
        public final AddressType type;

        public static enum AddressType {
            HOME,
            WORK,
            OTHER;
        }

        public Address(AddressType aType) {
            type = aType;
        }

        /**
         * True when any of the five location fields is non-null; an empty string still counts as
         * set.
         */
        public boolean hasAnyField() {
            return street != null || city != null || region != null
                    || country != null || postcode != null;
        }
    }
    
    public void addGroupId(String groupId) {
        groupIds.add(groupId);
    }
    
    /**
     * Replaces the list with the caller's own object, not a copy.
     */
    public void setGroupIds(ArrayList<String> aGroupIds) {
        groupIds = aGroupIds;
    }
}
