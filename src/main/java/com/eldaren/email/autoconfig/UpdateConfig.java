/*
 * Runs an app update check. checkUpdate works out a channel prefix and the installed version code,
 * then hands them to requestUpdate. requestUpdate adds device details and passes the POST type,
 * the current base URL plus the check path, the parameters and a parser to UpdateHelper's chained
 * calls. The anonymous ParseData turns the JSON reply into an Update. It fills the remaining
 * fields only when the status is 100, and it forces status 103 when the JSON can't be read or two
 * of the filled string fields are both empty.
 */
package com.eldaren.email.autoconfig;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dou361.update.ParseData;
import com.dou361.update.UpdateHelper;
import com.dou361.update.model.RequestType;
import com.dou361.update.model.Update;
import com.dou361.update.util.UpdateUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.WebsiteAdviser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfig {
  private static String checkUpdatePath = "/app/checkUpdate.php";

  public static void checkUpdate(Context context) {
    String channel = UIEnvironmentUtils.getChannel();
    // Only the part before the first hyphen is sent. For example, "abc-x86" becomes "abc", while a
    // channel with no hyphen is sent whole.
    String channelValue = channel.contains("-") ? channel.split("-")[0] : channel;
    int versionCode;
    try {
      versionCode = UpdateUtils.getVersionCode(context);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package can't be found, the largest int value is sent as the version.
      versionCode = Integer.MAX_VALUE;
    }
    UpdateConfig.requestUpdate(context, channelValue, String.valueOf(versionCode));
  }

  public static void requestUpdate(Context context, final String channel, String version) {
    String apiPath = WebsiteAdviser.getInstance().getCurrentUrl();
    String url = apiPath + checkUpdatePath;
    TreeMap<String, Object> params = new TreeMap<String, Object>();
    params.put("channel", channel);
    params.put("version", version);
    params.put("manufacturer", android.os.Build.MANUFACTURER);
    params.put("supportaction", "1;openmarket");
    try {
      // The model name is URL-encoded as UTF-8. If that encoding were unsupported, the empty catch
      // would leave the model key out of the request.
      params.put ("model", URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
    } catch (final UnsupportedEncodingException e) {
    }

    UpdateHelper
        .a()
        .a(RequestType.post)
        .a(url, params)
        .a(new ParseData() {
          @Override
          public Update a(String json) {
            return parseUpdate(json);
          }

          public Update parseUpdate(String json) {
            Update update = new Update();
            try {
              JSONObject jsonObj = new JSONObject(json);
              update.a(jsonObj.getInt("status"));
              // Only status 100 reads the other keys, and any other status is returned with
              // nothing else set. A required key that is missing or of the wrong type throws
              // JSONException, which the catch turns into 103.
              if (update.a() == 100) {
                update.a(jsonObj.getLong("size"));
                update.c(jsonObj.getInt("version_code"));
                String version = jsonObj.getString("version_name");
                update.e(version);
                update.a(jsonObj.getString("content"));
                update.b(jsonObj.getString("url"));
                update.d(jsonObj.getString("url_eldaren"));
                // Builds the file name from the captured channel prefix and the version name. For
                // example, channel "abc" and version "2.1" give "9mail_abc_2.1.apk".
                update.c("9mail_" + channel + "_" + version + ".apk");
                // action and action_data are optional. isNull is true for both a missing key and a
                // JSON null, so these default to 0 and "".
                update.b(jsonObj.isNull("action") ? 0 : jsonObj.getInt("action"));
                update.f(jsonObj.isNull("action_data") ? "" : jsonObj.getString("action_data"));

                if (TextUtils.isEmpty(update.d()) && TextUtils.isEmpty(update.e())) {
                  update.a(103);
                }
              }
            } catch (JSONException e) {
              update.a(103);
            }
            return update;
          }
        });
  }
}
