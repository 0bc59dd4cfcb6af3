/*
 * Holds the raw protocol version and command header values, and splits the version list on demand.
 */
package com.eldaren.email.exchange.eas.validate;

import android.text.TextUtils;
import com.eldaren.email.log.LogUtils;

import static com.eldaren.email.log.LogUtils.LogCategory.EAS;

public class OptionsResult {
    public String protocolVersions;
    public String protocolCommands;
    
    public OptionsResult(String protocolVersions, String protocolCommands) {
        this.protocolVersions = protocolVersions;
        this.protocolCommands = protocolCommands;
    }
    
    public String[] getSupportedVersions() {
        String[] versions;
        // A null or empty header gives an empty array and an error log instead of an exception.
        if(TextUtils.isEmpty (protocolVersions)) {
            versions = new String[0];
            LogUtils.error(EAS, "fail to parse protocol versions : %s", protocolVersions);
        } else {
            // Splits on commas without trimming, so "12.1,14.0" gives ["12.1", "14.0"] but "12.1,
            // 14.0" gives "12.1" and " 14.0".
            versions = TextUtils.split(protocolVersions, ",");
        }
        return versions;
    }
}
