/*
 * Base type and registry for analytics back ends. mAvailableAnalytics builds, on its first call, a
 * shared list of four implementations. mLoadWithAnalyticsConfig reads "id" and "enabled" from a
 * plist dictionary and calls mLoad only when the back end is enabled. mLoad, mStart, mStop and the
 * log methods do nothing here and are meant to be overridden.
 */
package com.meltetra.qlibanalytics;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.meltetra.qlibanalytics.AnalyticsImplements.Face.qLibFaceAnalyticsInterface;
import com.meltetra.qlibanalytics.AnalyticsImplements.Firebase.qLibFirebaseAnalyticsInterface;
import com.meltetra.qlibanalytics.AnalyticsImplements.Flurry.qLibFlurryAnalyticsInterface;
import com.meltetra.qlibanalytics.AnalyticsImplements.Google.qLibGoogleAnalyticsInterface;

import java.util.Map;
import java.util.Vector;

public class qlyAnalyticInterface
{
    /**
     * Returned by mLoadWithAnalyticsConfig when the back end is left disabled.
     */
    private static final int QLY_ANY_NOT_ENABLED =-1006;
    private static Vector<qlyAnalyticInterface> sharedArray = null;

    public boolean enabled=false;
    public String Id="qlyAnalyticInterface";

    public qlyAnalyticInterface()
    {
        enabled=false;
        Id = "qlyAnalyticInterface";
        // mInit is an overridable hook, so a subclass's version runs before that subclass's own
        // field initializers.
        mInit();
    }

    public static Vector<qlyAnalyticInterface> mAvailableAnalytics()
    {
        if(qlyAnalyticInterface.sharedArray==null)
        {
            qlyAnalyticInterface.sharedArray=new Vector<qlyAnalyticInterface>();
            // sharedArray is assigned before loading, so if mLoadLibs returns early the empty list
            // stays cached and later calls do not retry.
            mLoadLibs();
        }
        return qlyAnalyticInterface.sharedArray;
    }

    public static boolean mIsDebugMode()
    {
        return qlyUtils.smGetQlaIsDebug();
    }

    public long mGetStartTime()
    {
        return System.currentTimeMillis();
    }

    public long mGetElapsedTime(long varStartTime)
    {
        if(varStartTime<0)
        {
            return 0L;
        }

        // For example, a start of 1000 ms with the clock at 1500 ms gives 500.
        return System.currentTimeMillis() - varStartTime;
    }

    private static void mLoadLibs()
    {
        Context ctx=qlyUtils.smGetContext();

        if(qlyAnalyticInterface.sharedArray==null)
        {
            qlyUtils.ELog("Invalid internal paramter");
            return;
        }

        if(ctx==null)
        {
            qlyUtils.ELog("Invalid return of qlaUtils.smGetContext();");
            return;
        }

        qlyAnalyticInterface.sharedArray.add(new qLibFaceAnalyticsInterface());
        qlyAnalyticInterface.sharedArray.add(new qLibFirebaseAnalyticsInterface());
        qlyAnalyticInterface.sharedArray.add(new qLibFlurryAnalyticsInterface());
        qlyAnalyticInterface.sharedArray.add(new qLibGoogleAnalyticsInterface());
    }

    public void mInit()
    {

    }

    public int mLoadWithAnalyticsConfig(NSDictionary data)
    {
        if(data==null)
        {
            qlyUtils.DLog("Invalid input");
            return -7;
        }

        // Only a non-empty NSString replaces Id. Any other type, or an empty string, leaves the
        // current value.
        NSObject nsid=data.get("id");
        if(nsid!=null)
        {
            if(nsid.getClass().equals(NSString.class))
            {
                NSString s=(NSString)nsid;
                if(s.getContent().length()>0)
                {
                    Id=s.getContent();
                }
            }
        }

        NSObject flag=data.get("enabled");
        if(flag!=null)
        {
            // The class must match NSNumber exactly; any other type leaves enabled unchanged.
            if(flag.getClass().equals(NSNumber.class))
            {
                enabled=((NSNumber)flag).boolValue();
            }
        }

        // A config that never set an id keeps the default Id and is forced off, even when
        // "enabled" is true.
        if(Id.equals("qlyAnalyticInterface"))
        {
            enabled=false;
        }

        // Returns -7 for null data, -1006 when disabled, and otherwise whatever mLoad returns.
        int varReturn=QLY_ANY_NOT_ENABLED;
        if(enabled)
        {
            varReturn=mLoad();
        }

        return varReturn;
    }

    public int mLoad()
    {
        return 0;
    }

    public void mStart()
    {

    }

    public void mStop()
    {

    }

    public String mGetId()
    {
        return Id;
    }

    public void mLog(String varLabel,Map<String,String> varMapParameters)
    {

    }

    public void mStartLogTimed(String varLabel,Map<String,String> varMapParameters)
    {

    }

    public void mStopLogTimed(String varLabel)
    {

    }

    /**
     * Holds the start time and parameters of one timed log. It is an inner class, so each instance
     * needs an enclosing qlyAnalyticInterface.
     */
    public class qlyLogTimedData
    {
       private long varStartTime=0;
       private Map<String,String> varMapParameters=null;

        public long mGetStartTime()
        {
            return varStartTime;
        }

        public void mSetStartTime(long varStartTime)
        {
            this.varStartTime=varStartTime;
        }

        public Map<String, String> mGetMapParameters()
        {
            return varMapParameters;
        }

        public void mSetMapParameters(Map<String, String> varMapParameters)
        {
            this.varMapParameters=varMapParameters;
        }
    }
}
