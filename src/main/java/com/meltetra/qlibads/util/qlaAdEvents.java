/*
 * Sends named local events through qlaAdGlobalEvent and delivers them to registered callbacks. A
 * broadcast packs its arguments into a Bundle and hands it to sendBlockingBroadcast.
 * onReceiveBroadcast unpacks that Bundle and posts every callback registered for the event name to
 * the UI thread. Callbacks live in one static map from event name to a list of (instance id,
 * callback) pairs, which all instances share and a static ReentrantLock guards. Start, stop and
 * delivery each change or read the map on a new thread, so they return before that work is done.
 */
package com.meltetra.qlibads.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.meltetra.qlibads.qlaAdGlobalEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import static com.meltetra.qlibads.qlaUtils.DLog;
import static com.meltetra.qlibads.qlaUtils.smGetContext;

public class qlaAdEvents implements qlaAdGlobalEvent.OnReceiveBroadcastListener
{
    /**
     * Type tags stored in the Bundle's "types" array, one per argument, so mGetData knows which
     * typed getter reads each "argN" key.
     */
    private static final int BUNDLE_DATA_TYPE_NONE = -1;
    private static final int BUNDLE_DATA_TYPE_STRING = 0;
    private static final int BUNDLE_DATA_TYPE_INT = 1;
    private static final int BUNDLE_DATA_TYPE_LONG = 2;
    private static final int BUNDLE_DATA_TYPE_FLOAT = 3;

    public static final String OnResume="appLifecicleOnResume";
    public static final String OnStart="appLifecicleOnStart";
    public static final String OnStop="appLifecicleOnStop";
    public static final String OnPause="appLifecicleOnPause";
    public static final String OnDestroy="appLifecicleOnDestroy";
    public static final String OnRestart="appLifecicleOnRestart";
    public static final String OnEndLoadPlist="qLibAdOnEndLoadPlist";

    public interface callbackInterface
    {
        void onReceiveEvent(Object [] params);
    }

    /**
     * Keyed by event name. A name has an entry only while it has observers, and that is also the
     * only time a broadcast listener is registered for it.
     */
    private static final HashMap<String, ArrayList<Pair<String, callbackInterface>>> varListeners = new HashMap<String, ArrayList<Pair<String, callbackInterface>>>();
    /**
     * Tags every callback this instance adds, so mStopObserver removes only this instance's
     * entries for a name.
     */
    private String idx="0";
    private static final ReentrantLock lock = new ReentrantLock();

    public qlaAdEvents()
    {
        // Set to the number of event names being observed when the instance is built, not to a
        // running count of instances.
        idx=varListeners.size()+ "";
    }

    /**
     * Sends the event name as its only argument, so observers receive a one-element array holding
     * that name.
     */
    public static void mBroadcastLocalEvent(String varEventIdx)
    {
        mBroadcastLocalEvent(varEventIdx,varEventIdx);
    }
    /**
     * Each check that fails logs a message and drops the event silently; nothing is reported to
     * the caller.
     */
    public static void mBroadcastLocalEvent(String varEventIdx, Object ... varParams)
    {
        if(varEventIdx==null)
        {
            DLog("Invalid input");
            return;
        }

        if(varParams==null)
        {
            DLog("Invalid input");
            return;
        }

        Context context=smGetContext();

        if(context==null)
        {
            DLog("Invalid return of smGetContext();");
            return;
        }

        qlaAdGlobalEvent instance=qlaAdGlobalEvent.getInstance();

        if(instance==null)
        {
            DLog("Invalid internal paramater");
            return;
        }

        // Can return null only for null inputs, which were already rejected above.
        Bundle bundle=mGetBundle(varEventIdx, varParams);

        if(bundle==null)
        {
            DLog("Invalid Bundle data");
            return;
        }

        instance.sendBlockingBroadcast(context,varEventIdx, bundle);
    }

