/*
 * Gson mapping of an address paired with its ErrorInfo entries; an absent errors key leaves null.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$ImapPopAddress {
    @SerializedName("address")
    String address;
    @SerializedName("errors")
    FailResponseParser$ErrorInfo[] errors;
}
