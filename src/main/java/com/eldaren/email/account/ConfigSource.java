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
}
