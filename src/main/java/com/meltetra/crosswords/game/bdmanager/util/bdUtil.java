/*
 * Keeps one shared Context and uses it to answer app-level questions: the package name and its
 * last dotted segment, the version name, and an ordering of dotted versions. It also strips
 * accents and converts integer lists. Instance(Context) must run first, because Instance() returns
 * null until it does. getContext falls back to the running Application, found by reflection, when
 * no context was stored. Package lookups return a fixed default name or version instead of
 * throwing.
 */
package com.meltetra.crosswords.game.bdmanager.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.List;

public class bdUtil {

	private static bdUtil INSTANCE=null;
	private Context mCtx=null;
	
	public static bdUtil Instance(){
		return INSTANCE;
	}
	
	
	/**
	 * Only the first call creates the instance; later calls ignore their argument and return that
	 * first instance.
	 */
	public static bdUtil Instance(Context c){
		if (INSTANCE==null){
			INSTANCE=new bdUtil(c);
		}
		return INSTANCE;
	}
	
	private bdUtil(Context ctx){
		mCtx=ctx;
	}
	
	/**
	 * Unboxes each element in order, so a null element throws NullPointerException.
	 */
	public int[] toIntArray(List<Integer> list)  {
	  int[] ret = new int[list.size()];
	  for(int i = 0;i < ret.length;i++)
	    ret[i] = list.get(i);
	  return ret;
	}

	public Context getContext(){
		if (null!=mCtx) return mCtx;
		
		Application application = null;
		try {
		    // Reaches ActivityThread.currentApplication by reflection; any failure is swallowed
		    // and leaves application null.
		    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
		    Method method = activityThreadClass.getMethod("currentApplication");
		    application = (Application) method.invoke(null, (Object[]) null);
		} catch (Exception e) {}

		if (null!=application)return application;

		// no application context available: kill the process and block until it dies
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        SystemClock.sleep(1000);
		        android.os.Process.killProcess(android.os.Process.myPid());
		    }
		}).start();
	
		while (true) {
		    SystemClock.sleep(1000);
		}
	}
	
	public String getBundleAppName(){
		String bundleAppFullName=getBundleAppFullName();
		String[] bundleSplitName=bundleAppFullName.split("[.]");
		if (null==bundleSplitName) return bundleAppFullName;
		// A name made only of dots splits to an empty array, so the full name is returned;
		// otherwise "com.example.app" gives "app".
		if (0==bundleSplitName.length) return bundleAppFullName;
		return bundleSplitName[bundleSplitName.length-1];
	}
	
	public String getBundleAppFullName(){
		Context ctx=getContext();
		if (null==ctx)return "com.sem_nome";
		PackageManager manager = ctx.getPackageManager();
		if (null==manager)return "com.sem_nome";
	    try {
	        PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
	        if (null==info)return "com.sem_nome";
	        String bundlename=info.packageName; 
	        if (null==bundlename)return "com.sem_nome";
	        return bundlename;
	    } catch (PackageManager.NameNotFoundException e) {
	    	return "com.sem_nome";
	    }
	}
	
	/**
	 * Unlike the name lookup, a null versionName is returned as it is rather than replaced by the
	 * default.
	 */
	public String getBundleAppVersion(){
		Context ctx=getContext();
		if (null==ctx)return "1.0";
	    try {
	        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        if (null==info)return "1.0";
	        return info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	return "1.0";
	    }
	}
	
	
	/**Compare two dotted versions.
     *
     * @param version1 first version to compare with.
     * @param version2 second version to compare with.
     * @return {@code 1}, {@code -1} and {@code 0} if {@code version1} is higher (newer), lower (older) or the same
     * as {@code version2}.
     */
    public int cmpVersion(final String version1, final String version2) {
        final String[] vals1 = version1.split("\\.");
        final String[] vals2 = version2.split("\\.");
        int i = 0;
        // skip the leading parts that are equal
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
          i++;
        }
        // compare the first differing part numerically, otherwise the longer version wins
        if (i < vals1.length && i < vals2.length) {
        	// Example: "1.2.10" against "1.2.9" skips two equal parts, then compares 10 with 9 and
        	// returns 1. A part that is not a number throws NumberFormatException.
        	return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        } else {
            // Example: "1.2" against "1.2.0" matches up to the shorter length, so the result is
            // signum(2 - 3) = -1.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

	public static String unaccent(String src) {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // dropped with all other non-ASCII chars, so "é" becomes "e". Characters with no ASCII
        // base vanish entirely.
        return Normalizer.normalize(src, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }
}