    /**
     * Runs on a new thread, so the callback is not registered yet when this returns, and a
     * broadcast sent right after may miss it.
     */
    public void mStartObserver(final String idx, final callbackInterface cb)
    {
        if(idx==null)
        {
            DLog("Invalid input");
            return;
        }

        final Context ctx=smGetContext();

        if(ctx==null)
        {
            DLog("Invalid return of smGetContext();");
            return;
        }

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    lock.lock();
                    // The first observer of a name registers this instance with qlaAdGlobalEvent.
                    // Later observers only join the list, because onReceiveBroadcast reads the
                    // shared static map whichever instance receives the event.
                    boolean flag=varListeners.containsKey(idx);
                    if(flag)
                    {
                        ArrayList<Pair<String, callbackInterface>> element=varListeners.get(idx);
                        element.add(new Pair<String, callbackInterface>(qlaAdEvents.this.idx,cb));
                    }
                    else
                    {
                        qlaAdGlobalEvent instance=qlaAdGlobalEvent.getInstance();
                        instance.setListener(ctx,idx,qlaAdEvents.this);
                        ArrayList<Pair<String, callbackInterface>> element= new ArrayList<Pair<String, callbackInterface>>();
                        element.add(new Pair<String, callbackInterface>(qlaAdEvents.this.idx,cb));
                        varListeners.put(idx,element);
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        });

