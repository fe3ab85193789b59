// Stand-in for Facebook Audience Network's NativeAdView (audience-network-sdk, not served by the registry).
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_300,
        HEIGHT_400
    }
}
