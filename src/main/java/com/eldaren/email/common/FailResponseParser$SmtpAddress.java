/*
 * Gson mapping of an address to SmtpCode entries, each nesting SmtpType and then ErrorInfo arrays.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$SmtpAddress {
    @SerializedName("address")
    String address;
    @SerializedName("codes")
    FailResponseParser$SmtpCode[] codes;
}
