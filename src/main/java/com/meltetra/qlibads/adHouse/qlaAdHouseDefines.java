/*
 * Shared constants for the ad container: ads folder suffix, no-version fallback value, and
 * version-store name prefix.
 */
package com.meltetra.qlibads.adHouse;

public class qlaAdHouseDefines {

    // === Constants
    public static final String ADHOUSE_ADS_LOCATION_SUFFIX = "/Ads/";
    public static final float ADHOUSE_DEFAULT_VERSION = -10.0f;

    // === User Defaults
    public static final String USER_DEFAULT_HOUSE_VERSION_STO = "QLA_USER_DEFAULT_HOUSE_VERSION_STO";

}
