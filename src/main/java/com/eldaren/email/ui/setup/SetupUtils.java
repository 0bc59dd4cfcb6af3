/*
 * Static helpers for account setup: resolving server configuration for an email domain, first from
 * a JSON file bundled in the app's assets and then through the cloud config client, plus a
 * password edge-space warning, a QQ-family domain check, a one-time install-channel default and
 * the key/value parameters that describe a server Rule.
 */
package com.eldaren.email.ui.setup;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.account.ConfigSource;
import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.AddressUtils;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SetupUtils {
    /**
     * Returns an empty group for an empty email, a null context or an empty domain. The local
     * asset match wins; the cloud is asked only when that match has size 0, and a null cloud
     * result falls back to the empty local group.
     */
    public static AccountGroup findProviderConfig(Context context, String email) {
        AccountGroup localConfig = new AccountGroup();
        if(TextUtils.isEmpty(email) || context == null) {
            return localConfig;
        }

        String domain = AddressUtils.extractDomain(email);
        if(domain.isEmpty()) {
            return localConfig;
        }

        ConfigSource configSource = CloudConfigClient.newConfigSource(email);
        localConfig = matchProviderConfig(context, domain, configSource);

        if (localConfig.size() == 0) {
            AccountGroup cloudConfig;
            cloudConfig = CloudConfigClient.fetchAccountConfig(configSource);
            if (cloudConfig != null) {
                return cloudConfig;
            }
        }
        return localConfig;
    }

    /**
     * Both steps must succeed: a non-empty file and acceptance by the config source; either
     * failure yields an empty group rather than null.
     */
    private static AccountGroup matchProviderConfig(Context context, String domain, ConfigSource configSource) {
        String source = readConfigFile(context, domain);
        if(source.isEmpty()) {
            return new AccountGroup();
        }

        if (!configSource.accept(source)) {
            return new AccountGroup();
        }

        return configSource.buildConfig();
    }

    /**
     * Looks for config/<domain>.json with the domain lower-cased. A missing file is logged at
     * debug level and other read errors are logged with the exception; both return "". The stream
     * is closed quietly in every case, including when open failed and it is still null.
     */
    private static String readConfigFile(Context context, String domain) {
        InputStream is = null;
        try {
            is = context.getAssets().open("config/" + domain.toLowerCase() + ".json");
            return IOUtils.toString(is);
        } catch (FileNotFoundException e) {
            Logger2.d("LocalConfig", "Can not find config for domain: %s", domain);
        } catch (IOException e) {
            Logger2.b("LocalConfig", e, "failed when reading config file");
        }finally {
            IOUtils.closeQuietly(is);
        }

        return "";
    }

    /**
     * Sets the install channel only when none is stored, so an existing value is kept.
     */
    public static void initDefaults() {
        if(TextUtils.isEmpty(AppSettings.getInstance().getInstallChannel())) {
            AppSettings.getInstance().setInstallChannel(AppRuntime.getChannelName());
        }
    }

    /**
     * Only the plain space character at either end is checked. The method only sets an error and
     * never clears one.
     */
    public static void checkPasswordSpaces(Context context, EditText view) {
        Editable editable = view.getText();
        int length = editable.length();
        if ((length > 0) && ((editable.charAt(0) == ' ') || (editable.charAt(length - 1) == ' '))) {
            view.setError(
                    context.getString(R.string.account_password_spaces_error));
        }
    }

    /**
     * Trimmed, case-insensitive suffix match against three domains; null or empty input returns
     * false.
     */
    public static boolean isQqEmail(String email){
        if(!TextUtils.isEmpty(email)){
            email = email.trim().toLowerCase();
            return email.endsWith("@qq.com") || email.endsWith("@foxmail.com") || email.endsWith("@vip.qq.com");
        }

        return false;
    }

    /**
     * "Email" is put first, and later pairs with the same key would replace earlier values.
     */
    public static void putAccountParams(HashMap<String, Object> map, String Email, Rule rule) {
        map.put("Email", Email);

        List<Pair<String, Object>> pairs = buildAccountParams(Email, rule);
        for (Pair<String, Object> item : pairs) {
            map.put(item.first, item.second);
        }
    }

    /**
     * If splitting the address fails, the exception is logged and the Domain pair is omitted,
     * giving 12 pairs instead of 13. Ports are stored as strings, while the SSL/TLS flags stay
     * booleans.
     */
    public static List<Pair<String, Object>> buildAccountParams(String Email, Rule rule) {
        List<Pair<String, Object>> pairs = new LinkedList<Pair<String, Object>>();

        try {
            String domain = EmailAddress.splitAtSign(Email)[1];
            pairs.add(new Pair<String, Object>("Domain", domain));
        } catch (Exception e) {
            Logger2.f(Logger2.LogCategory.CLOUD, "Can not get Domain from Email:%s", Email);
        }
        pairs.add(new Pair<String, Object>("LoginName", rule.getUsername()));

        pairs.add(new Pair<String, Object>("IncomingProtocol", rule.getProtocolType().toString()));
        pairs.add(new Pair<String, Object>("IncomingAddress", rule.getRecvAddress()));
        pairs.add(new Pair<String, Object>("IncomingPort", "" + rule.getRecvPort()));
        pairs.add(new Pair<String, Object>("IncomingUseSSL", rule.isFlag1()));
        pairs.add(new Pair<String, Object>("IncomingUseTLS", rule.isFlag2()));

        // The outgoing protocol is EAS for EAS rules and SMTP for all others.
        if(rule.isEas()){
            pairs.add(new Pair<String, Object>("OutgoingProtocol", Protocol.EAS.name()));
        }else{
            pairs.add(new Pair<String, Object>("OutgoingProtocol", Protocol.SMTP.name()));
        }
        pairs.add(new Pair<String, Object>("OutgoingAddress", rule.getSendAddress()));
        pairs.add(new Pair<String, Object>("OutgoingPort", "" + rule.getSendPort()));
        pairs.add(new Pair<String, Object>("OutgoingUseSSL", rule.isFlag16()));
        pairs.add(new Pair<String, Object>("OutgoingUseTLS", rule.isFlag32()));

        return pairs;
    }
}
