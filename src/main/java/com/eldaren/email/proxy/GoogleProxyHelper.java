package com.eldaren.email.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.cloud.ProxyConfigSync;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.security.AESUtilities;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Gmail session: the servers Gmail accounts connect to, possibly through the proxy that the
 * synced "proxy_gmail_config.json" describes. Until a configuration is loaded, the built-in Gmail
 * IMAP and SMTP servers are used and there is no proxy.
 */
public class GoogleProxyHelper implements OAuthSession {
    private static final String TAG = "GoogleProxyHelper";
    private static final String CONFIG_NAME = "gmail.com";
    private static final String CONFIG_FILE_NAME = "proxy_gmail_config.json";

    private static final ProxyAddress IMAP_CONFIG = new ProxyAddress("imap.gmail.com", 993);
    private static final ProxyAddress SMTP_CONFIG = new ProxyAddress("smtp.gmail.com", 465);
    /**
     * A null host and port 0 stand for no proxy.
     */
    private static final ProxyAddress NONE_CONFIG = new ProxyAddress(null, 0);

    private static GoogleProxyHelper instance;

    private boolean prepared = false;
    private boolean proxyEnabled = false;
    private ProxyAddress imapConfig = IMAP_CONFIG;
    private ProxyAddress smtpConfig = SMTP_CONFIG;
    private ProxyAddress proxyConfig = NONE_CONFIG;

    public static synchronized GoogleProxyHelper getInstance() {
        if (instance == null) {
            instance = new GoogleProxyHelper();
        }
        return instance;
    }

    private GoogleProxyHelper() {
    }

    /**
     * Loads the configuration once; later calls keep what was loaded.
     */
    @Override
    public synchronized void prepare() {
        if (!prepared) {
            prepared = loadConfig();
        }
    }

    /**
     * Syncs and loads the configuration again.
     */
    @Override
    public synchronized void refresh() {
        prepared = loadConfig();
    }

    /**
     * Reads the configuration from the bundled assets in debug builds, otherwise from the synced
     * and encrypted local file. A missing or empty file keeps the defaults; returns false only
     * when the content cannot be read or parsed.
     */
    private boolean loadConfig() {
        String content = null;
        InputStream stream = null;
        boolean result = true;
        try {
            Context context = AppRuntime.getContext();
            if (Logger2.DEBUG) {
                try {
                    stream = context.getAssets().open("oauth/" + CONFIG_FILE_NAME);
                    content = IOUtils.toString(stream, "UTF-8");
                } catch (IOException e) {
                }
            } else if (ProxyConfigSync.updateProxyConfig(CONFIG_NAME, CONFIG_FILE_NAME)) {
                try {
                    stream = context.openFileInput(CONFIG_FILE_NAME);
                    content = AESUtilities.getInstance().decrypt(IOUtils.toString(stream, "UTF-8"));
                } catch (IOException e) {
                }
            }

            if (!TextUtils.isEmpty(content)) {
                parseConfig(content);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e, "loadConfig(), " + e.getMessage());
            result = false;
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return result;
    }

    /**
     * {"enabled": bool, "proxy": {"host", "port"}, "imap": {"host", "port"}, "smtp": {"host",
     * "port"}}; an absent server keeps the built-in one.
     */
    private void parseConfig(String content) throws JSONException {
        JSONObject config = new JSONObject(content);
        ProxyAddress imap = parseAddress(config.optJSONObject("imap"), IMAP_CONFIG);
        ProxyAddress smtp = parseAddress(config.optJSONObject("smtp"), SMTP_CONFIG);
        ProxyAddress proxy = parseAddress(config.optJSONObject("proxy"), NONE_CONFIG);
        imapConfig = imap;
        smtpConfig = smtp;
        proxyConfig = proxy;
        proxyEnabled = config.optBoolean("enabled", false) && !TextUtils.isEmpty(proxy.getHost());
    }

    private static ProxyAddress parseAddress(JSONObject server, ProxyAddress fallback) {
        if (server == null || TextUtils.isEmpty(server.optString("host", null))) {
            return fallback;
        }
        return new ProxyAddress(server.optString("host"), server.optInt("port", fallback.getPort()));
    }

    /**
     * Loaded servers are used only while the proxy is enabled.
     */
    @Override
    public synchronized ProxyAddress getImapEndpoint() {
        return proxyEnabled ? imapConfig : IMAP_CONFIG;
    }

    @Override
    public ProxyAddress getIncomingEndpoint() {
        return IMAP_CONFIG;
    }

    @Override
    public synchronized ProxyAddress getSmtpEndpoint() {
        return proxyEnabled ? smtpConfig : SMTP_CONFIG;
    }

    @Override
    public ProxyAddress getOutgoingEndpoint() {
        return SMTP_CONFIG;
    }

    @Override
    public boolean usesSsl() {
        return true;
    }

    @Override
    public boolean usesStartTls() {
        return false;
    }

    @Override
    public boolean hasCustomPort() {
        return true;
    }

    @Override
    public boolean allowsInsecure() {
        return false;
    }

    @Override
    public synchronized boolean usesProxy() {
        return proxyEnabled;
    }

    @Override
    public synchronized ProxyAddress getProxyAddress() {
        return proxyEnabled ? proxyConfig : NONE_CONFIG;
    }
}
