/*
 * Gson root object holding the textCollection array of TextInfo entries.
 */
package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

class FailResponseParser$TextConfig {
    @SerializedName("textCollection")
    FailResponseParser$TextInfo[] textCollection;
}
