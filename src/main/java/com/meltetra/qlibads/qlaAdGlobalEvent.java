/*
 * Routes named events to callbacks: setListener wraps a callback in a BroadcastReceiver, records
 * it in the receivers map and registers it for the name, then sendBlockingBroadcast builds an
 * Intent whose action is that name so the matching receiver hands its extras to the callback. All
 * of this runs through the one shared instance, so a listener must be removed through the same
 * instance and name that set it.
 */
package com.meltetra.qlibads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Process-wide local broadcast keyed by event name: one listener per name, fed by
 * LocalBroadcastManager.
 */
public class qlaAdGlobalEvent {

    public interface OnReceiveBroadcastListener {
        void onReceiveBroadcast(Bundle bundle);
    }

    private static final qlaAdGlobalEvent instance = new qlaAdGlobalEvent();
    /**
     * Maps each name to the receiver currently registered for it; only the synchronized
     * setListener and removeListener change it.
     */
    private final HashMap<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    public static qlaAdGlobalEvent getInstance() {
        return instance;
    }

    /**
     * Replaces any listener already set for the name.
     */
    public synchronized void setListener(Context context, String name, final OnReceiveBroadcastListener listener) {
        // Unregistering first keeps a second setListener for one name from leaving two receivers
        // that would both deliver the same event.
        removeListener(context, name);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onReceiveBroadcast(intent.getExtras());
            }
        };
        receivers.put(name, receiver);
        // An IntentFilter built from a bare string matches on action, and new Intent(name) sets
        // that action, so only intents sent under this exact name reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(name));
    }

    public synchronized void removeListener(Context context, String name) {
        BroadcastReceiver receiver = receivers.remove(name);
        if (receiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Delivers the bundle to the name's listener on the calling thread before it returns.
     */
    public void sendBlockingBroadcast(Context context, String name, Bundle bundle) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(name).putExtras(bundle));
    }
}
