/*
 * Holds one directory entry read from a search response: SearchGalParser.parseGalItem creates an
 * empty instance, calls one setter for each child tag it recognises, and hands the entry to
 * SearchGalResult.addItem. Every field starts null and stays null when the server leaves out its
 * tag. If a tag appears twice, the later value overwrites the earlier one.
 */
package com.eldaren.email.exchange.eas.searchgal;

public class GalItem {
    /**
     * The string fields map one to one onto child tags 1029 through 1039 in parseGalItem, in
     * declaration order from displayName to emailAddress.
     */
    private String displayName;
    private String phone;
    private String office;
    private String title;
    private String company;
    private String alias;
    private String firstName;
    private String lastName;
    private String homePhone;
    private String mobilePhone;
    private String emailAddress;
    /**
     * Built by parsePicture from a nested 1040 element and carries that element's status and
     * opaque bytes.
     */
    private SearchGalPicture picture;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Stores the reference exactly as the parser passes it.
     */
    public void setPicture(SearchGalPicture picture) {
        this.picture = picture;
    }
}
