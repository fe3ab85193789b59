// Stand-in for Firebase Dynamic Links (not served by the registry, and the service is gone): the
// members MainActivity calls. It answers as for an intent that carries no dynamic link: the
// task succeeds with null data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Task.forResult(null);
    }
}
