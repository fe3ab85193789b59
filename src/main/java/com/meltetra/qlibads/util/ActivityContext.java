/*
 * Keeps a static list of activities in registration order so code without a context can reach the
 * most recently registered one; last returns the newest activity still registered, or null when
 * none are.
 */
package com.meltetra.qlibads.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityContext {

    public static void register(Activity owner){
        ActivityRegister.register(owner);
    }

    public static void unregister(Activity owner){
        ActivityRegister.unregister(owner);
    }

    public static Activity last(){
        return ActivityRegister.last();
    }

    private static class ActivityRegister {
        private static List<Activity> registrations = new ArrayList<Activity>();
        static void register(Activity activity){
            // Registering an activity that is already listed keeps its old position, so it does
            // not become last again.
            if (!registrations.contains(activity)){
                registrations.add(activity);
            }
        }

        static void unregister(Activity activity){
            if (registrations.contains(activity)){
                registrations.remove(activity);
            }
        }

        static Activity last(){
            if (registrations.size() == 0)return null;
            return registrations.get(registrations.size()-1);
        }
    }
}
