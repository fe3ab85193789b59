/*
 * Loads, validates and keeps fresh a signed property-list ad configuration for an Android app,
 * held by one shared manager. A caller hands mSetPlist a .cfg file. The first time for each app
 * version, that file and its .sig neighbour are signature-checked and copied into a fixed
 * Downloads location; from then on the stored copy is parsed, type-checked and matched against the
 * app's bundle and platform. Readers get the parsed dictionary through mGetPlist, which layers
 * version-bounded ad and root overrides on top. When the stored reload time has passed and the
 * network is up, the cfg and then its signature are downloaded into a Tmp folder, chained through
 * qlaFDEnded by connection id, verified, copied over the stored files, and registered delegates
 * are told the new path.
 */
package com.meltetra.qlibads;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Single shared object, obtained through mSharedPlist, that also acts as the downloader's
 * delegate. All state lives in its instance fields, and mGetPlist, mIsDebug and
 * mCheckIfAdTagExists give null or false until mSetPlist has loaded a plist.
 */
@SuppressWarnings("UnusedDeclaration")
public class qlaAdPlistManager implements qlaFileDownloader.qlaFileDownloaderDelegate {
  /**
   * Connection ids tag the two downloads so qlaFDEnded can tell the cfg completion (this one) from
   * the signature completion (the next one); any other id is ignored there.
   */
  private static final int ADPLISTMANAGER_CONNECTION_ID = 87536;
  private static final int ADPLISTMANAGER_SIG_CONNECTION_ID = 87435;
  /**
   * These suffixes are appended to qlaUtils.smGetDocumentsFilesPath(). The first pair is the live
   * copy that mSetup parses; the Tmp pair is where downloads wait until they pass every check.
   */
  private static final String ADPLISTMANAGER_PLIST_LOCATION_SUFFIX = "/Downloads/QAd_and.cfg";
  private static final String ADPLISTMANAGER_PLIST_SIG_LOCATION_SUFFIX = "/Downloads/QAd_and.sig";
  private static final String ADPLISTMANAGER_PLIST_TMP_LOCATION_SUFFIX = "/Downloads/Tmp/QAd_and.cfg";
  private static final String ADPLISTMANAGER_PLIST_SIG_TMP_LOCATION_SUFFIX = "/Downloads/Tmp/QAd_and.sig";
  /**
   * Serves both as the SharedPreferences file name and as the key of the persisted reload time, in
   * epoch milliseconds.
   */
  private static final String ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO = "ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO";
  /**
   * One day in minutes (1440); replaced by a positive minutesUntilReloadPlist from the plist.
   */
  private static final int ADPLISTMANAGER_DEFAULT_MINUTES_BEFORE_RELOAD = 24 * 60;

  /**
   * Filled lazily by mSharedPlist.
   */
  private static qlaAdPlistManager ___SharedPlist = null;
  /**
   * Second switch for debug output: mIsDebug reports true only when this and the plist's debug key
   * are both true. The constructor resets it to false, so a value assigned before the first
   * mSharedPlist() call is lost.
   */
  public static boolean userDefinedDebugMode = false;

  private qlaAdPlistType varType;
  private String varFile;
  /**
   * Parsed live plist; null until mSetup succeeds, and mAreYouValidated treats null as not ready.
   * The override passes in mGetPlist write into this same object.
   */
  private NSDictionary varPlist;
  /**
   * Dictionaries that map an ad tag to an array of key names that each ad with that tag must have;
   * consulted by mCheckRequiredTagsForAd during validation.
   */
  private ArrayList<NSDictionary> varRequiredPlistTags;
  /**
   * Path segment of the download URL; starts as the app name and is replaced by a non-empty
   * appIdentifier from the plist.
   */
  private String varAppIdentifier;
  private long varMinutesUntilReloadPlist;
  /**
   * Epoch-millisecond time after which mCheckForPlistUpdate downloads again; -1, or any value of
   * zero or less, means download at the next check.
   */
  private long varReloadDate;
  private qlaFileDownloader varDownloader;
  /**
   * Set when a download chain starts and cleared on every error path or at the end of a successful
   * chain, so repeated mCheckForPlistUpdate calls start only one chain at a time.
   */
  private boolean varDownloadPlistHasStarted;

  /**
   * Holds a single kind, which mSetPlist(String) passes by default.
   */
  public enum qlaAdPlistType {
    qlaAdPlistTypeNone;
  }

  /**
   * Notified in insertion order with the live cfg path after each successful update.
   */
  private ArrayList<qlaAdPlistManagerDelegate> varRegisteredToReceiveEvent;

  /**
   * Callback for listeners added with mPushDelegate; it receives the path of the freshly replaced
   * live cfg.
   */
  public interface qlaAdPlistManagerDelegate {

    void mOnUpdatePlist(String file);
  }

  /**
   * Loads the persisted reload time so the download throttle survives app restarts. Without a
   * context it stays -1, and the first mCheckForPlistUpdate downloads at once.
   */
  private qlaAdPlistManager() {
    userDefinedDebugMode = false;
    varType = qlaAdPlistType.qlaAdPlistTypeNone;
    varFile = null;
    varPlist = null;
    varAppIdentifier = qlaUtils.smGetBundleAppName();
    varMinutesUntilReloadPlist = ADPLISTMANAGER_DEFAULT_MINUTES_BEFORE_RELOAD;
    varReloadDate = -1L;
    varRegisteredToReceiveEvent = new ArrayList<>();
    varRequiredPlistTags = new ArrayList<>();
    varDownloadPlistHasStarted = false;
    Context ctx = qlaUtils.smGetContext();
    if (ctx != null) {
      SharedPreferences stoRef = ctx.getSharedPreferences(ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO, Context.MODE_PRIVATE);
      varReloadDate = stoRef.getLong(ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO, -1);
    }
  }

  /**
   * Creates the instance on the first call; every later call returns that same object.
   */
  public static qlaAdPlistManager mSharedPlist() {
    if (___SharedPlist == null) {
      ___SharedPlist = new qlaAdPlistManager();
    }
    return ___SharedPlist;
  }

  /**
   * Despite its name, returns true when the current app version has already been marked and false
   * when it has not. The key is "__qlaFirstEntry__-" plus the version, for example
   * "__qlaFirstEntry__-1.2" for version 1.2. When the key is absent and
   * registerIfItIsNotRegistered is true, clear() wipes the markers of earlier versions before the
   * new one is written, so after an upgrade the next mSetPlist copies the bundled cfg again. A
   * missing context or store answers true, which skips that copy.
   */
  static private boolean smGetQlaIsFirstEntry(boolean registerIfItIsNotRegistered) {
    @SuppressWarnings("LocalVariableNamingConvention") Context ctx = qlaUtils.smGetContext();
    if (ctx == null) {
      qlaUtils.DLog("Bad return of smGetContext();");
      return true;
    }
    SharedPreferences stoRef = ctx.getSharedPreferences("__qlaFirstEntry__", Context.MODE_PRIVATE);
    if (stoRef == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return true;
    }
    String key = String.format("__qlaFirstEntry__-%s", qlaUtils.smGetBundleAppVersion());
    boolean result = true;
    // An absent key means this app version has not yet installed its cfg.
    if (!stoRef.contains(key)) {
      result = false;
      if (registerIfItIsNotRegistered) {
        SharedPreferences.Editor editor = stoRef.edit();
        editor.clear();
        editor.putBoolean(key, true);
        editor.commit();
      }
    }
    return result;
  }

