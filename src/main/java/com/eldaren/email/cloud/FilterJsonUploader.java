/*
 * Uploads a filter file, together with device and app fields, as a multipart POST to the
 * filterjson endpoint. It reports the request's isSuccess value once execute returns.
 */
package com.eldaren.email.cloud;

import android.os.Build;

import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.FormFile;

import java.io.FileNotFoundException;

public class FilterJsonUploader {
    private static final String FILTER_JSON_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/filterjson";

    /**
     * No listener is set, so the result is whatever FormHttpRequest.isSuccess reports after
     * execute. A FileNotFoundException is not caught here and passes to the caller.
     */
    public static boolean submitFilterFile(FormFile fakeJson, String mailbox, String description) throws FileNotFoundException {
        CloudRequest request  = new CloudRequest();
        request.setUrl(FILTER_JSON_URL);
        request.setMethod(HttpMethod.POST);

        request.addFormField("IsRelease", Logger2.IS_RELEASE);
        request.addFormField("Imei", DeviceUtils.getHashedDeviceName());
        request.addFormField("Email", mailbox);
        request.addFormField("AppVersion", 1601060602);
        request.addFormField("OSVersion", Build.VERSION.SDK_INT);
        request.addFormField("Description", description);
        request.addFormField("Model", Build.MODEL);
        // The file is sent as the "File" part of the multipart body, next to the form fields added
        // above.
        request.getFileParts().put("File", fakeJson);
        
        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.CLOUD, "uploadFile - url: %s", request.getUrl());
        }
        request.execute();
        
        return request.isSuccess();
    }
}
