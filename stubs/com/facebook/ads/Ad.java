// Stand-in for Facebook Audience Network's Ad (audience-network-sdk, not served by the registry).
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
