// Stand-in for the Baidu location SDK (com.baidu.location), which no Maven registry serves.
package com.baidu.location;

/**
 * The address of a fix. countryCode is "0" for China, as the SDK reports it; other countries
 * carry their ISO code.
 */
public class Address {
    public final String countryCode;
    public final String address;

    Address(String countryCode, String address) {
        this.countryCode = countryCode;
        this.address = address;
    }
}
