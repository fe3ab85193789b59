/*
 * Application class built on MultiDexApplication, with a method that installs MultiDex for a given
 * context.
 */
package com.meltetra.crosswords;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class GameApplication extends MultiDexApplication {

    protected void onAttachBaseContext(Context base) {
        MultiDex.install(base);
    }
}
