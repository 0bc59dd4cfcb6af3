/*
 * Holds one selectable contact: a display name, one email address and a sort value. Parcel support
 * appends address and sortOrder after the superclass's own fields, and the Parcel constructor
 * reads them back in that order. Equality and hashing use name and address only, so the builder's
 * HashSet keeps one entry per name-and-address pair whatever the sort value.
 */
package com.eldaren.email.ui.select;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.mime.EmailAddress;

import java.util.Collections;
import java.util.List;

class ContactItem2 extends ContactItem {
    String address;
    /**
     * Set from the builder's rawContactId argument, which is -1 for account entries; it plays no
     * part in equals or hashCode.
     */
    long sortOrder;

    ContactItem2(String name, String address, long sortOrder) {
        super(name);
        this.address = address;
        this.sortOrder = sortOrder;
    }

    /**
     * Reads in the exact order writeToParcel writes: superclass fields first, then address, then
     * sortOrder. Reordering either side shifts every later field.
     */
    ContactItem2(Parcel in) {
        super(in);
        this.address = in.readString();
        this.sortOrder = in.readLong();
    }

    @Override
    String getTitle() {
        return name;
    }

    @Override
    public String getSubtitle() {
        return address;
    }

    @Override
    public boolean matches(String query) {
        // The query is trimmed and lowercased, and so are the fields before comparing. A blank
        // query matches every item because contains("") is true.
        final String queryLowerCase = query.trim().toLowerCase();
        return name.toLowerCase().contains(queryLowerCase) || pinyin.toLowerCase().contains(queryLowerCase)
                || address.toLowerCase().contains(queryLowerCase) || initials.toLowerCase().contains(queryLowerCase);
    }


    @Override
    public List<EmailAddress> getMembers() {
        // A contact always yields a one-element list, so the adapter's isEnabled treats its row as
        // clickable.
        return Collections.singletonList(createItem(name, address));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        out.writeLong(sortOrder);
    }

    public static final Parcelable.Creator<ContactItem2> CREATOR = new Parcelable.Creator<ContactItem2>() {
        @Override
        public ContactItem2 createFromParcel(Parcel source) {
            return new ContactItem2(source);
        }

        @Override
        public ContactItem2[] newArray(int size) {
            return new ContactItem2[size];
        }
    };

    @Override
    public String toString() {
        // When name and address are the same text, only the bare address is shown; otherwise name
        // "Ann Lee" with address A gives "Ann Lee <A>".
        if(!name.equals(address)) {
            // Names containing RFC 822 special characters must be quoted.
            if(name.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")) {
                // For example, "Lee, Ann" contains a comma, so it goes through AddressUtils.quote
                // before the address is appended.
                return AddressUtils.quote(name) + " <" + address + ">";
            } else {
                return name + " <" + address + ">";
            }
        } else {
            return address;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using multiplier 31, so equal items
        // hash alike; sortOrder is left out on purpose of matching equals.
        int result = name.hashCode();
        result = 31 * result + address.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj == null || obj.getClass() != getClass()) {
            return false;
        }
        if(obj instanceof ContactItem2) {
            ContactItem2 item = (ContactItem2)obj;
            return item.name.equals(name) && (address == null ? item.address == null : address.equals(item.address));
        }
        return false;
    }
}
