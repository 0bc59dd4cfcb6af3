/*
 * Converts header fields to and from a flat JSON object keyed by header name. toJson returns null
 * for an empty list or when JSON building fails, and a later field with the same name overwrites
 * an earlier one. fromJson rebuilds a map of HeaderField objects and returns an empty map for
 * empty input or unparsable JSON.
 */
package com.eldaren.email.mime;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderJsonUtil {

    public static String toJson(List<HeaderField> fields) {
        String result = null;
        if (!fields.isEmpty()) {
            try {
                JSONObject resultObject = new JSONObject();
                for (HeaderField field : fields) {
                    resultObject.put(field.getName(), field.getValue());
                }
                result = resultObject.toString();
            } catch (JSONException e) {
                Logger2.error(Logger2.Category.LOG, "header field to json fail" + e.toString());
            }
        }

        return result;
    }

    public static Map<String, HeaderField> fromJson(String data) {
        Map<String, HeaderField> dataMap;
        if (TextUtils2.isEmpty(data)) {
            dataMap = Collections.emptyMap();
        } else {
            try {
                dataMap = new HashMap<>();
                JSONObject jsonObject = new JSONObject(data);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    // Each value passes through the HeaderField constructor again, so it is
                    // decoded and split into tokens as on first parse.
                    dataMap.put(key, new HeaderField(key, value));
                }
            } catch (JSONException e) {
                Logger2.error(Logger2.Category.LOG, "header field from json fail" + e.toString());
                // Entries already read are dropped on failure, so callers get either every entry
                // or none.
                dataMap = Collections.emptyMap();
            }
        }
        return dataMap;
    }

}
