/*
 * Keeps a static list of registered activities in registration order, without duplicates, so that
 * last returns the most recently registered one still present.
 */
package com.meltetra.qlibanalytics.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityContext {

  public static void register(Activity activity){
    ActivityRegister.register(activity);
  }

  public static void unregister(Activity activity){
    ActivityRegister.unregister(activity);
  }

  public static Activity last(){
    return ActivityRegister.last();
  }

  private static class ActivityRegister{

    private static List<Activity> registrations = new ArrayList<>();

    static void register(Activity activity){
      if(!registrations.contains(activity))
        registrations.add(activity);
    }

    static void unregister(Activity activity){
      if(registrations.contains(activity))
        registrations.remove(activity);
    }

    static Activity last(){
      // Null when nothing is registered; after the newest is unregistered, the one registered
      // before it becomes last again.
      if(registrations.size() == 0) return null;
      return registrations.get(registrations.size()-1);
    }

  }

}
