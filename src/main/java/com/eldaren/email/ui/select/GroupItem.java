/*
 * Represents a named contact group in the selection list, holding its member contacts and deriving
 * from them a comma-joined subtitle and a list of email addresses. Both constructors end in
 * buildDisplayData, so the derived fields are filled before any getter runs. Parceling writes the
 * base fields, then a member count, then each member in order, and the Parcel constructor reads
 * them back in that same order. Matching tries the group's own name forms first and falls back to
 * each member in turn.
 */
package com.eldaren.email.ui.select;

import android.os.Parcel;
import android.os.Parcelable;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.mime.EmailAddress;

import java.util.ArrayList;
import java.util.List;

class GroupItem extends ContactItem{
    private List<ContactItem2> contacts;
    private List<EmailAddress> items;
    private String displayNames;

    GroupItem(String name, List<ContactItem2> itemList) {
        super(name);
        contacts = itemList;
        buildDisplayData();
    }
    
    /**
     * Reads the count and then that many ContactItem2 records, mirroring writeToParcel; any change
     * to the write order must be made here too.
     */
    GroupItem(Parcel s) {
        super(s);
        int size = s.readInt();
        contacts = new ArrayList<ContactItem2>(size);
        for (int i = 0 ; i < size; i++) {
            contacts.add(new ContactItem2(s));
        }
        buildDisplayData();
    }
    
    /**
     * With members "Ann" and "Bo" the loop builds "Ann, Bo, " and the substring drops the last two
     * characters, giving "Ann, Bo". An empty group gets a localized placeholder instead and skips
     * the trim, which would otherwise have nothing to cut.
     */
    private void buildDisplayData() {
        if(contacts.size() == 0) {
            displayNames = AppRuntime.getContext().getString(R.string.group_has_no_email_contact);
        } else {
            displayNames = "";
            for(ContactItem2 item : contacts) {
                displayNames = displayNames + item.name + ", ";
            }
            displayNames = displayNames.substring(0, displayNames.length() - 2);
        }
        
        // Builds one EmailAddress per contact, in the same order as contacts.
        items = new ArrayList<EmailAddress>(contacts.size());
        for(ContactItem2 item : contacts) {
            EmailAddress emailAddress = createItem(item.name, item.address);
            items.add(emailAddress);
        }
    }
    
    @Override
    String getTitle() {
        // A group "Team" with three members gives "Team(3)".
        return name + "(" + contacts.size() + ")";
    }

    @Override
    public boolean matches(String str) {
        // Only the group-name check uses the trimmed, lowercased filter; members are tested with
        // the original str.
        String filter = str.trim().toLowerCase();
        boolean groupNameMatches = name.toLowerCase().contains(filter) || pinyin.toLowerCase().contains(filter)
                || initials.toLowerCase().contains(filter);
        if(groupNameMatches) {
            return true;
        } else {
            for(ContactItem2 item : contacts) {
                if(item.matches(str)) return true;
            }
        }
        
        return false;
    }

    @Override
    public String getSubtitle() {
        return displayNames;
    }

    @Override
    public List<EmailAddress> getMembers() {
        return items;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeInt(contacts.size());
        for(ContactItem2 item : contacts) {
            item.writeToParcel(dest, flag);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name);
        // The count follows the name with no separator, so "Team" with two members starts
        // "Team2[".
        builder.append(contacts.size());
        builder.append("[");
        for(ContactItem2 item : contacts) {
            builder.append(item.toString());
            builder.append(",");
        }
        
        builder.append("]");
        return builder.toString();
    }
    
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal groups hash alike. Two
        // groups with the same name and the same member names are equal even if their addresses
        // differ.
        int result = 0;
        result = 31 * result + name.hashCode();
        result = 31 * result + displayNames.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        // Comparing classes exactly means an instance of a subclass never equals a GroupItem.
        if(obj == null || obj.getClass() != getClass()) return false;
        
        if(obj instanceof GroupItem) {
            GroupItem other = (GroupItem) obj;
            return other.name.equals(name) 
                    && (displayNames != null ? displayNames.equals(other.displayNames) : other.displayNames == null);
        }
        
        return false;
    }

    /**
     * Android uses this creator to rebuild a group from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<GroupItem> CREATOR
            = new Parcelable.Creator<GroupItem>() {
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };
}
