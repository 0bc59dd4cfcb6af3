package com.eldaren.email.d.protocol;

/**
 * Connection settings for one mail server: host, login and security mode.
 */
public interface ServerConfig {
    String getHostName();
    
    String getUserName();
    
    String getPassword();
    
    String getSecurity();
}
