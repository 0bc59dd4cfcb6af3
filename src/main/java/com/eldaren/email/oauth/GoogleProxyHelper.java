/*
 * Supplies the Gmail IMAP, SMTP and proxy server settings to GoogleOAuthAuthenticator. loadConfig
 * must run first: it reads a proxy JSON from the app's assets in debug builds, or otherwise, after
 * ProxyConfigSyncController syncs it, from an encrypted private file, and passes any non-empty
 * text to parseConfig. Until non-empty content is loaded, and whenever isProxyEnabled is false,
 * the getters return the fixed servers on ports 993 and 465 and a proxy entry with a null host and
 * port 0.
 */
package com.eldaren.email.oauth;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.api.oauth.IProxyHelper.ServerConfig;
import com.eldaren.email.cloud.ProxyConfigSyncController;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class GoogleProxyHelper extends AbsProxyHelper {
    private static final ServerConfig IMAP_CONFIG = new ServerConfig("imap.gmail.com", 993);
    private static final ServerConfig SMTP_CONFIG = new ServerConfig("smtp.gmail.com", 465);
    private static final ServerConfig NONE_CONFIG = new ServerConfig(null, 0);

    /**
     * Stays true unless loadConfig read non-empty content; while it is true, every getter ignores
     * the parsed configs.
     */
    private boolean useDefaultConfig = true;

    /**
     * Reads the proxy configuration from the bundled assets in debug builds, otherwise from
     * the synced and encrypted local file. Returns false only on an unexpected failure.
     */
    public boolean loadConfig() {
        String configFileName = "proxy_gmail_config.json";
        String configFileContent = null;
        InputStream configFileStream = null;
        // A missing asset or file is caught in the inner blocks and keeps result true with the
        // defaults; only other exceptions, such as one from decrypt or parseConfig, reach the
        // outer catch and give false.
        boolean result = true;
        try {
            Context context = UIEnvironmentUtils.getContext();
            if (LogUtils.DEBUG) {
                try {
                    configFileStream = context.getAssets().open("oauth/" + configFileName);
                    configFileContent = readStream(configFileStream);
                } catch (IOException e) {
                }
            } else {
                // When the sync reports false, nothing is read and the defaults stay in use.
                if (ProxyConfigSyncController.syncProxyConfig("gmail.com", configFileName)) {
                    try {
                        configFileStream = context.openFileInput(configFileName);
                        configFileContent = readStream(configFileStream);
                        configFileContent = AESUtilities.getInstance().decrypt(configFileContent);
                    } catch (FileNotFoundException e) {
                    }
                }
            }

            if (!TextUtils.isEmpty(configFileContent)) {
                // Cleared before parsing, so if parseConfig throws the flag is already false and
                // loadConfig returns false.
                useDefaultConfig = false;
                parseConfig(configFileContent);
            }
        } catch (Exception e) {
            result = false;
        } finally {
            IOUtils.closeQuietly(configFileStream);
        }
        return result;
    }

    @Override
    public ServerConfig getImapConfig() {
        // The parsed servers are used only when content was loaded and the proxy is enabled; every
        // other case gives the fixed defaults.
        if (useDefaultConfig) {
            return IMAP_CONFIG;
        }
        return isProxyEnabled() ? imapConfig : IMAP_CONFIG;
    }

    @Override
    public ServerConfig getSmtpConfig() {
        if (useDefaultConfig) {
            return SMTP_CONFIG;
        }
        return isProxyEnabled() ? smtpConfig : SMTP_CONFIG;
    }

    @Override
    public ServerConfig getProxyConfig() {
        if (useDefaultConfig) {
            return NONE_CONFIG;
        }
        return isProxyEnabled() ? proxyConfig : NONE_CONFIG;
    }

    @Override
    public boolean isImapSslEnabled() {
        return true;
    }

    @Override
    public boolean isImapStartTlsEnabled() {
        return false;
    }

    @Override
    public boolean isSmtpSslEnabled() {
        return true;
    }

    @Override
    public boolean isSmtpStartTlsEnabled() {
        return false;
    }

    @Override
    public ServerConfig getDefaultImapConfig() {
        return IMAP_CONFIG;
    }

    @Override
    public ServerConfig getDefaultSmtpConfig() {
        return SMTP_CONFIG;
    }

    /**
     * Appends each chunk read into a pooled buffer, and the buffer goes back to the pool in
     * finally even when read throws; the caller closes the stream.
     */
    private String readStream(InputStream input) throws IOException {
        StringBuilder text = new StringBuilder();
        byte[] buffer = ByteBufferPool.acquire();
        try {
            int len;
            while ((len = input.read(buffer)) != -1) {
                text.append(new String(buffer, 0, len));
            }
            return text.toString();
        } finally {
            ByteBufferPool.release(buffer);
        }
    }
}
