/*
 * Holds product and user-agent strings built once, when the class loads, from the configured OS
 * version and device model.
 */
package com.eldaren.email.exchange.eas;

import com.eldaren.email.platform.environment.Configurations;

public class EasConstants {

    private EasConstants(){}

    public static final String productName = Configurations.getInstance().getOsVersion();
    public static final String userAgent = productName + " " + Configurations.getInstance().getDeviceModel();
    public static final String easUserAgent = productName + "/" + Configurations.getInstance().getDeviceModel() + "-EAS-1.3";

}
