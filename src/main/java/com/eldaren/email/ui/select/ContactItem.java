/*
 * Base for entries in the contact picker, holding a display name normalized for sorting, its
 * pinyin and initials, a section key and a selection flag. Subclasses supply matching, title,
 * subtitle and member addresses. Items sort by pinyin and travel between activity states as
 * Parcelables.
 */
package com.eldaren.email.ui.select;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.d.sort.PinyinConverter;

import java.util.List;

public abstract class  ContactItem implements Parcelable, Comparable {
    String name;
    private String sectionKey; // first letter of pinyin, else of name, else "#"
    String pinyin;
    String initials;
    private boolean selected = false;

    ContactItem(String name) {
        this.name = name == null ? "" : name ;
        // Any character that is not a word character or a parenthesis becomes an underscore, so
        // "Ann Lee" becomes "Ann_Lee". Pinyin, section key and initials all come from this
        // sanitized name.
        this.name = this.name.replaceAll("[^(\\w)]", "_");
        pinyin = PinyinConverter.toPinyin(this.name);
        if (!TextUtils.isEmpty(pinyin)) {
            sectionKey = pinyin.substring(0, 1);
        } else {
            if (this.name.length() > 0) {
                sectionKey = this.name.substring(0, 1);
            } else {
                sectionKey = "#";
            }
        }
        initials = PinyinConverter.toInitials(this.name);
    }

    String getSectionKey(){
        return sectionKey;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean select){
        this.selected = select;
    }

    void toggleSelected() {
        this.selected = !selected;
    }

    static EmailAddress createItem(String name, String address){
        // Applies the same sanitizing as the constructor, turns a null or empty name into "", and
        // passes the address first to the EmailAddress constructor.
        name = TextUtils.isEmpty(name) ? "" : name.replaceAll("[^(\\w)]", "_");
        return new EmailAddress(address, name);
    }

    abstract boolean matches(String query);

    abstract String getTitle();

    abstract String getSubtitle();

    public abstract List<EmailAddress> getMembers();

    public int compareByPinyin(ContactItem another){
        // Plain String ordering of the pinyin, so it is case-sensitive.
        return pinyin.compareTo(another.pinyin);
    }

    @Override
    public int compareTo(Object another) {
        return compareByPinyin((ContactItem)another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must exactly match the reads in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(pinyin);
        dest.writeString(initials);
        dest.writeString(sectionKey);
        dest.writeInt(selected ? 1 : 0);
    }

    /**
     * Reads the stored pinyin, initials and section key back instead of recomputing them from the
     * name.
     */
    ContactItem(Parcel in){
        name = in.readString();
        pinyin = in.readString();
        initials = in.readString();
        sectionKey = in.readString();
        selected = in.readInt() == 1;
    }
}
