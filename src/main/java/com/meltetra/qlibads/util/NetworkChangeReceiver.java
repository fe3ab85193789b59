/*
 * Broadcast receiver that passes each received broadcast on to a static list of observers shared
 * by all receiver instances. Observers are added and removed through the static methods; the list
 * is created on the first add and discarded entirely by smRemoveAllObserves.
 */
package com.meltetra.qlibads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltetra.qlibads.qlaUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static List<NetworkChangeReceiverDelegate> varTargets;

    public static void smAddObserve(NetworkChangeReceiverDelegate observer) {
        if (observer == null) {
            qlaUtils.DLog("Invalid input");
            return;
        }
        if (!(observer instanceof NetworkChangeReceiverDelegate)) {
            qlaUtils.DLog("Invalid istance of NetworkChangeReceiverDelegate!");
            return;
        }
        if (varTargets == null) {
            varTargets = new ArrayList<>();
        }
        // There is no duplicate check, so an observer added twice is notified twice per broadcast
        // until it is removed twice.
        varTargets.add(observer);
    }

    public static void smRemoveObserve(NetworkChangeReceiverDelegate observer) {
        if (observer == null) {
            qlaUtils.DLog("Invalid input");
            return;
        }

        if (null == varTargets) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        varTargets.remove(observer);
    }

    public static void smRemoveAllObserves() {
        if (null == varTargets) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        varTargets.clear();
        // With the list nulled, onReceive logs and returns until the next add creates a fresh
        // list.
        varTargets = null;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == varTargets) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // An existing but empty list returns quietly, unlike a null list, which is logged.
        if (varTargets.size() == 0) return;

        // A copy, so a delegate may unregister itself from its callback.
        for (NetworkChangeReceiverDelegate cc : new ArrayList<>(varTargets)) {
            if (cc != null)
                cc.mOnNetworkStatusChange();
        }
    }


    public interface NetworkChangeReceiverDelegate {
        void mOnNetworkStatusChange();
    }
}
