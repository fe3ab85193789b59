/*
 * Ad events that can be converted to and from their string names.
 */
package com.meltetra.qlibads;

public enum qlaEvent
{
    qlaEventClick,
    qlaEventHasRewardedUser,
    qlaEventFinishLoadAd,
    qlaEventLoadAdTimeout,
    qAdEventQAdReady;

    /**
     * Matches the constant names exactly and case-sensitively; null or any other string throws
     * IllegalArgumentException. As an instance method it must be called on some constant, but the
     * result does not depend on which one.
     */
    public qlaEvent toEvent(String str)
    {
        if("qlaEventClick".equals(str))
            return qlaEventClick;
        if("qlaEventHasRewardedUser".equals(str))
            return qlaEventHasRewardedUser;
        if("qlaEventFinishLoadAd".equals(str))
            return qlaEventFinishLoadAd;
        if("qlaEventLoadAdTimeout".equals(str))
            return qlaEventLoadAdTimeout;
        if("qAdEventQAdReady".equals(str))
            return qAdEventQAdReady;

        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        // Each case returns the constant's own name, so toEvent(e.toString()) gives back e.
        switch(this) {
            case qlaEventClick:
                return "qlaEventClick";
            case qlaEventHasRewardedUser:
                return "qlaEventHasRewardedUser";
            case qlaEventFinishLoadAd:
                return "qlaEventFinishLoadAd";
            case qlaEventLoadAdTimeout:
                return "qlaEventLoadAdTimeout";
            case qAdEventQAdReady:
                return "qAdEventQAdReady";
            default:
                throw new IllegalArgumentException();
        }
    }
};
