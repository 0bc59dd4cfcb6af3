/*
 * Built by CommonStatus.fromCode for code 140; a BaseStatus subtype.
 */
package com.eldaren.email.eas.status;

public class SearchStatus extends BaseStatus {
    public SearchStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
