// Stand-in for Facebook Audience Network's AdSettings (audience-network-sdk, not served by the registry).
package com.facebook.ads;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<String>();

    public static void addTestDevices(Collection<String> deviceHashes) {
        testDevices.addAll(deviceHashes);
    }
}
