/*
 * Static entry points that hand each call to the qlyAnalytics object from
 * qlyAnalytics.mGetInstance, while mCreate passes its Activity to qlyAnalytics.mCreate; the
 * overloads that take a params string first turn it into a map through qlyStrToDict.
 */
package com.meltetra.qlibanalytics.ayInterface;

import android.app.Activity;

import com.meltetra.qlibanalytics.qlyAnalytics;

import java.util.HashMap;
import java.util.Map;

public class qAyInterface {

  public static qlyAnalytics mCreate(Activity instance)
  {
      return qlyAnalytics.mCreate(instance);
  }

  public static qlyAnalytics mGetInstance()
  {
      return qlyAnalytics.mGetInstance();
  }

  public static void mLoadWithPlist(String plist)
  {
      mGetInstance().mLoadWithPlist(plist);
  }

  public static void mLog(String event)
  {
      mGetInstance().mLog(event);
  }

  public static void mLog(String event, String params)
  {
      mGetInstance().mLog(event, qlyStrToDict(params));
  }

  public static void mStartLogTimed(String event)
  {
      mGetInstance().mStartLogTimed(event);
  }

  public static void mStartLogTimed(String event, String params)
  {
      mGetInstance().mStartLogTimed(event, qlyStrToDict(params));
  }

  public static void mStopLogTimed(String event)
  {
      mGetInstance().mStopLogTimed(event);
  }

  public static void mSetDebug(boolean set)
  {
      mGetInstance().mSetDebug(set);
  }

  // Turns "key1,value1,key2,value2" into a map
  private static Map<String,String> qlyStrToDict(String dict)
  {
      HashMap<String, String> mp = new HashMap<String, String>();
      if (dict != null){
          String[] strList = dict.split(",");
          // Tokens are taken in pairs, so an odd trailing token is dropped: "a,1,b,2,c" gives
          // {a=1, b=2}; a repeated key keeps its last value, and a null string yields an empty
          // map.
          for (int x = 0; x + 1 < strList.length; x += 2)
              mp.put(strList[x], strList[x + 1]);
      }
      return mp;
  }

}
