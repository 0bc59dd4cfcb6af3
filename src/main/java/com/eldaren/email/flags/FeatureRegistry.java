/*
 * Hands out one shared FeatureSet and one shared Capabilities instance, each built from its
 * default implementation when the class loads.
 */
package com.eldaren.email.flags;

public class FeatureRegistry {
    public static FeatureSet getFeatureSet() {
        return defaultFeatureSet;
    }

    private static FeatureSet defaultFeatureSet = new DefaultFeatureSet();

    private static Capabilities defaultCapabilities = new DefaultCapabilities();

    public static Capabilities getCapabilities() {
        return defaultCapabilities;
    }
}
