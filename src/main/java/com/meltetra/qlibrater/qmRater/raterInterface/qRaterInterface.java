/*
 * Exposes two static entry points that forward directly to qmRater's static event and readiness
 * methods.
 */
package com.meltetra.qlibrater.qmRater.raterInterface;

import com.meltetra.qlibrater.qmRater.qmRater;

public class qRaterInterface {

    public static void mUserDidSignificantEvent(){
        qmRater.userDidSignificantEvent();
    }

    public static boolean mAreYouReadyToShowAlert(){
        return qmRater.readyToShowAlert();
    }
}
