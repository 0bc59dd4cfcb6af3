/*
 * Gson mapping of one integer code and the SmtpType groups listed under it.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$SmtpCode {
    @SerializedName("code")
    int code;
    @SerializedName("types")
    FailResponseParser$SmtpType[] types;
}
