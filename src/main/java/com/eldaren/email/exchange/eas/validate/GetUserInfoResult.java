/*
 * Collects the addresses read by GetUserInfoParser: every SMTP address in the order met, plus one
 * primary address.
 */
package com.eldaren.email.exchange.eas.validate;

import java.util.ArrayList;
import java.util.List;

public class GetUserInfoResult {
    private List<String> smtpAddresses = new ArrayList<String>();
    /**
     * Stays null when the response names no primary address.
     */
    private String primaryAddress = null;
    
    public List<String> getSmtpAddresses() {
        return smtpAddresses;
    }
    
    public void addSmtpAddress(String s) {
        smtpAddresses.add(s);
    }

    public String getPrimaryAddress() {
        return primaryAddress;
    }

    public void setPrimaryAddress(String primaryAddress) {
        this.primaryAddress = primaryAddress;
    }
}
