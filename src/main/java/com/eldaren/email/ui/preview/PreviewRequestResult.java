/*
 * Parses the preview service's JSON reply into a result code, a picture extension and a picture
 * count; loadFromJson reports whether both required keys were read.
 */
package com.eldaren.email.ui.preview;

import com.eldaren.email.http.ObjectFromJson;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewRequestResult implements ObjectFromJson {
    private int result;
    private String picExtension;
    private int picCount;

    public PreviewRequestResult() {
    }

    public int getResult() {
        return this.result;
    }

    public String getPicExtension() {
        return this.picExtension;
    }

    public int getPicCount() {
        return this.picCount;
    }

    @Override
    public boolean loadFromJson(String response) {
        boolean succeeded = false;
        // A null body, or one that is the literal text null after trimming, returns false without
        // touching the fields.
        if(response != null && !response.trim().equals("null")) {
            try {
                // Keys are matched in lower case
                JSONObject jsonObject = new JSONObject(response.toLowerCase(UIEnvironmentUtils.getLocale()));
                // result and picextension are required, and a missing or mistyped one throws
                // JSONException, which gives false. If result was already read when picextension
                // fails, that earlier field keeps its new value. piccount is optional and becomes
                // 0 when absent.
                this.result = jsonObject.getInt("result");
                this.picExtension = jsonObject.getString("picextension");
                this.picCount = jsonObject.optInt("piccount");
                succeeded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return succeeded;
    }
}
