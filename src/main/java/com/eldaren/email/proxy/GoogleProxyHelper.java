package com.eldaren.email.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.cloud.ProxyConfigSync;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.security.AESUtilities;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Gmail session: the servers Gmail accounts connect to, possibly through the proxy that the
 * synced "proxy_gmail_config.json" describes. Until a configuration is loaded, the built-in Gmail
 * IMAP and SMTP servers (or the servers that the "gmailImapServer" and "gmailSmtpServer" settings
 * name in their place) are used and there is no proxy.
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
                } catch (FileNotFoundException e) {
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

    /**
     * The Gmail server, or the "host:port" of the setting that stands in for it.
     */
    private static ProxyAddress builtIn(String setting, ProxyAddress gmail) {
        if (TextUtils.isEmpty(setting)) {
            return gmail;
        }
        int colon = setting.lastIndexOf(':');
        return new ProxyAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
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
        return proxyEnabled ? imapConfig : getIncomingEndpoint();
    }

    @Override
    public ProxyAddress getIncomingEndpoint() {
        return builtIn(Preferences.getInstance().getGmailImapServer(), IMAP_CONFIG);
    }

    @Override
    public synchronized ProxyAddress getSmtpEndpoint() {
        return proxyEnabled ? smtpConfig : getOutgoingEndpoint();
    }

    @Override
    public ProxyAddress getOutgoingEndpoint() {
        return builtIn(Preferences.getInstance().getGmailSmtpServer(), SMTP_CONFIG);
    }

    /**
     * Gmail's servers take SSL only; the server that the "gmailImapServer" setting names in their
     * place is a plain one.
     */
    @Override
    public boolean usesSsl() {
        return TextUtils.isEmpty(Preferences.getInstance().getGmailImapServer());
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
