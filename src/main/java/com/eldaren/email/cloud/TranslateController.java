/*
 * Uploads a file to the cloud translation endpoint together with a target value and hands the
 * translated text back through a callback. The static translate creates a controller that builds a
 * POST request with one plain parameter and one file parameter. The response handler logs the
 * body, reads the Dest and Text fields from the JSON, and calls the callback with the caller's
 * sourceFile string and those two values. Error bodies are logged under the TRANSLATE category,
 * and the return value is the request's isSucceeded after execute.
 */
package com.eldaren.email.cloud;

import android.text.TextUtils;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.model.JadeFileInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslateController {

    public static boolean translate(File file, String sourceFile, String
            target, ITranslateCallback callback) {
        TranslateController controller = new TranslateController();
        return controller.requestTranslate(file, sourceFile, target, callback);
    }

    private boolean requestTranslate(File file, String sourceFile, String target, final ITranslateCallback
            callback) {

        JadeCloudHttpRequest request = new JadeCloudHttpRequest();
        request.setUrl("https://cloud.mailsync.example/api/translate");
        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);

        // The target is sent under Dest, and the file is attached under the key File.
        request.addParam("Dest", target);

        request.getFileParams().put("File", JadeFileInfo.fromFile(file));

        // This copy of sourceFile is never sent to the server; it only comes back unchanged as the
        // callback's first argument.
        final String text = sourceFile;

        request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
            @Override
            public void onProgress(long total, long current) {

            }

            @Override
            public boolean onResponse(HttpURLConnection urlConnection) {
                String responseString = null;
                boolean result = false;
                try {
                    responseString = JadeCloudHttpRequest.readStreamAsString(urlConnection.getInputStream(), "UTF-8");
                    JadeCloudHttpRequest.getSslSocketFactory
                            ("https://cloud.mailsync.example/api/translate", responseString);
                    if(responseString != null){
                        // getString throws JSONException when Dest or Text is missing; the catch
                        // below then leaves result false.
                        JSONObject jsonObject = new JSONObject(responseString);
                        String dest = jsonObject.getString("Dest");
                        String translatedText = jsonObject.getString("Text");
                        // Both fields must be non-empty. For example, {"Dest":"en","Text":"Hello"}
                        // calls onTranslated(sourceFile, "en", "Hello") and returns true. A null
                        // callback still counts as success.
                        if(!TextUtils.isEmpty(dest) && !TextUtils.isEmpty(translatedText)){
                            if(callback != null){
                                callback.onTranslated(text, dest, translatedText);
                            }

                            result = true;
                        }

                    }
                } catch (IOException e) {
                } catch (JSONException e){

                }

                return result;
            }

            @Override
            public void onError(HttpRequestException error) {
                // Only logs the error body read as UTF-8; the callback is not called on an HTTP
                // error.
                String errorMessage = JadeCloudHttpRequest.readStreamAsString(error.errorStream, "UTF-8");
                LogUtils.e(LogUtils.LogCategory.TRANSLATE,  "on HttpError, error msg is %s", errorMessage);
            }
        });

        if(LogUtils.DEBUG){
            LogUtils.verbose(LogUtils.LogCategory.CLOUD, "requestTranslate - url: %s", request.getUrl());
        }
        request.execute();

        return request.isSucceeded();
    }

    /**
     * The callback receives, in order, the caller's sourceFile string, the server's Dest value and
     * the translated Text, whatever the parameter names say.
     */
    public interface ITranslateCallback{
        void onTranslated(String sourceFile, String target, String position);
    }
}