        thread.start();
    }
    /**
     * Removes every entry this instance added for the name, on a new thread under the shared lock.
     */
    public void mStopObserver(final String idx)
    {
        if(idx==null)
        {
            DLog("Invalid input");
            return;
        }

        final Context ctx=smGetContext();

        if(ctx==null)
        {
            DLog("Invalid return of smGetContext();");
            return;
        }

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    lock.lock();
                    // Nothing to do if the name has no observers; the finally block still releases
                    // the lock.
                    ArrayList<Pair<String, callbackInterface>> element=varListeners.get(idx);
                    if(element==null)
                    {
                        return;
                    }

                    ArrayList<Integer> indexes=new ArrayList<Integer>();
                    for (Pair<String, callbackInterface> item: element)
                    {
                        // Matches on the instance id string, so callbacks that other instances
                        // added with the same id are removed too.
                        if(item.first.equals(qlaAdEvents.this.idx))
                        {
                            indexes.add(element.indexOf(item));
                        }
                    }

                    // Remove from the end so earlier positions stay valid
                    for(int n=indexes.size()-1;n>=0;n--)
                    {
                        ArrayList<Pair<String, callbackInterface>> elementToRemoveItem = varListeners.get(idx);
                        elementToRemoveItem.remove(indexes.get(n).intValue());
                    }

                    // An empty list is dropped, with the broadcast listener, so the next
                    // mStartObserver for this name takes the first-registration path again.
                    if(varListeners.get(idx).size()==0)
                    {
                        qlaAdGlobalEvent instance=qlaAdGlobalEvent.getInstance();
                        instance.removeListener(ctx,idx);
                        varListeners.remove(idx);
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        });

        thread.start();
    }

    /**
     * Layout: "idx" holds the event name, "count" the argument count as a long, "argI" each value
     * and "types" the tags. A value that is not a String, Integer, Long or Float gets no "argI"
     * key and is tagged NONE. For example ("e", "a", 5, 2.0) gives types [0, 1, -1], because 2.0
     * is a Double.
     */
    private static Bundle mGetBundle(String idx,Object...params)
    {
        if(idx==null)
        {
            return null;
        }

        if(params==null)
        {
            return null;
        }

        Bundle bundle= new Bundle();

        bundle.putString("idx",idx);

        int count=params.length;
        bundle.putLong("count", count);
        // Nulls also fail every instanceof test, so they are tagged NONE.
        int types[] = new int[count];

        for(int i=0;i<count; i++)
        {
            types[i]=BUNDLE_DATA_TYPE_NONE;

            if(params[i] instanceof String)
            {
                types[i]=BUNDLE_DATA_TYPE_STRING;
                bundle.putString("arg"+i,(String)params[i]);
            }
            else if(params[i] instanceof Integer)
            {
                types[i]=BUNDLE_DATA_TYPE_INT;
                bundle.putInt("arg"+i,(Integer)params[i]);
            }
            else if(params[i] instanceof  Long)
            {
                types[i]=BUNDLE_DATA_TYPE_LONG;
                bundle.putLong("arg"+i,(Long)params[i]);
            }
            else if(params[i] instanceof Float)
            {
                types[i]=BUNDLE_DATA_TYPE_FLOAT;
                bundle.putFloat("arg"+i,(Float)params[i]);
            }
        }

        bundle.putIntArray("types",types);

        return bundle;
    }
    /**
     * Returns the event name that mGetBundle stored under "idx", or null if the Bundle lacks that
     * key.
     */
    private static String mGetBundleId(Bundle bundle)
    {
        if(bundle==null)
        {
            DLog("Invalid input");
            return null;
        }

        if(!bundle.containsKey("idx"))
        {
            DLog("Invalid qlaAdEvents Bundle");
            return null;
        }

        return bundle.getString("idx");
    }
    /**
     * Rebuilds the argument array in its original order. Slots tagged NONE come back as null, so
     * the earlier example returns ["a", 5, null]. A zero count returns null, which happens when an
     * event is sent with no arguments.
     */
    private static Object [] mGetData(Bundle bundle)
    {
        if(bundle==null)
        {
            DLog("Invalid input");
            return null;
        }

        if(!bundle.containsKey("count"))
        {
            DLog("Invalid qlaAdEvents Bundle");
            return null;
        }

        if(!bundle.containsKey("types"))
        {
            DLog("Invalid qlaAdEvents Bundle");
            return null;
        }

        // Reads the count with getLong because mGetBundle stored it with putLong.
        long count=bundle.getLong("count");
        int types[]=bundle.getIntArray("types");
        if(count<=0)
        {
            DLog("Invalid qlaAdEvents Bundle size");
            return null;
        }

        Object [] Data =new Object[(int)count];

        for(int i=0;i<count; i++)
        {
            Data[i]=null;
            if(types[i]!=BUNDLE_DATA_TYPE_NONE)
            {
               switch (types[i])
               {
                   case BUNDLE_DATA_TYPE_STRING:
                   {
                       Data[i]=bundle.getString("arg"+i);
                   }
                   break;

                   case BUNDLE_DATA_TYPE_INT:
                   {
                       Data[i]=bundle.getInt("arg"+i);
                   }
                   break;

                   case BUNDLE_DATA_TYPE_LONG:
                   {
                       Data[i]=bundle.getLong("arg"+i);
                   }
                   break;

                   case BUNDLE_DATA_TYPE_FLOAT:
                   {
                       Data[i]=bundle.getFloat("arg"+i);
                   }
                   break;

                   case BUNDLE_DATA_TYPE_NONE:
                   default:
                       break;
               }
            }
        }

        return Data;
    }

    @Override
    public void onReceiveBroadcast(Bundle bundle)
    {
        if(bundle==null)
        {
            DLog("Invalid input");
            return;
        }

        HashMap<String, ArrayList<Pair<String, callbackInterface>>> listeners=varListeners;

        if(listeners==null)
        {
            DLog("Invalid internal parameter");
            return;
        }

        // An empty map means no name has observers, so there is nobody to deliver to.
        if(listeners.size()==0)
        {
            DLog("Invalid internal parameter length");
            return;
        }

        final String idx=mGetBundleId(bundle);

        if(idx==null)
        {
            DLog("Invalid qlaAdEvents Bundle");
            return;
        }

        // May be null; it is passed to the callbacks unchanged.
        final Object [] data = mGetData(bundle);

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    lock.lock();
                    ArrayList<Pair<String, callbackInterface>> element=varListeners.get(idx);
                    // The last observer may have stopped since the broadcast came.
                    if(element==null)
                    {
                        return;
                    }

                    // Posting only queues each callback. The callbacks run later on the UI thread,
                    // after the lock is released, and each one receives the same data array.
                    for (Pair<String, callbackInterface> item: element)
                    {
                        if(item.second!=null)
                        {
                            final callbackInterface exec=item.second;

                            ActivityContext.last().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    exec.onReceiveEvent(data);
                                }
                            });
                        }
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        });

        thread.start();
    }
}
