// Stand-in for the gms tasks listener (not served by the registry).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