  /**
   * Registers a tag-to-required-keys dictionary; an equal dictionary already in the list is not
   * added again. Call it before mSetPlist, because the checks run while mSetup validates the cfg
   * and again on each downloaded cfg.
   */
  public void mAddRequiredPlistTags(NSDictionary dic) {
    if (dic == null) {
      qlaUtils.DLog("Invalid input");
      return;
    }
    if (varRequiredPlistTags == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return;
    }
    if (!varRequiredPlistTags.contains(dic)) {
      varRequiredPlistTags.add(dic);
    }
  }

  /**
   * Adds a listener once; pushing an equal delegate a second time is ignored.
   */
  public void mPushDelegate(qlaAdPlistManagerDelegate delegate) {
    if (delegate == null) {
      qlaUtils.DLog("Invalid input");
      return;
    }
    if (varRegisteredToReceiveEvent == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return;
    }
    if (!varRegisteredToReceiveEvent.contains(delegate)) {
      varRegisteredToReceiveEvent.add(delegate);
    }
  }

  /**
   * Removes a listener if it is present; an unknown or null delegate only logs.
   */
  public void mPopDelegate(qlaAdPlistManagerDelegate delegate) {
    if (delegate == null) {
      qlaUtils.DLog("Invalid input");
      return;
    }
    if (varRegisteredToReceiveEvent == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return;
    }
    if (varRegisteredToReceiveEvent.contains(delegate)) {
      varRegisteredToReceiveEvent.remove(delegate);
    }
  }

  /**
   * Convenience form that uses the only plist type.
   */
  public int mSetPlist(String file) {
    return mSetPlist(file, qlaAdPlistType.qlaAdPlistTypeNone);
  }

