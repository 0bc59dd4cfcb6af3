package com.eldaren.email.protocol.mail;

import android.text.TextUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores header fields as one JSON object keyed by field name and reads them back.
 */
public class ExtendedHeaderFieldUtils {
    /**
     * convert extended header fields to json string
     *
     * @param headerFields the list of header fields
     * @return return the json string of the header fields, or null if there are none
     */
    public static String toJson(List<HeaderField> headerFields) {
        String headerFieldsStr;
        if (headerFields.isEmpty()) {
            headerFieldsStr = null;
        } else {
            try {
                JSONObject headerFiledJson = new JSONObject();
                for (HeaderField headField : headerFields) {
                    // A repeated name overwrites the earlier value, so only the last field of that
                    // name is kept.
                    headerFiledJson.put(headField.getName(), headField.getValue());
                }
                headerFieldsStr = headerFiledJson.toString();
            } catch (JSONException e) {
                LogUtils.e(LogUtils.LogCategory.LOG, "header field to json fail" + e.toString());
                headerFieldsStr = null;
            }
        }
        return headerFieldsStr;

    }

    /**
     * convert json string to header field map
     *
     * @param mailHeaderString the json string of header fields
     * @return return the map of header fields by name
     */

    public static Map<String, HeaderField> fromJson(String mailHeaderString) {
        Map<String, com.eldaren.email.protocol.mail.HeaderField> HeaderFieldsMap;
        // Null or empty input gives an immutable empty map.
        if(TextUtils.isEmpty(mailHeaderString)){
            HeaderFieldsMap = Collections.emptyMap();
        }else{
            HeaderFieldsMap = new HashMap<String, com.eldaren.email.protocol.mail.HeaderField>();
            try {
                JSONObject emailHeaderJson = new JSONObject(mailHeaderString);
                Iterator<?> emailKeys = emailHeaderJson.keys();
                while (emailKeys.hasNext()) {
                    String key = (String) emailKeys.next();
                    String emailHeader = emailHeaderJson.getString(key);
                    // Each value goes through the HeaderField constructor and so through header
                    // decoding again.
                    HeaderFieldsMap.put(key,
                            new com.eldaren.email.protocol.mail.HeaderField(key, emailHeader));
                }

            } catch (JSONException e) {
                LogUtils.e(LogUtils.LogCategory.LOG, "header field from json fail" + e.toString());
                // Any parse error discards the entries already read and returns an immutable empty
                // map.
                HeaderFieldsMap = Collections.emptyMap();
            }
        }
        return HeaderFieldsMap;

    }

}
