package com.eldaren.email.upgrade;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.eldaren.email.upgrade.check.UpdateChecker;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.upgrade.check.UpdateParser;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ServerUrlSelector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeSetup {
    /**
     * Only the part before the first '-' is sent, so "abc-2" becomes "abc" and "-abc" becomes "".
     */
    public static void prepare() {
        String channelName = AppRuntime.getChannelName();
        if(channelName.contains("-")) {
            channelName = channelName.split("-")[0];
        }
        PackageInfo packageInfo = AppRuntime.getPackageInfo();
        // Falls back to Integer.MAX_VALUE when package info is unavailable.
        requestUpdate(channelName, String.valueOf(packageInfo == null ? Integer.MAX_VALUE : packageInfo.versionCode));
    }

    public static void requestUpdate(final String channel, String version) {
        String url = ServerUrlSelector.getInstance().getBaseUrl() +  "/app/checkUpdate.php";
        // TreeMap keeps the parameters sorted by key.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("channel", channel);
        params.put("version", version);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("supportaction", "1;openmarket");
        try {
            params.put("model", URLEncoder.encode(Build.MODEL, "utf-8"));
        } catch (UnsupportedEncodingException e) {}
        UpdateChecker.getInstance().setSilent(true).setUrlAndParams(url, params).setParser(new UpdateParser() {
            @Override
            public Object parse(String json) {
                return parseUpdateInfo(json);
            }

            public UpdateInfo parseUpdateInfo(String json) {
                UpdateInfo result = new UpdateInfo();
                try {
                    JSONObject obj = new JSONObject(json);
                    result.setVersionCode(obj.getInt("status"));
                    // Only status 100 carries update fields. The parser maps them onto
                    // UpdateInfo's own names: size to timestamp, version_name to changeLog,
                    // content to url, url to md5, url_eldaren to description.
                    if(result.getVersionCode() == 100) {
                        result.setTimestamp(obj.getLong("size"));
                        result.setSdkVersion(obj.getInt("version_code"));
                        String versionName = obj.getString("version_name");
                        result.setChangeLog(versionName);
                        result.setUrl(obj.getString("content"));
                        result.setMd5(obj.getString("url"));
                        result.setDescription(obj.getString("url_eldaren"));
                        // E.g. channel "abc" and version "2.1" give "9mail_abc_2.1.apk".
                        result.setTitle("9mail_" + channel + "_" + versionName + ".apk");
                        result.setUpdateType(obj.isNull("action") ? 0 : obj.getInt("action"));
                        result.setFilePath(obj.isNull("action_data") ? "" : obj.getString("action_data"));
                        // With neither download URL present, status 103 is reported, the same as
                        // for unparsable JSON.
                        if(TextUtils.isEmpty(result.getMd5()) && TextUtils.isEmpty(result.getDescription())) {
                            result.setVersionCode(103);
                        }
                    }
                } catch (JSONException e) {
                    result.setVersionCode(103);
                }
                return result;
            }
        });
    }
}
