// Stand-in for the Baidu location SDK (com.baidu.location), which no Maven registry serves.
package com.baidu.location;

/**
 * One location result. getLocType tells a fix (GPS, network, offline) from a failure.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    /** No fix: the service could not locate the phone (a code the app handles as a failed lookup). */
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final Address address;
    private final String locationDescribe;

    BDLocation(int locType, double latitude, double longitude, Address address, String locationDescribe) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.locationDescribe = locationDescribe;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
