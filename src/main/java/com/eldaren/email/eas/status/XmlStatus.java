/*
 * Built by CommonStatus.fromCode for 111, 132, 133, 154, 162, 169 and 184.
 */
package com.eldaren.email.eas.status;

public class XmlStatus extends EasStatusException {
    public XmlStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
