/*
 * Gson mapping that groups ErrorInfo entries under an integer command type, zero when absent.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$SmtpType {
    @SerializedName("errors")
    FailResponseParser$ErrorInfo[] errors;
    @SerializedName("command_type")
    int commandType;
}
