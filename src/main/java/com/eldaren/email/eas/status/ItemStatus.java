/*
 * Built by CommonStatus.fromCode for 142, 143 and 144; a BaseStatus subtype.
 */
package com.eldaren.email.eas.status;

public class ItemStatus extends BaseStatus{
    public ItemStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
