/*
 * Loads a signed .cfg property list, checks its structure, and serves it with version-dependent
 * overrides applied. mSetPlist checks the path, extension and signature. mSetup then parses and
 * validates the file twice, once through mCheckCfgFile and once to keep the result, stores the
 * dictionary in plist, and runs the bundle and platform check. Every read goes through mGetPlist,
 * which revalidates plist and applies the aysOverride entries to the analytics list and the
 * rootOverride entries to top-level keys; mGetTags, mIsDebug and the public mGetAnalyticsWithTag
 * build on it. Per-tag lists of required keys, registered through mAddRequiredPlistTags, take part
 * in validation, so they must be in place before mSetPlist for loading to enforce them. One shared
 * instance holds this state, and only mGetInstance is synchronized.
 */
package com.meltetra.qlibanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 Plist manager.
 */
public class qlyPlistManager {
    /**
     * Created on the first mGetInstance call and never reset here; every caller shares its plist
     * and required-tag list.
     */
    static private qlyPlistManager instance = null;  //!< shared instance

    /**
     * Path of the last .cfg that passed the checks in mSetPlist. mSetup reads it from here, so it
     * is set just before setup and stays set even if setup then fails.
     */
    private String file = null;					    //!< file to load
    /**
     * Validated root dictionary as parsed, null until a setup succeeds. The override steps in
     * mGetPlist write into this same dictionary rather than a copy, so after the first read it
     * holds the overridden values.
     */
    private NSDictionary plist = null;				//!< plist
    /**
     * Dictionaries mapping an analytics tag to an array of key names that every entry with that
     * tag must carry; mGetRequiredTagsForAyTag searches them in insertion order.
     */
    private ArrayList<NSDictionary> requiredPlistTags = null;
    /**
     * Starts as qlyUtils.smGetBundleAppName() and is replaced by the cfg's appIdentifier when that
     * key holds a non-empty string.
     */
    private String appIdentifier = null;

    // Private constructor prevents instantiation from other classes
    private qlyPlistManager() {
        this.file = null;
        this.plist = null;
        this.appIdentifier = qlyUtils.smGetBundleAppName();
        // Allocated here so that mAddRequiredPlistTags can be called before any cfg is loaded.
        this.requiredPlistTags = new ArrayList<>();
    }
    //
    /**
     Shared instance.

     @return plist manager.
     */
    synchronized public static qlyPlistManager mGetInstance(){
        // The instance is created lazily inside a synchronized static method, so two threads
        // racing on the first call still get the same object.
        if(instance == null){
            instance = new qlyPlistManager();
        }
        return instance;
    }
    //
    /**
     Set required plist tags for ay tag.

     @param list the list of tags.
     */
    public void mAddRequiredPlistTags(final NSDictionary list) {
        if (list == null) {
            qlyUtils.DLog("Invalid input");
            return;
        }
        if (this.requiredPlistTags == null) {
            qlyUtils.DLog("Invalid internal parameter");
            return;
        }
        // contains relies on NSDictionary equality, so registering an equal dictionary twice keeps
        // one copy. The list is read on every validation, including the one mGetPlist runs on each
        // read, so entries added after loading take effect at the next read and can make it return
        // null.
        if (this.requiredPlistTags.contains(list) == false) {
            this.requiredPlistTags.add(list);
        }
    }
    /**
     Set plist.

     @param in_file new plist
     @return
     0: Nel corso della soluzione i controlli sono andati a buon fine<br>
     -1: WRONG_INPUT - Input parameters are not acceptable<br>
     -2: INTERNAL_ERROR - Non sono riuscito a fare la setup. Probabile Bug nel codice<br>
     -6: LOAD PLIST FAILED - Non sono riuscito ad aprire il file plist per validarlo. File cfg corrotto.<br>
     */
    public int mSetPlist(final String in_file) {
        //Check input
        if (in_file == null) {
            qlyUtils.ELog("Invalid input");
            return -1;
        }
        if (in_file.length() == 0) {
            qlyUtils.ELog("Invalid size of input");
            return -1;
        }
        // Checks run in order: null, empty, cfg extension, existence, then signature. Each failure
        // returns before file is touched, so a rejected path leaves the previously loaded plist in
        // place.
        if (qlyUtils.smCheckFileExtension(in_file, "cfg") == false) {
            qlyUtils.DLog("Invalid input file type. Is it a cfg?");
            return -1;
        }
        if (qlyUtils.smCheckIfFileExistsAtPath(in_file) == false) {
            qlyUtils.ELog("File doesn't exist");
            return -1;
        }

        // A signature failure yields -2 here, while parse or structure failures inside mSetup
        // yield -6.
        if (qlyCripto.smCheckFileSig(in_file) == false) {
			qlyUtils.DLog("I can't validate the cfg signature.");
			return -2;
        }

        // file is assigned before mSetup because mSetup takes no argument and reads the path from
        // this field.
        this.file = in_file;
        return this.mSetup();
    }
    /**
     Setup plist.

     @return
     0: Nel corso della soluzione i controlli sono andati a buon fine<br>
     -6: LOAD PLIST FAILED - Non sono riuscito ad aprire il file plist per validarlo. File cfg corrotto.<br>
     -2: INTERNAL_ERROR - Non sono riuscito a fare la setup. Probabile Bug nel codice<br>
     */
    private int mSetup() {
        //Check internal parameters
        if (this.file == null) {
            qlyUtils.ELog("Invalid internal parameter");
            return -2;
        }
        if (this.file.length() == 0) {
            qlyUtils.ELog("Invalid size of internal parameter");
            return -2;
        }
        // Failures up to this point return -2; from the cfg check onward they return -6.
        if (qlyUtils.smCheckIfFileExistsAtPath(this.file) == false) {
            qlyUtils.ELog("File doesn't exist");
            return -2;
        }

        //Check if it's a valid cfg.
        if (this.mCheckCfgFile(this.file) == false) {
            qlyUtils.Log("!!!!!!!!!!!!!!!! Invalid cfg !!!!!!!!!!!!!!!!");
            return -6;
        }

        //Get data
        byte[] data = qlyUtils.smGetDataFromCfg(this.file);
        // mCheckCfgFile has already read, parsed and validated the file and then dropped the
        // result. The same read and parse are repeated here to obtain the dictionary that is kept.
        if (data == null) {
            qlyUtils.DLog("Invalid plist cfg");
            return -6;
        }

        //Read plist
        NSDictionary localPlist = null;
        // Each parse exception is logged with its message and mapped to -6. localPlist stays null
        // only if the parser returns null, which the check below catches.
        try {
            localPlist = qlyUtils.smGetDictionaryFromData(data);
        }
        catch (IOException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return -6;
        }
        catch (PropertyListFormatException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return -6;
        }
        catch (ParseException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return -6;
        }
        catch (ParserConfigurationException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return -6;
        }
        catch (SAXException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return -6;
        }

        //Check allocations
        if (localPlist == null) {
            qlyUtils.DLog("Invalid allcation");
            return -6;
        }

        //Validate plist
        if (this.mIsItAValidTagRoot(localPlist) == false) {
            // Second structural check on the freshly parsed dictionary. Only after it passes does
            // localPlist become plist, so a failing reload leaves the earlier plist untouched, and
            // the steps below all read from the new one.
            qlyUtils.DLog("Invalid plist.");
            return -6;
        }

        //Recovered valid plist.
        this.plist = localPlist;

        //Recovered app identifier
        NSObject tmpAppIdentifier = this.plist.get("appIdentifier");
        if (tmpAppIdentifier != null && tmpAppIdentifier.getClass().equals(NSString.class)){
            NSString identifier = (NSString) tmpAppIdentifier;
            if(identifier.getContent().length() > 0){
                this.appIdentifier = identifier.getContent();
            }
        }

        //Check bundle id
        this.mCheckBundle(this.plist);

        //Backup debug flag
		Context context = qlyUtils.smGetContext();
		// mCheckBundle runs just before this, and setup returns 0 whatever it returns: a mismatch
		// logs, or ends the process when qlyUtils.smIsDebug() is true. The debug flag is then
		// saved under the preference file and key qlaDebugModeSto. This must follow the assignment
		// of plist, because mIsDebug() reads through mGetPlist and would report false while plist
		// is null.
		if (context != null){
			SharedPreferences sharedPreferences = context.getSharedPreferences("qlaDebugModeSto", Context.MODE_PRIVATE);
			if(sharedPreferences != null){
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null){
					// Stores the debug value after overrides, so a rootOverride entry that
					// switches debug for this app version is what gets saved.
					sharedPreferencesEditor.putBoolean("qlaDebugModeSto", this.mIsDebug());
					// commit writes synchronously, and its boolean result is not checked.
					sharedPreferencesEditor.commit();
				}
			}
		}

