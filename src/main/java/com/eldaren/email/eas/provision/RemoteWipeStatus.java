/*
 * Remote wipe results, written as the text of the RemoteWipe Status element.
 */
package com.eldaren.email.eas.provision;

public enum RemoteWipeStatus {
    SUCCESS("1"),
    FAIL("2"),;
    private String value;
    RemoteWipeStatus(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
