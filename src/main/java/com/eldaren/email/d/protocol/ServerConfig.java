package com.eldaren.email.d.protocol;

/**
 * One mail address: the address itself, its personal part, the name to show and a key that
 * tells addresses apart.
 */
public interface ServerConfig {
    String getAddress();
    
    String getPersonal();
    
    String getDisplayName();
    
    String getKey();
}
