/*
 * Writes a SpannableString as a JSON string of HTML, with font tags renamed to bigSize so the
 * matching deserializer can restore the spans.
 */
package com.eldaren.email.filter;

import android.text.SpannableString;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class EmailFilterImpl$SpannedSerializer implements JsonSerializer<SpannableString> {
    @Override
    public JsonElement serialize(final SpannableString value, final Type type, final JsonSerializationContext context) {
        // Passes all three arguments through unchanged.
        return this.serializeSpanned(value, type, context);
    }

    public JsonElement serializeSpanned(final SpannableString src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(EmailFilterImpl$JadeTagHandler.toHtmlString(src));
    }
}
