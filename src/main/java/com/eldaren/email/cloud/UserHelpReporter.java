/*
 * Sends a user help report to the UserHelp endpoint as a raw JSON POST and returns whether it
 * succeeded. The body combines the device and app fields from CloudRequest.addDeviceInfo, the
 * caller's report fields, and a comma-joined list of remote ids taken from the mail store's
 * accounts.
 */
package com.eldaren.email.cloud;

import android.text.TextUtils;

import com.eldaren.email.form.FormHttpRequest.BodyEncoding;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

import java.util.HashMap;
import java.util.Iterator;

public class UserHelpReporter {
    private static final String USER_HELP_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/UserHelp";

    public static boolean reportUserHelp(String helpProblem, String contactInfo, String email, String problemType, String problemPath) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        CloudRequest.addDeviceInfo(paramMap);
        // Each item's remote id is followed by a comma, so ids "a" and "b" give "a,b," with the
        // trailing comma kept. With no items the string stays empty and OtherEmail is left out.
        Iterator iterator = MailStore.getInstance().getAccounts().iterator();
        String folderName = "";
        while (iterator.hasNext()) {
            folderName = folderName + ((Folder) iterator.next()).getRemoteId() + ",";
        }
        // These null checks match what putParam already does. Every report key is present, holding
        // "" when its argument is null.
        CloudRequest.putParam(paramMap, "Email", email == null ? "" : email);
        CloudRequest.putParam(paramMap, "ContactInfo", contactInfo == null ? "" : contactInfo);
        CloudRequest.putParam(paramMap, "HelpProblem", helpProblem == null ? "" : helpProblem);
        CloudRequest.putParam(paramMap, "ProblemFrom", problemType == null ? "" : problemType);
        CloudRequest.putParam(paramMap, "ProblemPath", problemPath == null ? "" : problemPath);
        if (!TextUtils.isEmpty(folderName)) {
            CloudRequest.putParam(paramMap, "OtherEmail", folderName);
        }

        CloudRequest request = new CloudRequest();
        request.setUrl(USER_HELP_URL);
        request.setMethod(HttpMethod.POST);
        request.setBodyEncoding(BodyEncoding.RAW_JSON);
        request.setFormFields(paramMap);
        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.CLOUD, "reportUserHelpInfoSync - url: %s", request.getUrl());
        }
        request.execute();
        return request.isSuccess();
    }
}
