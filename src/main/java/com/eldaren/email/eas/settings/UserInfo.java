/*
 * Holds user information read from a Settings reply: a growing list of SMTP addresses and one
 * primary address that stays null until set.
 */
package com.eldaren.email.eas.settings;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    private List<String> emailAddresses = new ArrayList<String>();
    private String primarySmtpAddress = null;

    /**
     * Returns the list field itself, so the caller's changes to it are seen here.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void addEmailAddress(String emailAddress){
        emailAddresses.add(emailAddress);
    }

    public String getPrimarySmtpAddress() {
        return primarySmtpAddress;
    }

    public void setPrimarySmtpAddress(String primarySmtpAddress) {
        this.primarySmtpAddress = primarySmtpAddress;
    }
}
