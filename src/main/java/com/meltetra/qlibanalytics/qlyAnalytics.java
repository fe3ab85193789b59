/*
 * Fans the app's analytics calls out to every loaded back-end that implements
 * qlyAnalyticInterface. mCreate registers the Activity with ActivityContext on the first valid
 * call only, then returns the lazily built singleton that mGetInstance also returns.
 * mLoadWithPlist turns a bare file name into a bundle path. On a new thread it has qlyPlistManager
 * parse that file, then loads one back-end per plist tag through mLoadAnalyticWithTag, which
 * appends each success to varAnalytics. mStart, mStop, mLog and the timed-log methods loop over
 * that list, so a back-end only gets calls once the background load has added it.
 */
package com.meltetra.qlibanalytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.meltetra.qlibanalytics.util.ActivityContext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class qlyAnalytics {

    /**
     * The loader thread can append while the caller's thread iterates in mStart or mLog. Each loop
     * walks a snapshot taken when it began, so an entry added mid-loop is first seen by the next
     * call.
     */
    private CopyOnWriteArrayList<qlyAnalyticInterface> varAnalytics = null; // Internal use, instances of analytics
    /**
     * Static flag set by the first mCreate call with a non-null Activity; mGetInstance only logs a
     * warning while it is still false and builds the instance anyway.
     */
    private static boolean varCreateWasCall = false;
    /**
     * Built lazily by mGetInstance and never reset, so every later call gets the same object.
     */
    private static qlyAnalytics varInstance = null;

    /**
     * Default constructor, private, call the factory creator mCreate
     */
    private qlyAnalytics() {

        // smGetContext can return null, in which case the version log is skipped but the list is
        // still created.
        if (qlyUtils.smGetContext() != null) {
            qlyUtils.Log("qAy info v:%s", qlyUtils.smGetContext().getString(R.string.QLY_VERSION));
        }

        varAnalytics = new CopyOnWriteArrayList<qlyAnalyticInterface>();
    }

    /**
     * Call once
     * @param args
     */
    public static qlyAnalytics mCreate(Activity args){

        // A null Activity returns null without registering or creating anything, so callers must
        // check the result.
        if (args == null){
            qlyUtils.DLog("Invalid Activity");
            return null;
        }

        // Only the first valid call registers its Activity; later calls with another Activity skip
        // registration and just return the existing singleton.
        if (!varCreateWasCall){
            varCreateWasCall = true;
            ActivityContext.register(args);
        }

        return mGetInstance();
    }

    /**
     * Singleton
     */
    public static qlyAnalytics mGetInstance(){

        if (!varCreateWasCall){
            qlyUtils.DLog("!!!!!!! qlyAnalytics.mCreate(Activity) NEEDS TO BE CALLED !!!!!!!");
        }

        if (varInstance == null){
            varInstance = new qlyAnalytics();
        }

        return varInstance;
    }

    /**
     * This Method needs to be called to start. Inside the onStart method.
     */
    public void mStart(){

        if (varAnalytics == null){
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }

        // Null entries are skipped; each back-end's mStart runs in list order on the caller's
        // thread.
        for (qlyAnalyticInterface lePtr : varAnalytics) {
            if (lePtr == null) continue;
            lePtr.mStart();
        }
    }

    /**
     * This Method needs to be called to stop. Inside the onStop method.
     */
    public void mStop() {

        if (varAnalytics == null){
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }

        for (qlyAnalyticInterface lePtr : varAnalytics) {
            if (lePtr == null) continue;
            lePtr.mStop();
        }
    }

    /**
     * Loads the analytics described by a plist file name (no path) from the bundle folder
     * @param fileName
     */
    public void mLoadWithPlist(String fileName){

        if (fileName == null){
            qlyUtils.DLog("Invalid input");
            return;
        }

        // Rejects names with a slash after the first character: "cfg/a.plist" gives index 3 and is
        // refused, while "a.plist" gives -1 and goes on.
        if (fileName.lastIndexOf('/') > 0){
            qlyUtils.DLog("Does the input file have a path?");
            return;
        }

        // The name is appended directly to the bundle path with no separator added.
        String lePath = qlyUtils.smGetBundleFilesPath() + fileName;
        // Returns at once while loading runs in the background, so events logged right after this
        // call may reach no back-end yet.
        mLoadWithPlistWithPath(lePath);
    }

    public void mLog(String aEventId){
        mLog(aEventId, null);
    }

    public void mLog(String aEventId, Map<String, String> aParams){

        if (varAnalytics == null){
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }

        for (qlyAnalyticInterface lePtr : varAnalytics) {
            if (lePtr == null) continue;
            // Every back-end receives the same map reference, or null from the one-argument
            // overload.
            lePtr.mLog(aEventId, aParams);
        }
    }

    public void mStartLogTimed(String aEventId) {
        mStartLogTimed(aEventId, null);
    }

    public void mStartLogTimed(String aEventId, Map<String, String> aParams){

        if (varAnalytics == null){
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }

        for (qlyAnalyticInterface lePtr : varAnalytics) {
            if (lePtr == null) continue;
            lePtr.mStartLogTimed(aEventId, aParams);
        }
    }

    public void mStopLogTimed(String aEventId){

        if (varAnalytics == null){
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }

        for (qlyAnalyticInterface lePtr : varAnalytics) {
            if (lePtr == null) continue;
            lePtr.mStopLogTimed(aEventId);
        }
     }

    /**
     * Stores the debug flag in shared preferences
     * @param aBool
     */
    public void mSetDebug(boolean aBool){

        // Without a context the flag is silently not stored.
        Context leContext = qlyUtils.smGetContext();
        if (leContext == null){
            return;
        }

        // The preferences file and the key inside it share the name
        // "AnalyticsInterfacesDebugModeSto", so readers need both to find the flag.
        SharedPreferences leSP = leContext.getSharedPreferences(
                "AnalyticsInterfacesDebugModeSto",
                Context.MODE_PRIVATE);
        if (leSP == null){
            return;
        }

        SharedPreferences.Editor leEditor = leSP.edit();
        if (leEditor == null){
            return;
        }

        leEditor.putBoolean("AnalyticsInterfacesDebugModeSto", aBool);
        // commit writes synchronously; its boolean result is ignored.
        leEditor.commit();
    }

    private void mLoadWithPlistWithPath(final String fileWithPath){

        // Asynch
        new Thread(new Runnable() {
            // Each call starts its own thread, and nothing here waits for or orders those threads.
            public void run() {

                if (fileWithPath == null){
                    qlyUtils.DLog("Invalid input");
                    return;
                }

                // A missing file ends the thread with only a log line; no failure reaches the
                // caller.
                if (!qlyUtils.smCheckIfFileExistsAtPath(fileWithPath)){
                    qlyUtils.Log("Invalid input file (%s). Is it in assests folder?", fileWithPath);
                    return;
                }

                if (varAnalytics == null){
                    qlyUtils.DLog("Invalid internal parameter");
                    return;
                }

                // qlyPlistManager is a shared singleton: mSetPlist loads the file into it, and the
                // tag loop and mLoadAnalyticWithTag then read from that same instance.
                if (qlyPlistManager.mGetInstance().mSetPlist(fileWithPath) != qlyErrorCodes.KQLIB_OK){
                    qlyUtils.DLog("Invalid allocation");
                    return;
                }

                for (String leTag : qlyPlistManager.mGetInstance().mGetTags()) {
                    // A failing tag is logged and the loop moves to the next, so one bad back-end
                    // does not stop the rest.
                    if (mLoadAnalyticWithTag(leTag) != qlyErrorCodes.KQLIB_OK){
                        qlyUtils.ELog("I can't load analytics with tag:%s", leTag);
                    }
                }

                qlyPlistManager.mGetInstance().mLog();

            }}).start();
    }

    /**
     * Add one analytic to internal analytic vector using its tag
     * @param ltag
     */
    public int mLoadAnalyticWithTag(String ltag){

        if (varAnalytics == null){
            qlyUtils.DLog("Bad allocation");
            return qlyErrorCodes.KQLIB_ERR_INVALID_ALLOC;
        }

        // Get available analytics in framework
        Vector<qlyAnalyticInterface> leAnalyticsToLook = qlyAnalyticInterface.mAvailableAnalytics();
        // A null or empty list of available back-ends means no tag can match; each case returns
        // its own code.
        if (leAnalyticsToLook == null){
            qlyUtils.DLog("Bad allocation");
            return qlyErrorCodes.KQLIB_ERR_INVALID_ALLOC;
        }else if (leAnalyticsToLook.size() == 0){
            qlyUtils.DLog("Invlid size of array");
            return qlyErrorCodes.KQLIB_ERR_INVALID_PARAM;
        }

        // Look out for analytic with the required tag
        for (qlyAnalyticInterface lePtr : leAnalyticsToLook) {
            if (lePtr == null){
                continue;
            }

            // Only the first available back-end whose id equals the tag is used, since the method
            // returns inside the loop.
            if (!lePtr.mGetId().equals(ltag)) continue;

            // Extra tags come from a plist named after the back-end's fully qualified class name;
            // when present they are merged into the plist manager before this tag's config is
            // fetched.
            NSDictionary lePlistRequiredTags = mGetRequiredPlistTags(lePtr.getClass().getName());
            if (lePlistRequiredTags != null){
                qlyUtils.DLog("There is required plist tags to %s", lePtr.getClass().getName());
                qlyPlistManager.mGetInstance().mAddRequiredPlistTags(lePlistRequiredTags);
            }else{
                qlyUtils.DLog("There is no required plist tags to %S", lePtr.mGetId());
            }

            // The back-end gets whatever mGetAnalyticsWithTag returns for this tag and reports a
            // status code.
            int leStatus = lePtr.mLoadWithAnalyticsConfig(qlyPlistManager.mGetInstance().mGetAnalyticsWithTag(ltag));

            // Save analytic
            if (leStatus == qlyErrorCodes.KQLIB_OK ){
                varAnalytics.add(lePtr);
            }

            // KQLIB_OK is returned once a match is found, even when leStatus failed and the
            // back-end was not added.
            return qlyErrorCodes.KQLIB_OK;
        }

        // All analytics were parse and nothing was found
        if (varAnalytics.size() == 0){
            qlyUtils.DLog("Invalid internal parameter");
            return qlyErrorCodes.KQLIB_ERR_INVALID_PARAM;
        }

        return qlyErrorCodes.KQLIB_ERR_INVALID_PARAM;
    }

    /**
     * Reads the bundled plist named after the analytic class and returns its
     * required plist tags stored under the "tag" key
     * @param analyticClassName
     */
    private static NSDictionary mGetRequiredPlistTags(String analyticClassName) {

        if (analyticClassName == null) {
            qlyUtils.DLog("Invalid input");
            return null;
        }

        // For a class com.x.Foo this builds "<bundle path>com.x.Foo.plist".
        String lePlistPath = String.format("%s%s.plist", qlyUtils.smGetBundleFilesPath(), analyticClassName);
        if (lePlistPath == null){
            qlyUtils.DLog("Invalid internal parameter");
            return null;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(lePlistPath)){
            qlyUtils.DLog("Invalid plist file");
            return null;
        }

        byte[] lePlistData = qlyUtils.smReadBytesFromFile(lePlistPath);
        if (lePlistData == null){
            qlyUtils.DLog("I can't read plist");
            return null;
        }

        // An empty file is treated as having no required tags.
        if (lePlistData.length == 0){
            qlyUtils.DLog("Invalid size of plist");
            return null;
        }

        NSDictionary leDict = null;
        try {
            leDict = qlyUtils.smGetDictionaryFromData(lePlistData);
        } catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return null;
        }

        if (leDict == null) {
            qlyUtils.DLog("Bad allocation");
            return null;
        }

        // "tag" must exist and be an NSString; its value is only checked, never copied into the
        // result.
        NSObject leTypeToCheck = leDict.get("tag");
        if (leTypeToCheck == null) {
            qlyUtils.DLog("Invalid plsit");
            return null;
        }

        // getClass().equals matches the exact class, so subclasses of NSString are refused too.
        if (!leTypeToCheck.getClass().equals(NSString.class)) {
            qlyUtils.DLog("Invalid type of key tag in %s.bundle. Is it a String?", analyticClassName);
            return null;
        }

        leTypeToCheck = leDict.get("required plist tags");
        if (leTypeToCheck == null) {
            qlyUtils.DLog("Invalid type of key required plist tags in %s.bundle. Does it a exist?", analyticClassName);
            return null;
        }

        // "required plist tags" must be exactly an NSArray, by the same exact-class test.
        if (!leTypeToCheck.getClass().equals(NSArray.class)) {
            qlyUtils.DLog("Invalid type of key required plist tags in %s.bundle. Is it a NSArray?", analyticClassName);
            return null;
        }

        NSArray leRequireNSArray = (NSArray) leTypeToCheck;
        NSObject[] leRequireObjArray = leRequireNSArray.getArray();

        NSObject leItemObj;
        // The result keeps the source length and indexes, so a skipped item leaves its slot unset:
        // ["a", 5, "c"] gives "a" at 0, nothing at 1 and "c" at 2.
        NSArray leReturnNSArray = new NSArray(leRequireObjArray.length);

        for(int i = 0; i < leRequireObjArray.length; i++) {

            leItemObj = leRequireObjArray[i];
            if (leItemObj == null) {continue;}
            if (!leItemObj.getClass().equals(NSString.class)) {
                qlyUtils.DLog("Invalid type of key required plist/item idx:%d. Is it a NSString?", i);
                continue;
            }

            leReturnNSArray.setValue(i, leItemObj.toString());
        }

        NSDictionary lePlist = new NSDictionary();
        // The copied list is returned under the key "tag", the dictionary shape handed to
        // mAddRequiredPlistTags.
        lePlist.put("tag", leReturnNSArray);

        return lePlist;
    }
}
