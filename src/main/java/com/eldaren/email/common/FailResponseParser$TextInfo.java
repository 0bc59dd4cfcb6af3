/*
 * Gson mapping of display text keyed by error_id, the JSON key ErrorInfo also reads.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$TextInfo {
    @SerializedName("error_id")
    String errorId;
    @SerializedName("text")
    String text;
}
