// Stand-in for Facebook Audience Network's AdSettings (audience-network-sdk, not served by the registry).
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {
    public static void addTestDevices(Collection<String> deviceHashes) {
    }
}
