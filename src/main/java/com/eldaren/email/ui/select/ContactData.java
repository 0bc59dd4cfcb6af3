package com.eldaren.email.ui.select;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eldaren.email.api.utils.HanziToPinyin;
import com.eldaren.email.utils.common.TextUtilities;

/**
 * A contact's name and email, with pinyin forms used for search, sorting and the section index.
 */
public class ContactData implements Parcelable, Comparable<ContactData> {

    private String displayName;
    private String pinyin;
    private String pinyinAbbr;
    private String sectionKey;
    private String email;
    private boolean selected = false;

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    ContactData(Parcel parcel) {
        displayName = parcel.readString();
        pinyin = parcel.readString();
        pinyinAbbr = parcel.readString();
        sectionKey = parcel.readString();
        email = parcel.readString();
        selected = parcel.readInt() == 1;
    }

    ContactData(@NonNull String displayName, @NonNull String email) {
        this.displayName = displayName;
        // The section key is the first letter of the pinyin, else the first character of the name,
        // else "#". For example, pinyin "zhangsan" gives "z".
        pinyin = HanziToPinyin.toPinyin(this.displayName);
        if (!TextUtils.isEmpty(pinyin)) {
            sectionKey = pinyin.substring(0, 1);
        } else {
            if (displayName.length() > 0) {
                sectionKey = displayName.substring(0, 1);
            } else {
                sectionKey = "#";
            }
        }
        // Initials, so that abbreviated input also matches.
        pinyinAbbr = HanziToPinyin.toPinyinInitials(this.displayName);
        this.email = email;
    }

    /**
     * Get the email associated with an instance of this data item.
     *
     * @return The email of the item.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Get the display name of the contact.
     *
     * @return The display name associated with an instance of this contact data.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get the section key based on the display name.
     *
     * @return A string consisting of one character of the contact display name.
     */
    String getSectionKey() {
        return sectionKey;
    }

    /*
     * Method that handles searching.
     */
    public boolean matchesQuery(String query) {
        // The query is trimmed and lowercased, and the stored fields are lowercased before comparison. An
        // empty query matches every contact, and a null query throws.
        query = query.trim().toLowerCase();
        return displayName.toLowerCase().contains(query) || pinyin.toLowerCase().contains(query) || email.toLowerCase().contains(query) || pinyinAbbr.toLowerCase().contains(query);
    }

    /**
     * Get if the contact has been selected.
     *
     * @return Return if the item has been selected
     */
    public boolean isSelected() {
        return selected;
    }

    void toggleSelected() {
        selected = !selected;
    }

    public void setSelected(boolean flag) {
        selected = flag;
    }

    String getSortKey() {
        // Recomputed from the display name on every comparison rather than taken from the stored
        // pinyin.
        return HanziToPinyin.toPinyin(getDisplayName());
    }

    /**
     * Compare the display name of this instance's contact against the display name of another. This is the default
     * comparator for {@link ContactData} elements
     *
     * @param another {@link ContactData} instance which will be compared against
     * @return <ul>
     * <li>Less than 0 if this data's contact display name is less than other</li>
     * <li>0 if this data's contact display name is equal to other</li>
     * <li>More than 0 if this data's contact display is more than other</li>
     * </ul>
     */
    public int compareBySortKey(@NonNull ContactData another) {
        return getSortKey().compareTo(another.getSortKey());
    }

    @Override
    public int compareTo(@NonNull ContactData another) {
        return compareBySortKey(another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(pinyin);
        dest.writeString(pinyinAbbr);
        dest.writeString(sectionKey);
        dest.writeString(email);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
        @Override
        public ContactData createFromParcel(Parcel source) {
            return createContact(source);
        }

        @Override
        public ContactData[] newArray(int size) {
            return newContactArray(size);
        }

        public ContactData createContact(Parcel source) {
            return new ContactData(source);
        }

        public ContactData[] newContactArray(int size) {
            return new ContactData[size];
        }
    };

    @Override
    public String toString() {
        // A null name, or a name equal to the email, gives the bare email. A name containing an
        // address special character, such as the comma in "Doe, Jane", is passed through
        // TextUtilities.quote.
        if (displayName == null || displayName.equals(email)) {
            return email;
        }
        if (displayName.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")) {
            return TextUtilities.quote(displayName) + " <" + email + ">";
        }
        return displayName + " <" + email + ">";
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal contacts hash alike. The
        // Builder's HashSet depends on this.
        return displayName.hashCode() * 31 + email.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The class must match exactly, so a subclass instance is never equal to a ContactData.
        if (other == null || other.getClass() != getClass() || !(other instanceof ContactData)) {
            return false;
        }
        ContactData rhs = (ContactData) other;
        return (email == null ? rhs.email == null : rhs.email.equals(email)) && (displayName == null ? rhs.displayName == null : rhs.displayName.equals(displayName));
    }
}
