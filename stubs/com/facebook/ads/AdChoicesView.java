// Stand-in for Facebook Audience Network's AdChoicesView (audience-network-sdk, not served by the registry): a plain View.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
