/*
 * Maps one JSON error entry through Gson: an identifier, a keyword and an integer exception type.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$ErrorInfo {
    @SerializedName("error_id")
    String errorId;
    @SerializedName("keyword")
    String keyword;
    @SerializedName("exception_type")
    int exceptionType;
}