        //End
        return 0;
    }
    /**
     Get plist.

     @return plist.
     */
    public NSDictionary mGetPlist() {
        // Public callers get the debug banner logged on every read while debug is on after
        // overrides; only mLog passes true, to avoid printing it a second time.
        return mGetPlist(false);
    }
    /**
     Get plist.

     @return plist.
     */
    private NSDictionary mGetPlist(boolean skipDebug) {
        //Check internal parmaters
        if (this.mAreYouValidated() == false) {
            qlyUtils.DLog("Invalid internal parameter");
            return null;
        }

        //Override plist
        NSDictionary rootPlist = this.mAysOverride(this.plist);
		// Order matters: aysOverride entries first rewrite items of the analytics array, then
		// rootOverride replaces top-level keys, skipping its own minVersion, maxVersion and
		// analytics. Both write into plist itself, so repeated reads reapply the same values onto
		// an already overridden dictionary.
		rootPlist = this.mRootOverride(rootPlist);

        //Check override's bad return
        if (rootPlist == null) {
            qlyUtils.DLog("Bad return");
            return null;
        }

        //Check debug
        if(skipDebug == false && this.mIsDebug(rootPlist) == true){
            // skipDebug suppresses only this banner; the overrides are applied either way.
            qlyUtils.Log("!!!!!!!!!!!!!!!!!! QAy plist debug on !!!!!!!!!!!!!!!!!!");
        }

        //Return the override plist
        return rootPlist;
    }
    /**
     Get tags.

     @return tags.
     */
    public Vector<String> mGetTags(){
        //Get plist
        NSDictionary plistTags = this.mGetPlist();
        // Reads the overridden plist, so enabled flags changed by a matching aysOverride entry
        // decide the result.
        if (plistTags == null) {
            qlyUtils.DLog("Invalid internal parameter");
            return null;
        }

        // Only entries whose enabled key exists and is true are collected, in array order; an
        // entry without enabled is left out. Example: [{tag:a, enabled:true}, {tag:b}, {tag:c,
        // enabled:false}] gives [a]. An empty or absent analytics array gives an empty vector,
        // while a malformed entry gives null.
        Vector<String> result = new Vector<String>();

        //Read plist for tags
        if (plistTags.get("analytics") != null) {
            //Check type
            if (this.mIsValueKindOfClass(NSArray.class, "analytics", plistTags) == false) {
                qlyUtils.ELog("Invalid type of key analytics. Is it a Array?");
                return null;
            }
            //Check internal parameter.
            NSArray ayList = (NSArray) plistTags.get("analytics");
            if (ayList == null) {
                qlyUtils.ELog("Invalid internal parameter");
                return null;
            }
            //Get all tags for ays/analytics
            Integer idx = 0;
            // Any item that is not exactly an NSDictionary, lacks tag, or has a wrongly typed tag
            // or enabled aborts the whole call with null rather than skipping that item.
            for (NSObject obj : ayList.getArray()) {
                //Check type
                if (obj.getClass().equals(NSDictionary.class) == false) {
                    qlyUtils.ELog("Invalid type of key analytics item idx:%d. Is it a Dictionary?", idx);
                    return null;
                }
                //cast
                NSDictionary ay = (NSDictionary) obj;

                //Get tag
                NSObject tagNSOBJ = ay.get("tag");
                //Key must exist!
                if (tagNSOBJ == null) {
                    qlyUtils.ELog("Invalid key analytics idx:%tu. Does it exist?", idx);
                    return null;
                }
                if (tagNSOBJ != null) {
                    //Check type
                    if (this.mIsValueKindOfClass(NSString.class, "tag", ay) == false) {
                        qlyUtils.ELog("Invalid type of key tag idx:%d. Is it a String?", idx);
                        return null;
                    }
                    //check it enable key
                    if (ay.get("enabled") != null) {
                        //check enable value type
                        if (this.mIsValueKindOfClass(NSNumber.class, "enabled", ay) == false) {
                            qlyUtils.ELog("Invalid type of key enabled idx:%d. Is it a Boolean?", idx);
                            return null;
                        }
                        //Get enable value
                        NSNumber isEnabled = (NSNumber) ay.get("enabled");
                        // enabled is accepted as any NSNumber, the class the plist library uses
                        // for both booleans and integers, and its boolValue decides inclusion.
                        if (isEnabled.boolValue() == true){
                            //This add is allowed by user.
                            NSString tag = (NSString) tagNSOBJ;
                            result.add(tag.getContent());
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     Check if it's valid.
     
     @return YES: validated, NO: not validated.
     */
    public boolean mAreYouValidated(){
        //Check internal parmaters
        if (this.plist == null) {
            qlyUtils.DLog("Invalid internal parameter");
            return false;
        }
        // Runs the full root validation on every call, including required-tag checks, instead of
        // caching the outcome of setup.
        return this.mIsItAValidTagRoot(this.plist);
    }
    /**
     Custom method which check type of value of key in plist dictionary.
     
     @param classOfObject class of requested value.
     @param key key.
     @param plistDictionary dictionary.
     @return YES: valid, NO: invalid.
     */
    private boolean mIsValueKindOfClass(Class<?> classOfObject, String key, NSDictionary plistDictionary){
        //Check input
        if (key == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        if (plistDictionary == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        if(classOfObject == null){
            qlyUtils.DLog("Invalid input");
            return false;
        }
        
        //Get object
        NSObject obj = plistDictionary.get(key);
        // A missing key counts as the wrong type, which is how callers make a key mandatory. The
        // comparison that follows uses exact class equality, so a subclass of the requested class
        // does not match.
        if (obj == null) {
            return false;
        }
        
        //Check type
        return classOfObject.equals(obj.getClass());
    }
    /**
     Check if it's valid.
     
     @param rootDic input plist.
     @return YES: validated, NO: not validated.
     */
    private boolean mIsItAValidTagRoot(NSDictionary rootDic){
        //Check input
        if (rootDic == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        
        //
        if (rootDic.get("appIdentifier") != null
            && this.mIsValueKindOfClass(NSString.class, "appIdentifier", rootDic) == false) {
            // appIdentifier, bundleId and platformId are optional, but a present value of any
            // class other than NSString rejects the whole cfg.
            qlyUtils.ELog("Invalid type of key appIdentifier. Is it a String?");
            return false;
        }

        //
        if (rootDic.get("bundleId") != null
            && this.mIsValueKindOfClass(NSString.class, "bundleId", rootDic) == false) {
            qlyUtils.ELog("Invalid type of key bundleId. Is it a String?");
            return false;
        }
        
        //
        if (rootDic.get("platformId") != null
            && this.mIsValueKindOfClass(NSString.class, "platformId", rootDic) == false) {
            qlyUtils.ELog("Invalid type of key platformId. Is it a String?");
            return false;
        }

        //
        if (this.mIsValueKindOfClass(NSNumber.class, "version", rootDic) == false) {
            // Unlike the keys above, version, debug, analytics and aysOverride are mandatory,
            // since mIsValueKindOfClass fails on a missing key. A cfg without aysOverride is
            // rejected even if its analytics list is fine. NSNumber here covers both integers and
            // booleans.
            qlyUtils.ELog("Invalid type of key version. Is it a Integer?");
            return false;
        }

        //
        if (this.mIsValueKindOfClass(NSNumber.class, "debug", rootDic) == false) {
            qlyUtils.ELog("Invalid type of key debug. Is it a Boolean?");
            return false;
        }
        
        //
        if (this.mIsValueKindOfClass(NSArray.class, "analytics", rootDic) == false) {
            qlyUtils.ELog("Invalid type of key analytics. Is it a Array?");
            return false;
        }

        //
        if (this.mIsValueKindOfClass(NSArray.class, "aysOverride", rootDic) == false) {
            qlyUtils.ELog("Invalid type of key aysOverride. Is it a NSArray?");
            return false;
        }

        //
        if (rootDic.get("analytics") != null
            && this.mIsItAValidTagAnalytics(rootDic, true) == false) {
            // Root analytics items are checked with required tags on; the analytics lists inside
            // override entries are checked later with them off.
            qlyUtils.ELog("Invalid type of key analytics/.");
            return false;
        }
        
        //
        if (rootDic.get("aysOverride") != null
            && this.mIsItAValidTagAysOverride(rootDic) == false) {
            qlyUtils.ELog("Invalid type of key aysOverride/.");
            return false;
        }
        
        // rootOverride is not examined by this validation; mRootOverride guards each of its own
        // accesses by type instead.
        return true;
    }
    /**
     Check if it's valid.
     
     @param rootDic input plist.
     @return YES: validated, NO: not validated.
     */
    private boolean mIsItAValidTagAnalytics(NSDictionary rootDic, boolean shouldValidateForRequiredTags){
        //Check input
        if (rootDic == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        
        //
        if (rootDic.get("analytics") != null) {
            if (this.mIsValueKindOfClass(NSArray.class, "analytics", rootDic) == false) {
                qlyUtils.ELog("Invalid type of key analytics. Is it a Array?");
                return false;
            }
            //
            NSArray ayList = (NSArray) rootDic.get("analytics");
            if (ayList == null) {
                qlyUtils.ELog("Invalid internal parameter");
                return false;
            }
            //
            Integer idx = 0;
            // Each item must be exactly an NSDictionary with an NSString tag. id, if present, must
            // be NSString, and enabled, if present, NSNumber. The first bad item stops the loop
            // with false; idx counts from 0 and appears only in log messages. An empty array
            // passes.
            for (NSObject obj : ayList.getArray()) {
                //Check object allocations
                if (obj == null) {
                    return false;
                }
                //
                if (obj.getClass().equals(NSDictionary.class) == false) {
                    qlyUtils.ELog("Invalid type of key ays item idx:%d. Is it a Dictionary?", idx);
                    return false;
                }
                //cast
                NSDictionary ay = (NSDictionary) obj;
                //
                NSObject tagNSOBJ = ay.get("tag");
                //Must exist
                if (tagNSOBJ == null) {
                    qlyUtils.ELog("Invalid key tag idx:%tu. Does it exist?", idx);
                    return false;
                }
                if (tagNSOBJ != null
                    && this.mIsValueKindOfClass(NSString.class, "tag", ay) == false) {
                    qlyUtils.ELog("Invalid type of key tag idx:%d. Is it a String?", idx);
                    return false;
                }
                // Only root entries get this check, so a required key may be absent from an
                // override item as long as the root entry with that tag has it.
                if (shouldValidateForRequiredTags == true) {
                    if(this.mCheckRequiredTagsForAnalytics(ay) == false){
                        qlyUtils.ELog("Required plist key for analytics idx:%tu doesn't exist.", idx);
                        return false;
                    }
                }
                //
                if (ay.get("id") != null
                    && this.mIsValueKindOfClass(NSString.class, "id", ay) == false) {
                    qlyUtils.ELog("Invalid type of key id idx:%d. Is it a String?", idx);
                    return false;
                }
                //
                if (ay.get("enabled") != null
                    && this.mIsValueKindOfClass(NSNumber.class, "enabled", ay) == false) {
                    qlyUtils.ELog("Invalid type of key enabled idx:%d. Is it a Boolean?", idx);
                    return false;
                }
                idx += 1;
            }
        }
        return true;
    }
    /**
     Check if it's valid.
     
     @param rootDic input plist.
     @return YES: it's OK, NO: it's not OK.
     */
    private boolean mIsItAValidTagAysOverride(NSDictionary rootDic){
        //Check input
        if (rootDic == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        
        //
        if (rootDic.get("aysOverride") != null) {
            if (this.mIsValueKindOfClass(NSArray.class, "aysOverride", rootDic) == false) {
                qlyUtils.ELog("Invalid type of key aysOverride. Is it a Array?");
                return false;
            }
            //
            NSArray ayOverrideList = (NSArray) rootDic.get("aysOverride");
            if (ayOverrideList == null) {
                qlyUtils.DLog("Invalid internal parameter");
                return false;
            }
            //
            Integer idx = 0;
            // Each override entry must be an NSDictionary. minVersion and maxVersion are optional
            // strings, and an embedded analytics list is validated item by item without the
            // required-tag check. Unlike the root, an override entry may omit analytics
            // altogether.
            for (NSObject obj : ayOverrideList.getArray()) {
                //Check object allocations
                if (obj == null) {
                    return false;
                }
                //
                if (obj.getClass().equals(NSDictionary.class) == false) {
                    qlyUtils.ELog("Invalid type of key aysOverride item idx:%d. Is it a Dictionary?", idx);
                    return false;
                }
                //cast
                NSDictionary ayOverride = (NSDictionary) obj;
                //
                if (ayOverride.get("minVersion") != null
                    && this.mIsValueKindOfClass(NSString.class, "minVersion", ayOverride) == false) {
                    qlyUtils.ELog("Invalid type of key minVersion idx:%d. Is it a String?", idx);
                    return false;
                }
                //
                if (ayOverride.get("maxVersion") != null
                    && this.mIsValueKindOfClass(NSString.class, "maxVersion", ayOverride) == false) {
                    qlyUtils.ELog("Invalid type of key maxVersion idx:%d. Is it a String?", idx);
                    return false;
                }
                //
                if (ayOverride.get("analytics") != null) {
                    if (this.mIsItAValidTagAnalytics(ayOverride, false) != true) {
                        return false;
                    }
                }
                idx += 1;
            }
        }
        return true;
    }
    /**
     Get required tags for ay.

     @return list.
     */
    public NSArray mGetRequiredTagsForAyTag(final NSString ayTag) {
        //Check input
        if (ayTag == null) {
            qlyUtils.DLog("Invalid input");
            return null;
        }
        //Check internal parmaters
        if (this.requiredPlistTags == null) {
            qlyUtils.DLog("Invalid internal parameter");
            return null;
        }
        // An empty list is logged and treated like no match; the caller reads null as no required
        // keys for the tag.
        if (this.requiredPlistTags.size() == 0) {
            qlyUtils.DLog("Invalid size of required plist tags list");
            return null;
        }
        //Checking required tags.
        for (NSObject obj : this.requiredPlistTags) {
            if (obj == null) {
                continue;
            }
            if(obj.getClass().equals(NSDictionary.class) == false){
                continue;
            }
            // Registered dictionaries are searched in insertion order, and the first whose value
            // under the tag name is an NSArray wins; later registrations for the same tag are
            // never consulted. Example: after adding {banner:[id]} and then {banner:[id,
            // enabled]}, a banner entry only needs id.
            if (this.mIsValueKindOfClass(NSArray.class, ayTag.getContent(), (NSDictionary) obj) == false) {
                continue;
            }
            NSObject requiredTags = ((NSDictionary) obj).get(ayTag.getContent());
            if (requiredTags != null) {
                if(requiredTags.getClass().equals(NSArray.class) == false){
                    continue;
                }
                //Found
                return (NSArray) requiredTags;
            }
        }
        return null;
    }
    /**
     Check if the tag exists.

     @param adTag tag.
     @return YES: it's OK, NO: it's not OK.
     */
    public boolean mCheckIfAdTagExists(String adTag){
        if (adTag == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        //Check internal parmaters
        if (this.plist == null) {
            qlyUtils.DLog("Invalid internal parameter");
            return false;
        }

        //Check if tag exists.
        Pair<Integer, NSDictionary> result = this.mGetAnalyticsWithTag(adTag, this.plist);
        if (result == null || result.second == null) {
            qlyUtils.DLog("There is no %s in QAy.cfg", adTag);
            return false;
        }

        //
        return true;
    }
	
	//check the cfg path
    private boolean mCheckCfgFile(final String inFile) {
        //Check input
        if (inFile == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        // Reads and parses the file through qlyUtils and runs the root validation, returning only
        // true or false. The parsed dictionary is dropped, so mSetup parses again to keep it.
        if (qlyUtils.smCheckIfFileExistsAtPath(inFile) == false) {
            qlyUtils.DLog("Invalid input");
            return false;
        }

        //Get data
        byte[] data = qlyUtils.smGetDataFromCfg(inFile);
        if (data == null) {
            qlyUtils.DLog("Invalid plist cfg");
            return false;
        }

        //Read plist
        NSDictionary localPlist = null;
        try {
            localPlist = qlyUtils.smGetDictionaryFromData(data);
        }
        catch (IOException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (PropertyListFormatException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (ParseException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (ParserConfigurationException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (SAXException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        //Check allocations
        if (localPlist == null) {
            qlyUtils.DLog("Invalid allocation");
            return false;
        }

        //Validate plist
        if (this.mIsItAValidTagRoot(localPlist) == false) {
            qlyUtils.DLog("Invalid plist.");
            return false;
        }

        //
        return true;
    }

    //check the cfg path
    private boolean mCheckBundleWithCfgFileWithPath(final String inFile) {
        //Check input
        if (inFile == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        // Performs the same read, parse and validation as mCheckCfgFile, then runs mCheckBundle on
        // the parsed dictionary. A bundle or platform mismatch can therefore end the process when
        // qlyUtils.smIsDebug() is true.
        if (qlyUtils.smCheckIfFileExistsAtPath(inFile) == false) {
            qlyUtils.DLog("Invalid input");
            return false;
        }

        //Get data
        byte[] data = qlyUtils.smGetDataFromCfg(inFile);
        if (data == null) {
            qlyUtils.DLog("Invalid plist cfg");
            return false;
        }

        //Read plist
        NSDictionary localPlist = null;
        try {
            localPlist = qlyUtils.smGetDictionaryFromData(data);
        }
        catch (IOException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (PropertyListFormatException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (ParseException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (ParserConfigurationException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        catch (SAXException e) {
            qlyUtils.DLog("Loading plist exception:%s", e.getLocalizedMessage());
            return false;
        }
        //Check allocations
        if (localPlist == null) {
            qlyUtils.DLog("Invalid allocation");
            return false;
        }

        //Validate plist
        if (this.mIsItAValidTagRoot(localPlist) == false) {
            qlyUtils.DLog("Invalid plist.");
            return false;
        }

        //Check bundle...
        return this.mCheckBundle(localPlist);
    }

    /**
     * Requires bundleId and platformId as NSString, although root validation treats both as
     * optional. bundleId must equal qlyUtils.smGetBundleAppFullName() exactly, and platformId must
     * be exactly android. Either mismatch logs and, when qlyUtils.smIsDebug() is true, ends the
     * process; absent keys only log and return false.
     */
    private boolean mCheckBundle(final NSDictionary plist)
    {
        //Check input
        if (plist == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        //Validate plist
        if (this.mIsItAValidTagRoot(plist) == false) {
            qlyUtils.DLog("Invalid plist.");
            return false;
        }

        //Get bundle id
        NSObject tmpBundleId = plist.get("bundleId");
        if (tmpBundleId == null || tmpBundleId.getClass().equals(NSString.class) == false) {
            qlyUtils.DLog("Invalid plist key bundleId. Does it exist?");
            return false;
        }

        //Check bundle id
        String bundleId = qlyUtils.smGetBundleAppFullName();
        NSString tmpPlistBundleId = (NSString) tmpBundleId;
        // compareTo here is exact and case-sensitive: com.example.app differs from
        // com.example.app.debug and from Com.example.app.
        if (tmpPlistBundleId.getContent().compareTo(bundleId) != 0) {
            qlyUtils.Log ("!!! qLibAnalytics: app bundle name and cfg bundle id doesn't match (%s!=%s) !!!", tmpPlistBundleId.getContent(), bundleId);
            // The outcome depends on qlyUtils.smIsDebug(), not on the cfg's own debug key.
            if (qlyUtils.smIsDebug()) {
                try
                {
                    // Pauses three seconds before the exit; an interrupt only ends the pause
                    // early, and the exit still happens.
                    Thread.sleep(3000);
                } catch(InterruptedException ex)
                {
                    //Bypass
                }
                // System.exit(1) stops the whole app process, not just this library.
                System.exit(1);
            } else {
				qlyUtils.Log ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				qlyUtils.Log ("!!!!! qLibAnalytics: app bundle name and cfg bundle id doesn't match (%s!=%s)", tmpPlistBundleId.getContent(), bundleId);
				qlyUtils.Log ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
            return false;
        }

        //Check platform id
        NSObject tmpPlatformId = plist.get("platformId");
        if (tmpPlatformId == null || tmpPlatformId.getClass().equals(NSString.class) == false) {
            qlyUtils.DLog("Invalid plist key platformId. Does it exist?");
            return false;
        }
        NSString tmpPlistPlatformId = (NSString) tmpPlatformId;
        // Exact, case-sensitive match against android: Android or an empty string fails.
        if (tmpPlistPlatformId.getContent().compareTo("android") != 0) {
            qlyUtils.Log ("!!! qLibAnalytics: app platform and cfg platform id doesn't match (%s!=amdroid) !!!", tmpPlistPlatformId.getContent());
            if (qlyUtils.smIsDebug()) {
                try
                {
                    Thread.sleep(3000);
                } catch(InterruptedException ex)
                {
                    //Bypass
                }
                System.exit(1);
            } else {
				qlyUtils.Log ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				qlyUtils.Log ("!!!!! qLibAnalytics: app platform and cfg platform id doesn't match (%s!=android)", tmpPlistPlatformId.getContent());
				qlyUtils.Log ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
            return false;
        }
        return true;
    }
    /**
     Check required tags.

     @return YES: all required tags exist.
     */
    private boolean mCheckRequiredTagsForAnalytics(final NSDictionary analytics) {
        //Check input
        if (analytics == null) {
            qlyUtils.DLog("Invalid input");
            return false;
        }
        //Key must exist!
        NSObject key = analytics.get("tag");
        if (key == null) {
            qlyUtils.ELog("Invalid key tag. Does it exist?");
            return false;
        }
        if (key != null && this.mIsValueKindOfClass(NSString.class, "tag", analytics) == false) {
            qlyUtils.ELog("Invalid type of key tag. Is it a String?");
            return false;
        }
        //Check required tags.
        NSArray requiredTagsList = this.mGetRequiredTagsForAyTag((NSString) key);
        if (requiredTagsList == null) {
            // No registered list for this tag means nothing is required, so the entry passes.
            return true;
        }
        //Check that all the required tags are there.
        Integer idx = 0;
        // Each required name must be an NSString and must be present as a key in the entry; only
        // presence is checked, not the value's type. Example: with {banner:[id, enabled]}
        // registered, {tag:banner, id:x} fails on enabled, while {tag:banner, id:x, enabled:false}
        // passes.
        for (NSObject obj : requiredTagsList.getArray()) {
            //Check internal parameters
            if (obj == null) {
                qlyUtils.ELog("Invalid iten %d of required tags list. Does it exist?", idx);
                return false;
            }
            //
            if (obj.getClass().equals(NSString.class) == false) {
                qlyUtils.ELog("Invalid iten %d of required tags list. Is it a String?", idx);
                return false;
            }
            //
            if (analytics.get(((NSString) obj).getContent()) == null) {
                qlyUtils.ELog("Invalid key %s. Does it exist?", ((NSString) obj).getContent());
                return false;
            }
            idx += 1;
        }
        return true;
    }
    /**
     Override plist with info from user.

     @return Override version of target plist.
     */
    private NSDictionary mAysOverride(NSDictionary plistTags){
        //Check input
        if(plistTags == null){
            return plistTags;
        }
        //Check if aysOverride entry allocated
        NSObject aysOverrideNSOBJ = plistTags.get("aysOverride");
        // Without an aysOverride array the plist is returned unchanged.
        if (aysOverrideNSOBJ == null || aysOverrideNSOBJ.getClass().equals(NSArray.class) == false) {
            return plistTags;
        }
        //Check aysOverride value allocated.
        NSArray ayOverrideList = (NSArray) aysOverrideNSOBJ;
        if (ayOverrideList == null) {
            return plistTags;
        }
        //Check if there's a valid ays override for current app version.
        for (NSObject obj : ayOverrideList.getArray()) {
            // A null or non-dictionary override entry ends the whole scan with break, so entries
            // after it are never applied. The inner analytics loop below instead skips bad items
            // with continue.
            if (obj == null) {
                break;
            }
            if (obj.getClass().equals(NSDictionary.class) == false) {
                break;
            }
            //Working on override version of the ays array.
            NSDictionary ayOverride = (NSDictionary) obj;
            //Check max/min versions of app
            long countVersion = 0;
            // countVersion counts the bounds present and countPreliminaryAccept counts those the
            // running app version satisfies. The entry applies only when at least one bound exists
            // and every present bound holds.
            long countPreliminaryAccept = 0;
            NSObject minVersion = ayOverride.get("minVersion");
            if (minVersion != null && minVersion.getClass().equals(NSString.class)) {
                countVersion += 1;
                int compareRet = qlyUtils.smCompareVersion(
                        qlyUtils.smGetBundleAppVersion(),
                        ((NSString) minVersion).getContent());
                // A non-negative result of comparing the app version with minVersion satisfies the
                // lower bound, so the bound is inclusive.
                if (compareRet >= 0) {
                    countPreliminaryAccept += 1;
                }
            }
            NSObject maxVersion = ayOverride.get("maxVersion");
            if (maxVersion != null && maxVersion.getClass().equals(NSString.class)) {
                countVersion += 1;
                int compareRet = qlyUtils.smCompareVersion(
                        qlyUtils.smGetBundleAppVersion(),
                        ((NSString) maxVersion).getContent());
                // A non-positive result against maxVersion satisfies the upper bound, also
                // inclusive. Example: results 1 for min and -1 for max give 2 of 2, so the entry
                // applies; results 1 and 1 give 1 of 2, so it is skipped.
                if (compareRet <= 0) {
                    countPreliminaryAccept += 1;
                }
            }
            // An entry with neither bound has countVersion 0 and never applies. Entries are
            // applied in array order, so when several match, later ones overwrite keys set by
            // earlier ones.
            if (countVersion > 0
                    && countPreliminaryAccept == countVersion) {
                NSObject aysNSOBJ = ayOverride.get("analytics");
                if (aysNSOBJ != null
                        && aysNSOBJ.getClass().equals(NSArray.class)) {
                    NSArray ays = (NSArray) aysNSOBJ;
                    // Override items that are not dictionaries or lack an NSString tag are skipped
                    // one by one.
                    for (NSObject obj1 : ays.getArray()) {
                        if (obj1 == null || obj1.getClass().equals(NSDictionary.class) == false) {
                            continue;
                        }
                        NSDictionary ayItem = (NSDictionary) obj1;
                        NSObject ayTagNSOBJ = ayItem.get("tag");
                        if(ayTagNSOBJ == null || ayTagNSOBJ.getClass().equals(NSString.class) == false){
                            continue;
                        }
                        // The base entry is found by tag in the current plistTags. An override tag
                        // with no base entry is ignored, so overrides cannot add analytics
                        // entries.
                        Pair<Integer, NSDictionary> result = this.mGetAnalyticsWithTag(ayTagNSOBJ.toString(), plistTags);
                        if(result != null && result.second != null) {
                            // Every key of the override item except tag is copied into the base
                            // entry, adding keys it lacked and replacing those it had, whatever
                            // their type.
                            for (Map.Entry<String, NSObject> entry : ayItem.getHashMap().entrySet()) {
                                if (entry.getKey().equals("tag")) {
                                    continue;
                                }
                                result.second.put(entry.getKey(), entry.getValue());
                            }
                            // result.second is the dictionary inside the analytics array, so the
                            // copies above have already changed it; mUpdateAnalytics writes it
                            // back at the same index.
                            plistTags = this.mUpdateAnalytics(result, plistTags);
                        }
                    }
                }
            }
        }
        return plistTags;
    }
	
	/**
	 * Applies matching rootOverride entries to top-level keys after mAysOverride has run. It uses
	 * the same inclusive minVersion/maxVersion matching and the same break on a null or
	 * non-dictionary entry. It can only replace keys the root already has, with a value of the
	 * same class, and never touches analytics.
	 */
	private NSDictionary mRootOverride(NSDictionary plistTags){
		//Check input
        if(plistTags == null){
            return plistTags;
        }
        //Check if rootOverride entry allocated
        NSObject rootOverrideNSOBJ = plistTags.get("rootOverride");
        if (rootOverrideNSOBJ == null || rootOverrideNSOBJ.getClass().equals(NSArray.class) == false) {
            return plistTags;
        }
        //Check rootOverride value allocated.
        NSArray rootOverrideList = (NSArray) rootOverrideNSOBJ;
        if (rootOverrideList == null) {
            return plistTags;
        }
        //Check if there's a valid root override for current app version.
        for (NSObject obj : rootOverrideList.getArray()) {
            if (obj == null) {
                break;
            }
            if (obj.getClass().equals(NSDictionary.class) == false) {
                break;
            }
            //Working on override version of the root keys.
            NSDictionary rootOverride = (NSDictionary) obj;
            //Check max/min versions of app
            long countVersion = 0;
            long countPreliminaryAccept = 0;
            NSObject minVersion = rootOverride.get("minVersion");
            if (minVersion != null && minVersion.getClass().equals(NSString.class)) {
                countVersion += 1;
                int compareRet = qlyUtils.smCompareVersion(
                        qlyUtils.smGetBundleAppVersion(),
                        ((NSString) minVersion).getContent());
                if (compareRet >= 0) {
                    countPreliminaryAccept += 1;
                }
            }
            NSObject maxVersion = rootOverride.get("maxVersion");
            if (maxVersion != null && maxVersion.getClass().equals(NSString.class)) {
                countVersion += 1;
                int compareRet = qlyUtils.smCompareVersion(
                        qlyUtils.smGetBundleAppVersion(),
                        ((NSString) maxVersion).getContent());
                if (compareRet <= 0) {
                    countPreliminaryAccept += 1;
                }
            }
            if (countVersion > 0
                    && countPreliminaryAccept == countVersion) {
                // Each remaining key of a matching entry replaces the root value only if the root
                // already has that key with exactly the same class. Example: {minVersion:1.0,
                // debug:true, newKey:x} over a root with debug false sets debug to true and drops
                // newKey; a string debug would also be dropped.
                for (Map.Entry<String, NSObject> entry : rootOverride.getHashMap().entrySet()) {
                    if (entry.getKey().equals("minVersion")) {
                        continue;
                    }
                    if (entry.getKey().equals("maxVersion")) {
                        continue;
                    }
					if (entry.getKey().equals("analytics")) {
                        continue;
                    }
					NSObject didIHaveBeforeSearchForThisValue = plistTags.get(entry.getKey());
                    if (didIHaveBeforeSearchForThisValue != null && didIHaveBeforeSearchForThisValue.getClass().equals(entry.getValue().getClass())) {
                        plistTags.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return plistTags;
	}
    /**
     Get ay using tag.

     @param adTag ay tag.
     @return Ay object.
     */
    public NSDictionary mGetAnalyticsWithTag(final String adTag) {
        //Check internal parmaters
        Pair<Integer, NSDictionary> result = this.mGetAnalyticsWithTag(adTag, this.mGetPlist());
        // Unlike mCheckIfAdTagExists, this searches the plist after overrides are applied, and
        // the returned entry reflects them.
        if (result == null || result.second == null) {
            // The same not-found message is logged whether the plist failed validation, the tag is
            // absent, or the analytics array has a bad item before it.
            qlyUtils.DLog("There is no %s in QAy.cfg", adTag);
            return null;
        }
        // The returned dictionary is the entry held inside plist, with overrides already written
        // into it; no copy is made here.
        return result.second;
    }
    /**
     Get ad with tag.

     @param adTag        the tag.
     @param targetPList  target plist cfg file
     @return index and ay object, or null if not found.
     */
    private Pair<Integer, NSDictionary> mGetAnalyticsWithTag(final String adTag, final NSDictionary targetPList) {
        //Check input
        if (adTag == null) {
            qlyUtils.ILog("Invalid input tag");
            return null;
        }
        //Check input
        if (targetPList == null) {
            qlyUtils.ILog("Invalid input plist");
            return null;
        }
        // An absent or non-array analytics value yields null, the same result as not found.
        if (targetPList.get("analytics") != null
                && targetPList.get("analytics").getClass().equals(NSArray.class)) {
            //Get all tags for ays/analytics
            NSObject[] ayList = ((NSArray) targetPList.get("analytics")).getArray();
            for(int i = 0 ; i < ayList.length ; i += 1){
                NSObject obj = ayList[i];
                //Check type
                if (obj == null) {
                    // A null or non-dictionary item ends the search with null even if a later item
                    // has the tag; items without an NSString tag are only skipped.
                    return null;
                }
                if (obj.getClass().equals(NSDictionary.class) == false) {
                    qlyUtils.ELog("Invalid type of key analytics item idx:%d. Is it a Dictionary?", i);
                    return null;
                }
                //cast
                NSDictionary ay = (NSDictionary) obj;
                NSObject ayTagNSOBJ = ay.get("tag");
                if (ayTagNSOBJ == null || ayTagNSOBJ.getClass().equals(NSString.class) == false  || ayTagNSOBJ.toString().equals(adTag) == false) {
                    continue;
                }
                // Returns the first match with its index, which mUpdateAnalytics later uses to put
                // the entry back in the same slot. With duplicate tags, only the first entry is
                // ever found or overridden.
                return new Pair<Integer, NSDictionary>(i, ay);
            }
        }
        return null;
    }
    /**
     Update analytics.

     @param toUpdateAy modified ay object
     @param targetPList target plist cfg file
     @return the updated plist.
     */
    private NSDictionary mUpdateAnalytics(final Pair<Integer, NSDictionary> toUpdateAy, final NSDictionary targetPList) {
        //Check input
        if (toUpdateAy == null) {
            qlyUtils.ILog("Invalid input ay info");
            return targetPList;
        }
        //Check input
        if (targetPList == null) {
            qlyUtils.ILog("Invalid input plist");
            return targetPList;
        }
        // setValue replaces the item at the found index in place, and putting the same array back
        // under analytics keeps the key pointing to it. Without an analytics array the plist is
        // returned unchanged.
        if (targetPList.get("analytics") != null
                && targetPList.get("analytics").getClass().equals(NSArray.class)) {
            NSArray ayList = ((NSArray) targetPList.get("analytics"));
            //Setting the ay in targetPList
            ayList.setValue(toUpdateAy.first.intValue(), toUpdateAy.second);
            //Set updated analytics inside the plist again.
            targetPList.put("analytics", ayList);
        }

        return targetPList;
    }
    /**
     Check if debug mode is enabled.

     @return YES: it's enabled, NO: it's not enabled.
     */
    public boolean mIsDebug(){
        //Get plist
        NSDictionary rootPlist = this.mGetPlist();
        //Invalid allocation
        if (rootPlist == null) {
            // Returns false when no plist is loaded or validation fails, since mGetPlist returns
            // null then.
            return false;
        }
        // Reads debug after overrides, so a matching rootOverride entry can turn it on or off.
        return this.mIsDebug(rootPlist);
    }

    /**
     Check if debug mode is enabled.

     @param rootPlist plist.
     @return YES: it's enabled, NO: it's not enabled.
     */
    private boolean mIsDebug(final NSDictionary rootPlist) {
        //Check input
        if (rootPlist == null) {
            return false;
        }
        //Check
        NSObject value = rootPlist.get("debug");
        // An absent or non-NSNumber debug value means false.
        if (value != null && value.getClass().equals(NSNumber.class)) {
            return ((NSNumber) value).boolValue();
        } else {
            return false;
        }
    }
    /**
     Log plist.
     */
    public void mLog() {
        // mIsDebug() reads through mGetPlist(), which already prints the debug banner; the second
        // read passes true so the banner is not repeated.
        if (this.mIsDebug()) {
            NSDictionary plist = this.mGetPlist(true);
            if (plist == null) {
                qlyUtils.Log("I can't log QAy plist.");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Serializes the overridden plist as XML into memory. An IOException from this
                // step is logged, and nothing else is printed.
                PropertyListParser.saveAsXML(plist, out);
                // The printed block holds the value qlyCripto.smSha1 returns for the XML text,
                // then the text itself, between two marker lines.
                String logMessage = out.toString();
                if (logMessage != null) {
                    //Print log
                    qlyUtils.Log ("!!!!!!!!!!!!!!!!!! QAy plist !!!!!!!!!!!!!!!!!!\n#:" + qlyCripto.smSha1(logMessage) + "\n" + logMessage + "\n!!!!!!!!!!!!!!!!!! QAy plist !!!!!!!!!!!!!!!!!!");
                }
            }
            catch (IOException e) {
                qlyUtils.Log("I can't log QAy plist reson:%s", e.getLocalizedMessage());
            }
        }
    }
}
