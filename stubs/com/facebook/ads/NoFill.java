// Stand-in for Facebook Audience Network's ad loads (audience-network-sdk, not served by the registry): every load answers on the main thread as an unfilled request does.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    static void answer(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
