/*
 * Collects the feedback fields, device and app details and one sync-state entry per account into a
 * single map. It posts that map to the UserHelp endpoint as a raw JSON body and returns
 * isSucceeded after execute.
 */
package com.eldaren.email.cloud;

import android.text.TextUtils;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.http.JadeHttpRequest;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 负责用户提交问题反馈的UserHelp接口调用
 */
public class UploadUserHelpController {

    /**
     * 提交用户反馈的邮件地址、联系方式、问题描述及问题来源和路径,并附带设备信息和所有账户
     */
    public static boolean submitUserHelp(String problem, String phone,  String email, String source, String myApp){
        HashMap<String, Object> params = new HashMap<>();
        // Device entries go in first. If that helper fails partway, the feedback is still sent
        // with whatever device entries were added.
        JadeCloudHttpRequest.addDeviceAppInfo(params);
        Iterator<?> accounts = UnitedAccount.getInstance().getAccounts().iterator();
        String otherEmail = "";
        while(accounts.hasNext()){
            // Each account adds its getSyncState value followed by a comma, so two accounts give
            // "A,B,". With no accounts the string stays empty, and OtherEmail is left out.
            otherEmail += ((IAccount) accounts.next()).getSyncState() + ",";
        }
        JadeCloudHttpRequest.putParam(params, "Email", email == null ? "" : email);
        JadeCloudHttpRequest.putParam(params, "ContactInfo", phone == null ? "" : phone);
        JadeCloudHttpRequest.putParam(params, "HelpProblem", problem == null ? "" : problem);
        JadeCloudHttpRequest.putParam(params, "ProblemFrom", source == null ? "" : source);
        JadeCloudHttpRequest.putParam(params, "ProblemPath", myApp == null ? "" : myApp);
        if(!TextUtils.isEmpty(otherEmail)){
            JadeCloudHttpRequest.putParam(params, "OtherEmail", otherEmail);
        }
        JadeCloudHttpRequest request = new JadeCloudHttpRequest();
        request.setUrl("https://cloud.mailsync.example/api/UserHelp");
        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
        // The whole map is set as the request params with the RAW_JSON post type, not sent as
        // separate form fields.
        request.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.RAW_JSON);

        request.setParams(params);

        request.execute();

        return request.isSucceeded();
    }
}