  /**
   * Installs and loads a cfg. Returns -1 for a null, empty, non-cfg or missing path, and -2 for a
   * path, copy or signature failure. Otherwise it returns mSetup's result: 0, -2 or -6.
   */
  public int mSetPlist(String file, qlaAdPlistType type) {
    if (file == null) {
      qlaUtils.ELog("Invalid input");
      return -1;
    }
    if (file.length() == 0) {
      qlaUtils.ELog("Invalid size of input");
      return -1;
    }
    if (!qlaUtils.smCheckFileExtension(file, "cfg")) {
      qlaUtils.DLog("Invalid input file type. Is it a cfg?");
      return -1;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(file)) {
      qlaUtils.ELog("File doesn't exist");
      return -1;
    }
    // The signature must sit beside the cfg with the same name and a .sig extension; for example
    // "/data/app/QAd.cfg" pairs with "/data/app/QAd.sig".
    String sigFile = file.replace(".cfg", ".sig");
    if (sigFile == null) {
      qlaUtils.DLog("Invalid sig file");
      return -2;
    }
    varType = type;
    String filesPath = qlaUtils.smGetDocumentsFilesPath();
    if (filesPath == null) {
      qlaUtils.DLog("Invalid documents files path (%s)", filesPath);
      return -2;
    }

    // Fixed live locations: whatever path was passed in, every step after this reads these copies.
    String loc = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_LOCATION_SUFFIX);
    if (loc == null) {
      qlaUtils.ELog("Invalid internal parameter");
      return -2;
    }
    String ext = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_SIG_LOCATION_SUFFIX);
    if (ext == null) {
      qlaUtils.ELog("Invalid internal parameter");
      return -2;

    }
    // The given cfg and sig are copied in only on the first call for this app version. Later calls
    // keep the stored copy, which a download may have replaced with newer content.
    if (!smGetQlaIsFirstEntry(false)) {
      // The source is verified before copying, so a file that fails the check never overwrites the
      // live copy.
      if (!qlaCripto.smCheckFileSig(file)) {
        qlaUtils.DLog("I can't validate the cfg signature.");
        return -2;
      }
      // Creates the Downloads directory if needed, before copying into it.
      String dirPath = FilenameUtils.getPath(loc);
      if (!qlaUtils.smCheckIfFileExistsAtPath(dirPath)) {
        if (!qlaUtils.smCreateDirectory(dirPath)) {
          qlaUtils.DLog("Error making dir");
          return -2;
        }
      }
      if (!qlaUtils.smCopyToFile(loc, file)) {
        qlaUtils.DLog("I can't copy plist.");
        return -2;
      }
      if (!qlaUtils.smCopyToFile(ext, sigFile)) {
        qlaUtils.DLog("I can't copy plist signature.");
        return -2;
      }
    }

    // Runs on every call, so a live copy that fails verification stops loading even when no copy
    // was made.
    if (!qlaCripto.smCheckFileSig(loc)) {
      qlaUtils.DLog("I can't validate the cfg signature.");
      return -2;
    }
    // The version is marked only after the live copy has verified; if any step above failed, the
    // next call retries the copy.
    if (!smGetQlaIsFirstEntry(false)) {
      smGetQlaIsFirstEntry(true);
    }
    // From here varFile holds the live path, not the caller's path.
    file = loc;
    varFile = file;
    return mSetup();
  }

  /**
   * Parses and applies varFile. The structure is checked by mCheckCfgFile and again after parsing
   * here. It then applies appIdentifier and minutesUntilReloadPlist, runs the bundle check,
   * persists the debug flag and may start a download. Returns -2 for a bad varFile and -6 for a
   * cfg that fails to read or validate; varPlist stays untouched on those failures.
   */
  private int mSetup() {
    String file = varFile;
    if (file == null) {
      qlaUtils.ELog("Invalid internal parameter");
      return -2;
    }
    if (file.length() == 0) {
      qlaUtils.ELog("Invalid size of internal parameter");
      return -2;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(varFile)) {
      qlaUtils.ELog("File doesn't exist");
      return -2;
    }
    if (!mCheckCfgFile(varFile)) {
      qlaUtils.Log("!!!!!!!!!!!!!!!! Invalid cfg !!!!!!!!!!!!!!!!");
      return -6;
    }

    // The file is read again for the parse that is kept, since mCheckCfgFile keeps nothing.
    byte[] dataPlist = qlaUtils.smGetDataFromCfg(varFile);
    if (dataPlist == null) {
      qlaUtils.DLog("Invalid plist cfg");
      return -6;
    }
    NSDictionary plist;
    try {
      plist = qlaUtils.smGetDictionaryFromData(dataPlist);
    } catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException ex) {
      qlaUtils.DLog("Loading plist exception:%s", ex.getLocalizedMessage());
      return -6;
    }
    if (plist == null) {
      qlaUtils.DLog("Invalid allcation");
      return -6;
    }
    if (!mIsItAValidTagRoot(plist)) {
      qlaUtils.DLog("Invalid plist.");
      return -6;
    }
    // From here mAreYouValidated and mGetPlist can succeed.
    varPlist = plist;
    NSObject obj = varPlist.get("appIdentifier");
    if (obj != null && obj.getClass().equals(NSString.class)) {
      NSString str = (NSString) obj;
      // An empty appIdentifier keeps the previous value used in the URL.
      if (str.getContent().length() > 0) {
        varAppIdentifier = str.getContent();
      }
    }
    // The result is not used here; a mismatch logs, or in qlaUtils debug mode ends the process
    // inside mCheckBundle.
    mCheckBundle(varPlist);
    NSObject minutesObj = varPlist.get("minutesUntilReloadPlist");
    if (minutesObj != null && minutesObj.getClass().equals(NSNumber.class)) {
      NSNumber minutes = (NSNumber) minutesObj;
      // Zero or negative minutes keep the previous interval.
      if (minutes.intValue() > 0) {
        varMinutesUntilReloadPlist = minutes.intValue();
      }
    }
    Context ctx = qlaUtils.smGetContext();
    if (ctx != null) {
      SharedPreferences qlaDebugModeSto = ctx.getSharedPreferences("qlaDebugModeSto", Context.MODE_PRIVATE);
      if (qlaDebugModeSto != null) {
        SharedPreferences.Editor edit = qlaDebugModeSto.edit();
        if (edit != null) {
          // mIsDebug goes through mGetPlist, so the stored flag reflects the overridden plist and
          // the current value of userDefinedDebugMode.
          edit.putBoolean("qlaDebugModeSto", mIsDebug());
          edit.commit();
        }
      }
    }
    // Loading a cfg also triggers a possible background refresh; that result is ignored, and this
    // method still returns 0.
    mCheckForPlistUpdate();
    return 0;
  }

  /**
   * Public entry point; prints the debug banner when debug is on.
   */
  public NSDictionary mGetPlist() {
    return mGetPlist(false);
  }

  /**
   * Builds the view callers see: ads overrides first, then root overrides. Both are applied to
   * varPlist itself, so the returned object is varPlist and each call reapplies them.
   * isInternalCall suppresses the banner for mLog.
   */
  private NSDictionary mGetPlist(boolean isInternalCall) {
    if (!mAreYouValidated()) {
      qlaUtils.DLog("Invalid internal parameter");
      return null;
    }
    NSDictionary plist = mAdsOverride(varPlist);
    if (plist == null) {
      qlaUtils.DLog("Bad return");
      return null;
    }
    plist = mRootOverride(plist);
    if (plist == null) {
      qlaUtils.DLog("Bad return");
      return null;
    }
    if (!isInternalCall) {
      if (mIsDebug(plist)) {
        qlaUtils.Log("!!!!!!!!!!!!!!!!!! QAd plist debug on !!!!!!!!!!!!!!!!!!");
      }
    }
    return plist;
  }

  /**
   * True only when a plist is loaded and still passes the root checks.
   */
  public boolean mAreYouValidated() {
    if (varPlist == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return false;
    }
    return mIsItAValidTagRoot(varPlist);
  }

  /**
   * Matches the exact class, not subclasses. A missing key or a null argument gives false, so
   * checking a key with this method makes that key mandatory.
   */
  private boolean mIsValueKindOfClass(Class<?> classObj, String key, NSDictionary dic) {
    if (key == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (dic == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (classObj == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    NSObject o = dic.get(key);
    if (o == null) {
      return false;
    }
    return classObj.equals(o.getClass());
  }

  /**
   * Root schema. appIdentifier (string) and minutesUntilReloadPlist (number) are optional. version
   * and debug (numbers) and waitingTime, periodicity, ads and adsOverride (arrays) must be present
   * with exactly those types. Each array is then checked item by item; the first failure logs and
   * returns false.
   */
  private boolean mIsItAValidTagRoot(NSDictionary ref) {
    if (ref == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (ref.get("appIdentifier") != null) {
      if (!mIsValueKindOfClass(NSString.class, "appIdentifier", ref)) {
        qlaUtils.ELog("Invalid type of key appIdentifier. Is it a String?");
        return false;
      }
    }
    if (ref.get("minutesUntilReloadPlist") != null) {
      if (!mIsValueKindOfClass(NSNumber.class, "minutesUntilReloadPlist", ref)) {
        qlaUtils.ELog("Invalid type of key minutesUntilReloadPlist. Is it a Integer?");
        return false;
      }
    }
    // From here a missing key fails, because mIsValueKindOfClass treats absence as a mismatch.
    if (!mIsValueKindOfClass(NSNumber.class, "version", ref)) {
      qlaUtils.ELog("Invalid type of key version. Is it a Integer?");
      return false;
    }
    // Property-list booleans are NSNumber in this library, so a boolean debug flag passes this
    // check.
    if (!mIsValueKindOfClass(NSNumber.class, "debug", ref)) {
      qlaUtils.ELog("Invalid type of key debug. Is it a Boolean?");
      return false;
    }
    if (!mIsValueKindOfClass(NSArray.class, "waitingTime", ref)) {
      qlaUtils.ELog("Invalid type of key waitingTime. Is it a Array?");
      return false;
    }
    if (!mIsValueKindOfClass(NSArray.class, "periodicity", ref)) {
      qlaUtils.ELog("Invalid type of key periodicity. Is it a Array?");
      return false;
    }
    if (!mIsValueKindOfClass(NSArray.class, "ads", ref)) {
      qlaUtils.ELog("Invalid type of key ads. Is it a Array?");
      return false;
    }
    if (!mIsValueKindOfClass(NSArray.class, "adsOverride", ref)) {
      qlaUtils.ELog("Invalid type of key adsOverride. Is it a NSArray?");
      return false;
    }
    if (ref.get("waitingTime") != null) {
      if (!mIsItAValidTagWaitingTime(ref)) {
        qlaUtils.ELog("Invalid type of key waitingTime/.");
        return false;
      }
    }
    if (ref.get("periodicity") != null) {
      if (!mIsItAValidTagPeriodicity(ref)) {
        qlaUtils.ELog("Invalid type of key periodicity/.");
        return false;
      }
    }
    if (ref.get("ads") != null) {
      // Top-level ads must also carry the keys required through mAddRequiredPlistTags.
      if (!mIsItAValidTagAds(ref, true)) {
        qlaUtils.ELog("Invalid type of key ads/.");
        return false;
      }
    }
    if (ref.get("adsOverride") != null) {
      if (!mIsItAValidTagAdsOverride(ref)) {
        qlaUtils.ELog("Invalid type of key adsOverride/.");
        return false;
      }
    }
    return true;
  }

  /**
   * Checks each element of ref's ads array: it must be a dictionary with a string tag, and the
   * other known keys are type-checked only when present. overrideCheck adds the required-keys
   * test; override ads skip it because they only patch ads that already passed it. A missing ads
   * key passes.
   */
  private boolean mIsItAValidTagAds(NSDictionary ref, boolean overrideCheck) {
    if (ref == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (ref.get("ads") != null) {
      if (!mIsValueKindOfClass(NSArray.class, "ads", ref)) {
        qlaUtils.ELog("Invalid type of key ads. Is it a Array?");
        return false;
      }
      NSArray ads = (NSArray) ref.get("ads");
      if (ads == null) {
        qlaUtils.ELog("Invalid internal parameter");
        return false;
      }
      // idx counts items only for the log messages.
      NSObject[] objs = ads.getArray();
      int idx = 0;
      for (NSObject obj: objs) {
        if (obj == null) {
          return false;
        }
        if (!obj.getClass().equals(NSDictionary.class)) {
          qlaUtils.ELog("Invalid type of key ads item idx:%d. Is it a Dictionary?", idx);
          return false;
        }
        NSDictionary el = (NSDictionary) obj;
        if (el.get("tag") == null) {
          qlaUtils.ELog("Invalid key tag idx:%d. Does it exist?", idx);
          return false;
        }
        if (el.get("tag") != null) {
          if (!mIsValueKindOfClass(NSString.class, "tag", el)) {
            qlaUtils.ELog("Invalid type of key tag idx:%d. Is it a String?", idx);
            return false;
          }
          // For example, with {"banner": ["url"]} registered, an ad tagged banner that has no url
          // fails here.
          if (overrideCheck) {
            if (!mCheckRequiredTagsForAd(el)) {
              qlaUtils.ELog("Required plist key for ad idx:%d doesn't exist.", idx);
              return false;
            }
          }
        }
        if (el.get("adId") != null) {
          if (!mIsValueKindOfClass(NSString.class, "adId", el)) {
            qlaUtils.ELog("Invalid type of key adId idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("priority") != null) {
          if (!mIsValueKindOfClass(NSNumber.class, "priority", el)) {
            qlaUtils.ELog("Invalid type of key priority idx:%d. Is it a Integer?", idx);
            return false;
          }
        }
        if (el.get("percentageDisplay") != null) {
          if (!mIsValueKindOfClass(NSNumber.class, "percentageDisplay", el)) {
            qlaUtils.ELog("Invalid type of key percentageDisplay idx:%d. Is it a Integer?", idx);
            return false;
          }
        }
        if (el.get("url") != null) {
          if (!mIsValueKindOfClass(NSString.class, "url", el)) {
            qlaUtils.ELog("Invalid type of key url idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("defaultZipFileName") != null) {
          if (!mIsValueKindOfClass(NSString.class, "defaultZipFileName", el)) {
            qlaUtils.ELog("Invalid type of key defaultZipFileName idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("enabled") != null) {
          if (!mIsValueKindOfClass(NSNumber.class, "enabled", el)) {
            qlaUtils.ELog("Invalid type of key enabled idx:%d. Is it a Boolean?", idx);
            return false;
          }
        }
        // An ad's version is a string, unlike the numeric root version.
        if (el.get("version") != null) {
          if (!mIsValueKindOfClass(NSString.class, "version", el)) {
            qlaUtils.ELog("Invalid type of key version idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("defaultLangage") != null) {
          if (!mIsValueKindOfClass(NSString.class, "defaultLangage", el)) {
            qlaUtils.ELog("Invalid type of key defaultLangage idx:%d. Is it a String?", idx);
            return false;
          }
        }
        // Every supported language must be a string; a single item of another type fails the whole
        // ad.
        if (el.get("suportedLangages") != null) {
          if (!mIsValueKindOfClass(NSArray.class, "suportedLangages", el)) {
            qlaUtils.ELog("Invalid type of key suportedLangages idx:%d. Is it a Array?", idx);
            return false;
          }
          NSArray suportedLangages = (NSArray) el.get("suportedLangages");
          if (suportedLangages == null) {
            qlaUtils.ELog("Invalid allocation of key suportedLangages idx:%d. Is it a NSArray?", idx);
            return false;
          }
          NSObject[] objsSL = suportedLangages.getArray();
          int idxSL = 0;
          for (NSObject objSL: objsSL) {
            if (objSL == null) {
              return false;
            }
            if (!objSL.getClass().equals(NSString.class)) {
              qlaUtils.ELog("Invalid type of key suportedLangages idx:%d children idx:%d. Is it a NSString?", idx, idxSL);
              return false;
            }
            idxSL++;
          }
        }
        idx++;
      }
    }
    return true;
  }

  /**
   * Each waitingTime item must be a dictionary whose tag, where present, is a string and whose
   * value, where present, is a number. An absent array passes.
   */
  private boolean mIsItAValidTagWaitingTime(NSDictionary ref) {
    if (ref == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (ref.get("waitingTime") != null) {
      if (!mIsValueKindOfClass(NSArray.class, "waitingTime", ref)) {
        qlaUtils.ELog("Invalid type of key waitingTime. Is it a Array?");
        return false;
      }
      NSArray ads = (NSArray) ref.get("waitingTime");
      if (ads == null) {
        qlaUtils.DLog("Invalid internal parameter");
        return false;
      }
      NSObject[] objs = ads.getArray();
      int idx = 0;
      for (NSObject obj: objs) {
        if (obj == null) {
          return false;
        }
        if (!obj.getClass().equals(NSDictionary.class)) {
          qlaUtils.ELog("Invalid type of key ads item idx:%d. Is it a Dictionary?", idx);
          return false;
        }
        NSDictionary el = (NSDictionary) obj;
        if (el.get("tag") != null) {
          if (!mIsValueKindOfClass(NSString.class, "tag", el)) {
            qlaUtils.ELog("Invalid type of key tag idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("value") != null) {
          if (!mIsValueKindOfClass(NSNumber.class, "value", el)) {
            qlaUtils.ELog("Invalid type of key value idx:%d. Is it a Integer?", idx);
            return false;
          }
        }
        idx++;
      }
    }
    return true;
  }

  /**
   * Applies the same rules as waitingTime to periodicity.
   */
  private boolean mIsItAValidTagPeriodicity(NSDictionary ref) {
    if (ref == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (ref.get("periodicity") != null) {
      if (!mIsValueKindOfClass(NSArray.class, "periodicity", ref)) {
        qlaUtils.ELog("Invalid type of key periodicity. Is it a Array?");
        return false;
      }
      NSArray ads = (NSArray) ref.get("periodicity");
      if (ads == null) {
        qlaUtils.DLog("Invalid internal parameter");
        return false;
      }
      NSObject[] objs = ads.getArray();
      int idx = 0;
      for (NSObject obj: objs) {
        if (obj == null) {
          return false;
        }
        if (!obj.getClass().equals(NSDictionary.class)) {
          qlaUtils.ELog("Invalid type of key ads item idx:%d. Is it a Dictionary?", idx);
          return false;
        }
        NSDictionary el = (NSDictionary) obj;
        if (el.get("tag") != null) {
          if (!mIsValueKindOfClass(NSString.class, "tag", el)) {
            qlaUtils.ELog("Invalid type of key tag idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("value") != null) {
          if (!mIsValueKindOfClass(NSNumber.class, "value", el)) {
            qlaUtils.ELog("Invalid type of key value idx:%d. Is it a Integer?", idx);
            return false;
          }
        }
        idx++;
      }
    }
    return true;
  }

  /**
   * Each adsOverride item must be a dictionary. minVersion and maxVersion must be strings where
   * present, and nested ads follow the ad rules without the required-keys check.
   */
  private boolean mIsItAValidTagAdsOverride(NSDictionary ref) {
    if (ref == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (ref.get("adsOverride") != null) {
      if (!mIsValueKindOfClass(NSArray.class, "adsOverride", ref)) {
        qlaUtils.ELog("Invalid type of key adsOverride. Is it a Array?");
        return false;
      }
      NSArray adsOverride = (NSArray) ref.get("adsOverride");
      if (adsOverride == null) {
        qlaUtils.DLog("Invalid internal parameter");
        return false;
      }
      NSObject[] objs = adsOverride.getArray();
      int idx = 0;
      for (NSObject obj: objs) {
        if (obj == null) {
          return false;
        }
        if (!obj.getClass().equals(NSDictionary.class)) {
          qlaUtils.ELog("Invalid type of key ads item idx:%d. Is it a Dictionary?", idx);
          return false;
        }
        NSDictionary el = (NSDictionary) obj;
        if (el.get("minVersion") != null) {
          if (!mIsValueKindOfClass(NSString.class, "minVersion", el)) {
            qlaUtils.ELog("Invalid type of key minVersion idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("maxVersion") != null) {
          if (!mIsValueKindOfClass(NSString.class, "maxVersion", el)) {
            qlaUtils.ELog("Invalid type of key maxVersion idx:%d. Is it a String?", idx);
            return false;
          }
        }
        if (el.get("ads") != null) {
          if (!mIsItAValidTagAds(el, false)) {
            return false;
          }
        }
        idx++;
      }
    }
    return true;
  }

  /**
   * Builds the cfg download URL from a fixed host path, then varAppIdentifier, then the file name
   * QAd_and.cfg taken from the live suffix. Because mSetup may change varAppIdentifier, the URL
   * depends on which plist was loaded.
   */
  private String mGetUrl() {
    String loc = FilenameUtils.getName(ADPLISTMANAGER_PLIST_LOCATION_SUFFIX);
    if (loc == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return "";
    }
    return String.format("https://www.adsvendor.example/apputil/qads/%s/%s", varAppIdentifier, loc);
  }

  /**
   * Scans the registered dictionaries in order and returns the first array stored under the tag's
   * text; entries without such an array are skipped. Returns null when nothing is registered or
   * nothing matches, which mCheckRequiredTagsForAd reads as no requirement.
   */
  public NSArray mGetRequiredTagsForAdTag(NSString tag) {
    if (tag == null) {
      qlaUtils.DLog("Invalid input");
      return null;
    }
    if (varRequiredPlistTags == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return null;
    }
    if (varRequiredPlistTags.size() == 0) {
      qlaUtils.DLog(">>>> Invalid size of required plist tags list for tag:" + tag);
      return null;
    }
    for (NSObject obj: varRequiredPlistTags) {
      if (obj == null) {
        continue;
      }
      if (!obj.getClass().equals(NSDictionary.class)) {
        continue;
      }
      if (!mIsValueKindOfClass(NSArray.class, tag.getContent(), (NSDictionary) obj)) {
        continue;
      }
      NSObject o = ((NSDictionary) obj).get(tag.getContent());
      if (o == null) {
        continue;
      }
      if (!o.getClass().equals(NSArray.class)) {
        continue;
      }
      return (NSArray) o;
    }
    return null;
  }

  /**
   * Looks the tag up in varPlist's ads; false before a plist is loaded or when no ad has that tag.
   */
  public boolean mCheckIfAdTagExists(String tag) {
    if (tag == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (varPlist == null) {
      qlaUtils.DLog("Invalid internal parameter");
      return false;
    }
    Pair<Integer, NSDictionary> data = mGetAdWithTag(tag, varPlist);
    if (data == null || data.second == null) {
      qlaUtils.DLog("There is no %s in QAd.cfg", tag);
      return false;
    }
    return true;
  }

  /**
   * Starts a download when the network is up and the reload time has passed. For example, a reload
   * time of 5,000,000 ms and a current time of 3,200,000 ms leave 1,800,000 ms, so nothing
   * happens; once the difference is zero or negative, a download starts. True means mDownloadPlist
   * was called, and that method does nothing if a chain is already running.
   */
  public boolean mCheckForPlistUpdate() {
    if (!qlaUtils.smIsNetworkAvailable()) {
      qlaUtils.DLog("There isn't network! I can't continue."); // I don't do anything. if there is not network
      return false;
    }
    long isTimeToReload = -1;
    Date now = new Date();
    // An unset or non-positive reload time leaves -1, which forces a download.
    if (varReloadDate > 0) {
      isTimeToReload = varReloadDate - now.getTime();
    }
    qlaUtils.DLog("Is time to reload plist? %d", isTimeToReload);
    if (isTimeToReload <= 0) {
      mDownloadPlist();
      return true;
    }
    return false;
  }

  /**
   * Reads, parses and schema-checks any cfg path without touching varPlist; used for the live file
   * and for the downloaded Tmp file.
   */
  private boolean mCheckCfgFile(String file) {
    if (file == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(file)) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    byte[] dataPlist = qlaUtils.smGetDataFromCfg(file);
    if (varFile == null) {
      qlaUtils.DLog("Invalid plist cfg");
      return false;
    }
    NSDictionary tmpVarPlist = null;
    try {
      tmpVarPlist = qlaUtils.smGetDictionaryFromData(dataPlist);
    } catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException ex) {
      qlaUtils.DLog("Loading plist exception:%s", ex.getLocalizedMessage());
      return false;
    }
    if (tmpVarPlist == null) {
      qlaUtils.DLog("Invalid allocation");
      return false;
    }
    if (!mIsItAValidTagRoot(tmpVarPlist)) {
      qlaUtils.DLog("Invalid plist.");
      return false;
    }
    return true;
  }

  /**
   * Works like mCheckCfgFile, then also requires the parsed file's bundleId and platformId to
   * match this app.
   */
  private boolean mCheckBundleWithCfgFileWithPath(String file) {
    if (file == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(file)) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    byte[] dataPlist = qlaUtils.smGetDataFromCfg(file);
    if (varFile == null) {
      qlaUtils.DLog("Invalid plist cfg");
      return false;
    }
    NSDictionary tmpVarPlist = null;
    try {
      tmpVarPlist = qlaUtils.smGetDictionaryFromData(dataPlist);
    } catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException ex) {
      qlaUtils.DLog("Loading plist exception:%s", ex.getLocalizedMessage());
      return false;
    }
    if (tmpVarPlist == null) {
      qlaUtils.DLog("Invalid allocation");
      return false;
    }
    if (!mIsItAValidTagRoot(tmpVarPlist)) {
      qlaUtils.DLog("Invalid plist.");
      return false;
    }
    return mCheckBundle(tmpVarPlist);
  }

  /**
   * Requires bundleId to equal qlaUtils.smGetBundleAppFullName() and platformId to be "android".
   * On a mismatch with qlaUtils debug on, the process waits 3 seconds and then exits with status
   * 1; otherwise it logs a banner and returns false. A missing or non-string key also returns
   * false, with only a debug log.
   */
  private boolean mCheckBundle(NSDictionary dic) {
    if (dic == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    if (!mIsItAValidTagRoot(dic)) {
      qlaUtils.DLog("Invalid plist.");
      return false;
    }
    NSObject obj = dic.get("bundleId");
    if (obj != null && obj.getClass().equals(NSString.class)) {
      String appbundle = qlaUtils.smGetBundleAppFullName();
      NSString str = (NSString) obj;
      if (str.getContent().compareTo(appbundle) != 0) {
        qlaUtils.Log("!!! qLibAd: app bundle name and cfg bundle id doesn't match (%s!=%s) !!!", str.getContent(), appbundle);
        if (qlaUtils.smGetQlaIsDebug()) {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException ex) {
          }
          //noinspection CallToSystemExit
          System.exit(1);
        } else {
          qlaUtils.Log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          qlaUtils.Log("!!!!! qLibAd: app bundle name and cfg bundle id doesn't match (%s!=%s)", str.getContent(), appbundle);
          qlaUtils.Log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        return false;
      }
    } else {
      qlaUtils.DLog("Invalid plist key bundleId. Does it exist?");
      return false;
    }

    obj = dic.get("platformId");
    if (obj != null && obj.getClass().equals(NSString.class)) {
      NSString str = (NSString) obj;
      if (str.getContent().compareTo("android") != 0) {
        qlaUtils.Log("!!! qLibAd: app platform and cfg platform id doesn't match (%s!=amdroid) !!!", str.getContent());
        if (qlaUtils.smGetQlaIsDebug()) {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException ex) {
          }
          System.exit(1);
        } else {
          qlaUtils.Log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          qlaUtils.Log("!!!!! qLibAd: app platform and cfg platform id doesn't match (%s!=android)", str.getContent());
          qlaUtils.Log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        return false;
      }
    } else {
      qlaUtils.DLog("Invalid plist key platformId. Does it exist?");
      return false;
    }
    return true;
  }

  /**
   * The ad must carry a string tag, and every key name listed for that tag in the registered
   * dictionaries must exist in the ad, whatever its value. With no list registered for the tag,
   * the ad passes. A non-string list item fails.
   */
  private boolean mCheckRequiredTagsForAd(NSDictionary dic) {
    if (dic == null) {
      qlaUtils.DLog("Invalid input");
      return false;
    }
    NSObject obj = dic.get("tag");
    if (obj != null) {
      if (!mIsValueKindOfClass(NSString.class, "tag", dic)) {
        qlaUtils.ELog("Invalid type of key tag. Is it a String?");
        return false;
      }
    } else {
      qlaUtils.ELog("Invalid key tag. Does it exist?");
      return false;
    }
    NSArray arr = mGetRequiredTagsForAdTag((NSString) obj);
    if (arr == null) {
      return true;
    }
    NSObject[] objs = arr.getArray();
    int i = 0;
    for (NSObject o: objs) {
      if (o == null) {
        qlaUtils.ELog("Invalid iten %d of required tags list. Does it exist?", i);
        return false;
      }
      if (!o.getClass().equals(NSString.class)) {
        qlaUtils.ELog("Invalid iten %d of required tags list. Is it a String?", i);
        return false;
      }
      NSString ptr = (NSString) o;
      if (dic.get(ptr.getContent()) == null) {
        qlaUtils.ELog("Invalid key %s. Does it exist?", ptr.getContent());
        return false;
      }
      i++;
    }
    return true;
  }

  /**
   * Applies adsOverride entries in order. An entry counts only if it has at least one bound and
   * every bound it has matches the app version: andStep counts the bounds present and trueStep the
   * bounds satisfied. For example, both bounds present with only minVersion satisfied gives
   * andStep 2 and trueStep 1, so the entry is skipped. An entry with no bounds gives 0 and is
   * skipped too. The first null or non-dictionary entry ends the loop.
   */
  private NSDictionary mAdsOverride(NSDictionary dic) {
    if (dic != null) {
      NSObject adOverride = dic.get("adsOverride");
      if (adOverride != null && adOverride.getClass().equals(NSArray.class)) {
        NSArray adOverrideArr = (NSArray) adOverride;
        if (adOverrideArr != null) {
          for (NSObject obj: adOverrideArr.getArray()) {
            if (obj == null || !obj.getClass().equals(NSDictionary.class)) {
              break;
            }
            NSDictionary o = (NSDictionary) obj;
            long andStep = 0;
            long trueStep = 0;
            obj = o.get("minVersion");
            if (obj != null && obj.getClass().equals(NSString.class)) {
              andStep++;
              NSString str = (NSString) obj;
              if (qlaUtils.smCompareVersion(qlaUtils.smGetBundleAppVersion(), str.getContent()) >= 0) {
                trueStep++;
              }
            }
            obj = o.get("maxVersion");
            if (obj != null && obj.getClass().equals(NSString.class)) {
              andStep++;
              NSString str = (NSString) obj;
              if (qlaUtils.smCompareVersion(qlaUtils.smGetBundleAppVersion(), str.getContent()) <= 0) {
                trueStep++;
              }
            }
            if (andStep > 0) {
              if (trueStep == andStep) {
                NSObject obj_ads = o.get("ads");
                if (obj_ads != null && obj_ads.getClass().equals(NSArray.class)) {
                  NSArray ads = (NSArray) obj_ads;
                  NSObject[] obj_items = ads.getArray();
                  for (NSObject item_obj: obj_items) {
                    if (item_obj != null && item_obj.getClass().equals(NSDictionary.class)) {
                      NSDictionary dic_item = (NSDictionary) item_obj;
                      NSObject item_obj_tag = dic_item.get("tag");
                      if (item_obj_tag != null && item_obj_tag.getClass().equals(NSString.class)) {
                        NSString infoTAG = (NSString) item_obj_tag;
                        // Only ads that already exist are patched; an override tag with no
                        // matching base ad is ignored.
                        Pair<Integer, NSDictionary> data = mGetAdWithTag(infoTAG.toString(), dic);
                        if (data != null && data.second != null) {
                          // Copies every key except tag into the base ad, which is the element
                          // inside dic, so a later matching entry overwrites values set by an
                          // earlier one.
                          for (Map.Entry<String, NSObject> entry : dic_item.getHashMap().entrySet()) {
                            if (!entry.getKey().equals("tag")) {
                              data.second.put(entry.getKey(), entry.getValue());
                            }
                          }
                          // Writes the patched ad back at the index mGetAdWithTag found.
                          dic = mUpdateAds(data, dic);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return dic;
  }

  /**
   * Applies rootOverride entries with the same version-bound rule as mAdsOverride. A matching
   * entry replaces root keys other than minVersion, maxVersion and ads, but only keys the root
   * already has with exactly the same class. For example, a numeric debug override replaces the
   * root's numeric debug, while a string debug, or a key the root lacks, is ignored. Changes land
   * in dic itself.
   */
  private NSDictionary mRootOverride(NSDictionary dic) {
    if (dic != null) {
      NSObject rootOverride = dic.get("rootOverride");
      if (rootOverride != null && rootOverride.getClass().equals(NSArray.class)) {
        NSArray rootOverrideArr = (NSArray) rootOverride;
        if (rootOverrideArr != null) {
          for (NSObject obj: rootOverrideArr.getArray()) {
            if (obj == null || !obj.getClass().equals(NSDictionary.class)) {
              break;
            }
            NSDictionary o = (NSDictionary) obj;
            long andStep = 0;
            long trueStep = 0;
            obj = o.get("minVersion");
            if (obj != null && obj.getClass().equals(NSString.class)) {
              andStep++;
              NSString str = (NSString) obj;
              if (qlaUtils.smCompareVersion(qlaUtils.smGetBundleAppVersion(), str.getContent()) >= 0) {
                trueStep++;
              }
            }
            obj = o.get("maxVersion");
            if (obj != null && obj.getClass().equals(NSString.class)) {
              andStep++;
              NSString str = (NSString) obj;
              if (qlaUtils.smCompareVersion(qlaUtils.smGetBundleAppVersion(), str.getContent()) <= 0) {
                trueStep++;
              }
            }
            if (andStep > 0) {
              if (trueStep == andStep) {
                for (Map.Entry<String, NSObject> entry : o.getHashMap().entrySet()) {
                  if (!entry.getKey().equals("minVersion") && !entry.getKey().equals("maxVersion") && !entry.getKey().equals("ads")) {
                    NSObject tmp = dic.get(entry.getKey());
                    if (tmp != null) {
                      if (tmp.getClass().equals(entry.getValue().getClass())) {
                        dic.put(entry.getKey(), entry.getValue());
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return dic;
  }

  /**
   * Returns the index and dictionary of the first ad whose tag equals tag. Returns null on null
   * input, when ads is missing or no tag matches, and at the first null or non-dictionary item,
   * which ends the search.
   */
  private Pair<Integer, NSDictionary> mGetAdWithTag(String tag, NSDictionary plist) {
    if (tag == null) {
      qlaUtils.ILog("Invalid input tag");
      return null;
    }
    if (plist == null) {
      qlaUtils.ILog("Invalid input plist");
      return null;
    }
    NSObject obj = plist.get("ads");
    if (obj != null && obj.getClass().equals(NSArray.class)) {
      NSArray ads = (NSArray) obj;
      NSObject[] objs = ads.getArray();
      for (int idx = 0; idx < objs.length; idx++) {
        obj = objs[idx];
        if (obj == null) {
          return null;
        }
        if (!obj.getClass().equals(NSDictionary.class)) {
          qlaUtils.ELog("Invalid type of key ads item idx:%d. Is it a Dictionary?", idx);
          return null;
        }
        NSDictionary el = (NSDictionary) obj;
        NSObject tagObj = el.get("tag");
        if (tagObj != null) {
          if (tagObj.getClass().equals(NSString.class)) {
            NSString str = (NSString) tagObj;
            if (str.toString().equals(tag)) {
              return new Pair<>(idx, el);
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Stores data.second at position data.first of plist's ads array and puts the array back; a null
   * pair or plist returns plist unchanged.
   */
  private NSDictionary mUpdateAds(Pair<Integer, NSDictionary> data, NSDictionary plist) {
    if (data == null) {
      qlaUtils.ILog("Invalid input ad info");
      return plist;
    }
    if (plist == null) {
      qlaUtils.ILog("Invalid input plist");
      return plist;
    }
    NSObject obj = plist.get("ads");
    if (obj != null && obj.getClass().equals(NSArray.class)) {
      NSArray ads = (NSArray) obj;
      ads.setValue(data.first, data.second);
      plist.put("ads", ads);
    }
    return plist;
  }

  /**
   * True only when the loaded, overridden plist has debug set and userDefinedDebugMode is also
   * true; false before a plist is loaded. Calling it also prints the debug banner through
   * mGetPlist.
   */
  public boolean mIsDebug() {
    NSDictionary tmpVarPlist = mGetPlist();
    if (tmpVarPlist == null) {
      return false;
    }
    return mIsDebug(tmpVarPlist);
  }

  private boolean mIsDebug(NSDictionary dic) {
    if (dic == null) {
      return false;
    }
    NSObject obj = dic.get("debug");
    if (obj != null && obj.getClass().equals(NSNumber.class)) {
      NSNumber debug = (NSNumber) obj;
      if (debug.boolValue()) {
        if (userDefinedDebugMode) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * With debug on, logs the overridden plist as XML, preceded by a qlaCripto.smSha1 value of that
   * text. It uses the internal mGetPlist form so the banner is not printed a second time.
   */
  public void mLog() {
    if (mIsDebug()) {
      NSDictionary plist = mGetPlist(true);
      if (plist == null) {
        qlaUtils.Log("I can't log QAd plist.");
        return;
      }
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      try {
        PropertyListParser.saveAsXML(plist, outStream);
        String strPplist = outStream.toString();
        if (strPplist != null) {
          qlaUtils.Log("!!!!!!!!!!!!!!!!!! QAd plist !!!!!!!!!!!!!!!!!!\n" + "#:" + qlaCripto.smSha1(strPplist) + "\n" + strPplist + "\n" + "!!!!!!!!!!!!!!!!!! QAd plist !!!!!!!!!!!!!!!!!!");
        }
      } catch (IOException ex) {
        qlaUtils.Log("I can't log QAd plist reson:%s", ex.getLocalizedMessage());
      }
    }
  }

  /**
   * First step of the refresh chain: downloads the cfg into the Tmp directory. The started flag is
   * set before any check, so a second call while the chain runs returns early, and every early
   * error clears the flag through mOnDownloadPlistError. The downloader is created once and
   * reused. Completion arrives in qlaFDEnded with ADPLISTMANAGER_CONNECTION_ID.
   */
  private void mDownloadPlist() {
    if (varDownloadPlistHasStarted) {
      qlaUtils.ILog("plist download has been started.");
      return;
    }
    varDownloadPlistHasStarted = true;
    String filesPath = qlaUtils.smGetDocumentsFilesPath();
    if (filesPath == null) {
      mOnDownloadPlistError(String.format("Invalid documents files path (%s)", filesPath));
      return;
    }
    if (varDownloader == null) {
      // qlaFileDownloader2 is the implementation used for varDownloader.
      varDownloader = new qlaFileDownloader2();
    }

    String locCfg = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_TMP_LOCATION_SUFFIX);
    if (locCfg == null) {
      mOnDownloadPlistError("Invalid out file with path.");
      return;
    }

    String dirPath = FilenameUtils.getPath(locCfg);
    if (dirPath == null) {
      mOnDownloadPlistError("Invalid out path.");
      return;
    }
    // Only the directory is passed here; mOnDownloadPlistSig later expects the file at the Tmp cfg
    // path.
    varDownloader.downloadFileFromURL(mGetUrl(), dirPath, ADPLISTMANAGER_CONNECTION_ID, this);
  }

  /**
   * Second step, run after the cfg arrives: downloads the signature into the same Tmp directory
   * under ADPLISTMANAGER_SIG_CONNECTION_ID. Its URL is the cfg URL with .cfg replaced by .sig.
   */
  private void mOnDownloadPlist() {
    if (varDownloader == null) {
      mOnDownloadPlistError("Invalid internal parameter");
      return;
    }
    String filesPath = qlaUtils.smGetDocumentsFilesPath();
    if (filesPath == null) {
      mOnDownloadPlistError(String.format("Invalid documents files path (%s)", filesPath));
      return;
    }
    String sigStrPath = mGetUrl();
    sigStrPath = sigStrPath.replace(".cfg", ".sig");
    if (sigStrPath == null) {
      mOnDownloadPlistError("Invalid internal parameter");
      return;
    }

    String loc = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_SIG_TMP_LOCATION_SUFFIX);
    if (loc == null) {
      mOnDownloadPlistError("Invalid out file with path.");
      return;
    }

    String dirPath = FilenameUtils.getPath(loc);
    if (dirPath == null) {
      mOnDownloadPlistError("Invalid out path.");
      return;
    }
    varDownloader.downloadFileFromURL(sigStrPath, dirPath, ADPLISTMANAGER_SIG_CONNECTION_ID, this);
  }

  /**
   * Ends a failed chain by clearing the started flag so the next mCheckForPlistUpdate can try
   * again. varReloadDate is unchanged, so that retry is due at once.
   */
  private void mOnDownloadPlistError(String error) {
    varDownloadPlistHasStarted = false;
    if (error != null) {
      qlaUtils.DLog("%s", error);
    }
  }

  /**
   * Final step. It accepts the downloaded pair only if both Tmp files exist, the signature
   * verifies, the schema passes, a live cfg already exists, and bundle and platform match. It then
   * copies both files over the live ones, schedules the next reload, persists the debug flag,
   * clears the started flag and notifies delegates. varPlist is not reparsed here; the new content
   * is read the next time mSetup runs.
   */
  private void mOnDownloadPlistSig() {
    String filesPath = qlaUtils.smGetDocumentsFilesPath();
    if (filesPath == null) {
      mOnDownloadPlistSigError(String.format("Invalid documents files path (%s)", filesPath));
      return;
    }
    String locCfgTmp = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_TMP_LOCATION_SUFFIX);
    String locSigTmp = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_SIG_TMP_LOCATION_SUFFIX);
    String locCfg = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_LOCATION_SUFFIX);
    String locSig = String.format("%s%s", filesPath, ADPLISTMANAGER_PLIST_SIG_LOCATION_SUFFIX);
    if (locCfgTmp == null) {
      mOnDownloadPlistSigError("I couldn't find the downloaded plist.");
      return;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(locCfgTmp)) {
      mOnDownloadPlistSigError(String.format("I couldn't find the downloaded plist.%s", locCfgTmp));
      return;
    }
    if (locSigTmp == null) {
      mOnDownloadPlistSigError("I couldn't find the downloaded plist.");
      return;
    }
    if (!qlaUtils.smCheckIfFileExistsAtPath(locSigTmp)) {
      mOnDownloadPlistSigError("I couldn't find the downloaded sig.");
      return;
    }
    // The signature is verified before the file is parsed.
    if (!qlaCripto.smCheckFileSig(locCfgTmp)) {
      mOnDownloadPlistSigError("I couldn't verify the plist signature.");
      return;
    }
    if (!mCheckCfgFile(locCfgTmp)) {
      mOnDownloadPlistSigError("Invalid cfg.");
      return;
    }
    if (locCfg == null) {
      mOnDownloadPlistSigError("I couldn't find the final plist location.");
      return;
    }
    // A downloaded cfg is installed only over a live cfg placed by an earlier mSetPlist.
    if (!qlaUtils.smCheckIfFileExistsAtPath(locCfg)) {
      mOnDownloadPlistSigError("I couldn't find the final plist location.");
      return;
    }
    if (!mCheckBundleWithCfgFileWithPath(locCfgTmp)) {
      mOnDownloadPlistSigError("I couldn't validate plist bundle. I couldn't copy the plist to final location.");
      return;
    }
    if (!qlaUtils.smCopyToFile(locCfg, locCfgTmp)) {
      mOnDownloadPlistSigError("I couldn't copy the plist to final location.");
      return;
    }
    if (!qlaUtils.smCopyToFile(locSig, locSigTmp)) {
      mOnDownloadPlistSigError("I couldn't copy the plist sig to final location.");
      return;
    }
    Context ctx = qlaUtils.smGetContext();
    if (ctx == null) {
      mOnDownloadPlistSigError("Invalid return of smGetContext();");
      return;
    }
    // With the default 1440 minutes, the next reload is now plus 86,400,000 ms; the value is
    // persisted so it survives restarts.
    Calendar cal = Calendar.getInstance();
    if (cal != null) {
      cal.add(Calendar.MINUTE, (int) varMinutesUntilReloadPlist);
      varReloadDate = cal.getTime().getTime();
      SharedPreferences pref = ctx.getSharedPreferences(ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = pref.edit();
      edit.putLong(ADPLISTMANAGER_TIME_BEFORE_RELOAD_STO, varReloadDate);
      edit.commit();
    }
    SharedPreferences qlaDebugModeSto = ctx.getSharedPreferences("qlaDebugModeSto", Context.MODE_PRIVATE);
    if (qlaDebugModeSto != null) {
      SharedPreferences.Editor edit = qlaDebugModeSto.edit();
      if (edit != null) {
        // Reflects the plist still held in varPlist, since it is not reloaded above.
        edit.putBoolean("qlaDebugModeSto", mIsDebug());
        edit.commit();
      }
    }

    // Cleared before delegates are notified, so a delegate that triggers another check can start a
    // new chain.
    varDownloadPlistHasStarted = false;
    if (varRegisteredToReceiveEvent != null) {
      for (qlaAdPlistManagerDelegate delegate: varRegisteredToReceiveEvent) {
        if (delegate != null) {
          // Delegates receive the live path, not the Tmp one.
          delegate.mOnUpdatePlist(locCfg);
        }
      }
    }
  }

  /**
   * Same cleanup as mOnDownloadPlistError, for failures in the signature step.
   */
  private void mOnDownloadPlistSigError(String error) {
    varDownloadPlistHasStarted = false;
    if (error != null) {
      qlaUtils.DLog("%s", error);
    }
  }

  /*
   * Events
   */

  @Override
  public void qlaFDEnded(int error, int connection_id) {
    // Routes downloader completions: error 0 means success and moves the chain forward, and any
    // other value ends it through the matching error handler.
    if (connection_id == ADPLISTMANAGER_CONNECTION_ID) {
      qlaUtils.ILog("Conn with id:%d ended with result:%d", connection_id, error);
      if (error == 0) {
        mOnDownloadPlist();
      } else {
        mOnDownloadPlistError("I couldn't download the plist file.");
      }
    } else if (connection_id == ADPLISTMANAGER_SIG_CONNECTION_ID) {
      qlaUtils.ILog("Conn with id:%d ended with result:%d", connection_id, error);
      if (error == 0) {
        mOnDownloadPlistSig();
      } else {
        mOnDownloadPlistSigError("I couldn't download the sig file.");
      }
    }
  }
}
