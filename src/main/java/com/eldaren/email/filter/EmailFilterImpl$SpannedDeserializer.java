/*
 * Turns a JSON string of HTML back into a SpannableString for Gson. It parses the HTML with a new
 * JadeTagHandler on each call, so no open-tag state carries over between values.
 */
package com.eldaren.email.filter;

import android.text.Html;
import android.text.SpannableString;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class EmailFilterImpl$SpannedDeserializer implements JsonDeserializer<SpannableString> {
    @Override
    public SpannableString deserialize(final JsonElement value, final Type type, final JsonDeserializationContext context) {
        // Passes all three arguments through unchanged.
        return this.deserializeSpanned(value, type, context);
    }

    public SpannableString deserializeSpanned(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        return SpannableString.valueOf(Html.fromHtml(json.getAsString(), null, new EmailFilterImpl$JadeTagHandler()));
    }
}
