/*
 * Callbacks through which a qlaAd notifies its owner of a received ad, a failed ad with a result
 * flag, closing, and other events.
 */
package com.meltetra.qlibads;

/**************************************************
 * qAdDelegate interface
 *
 * Callbacks sent by qlaAd instances.
 * **************************************************
 */

public interface qAdDelegate {
    void mOnReceiveAd(qlaAd receivedAd);

    void mOnReceiveAd(qlaAd failedAd, String resultFlag);

    void mOnCloseAd(qlaAd ad);

    void mOnEventAd(qlaAd sender, qlaEvent event, String userInfo);

}
