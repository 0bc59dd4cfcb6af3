/*
 * Sends a file and a target language to the translate endpoint as a multipart POST and passes the
 * result to a callback. The response must be a JSON object with non-empty Dest and Text fields.
 * Only then is the callback called and handleResponse returns true. HTTP errors are logged with
 * the server's error body. Read and parse failures just return false without logging.
 */
package com.eldaren.email.cloud;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.form.FormHttpRequest.RequestListener;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.FormFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Translator {
    private static final String TRANSLATE_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/translate";

    public interface TranslateCallback {
        void onTranslated(String source, String dest, String translation);
    }
    
    /**
     * Builds a one-off Translator for this call. The result is what the request reports once
     * execute returns.
     */
    public static boolean translate(File sourceFile, String source, String dest, TranslateCallback callback) {
        Translator translator = new Translator();
        return translator.requestTranslate(sourceFile, source, dest, callback);
    }
    
    private boolean requestTranslate(File sourceFile, final String source, final String dest, final TranslateCallback callback) {
        CloudRequest request = new CloudRequest();
        request.setUrl(TRANSLATE_URL);
        request.setMethod(HttpMethod.POST);
        
        // Only the destination is sent to the server. The source argument is never sent and only
        // goes back to the callback.
        request.addFormField("Dest", dest);
        request.getFileParts().put("File", FormFile.fromFile(sourceFile));
        
        request.setRequestListener(new RequestListener() {
            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection responseConnection) {
                try {
                    String responseStr = CloudRequest.readStream(responseConnection.getInputStream(), "UTF-8");
                    CloudRequest.loadSslSocketFactory(TRANSLATE_URL, responseStr);
                    // A null body returns false before the JSON parser sees it.
                    if(responseStr == null) {
                        return false;
                    }
                    
                    JSONObject jSONObject = new JSONObject(responseStr);
                    // getString throws JSONException when a key is missing. That falls into the
                    // empty catch below, and the method returns false.
                    String destLanguage = jSONObject.getString("Dest");
                    String translation = jSONObject.getString("Text");
                    if(TextUtils2.isEmpty(destLanguage) || TextUtils2.isEmpty(translation)) {
                        return false;
                    }
                    
                    if(callback != null) {
                        // The callback gets the language the server names in Dest, which need not
                        // match the dest that was requested.
                        callback.onTranslated(source, destLanguage, translation);
                    }
                    
                    return true;
                } catch (IOException e) {
                    ;
                } catch (JSONException e) {
                    ;
                }
                
                return false;
            }

            @Override
            public void onError(HttpResponseException he) {
                String errorMsg = CloudRequest.readStream(he.errorStream, "UTF-8");
                Logger2.error(Logger2.LogCategory.TRANSLATE, "on HttpError, error msg is %s", errorMsg);
            }
        });
        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.CLOUD, "requestTranslate - url: %s", request.getUrl());
        }
        request.execute();
        return request.isSuccess();
    }
}
