package com.eldaren.email.account;

import com.eldaren.email.form.UrlFilter;

import java.util.List;

/**
 * accept, which AccountConfig overrides, is inherited from UrlFilter.
 */
public interface ConfigSource extends UrlFilter {
    public boolean isSupported();

    public String getDomain();

    public String getUsername();

    public List<AccountConfig.HostPort> getHosts();

    public AccountGroup buildConfig();

    public String getEncoding();

    public String getEmail();

    /**
     * Second path segment of the cloud config URL.
     */
    public String getHashedDeviceId();

    /**
     * Whether reports about this source are posted as a raw JSON body.
     */
    public boolean useJsonBody();
}
