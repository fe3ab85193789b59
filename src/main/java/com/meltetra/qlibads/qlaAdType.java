/*
 * Lists the five ad formats and converts between them, their ordinal integers and their display
 * names; fromInteger falls back to banner for unknown values.
 */
package com.meltetra.qlibads;

/***********************************
 *
 *  Types who represents the qlaType
 *
 *
 * *********************************/
public enum qlaAdType {
    qlaAdTypeBanner,
    qlaAdTypeSmallBanner,
    qlaAdTypeInterstitial,
    qlaAdTypeNative,
    qlaAdTypeReward;

    /**
     * True only for 0..4: an out-of-range value such as 7 maps to banner, whose ordinal 0 differs
     * from 7, so it fails, while 0 itself passes.
     */
    public static boolean isItValid(int qlaType) {
        qlaAdType type = qlaAdType.fromInteger(qlaType);
        return (qlaType == type.ordinal());
    }

    public static qlaAdType fromInteger(int x) {
        switch (x) {
            case 0:
                return qlaAdTypeBanner;

            case 1:
                return qlaAdTypeSmallBanner;

            case 2:
                return qlaAdTypeInterstitial;

            case 3:
                return qlaAdTypeNative;

            case 4:
                return qlaAdTypeReward;
        }
        return qlaAdTypeBanner;
    }

    @Override
    public String toString() {

        // Returns each constant's own name; every constant has a case, so the throw is not reached
        // for these five.
        switch (this) {
            case qlaAdTypeBanner:
                return "qlaAdTypeBanner";
            case qlaAdTypeSmallBanner:
                return "qlaAdTypeSmallBanner";
            case qlaAdTypeInterstitial:
                return "qlaAdTypeInterstitial";
            case qlaAdTypeNative:
                return "qlaAdTypeNative";
            case qlaAdTypeReward:
                return "qlaAdTypeReward";
        }
        throw new IllegalArgumentException();
    }
}
