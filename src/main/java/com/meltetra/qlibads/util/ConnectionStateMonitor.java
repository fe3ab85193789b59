/*
 * Listens for cellular or Wi-Fi networks becoming available and forwards each such event to a
 * delegate on the main thread. On API 21 and later the constructor builds one NetworkRequest that
 * all instances share, and enable registers this callback with the system ConnectivityManager
 * using it. On older API levels both steps do nothing, so the delegate is never called.
 */
package com.meltetra.qlibads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback  {

    private static NetworkRequest networkRequest;
    
    public interface NetworkChangeDelegate {
        void onNetworkStatusChange();
    }

    private NetworkChangeDelegate del = null;
    private Handler handler;

    public ConnectionStateMonitor(NetworkChangeDelegate d){
        this.del = d;
        this.handler = new Handler(Looper.getMainLooper());

        if (Build.VERSION.SDK_INT >= 21){
            if (networkRequest == null){
                networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
            }
        }
    }

    public void enable(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }
    }

    @Override
    public void onAvailable(Network network) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (this.del != null) {
                // onAvailable may run off the main thread, so the delegate call is posted to the
                // main looper; the delegate field is read again when the posted task runs.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionStateMonitor.this.del.onNetworkStatusChange();
                    }
                });
            }
        }
    }
}
