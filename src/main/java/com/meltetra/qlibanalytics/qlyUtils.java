/*
 * Static helpers for an Android library, covering logging, debug detection, package and device
 * queries, file access, encrypted config loading, network checks, permission checks and screen
 * geometry. Almost every method first gets a Context from smGetContext. That method tries the
 * current Application through reflection on ActivityThread, then falls back to
 * ActivityContext.last(), and otherwise kills the process. Path-taking methods test for the
 * "assets:" and "raw:" prefixes first, strip the prefix and hand off to asset or raw-resource
 * helpers; other paths go to the file system. The three leveled loggers above API 16 depend on
 * smIsDebug, which reads a shared-preferences flag.
 */
package com.meltetra.qlibanalytics;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.meltetra.qlibanalytics.util.ActivityContext;
import com.meltetra.qlibanalytics.util.CGSize;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

import tgio.rncryptor.RNCryptorNative;

public class qlyUtils {

	/**
	 * Shared by every Logger-backed log call so that Logger.init runs at most once per process; it
	 * is set before init, and nothing resets it.
	 */
	private static boolean hasLoggerStarted = false;
	private static void loggerInit() {

		if(hasLoggerStarted)
			return;

		hasLoggerStarted = true;

		// Configures the Logger library with the tag "qLibAnalytics", one stack line per message
		// and no thread header, printing every level; methodOffset(1) shifts the printed stack
		// frame up by one.
		Logger.init("qLibAnalytics").methodCount(1).hideThreadInfo().logLevel(LogLevel.FULL).methodOffset(1);
	}

/////////////////////////////////////////////////////////////////
	// Loggers da vida
	/////////////////////////////////////////////////////////////////
	public static void ILog(String message, Object... args) {

		// On API 16 and below the message always goes to android.util.Log under the tag "qLibAd",
		// whatever the debug state. Above that, it prints only when smIsDebug holds. The message
		// is a format string in every branch, so a literal percent sign must be written as %%.
		if (smGetApiLevel() <= 16) {
			Log.i("qLibAd", String.format(message, args));
			return;
		}

		// The debug gate runs before loggerInit, so a non-debug run never configures Logger
		// through this path.
		if (!smIsDebug())
			return;

		loggerInit();
		Logger.w(message, args);
	}

	public static void DLog(String message, Object... args) {

		// Same split as ILog, but it logs at debug level.
		if (smGetApiLevel() <= 16) {
			Log.d("qLibAd", String.format(message, args));
			return;
		}

		if (!smIsDebug())
			return;

		loggerInit();
		Logger.d(message, args);
	}

	public static void ELog(String message, Object... args) {

		// Same split as ILog, but it logs at error level; above API 16 even errors are silent
		// unless smIsDebug holds.
		if (smGetApiLevel() <= 16) {
			Log.e("qLibAd", String.format(message, args));
			return;
		}

		if (!smIsDebug())
			return;

		loggerInit();
		Logger.e(message, args);
	}

	public static void Log(String message, Object... args) {

		// Unlike ILog, DLog and ELog, this has no debug gate, so above API 16 it always prints
		// through Logger at warn level.
		if (smGetApiLevel() <= 16) {
			Log.v("qLibAd", String.format(message, args));
			return;
		}

		loggerInit();
		Logger.w(message, args);
	}

	/////////////////////////////////////////////////////////////////
	// DEBUG APP HELPER
	/////////////////////////////////////////////////////////////////
	public static int smGetApiLevel() {

		// Gives the running device's SDK level; the API thresholds in this class (16, 19, 21, M)
		// are compared against it.
		return Build.VERSION.SDK_INT;
	}

	public static boolean smCheckIfIsEmulator() {

		// A run counts as an emulator when any of these build strings matches. For example, a
		// FINGERPRINT that starts with "generic", or a MODEL that contains "Android SDK built for
		// x86", is enough.
		boolean ret = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| ((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")))
				|| "google_sdk".equals(Build.PRODUCT);

		return ret;
	}

	public static boolean smIsDebug() {

		// Emulators always count as debug, before the preference flag is consulted.
		if (smCheckIfIsEmulator())
			return true;

		// Without the stored opt-in flag, a real device is never in debug mode.
		if (!smGetQlaIsDebug()) {
			return false;
		}

		Context ctx = qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		// On API 19 and below, debug means a debugger is attached right now.
		if (qlyUtils.smGetApiLevel() <= 19)
			return Debug.isDebuggerConnected();

		// Registering a null receiver for this sticky broadcast returns the last battery Intent
		// without subscribing to it.
		Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// USB or AC power counts as debug. A missing extra gives -1, and wireless charging matches
		// neither constant, so both give false.
		boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) || (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

		return usbCharge;
	}

	public static boolean smGetQlaIsDebug() {

		Context ctx = smGetContext();

		if (ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		// The preference file and the key inside it share the name "qlaDebugModeSto". A missing
		// key gives false, so debug mode must be stored explicitly as true.
		SharedPreferences qlaDebugModeSto = ctx.getSharedPreferences("qlaDebugModeSto", Context.MODE_PRIVATE);
		if (qlaDebugModeSto == null)
			return false;

		if (!qlaDebugModeSto.contains("qlaDebugModeSto"))
			return false;

		return qlaDebugModeSto.getBoolean("qlaDebugModeSto", false);
	}

	public static String smGetBundleAppName() {

		// Returns the last dot-separated segment of the package name, so "com.example.game" gives
		// "game" and the fallback "com.sem_nome" gives "sem_nome".
		String str = smGetBundleAppFullName();

		String arr[] = str.split("[.]");
		if(arr == null) {
			ELog("Invalid package name");
			return str;
		}

		// split drops trailing empty strings, so a name made only of dots gives an empty array. In
		// that case the full string is returned.
		if(arr.length == 0) {
			ELog("Invalid size of return");
			return str;
		}

		return arr[arr.length-1];
	}

	public static String smGetBundleAppFullName() {

		// Every failure path returns the same placeholder "com.sem_nome", so callers cannot tell a
		// lookup failure from a real package of that name.
		Context ctx = qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return "com.sem_nome";
		}

		PackageManager pm = ctx.getPackageManager();
		if(pm == null) {
			ELog("Invalid return of ctx.getPackageManager();");
			return "com.sem_nome";
		}

		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			if(pi == null) {
				ELog("Invalid return of pm.getPackageInfo();");
				return "com.sem_nome";
			}

			String str = pi.packageName;
			if(str == null) {
				ELog("Invalid return;");
				return "com.sem_nome";
			}

			return str;
		}
		catch (PackageManager.NameNotFoundException e) {
			ELog("NameNotFoundException:%s", e.getLocalizedMessage());
			return "com.sem_nome";
		}
	}

	public static String smGetBundleAppVersion() {

		// Falls back to "1.0" when the context or package lookup fails. A package with no
		// versionName returns null.
		Context ctx = qlyUtils.smGetContext();
		if (ctx == null) {
			ELog("Invalid return of smGetContext();");
			return "1.0";
		}

		PackageManager manager = ctx.getPackageManager();
		PackageInfo info = null;
		try {

			info = manager.getPackageInfo(ctx.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			qlyUtils.ELog("NameNotFoundException:%s", e.getLocalizedMessage());
			return "1.0";
		}

		if(info == null) {
			ELog("Invalid package info");
			return "1.0";
		}

		return info.versionName;
	}

	public static int smCompareVersion(String stringVersion1, String stringVersion2) {

		// Compares dotted versions part by part and returns -1, 0 or 1. For "1.2.10" against
		// "1.2.9", the loop stops at index 2 and 10 is compared with 9, giving 1. For "1.2"
		// against "1.2.0", every shared part matches, so the shorter one is lower, giving -1.
		String[] v1 = stringVersion1.split("\\.");
		String[] v2 = stringVersion2.split("\\.");
		int i = 0;
		// Equal parts are matched as text first, so "01" and "1" differ here but compare equal as
		// integers below, giving 0.
		while (i < v1.length && i < v2.length && v1[i].equals(v2[i])) {
			i++;
		}
		if (i < v1.length && i < v2.length) {
			// Non-numeric parts such as "1a" make Integer.valueOf throw NumberFormatException,
			// which is not caught.
			int diff = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
			return Integer.signum(diff);
		}

		return Integer.signum(v1.length - v2.length);
	}


	public static String smGetDocumentsFilesPath() {

		// Returns the app's internal files directory, creating it when it is absent. Null comes
		// back only when the context or the directory cannot be obtained.
		Context ctx = smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return null;
		}

			File file = ctx.getFilesDir();
			if(file == null) {
				ELog("Invalid documents files path");
				return null;
			}

			String defaultPathOfInternalStorage = file.getAbsolutePath();
			if (defaultPathOfInternalStorage == null) {
				ELog("Invalid path");
				return null;
			}

			// The existence check goes through smCheckIfFileExistsAtPath, so an absolute path
			// reaches File.exists here. smCreateDirectory is tried only when the directory is
			// missing.
			if ((smCheckIfFileExistsAtPath(defaultPathOfInternalStorage)) || (smCreateDirectory(defaultPathOfInternalStorage))) {

				return defaultPathOfInternalStorage;
			}

			// Reached only when the directory neither exists nor can be created; the
			// databases-style path built here is returned without being checked.
			return ctx.getFilesDir().getAbsolutePath() + "/data/" + ctx.getPackageName() + "/databases";
	}

	/**
	 * Answers existence in three namespaces. "assets:" paths are looked up in the APK assets,
	 * "raw:" paths in raw resources, and anything else on the file system.
	 */
	public static boolean smCheckIfFileExistsAtPath(String str) {

		if(str == null)
			return false;

		// indexOf(...) == 0 means the path starts with the prefix. replace then removes every
		// occurrence of the prefix, so "assets:img/a.png" becomes "img/a.png".
		String strBase = smGetBundleFilesPath();
		if(str.indexOf(strBase) == 0) {
			str = str.replace(strBase, "");
			return smCheckIfBundleFileIsAvailable(str);
		}

		strBase = smGetRawFilesPath();
		if(str.indexOf(strBase) == 0) {
			str = str.replace(strBase, "");
			return smCheckIfRawFileIsAvailable(str);
		}

		File f = new File(str);

		return f.exists();
	}

	/**
	 * Returns false for a null file or extension, or for a path with no dot anywhere.
	 */
	public static boolean smCheckFileExtension(String file, String extension) {

		if(file == null) {
			DLog("Invalid input file");
			return false;
		}

		if(file.indexOf(".") <0) {
			DLog("Invalid input file");
			return false;
		}

		if(extension == null) {
			DLog("Invalid input extension");
			return false;
		}


		String fileName = FilenameUtils.getName(file);
		// Only the text between the first and second dot of the file name is compared: "data.cfg"
		// gives "cfg", while "data.v2.cfg" gives "v2" and so does not match "cfg". The comparison
		// is case-sensitive.
		String extensionString = fileName.split("\\.")[1];

		return (extensionString.compareTo(extension) == 0);
	}

	/**
	 * Probes an asset by opening it. An IOException from open, such as a missing entry, means
	 * unavailable; a successful open means available. The stream is closed in finally on every
	 * path.
	 */
	private static boolean smCheckIfBundleFileIsAvailable(String path) {

		if(path == null) {
			ELog("Invalid input");
			return false;
		}

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		Resources resources = ctx.getResources();
		AssetManager assetManager = resources.getAssets();
		if(assetManager == null) {
			ELog("Invalid Internal parameter");
			return false;
		}

		InputStream is = null;

		try {
			is = assetManager.open(path);
			if (is != null) {
				return true;
			}
		}
		catch (IOException e) {
			return false;
		}
		finally {
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					qlyUtils.ELog("IOException:%s", e.getLocalizedMessage());
				}
		}

		return true;
	}

	/**
	 * Raw resources are looked up by identifier, which has no extension. So "intro.mp3" is cut to
	 * "intro" before getIdentifier, and an identifier of 0 means no such resource.
	 */
	private static boolean smCheckIfRawFileIsAvailable(String path) {

		if(path == null) {
			ELog("Invalid input");
			return false;
		}

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		if(path.indexOf('.') > 0)
			path = path.split("\\.")[0];

		int id = ctx.getResources().getIdentifier(path, "raw", ctx.getPackageName());
		if(id == 0)
			return false;

		return true;
	}

	/**
	 * Rejects null and any path with no '/' after its first character. So "/" and "dir" return
	 * false, while "/a/b" is passed on. mkdirs creates missing parents as well.
	 */
	public static boolean smCreateDirectory(String str) {

		if(str == null) {
			DLog("Invalid input parameter");
			return false;
		}

		if(str.lastIndexOf('/') <= 0) {
			DLog("Invalid input parameter");
			return false;
		}

		File file = new File(str);
		return file.mkdirs();
	}

	/**
	 * Copies a file to the file-system path `to`. The source may be an "assets:" entry, a "raw:"
	 * resource or a plain file, and its existence is checked first through the same prefix
	 * dispatch.
	 */
	public static boolean smCopyToFile(String to, String from) {

		if(to == null) {
			DLog("Invalid input parameter");
			return false;
		}

		if(from == null) {
			DLog("Invalid input parameter");
			return false;
		}

		if(!smCheckIfFileExistsAtPath(from)) {
			DLog("From file doesn't exist");
			return false;
		}

		// Asset and raw sources are copied by their own helpers with the prefix removed. Only
		// plain files reach the stream copy below.
		String strBase = smGetBundleFilesPath();
		if(from.indexOf(strBase) == 0) {
			from = from.replace(strBase, "");
			return smCopyToFileFromBundle(to, from);
		}

		strBase = smGetRawFilesPath();
		if(from.indexOf(strBase) == 0) {
			from = from.replace(strBase, "");
			return smCopyToFileFromRaw(to, from);
		}

		String fileName = FilenameUtils.getName(to);
		String path = FilenameUtils.getPath(to);
        // The directory is created only when missing, because smCreateDirectory reports false for a
        // directory that already exists.
        if (!(smCheckIfFileExistsAtPath(path))) {
            if (!smCreateDirectory(path))
                return false;
        }

		// Copies in 1 KB chunks until read returns -1 at end of stream. Any IOException, including
		// a missing source or an unwritable target, gives false.
		try {
			InputStream inputStream = new FileInputStream(from);
			OutputStream outputStream = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while((len = inputStream.read(buf)) > 0){
				outputStream.write(buf, 0, len);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();

		} catch (IOException e) {

			DLog("IOException:%s", e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Copies an asset entry to `to`, creating the target's parent directory first when it is
	 * missing.
	 */
	private static boolean smCopyToFileFromBundle(String to, String from) {

		if(to == null) {
			DLog("Invalid input parameter");
			return false;
		}

		if(from == null) {
			DLog("Invalid input parameter");
			return false;
        }

		String fileName = FilenameUtils.getName(to);
		String path = FilenameUtils.getPath(to);
        if (!(smCheckIfFileExistsAtPath(path))) {
            if (!smCreateDirectory(path))
                return false;
        }

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		int size = 0;
		InputStream is = null;
		// available() serves as the asset's size here. A failed open leaves `is` null and a zero
		// size counts as empty; both return false before the target file is opened.
		try{
			is = ctx.getAssets().open(from);
			size = is.available();
		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
		}

		if (is == null) {
			ELog("Error reading file.");
			return false;
		}

		if (size == 0) {
			ELog("File seems to be empty.");
			return false;
		}

		try {
			BufferedInputStream bis = new BufferedInputStream(is);

			OutputStream outputStream = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while((len = bis.read(buf)) > 0){
				outputStream.write(buf, 0, len);
			}

			outputStream.flush();
			outputStream.close();
			bis.close();

		} catch (IOException e) {

			DLog("IOException:%s", e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Copies a raw resource to `to` in the same way as the asset copy, but it finds the resource
	 * by its name without extension.
	 */
	private static boolean smCopyToFileFromRaw(String to, String from) {

		if(to == null) {
			DLog("Invalid input parameter");
			return false;
		}

		if(from == null) {
			DLog("Invalid input parameter");
			return false;
        }

		String fileName = FilenameUtils.getName(to);
		String path = FilenameUtils.getPath(to);
        if (!(smCheckIfFileExistsAtPath(path))) {
            if (!smCreateDirectory(path))
                return false;
        }

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		int id;
		InputStream is;
		int size;

		// The source name loses its extension, because raw resources are keyed by bare name. For
		// example, "db.sqlite" becomes "db".
		try {
			if(from.indexOf('.') > 0)
				from = from.split("\\.")[0];

			id = ctx.getResources().getIdentifier(from, "raw", ctx.getPackageName());
			is = ctx.getResources().openRawResource(id);
			size = is.available();

		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
			return false;
		}


		if (is == null) {
			ELog("Error reading file.");
			return false;
		}

		if (size == 0) {
			ELog("File seems to be empty.");
			return false;
		}

		try {
			BufferedInputStream bis = new BufferedInputStream(is);

			OutputStream outputStream = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while((len = bis.read(buf)) > 0){
				outputStream.write(buf, 0, len);
			}

			outputStream.flush();
			outputStream.close();
			bis.close();

		} catch (IOException e) {

			DLog("IOException:%s", e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	public static boolean smExternalMemoryAvailable() {
		// True only for the MEDIA_MOUNTED state; read-only media gives false.
		String state = Environment.getExternalStorageState();

		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Below Android M, install-time permissions are assumed, so the method returns true. From M
	 * onward, both WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE must be granted at runtime.
	 */
	public static boolean smIsAllowedReadWriteInExternalMemory() {

		Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		boolean isAvailable = true;

		// Verifica a permissao para ler e escrever na memoria externa
		if(smGetApiLevel() >= Build.VERSION_CODES.M) {

			Context ctx = qlyUtils.smGetContext();
			if(ctx == null) {
				ELog("Invalid return of smGetContext();");
				return false;
			}

			// Talvez nao implementado
			try {

				// If checkSelfPermission is missing at runtime, NoSuchMethodError is swallowed and
				// isAvailable stays true.
				isAvailable = ((ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						&& (ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));

			} catch (NoSuchMethodError e) {}
		}

		return isAvailable;
	}

	/**
	 * Asks at runtime for both external-storage permissions, and only on Android M or later when
	 * they are not already granted and Settings.System.canWrite is false.
	 */
	public static void smRequestReadWritePermissions() {

		if(smGetApiLevel() >= Build.VERSION_CODES.M) {

			// Chama para o sistema pegar a permissao para ler e escrever
			if (smIsAllowedReadWriteInExternalMemory() == false) {

				Context ctx = qlyUtils.smGetContext();
				if(ctx == null) {
					ELog("Invalid return of smGetContext();");
					return;
				}

				// Talvez nao implementado
				try {

					if (Settings.System.canWrite(ctx) == false) {

						try {

							// requestPermissions is called through reflection on the last known
							// Activity. Result code 2909 comes back to that Activity's
							// onRequestPermissionsResult, and reflection failures are only logged.
							Method setMethod = Activity.class.getMethod("requestPermissions", String[].class, int.class);
							setMethod.invoke(ActivityContext.last(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);

						} catch (NoSuchMethodException e) {
							qlyUtils.DLog("NoSuchMethodException:%s", e.getLocalizedMessage());
						} catch (IllegalAccessException e) {
							qlyUtils.DLog("IllegalAccessException:%s", e.getLocalizedMessage());
						} catch (InvocationTargetException e) {
							qlyUtils.DLog("InvocationTargetException:%s", e.getLocalizedMessage());
						}
					}

				} catch (NoSuchMethodError e) {}
			}
		}
	}
	
	/**
	 * Selects how smDeviceUniqueIdentifier transforms the device id. The None value returns it
	 * unhashed.
	 */
	public enum qlyUtilsHashType {

		qlyUtilsHashTypeNone,
		qlyUtilsHashTypeMd5,
		qlyUtilsHashTypeSha1,
	}
	
	/**
	 * Builds the identifier from Settings.Secure.ANDROID_ID. The id's bytes, taken in the platform
	 * default charset, are passed to qlyCripto's MD5 or SHA-1 helper. Any other hash type returns
	 * the raw id string.
	 */
	public static String smDeviceUniqueIdentifier(qlyUtilsHashType typeHash) {

		Context ctx = smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return null;
		}
	    String deviceId = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
        byte[] bytes = deviceId.getBytes();

        if (typeHash == qlyUtilsHashType.qlyUtilsHashTypeMd5)
            return qlyCripto.smMd5FromData(bytes);

        if (typeHash == qlyUtilsHashType.qlyUtilsHashTypeSha1)
            return qlyCripto.smSha1FromData(bytes);

        return deviceId;
	}

	// Pega os bytes de um arquivo
	public static byte[] smReadBytesFromFile(String fileName) {
		
		// Reads a whole file into memory using the same three-way prefix dispatch as
		// smCheckIfFileExistsAtPath. Null means a bad input, a missing file or an I/O failure.
		if(fileName == null) {
			ELog("Invalid parameter!");
			return null;
		}
		
		String strBase = smGetBundleFilesPath();
		if(fileName.indexOf(strBase) == 0) {
			fileName = fileName.replace(strBase, "");
			return smReadBytesFromBundleFile(fileName);
		}

		strBase = smGetRawFilesPath();
		if(fileName.indexOf(strBase) == 0) {
			fileName = fileName.replace(strBase, "");
			return smReadBytesFromRawFile(fileName);
		}
		
		File file = new File(fileName);
		// The buffer is sized from File.length, which is 0 for a missing file; the FileInputStream
		// constructor then throws FileNotFoundException and the method returns null.
		byte[] recs = new byte[(int) file.length()];

		try {

			FileInputStream fileInput = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fileInput);

		    // A single read call fills the buffer, and its byte count is not checked against the
		    // length.
		    bis.read(recs, 0, recs.length);
		    bis.close();
		}
		catch (FileNotFoundException e) {
			ELog("FileNotFoundException:%s", e.getLocalizedMessage());
			return null;
		}
		catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
			return null;
		}
		
		return recs;
	}
	
	/**
	 * Reads an entire asset entry, sized by available(). An empty entry returns null rather than
	 * an empty array.
	 */
	private static byte[] smReadBytesFromBundleFile(String fileName) {
		
		if(fileName == null) {
			ELog("Invalid parameter!");
			return null;
		}
		
		if(smCheckIfBundleFileIsAvailable(fileName) == false) {
			ELog("Invalid parameter! File doesn' exist.");
			return null;
		}

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return null;
		}

		int size = 0;
		InputStream is = null;
		try{
			is = ctx.getAssets().open(fileName);
			size = is.available();				
		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
		}
		
		if (is == null) {
			ELog("Error reading file.");
			return null;
		}
		
		if (size == 0) {
			ELog("File seems to be empty.");
			return null;
		}
		
		byte[] recs = new byte[size];
	    BufferedInputStream bis = new BufferedInputStream(is);
		
		// An IOException during the read is only logged, and the partly filled array is still
		// returned.
		try {
			bis.read(recs, 0, recs.length);
			bis.close();
		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
		}
		
		return recs;
	}

	/**
	 * Reads a raw resource into memory after checking it exists. The name's extension is stripped
	 * to find the identifier, as in smCheckIfRawFileIsAvailable.
	 */
	private static byte[] smReadBytesFromRawFile(String fileName) {

		if(fileName == null) {
			ELog("Invalid parameter!");
			return null;
		}

		if(smCheckIfRawFileIsAvailable(fileName) == false) {
			ELog("Invalid parameter! File doesn' exist.");
			return null;
		}

		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return null;
		}

		int id;
		InputStream is;
		int size;

		try {

			if(fileName.indexOf('.') > 0)
				fileName = fileName.split("\\.")[0];

			// The same identifier lookup already succeeded in smCheckIfRawFileIsAvailable, so here
			// the id is non-zero.
			id = ctx.getResources().getIdentifier(fileName, "raw", ctx.getPackageName());
			is = ctx.getResources().openRawResource(id);
			size = is.available();

		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
			return null;
		}

		if (is == null) {
			ELog("Error reading file.");
			return null;
		}

		if (size == 0) {
			ELog("File seems to be empty.");
			return null;
		}

		byte[] recs = new byte[size];
		BufferedInputStream bis = new BufferedInputStream(is);

		try {
			bis.read(recs, 0, recs.length);
			bis.close();
		} catch (IOException e) {
			ELog("IOException:%s", e.getLocalizedMessage());
		}

		return recs;
	}

	/**
	 * Loads an encrypted ".cfg" file from any of the three namespaces. It checks existence and
	 * extension, reads the raw bytes and decrypts them with RNCryptor, returning the plaintext as
	 * bytes.
	 */
	public static byte[] smGetDataFromCfg(String fileName) {

		if(fileName == null) {
			ELog("Invalid parameter!");
			return null;
		}

		if(!smCheckIfFileExistsAtPath(fileName)) {
			ELog("File doesn't exist!");
			return null;
		}

		if(!smCheckFileExtension(fileName, "cfg")) {
			ELog("Invalid file extension");
			return null;
		}

		byte[] encryptedData = smReadBytesFromFile(fileName);
		if (encryptedData == null) {
			ELog("I can't read input file");
			return null;
		}

		if (encryptedData.length == 0) {
			ELog("I can't read input file");
			return null;
		}

		RNCryptorNative rn = new RNCryptorNative();
		// The decrypt call takes a Base64 string, so the file's raw ciphertext bytes are encoded
		// first.
		String base64EncryptedData = Base64.encodeToString(encryptedData, Base64.DEFAULT);
		// filePassword is the fixed class constant declared under PATHS. The plaintext string is
		// converted back to bytes in the platform default charset.
		String base64DecryptedData = rn.decrypt(base64EncryptedData, filePassword);

		byte[] decryptedData = base64DecryptedData.getBytes();
		if (decryptedData == null) {
			ELog("Invalid return");
			return null;
		}

		if (decryptedData.length == 0) {
			ELog("Invalid size of return");
			return null;
		}

		return decryptedData;
	}

	/**
	 * Parses property-list bytes, in any format PropertyListParser detects, and expects a
	 * dictionary at the root. A root of another type makes the cast throw ClassCastException. Null
	 * or empty input returns null without parsing, and parser errors propagate through the
	 * declared exceptions.
	 */
	public static NSDictionary smGetDictionaryFromData(byte[] data) throws IOException, PropertyListFormatException, ParseException, ParserConfigurationException, SAXException {

		if(data == null) {
            ELog("Invalid parameter");
            return null;
        }

		if(data.length == 0) {
            ELog("Invalid size of parameter");
            return null;
        }

		NSDictionary dic = null;
		dic = (NSDictionary) PropertyListParser.parse(data);

        if(dic == null) {
            ELog("Invalid return");
            return null;
        }

        return dic;
    }

	/////////////////////////////////////////////////////////////////
	// SETTINGS HELPER
	/////////////////////////////////////////////////////////////////
	
	public static boolean smIsNetworkAvailable() {

		// True as soon as any network reports CONNECTED. From API 21 it scans getAllNetworks, and
		// on older levels it scans getAllNetworkInfo.
		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}

		ConnectivityManager cm =
			(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			ELog("Connectivity Manager failed to retrieve.");
			return false;
		}

		if (qlyUtils.smGetApiLevel() >= 21) {

			Network[] allNetworks = cm.getAllNetworks();

			for(Network network : allNetworks) {
				if (cm.getNetworkInfo(network).getState().equals(NetworkInfo.State.CONNECTED))
					return true;
			}
		}
		else
		{
			if (cm == null)
				return false;

			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i=0; i<info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}

	    return false;
	}

	public static boolean smIsTablet() {

		// Counts the device as a tablet only when both conditions hold: the screen layout is LARGE
		// or XLARGE, and the device has no phone radio. A large-screen device with cellular voice
		// is not a tablet here.
		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return false;
		}
		
	    TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && manager.getPhoneType()== TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/////////////////////////////////////////////////////////////////
	// CONTEXT HELPER
	/////////////////////////////////////////////////////////////////
	public static CGSize smGetScreenSize() {

		// Returns the display size in pixels, or CGSize.SizeZero without a context.
		Context ctx =qlyUtils.smGetContext();
		if(ctx == null) {
			ELog("Invalid return of smGetContext();");
			return CGSize.SizeZero;
		}

		// Pega o tamanho da tela
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point size = new Point();

		// getSize on API 16 and below excludes system decorations such as the navigation bar,
		// while getRealSize includes the full physical area. So the two branches can differ on the
		// same device.
		if (qlyUtils.smGetApiLevel() <= 16) {

			display.getSize(size);
		}
		else {

			display.getRealSize(size);
		}

		return CGSize.CGSizeMake(size.x ,size.y);
	}

	public static String smGetSystemLanguage() {

		// Get the current language
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Tries the current Application through reflection on the hidden
	 * ActivityThread.currentApplication first, then ActivityThread.last(), which is
	 * ActivityContext.last() in this code.
	 */
	public static Context smGetContext() {

		ContextWrapper application = null;
		try {

			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Method applicationMethod = activityThread.getMethod("currentApplication");
			application = (Application) applicationMethod.invoke(null, (Object[]) null);
		}
		catch(Exception e) {
			DLog("Invalid contex:%s", e.getLocalizedMessage());
		}

		// If reflection fails or yields null, the last Activity known to ActivityContext is used
		// instead.
		if(application == null) {
			application = ActivityContext.last();
		}

		if(application == null) {
			// With neither source available, this method never returns. A background thread kills
			// the process after one second, and the calling thread sleeps in the loop below until
			// then. Callers therefore never receive null.
			Log.e("qLibAnalytics", "################################## !!!!!!!!! ERRO CATASTROFICO !!!!!!!!!!!! ##################################\n  NAO FOI POSSIVEL PEGAR O CONTEXTO DO APP E O qLibAds VAI MATAR A EXECUCAO EM 1 SEGUNDO \n################################## !!!!!!!!! ERRO CATASTROFICO !!!!!!!!!!!! ##################################");
			// termina aplicacao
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

		return application;
	}

	/**
	 * Multiplies by the system display density; for example, 16 dp at density 2.0 gives 32 px. A
	 * missing Resources or DisplayMetrics, or a non-positive density, returns the input unchanged.
	 */
	public static float smDpToPx(float dp) {

		Resources system = Resources.getSystem();
		if (system == null)
			return dp;

		DisplayMetrics metrics = system.getDisplayMetrics();
		if (metrics == null)
			return dp;

		float density = metrics.density;
		if (density <= 0.0f)
			return dp;

		dp = (dp * metrics.density);
		return dp;
	}

	/**
	 * Inverse of smDpToPx; for example, 48 px at density 3.0 gives 16 dp. It has the same
	 * unchanged-input fallbacks.
	 */
	public static float smPxToDp(float px) {

		Resources system = Resources.getSystem();
		if (system == null)
			return px;

		DisplayMetrics metrics = system.getDisplayMetrics();
		if (metrics == null)
			return px;

		float density = metrics.density;
		if (density <= 0)
			return px;

		px = px / metrics.density;
		return px;
	}

    /**
     * Returns an ActivityInfo orientation constant. It combines display rotation with the current
     * width and height to infer the device's natural orientation, because rotation alone is
     * relative to that natural orientation.
     */
    public static int smGetScreenOrientation(){

		Context ctx = smGetContext();
		if (ctx == null) {
			ELog("Invalid return of smGetContext();");
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		WindowManager rawWindowsManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

		Display display = rawWindowsManager.getDefaultDisplay();
		if (display == null) {
			ELog("Invalid display;");
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		DisplayMetrics dm = new DisplayMetrics();
		int rotation = display.getRotation();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}

		return orientation;
    }

	/**
	 * Checks whether the given package name is installed by asking for its PackageInfo.
	 * NameNotFoundException means not installed, and a null name gives false.
	 */
	public static boolean smCheckIfAppIsInstalled(String appName) {

		boolean returnValue = false;

		String packageName = appName;
		if(packageName == null) {
			DLog("Invalid input");
			return false;
		}

		Context context = smGetContext();
		if(context == null) {
			DLog("Invalid return of smGetContext()");
			return false;
		}

		PackageManager pm = context.getPackageManager();
		if(pm == null) {
			DLog("Invalid PackageManager");
			return false;
		}

		try{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			returnValue = true;
		}
		catch(PackageManager.NameNotFoundException e){
			DLog("Package checking error:%s", e.getLocalizedMessage());
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Launches an installed package's launcher activity. It returns true whenever the package is
	 * installed, even if it has no launch intent and nothing starts.
	 */
	public static boolean smOpenPackage(String packageName)
	{
		boolean isInstalled = smCheckIfAppIsInstalled(packageName);
		if (isInstalled == false)
			return false;

		Context context = smGetContext();
		if(context == null) {
			DLog("Invalid return of smGetContext()");
			return false;
		}

		PackageManager pm = context.getPackageManager();
		if(pm == null) {
			DLog("Invalid PackageManager");
			return false;
		}

		Intent mLaunchIntent = pm.getLaunchIntentForPackage(packageName);
		if (mLaunchIntent != null)
			context.startActivity(mLaunchIntent);

		return true;
	}

	/**
	 * Returns false at once on devices with a permanent menu key, or with both hardware Back and
	 * Home keys. Otherwise the answer is whether the last Activity's window has FLAG_FULLSCREEN
	 * set.
	 */
	public static boolean smCheckIfAppIsInImmersiveMode() {

		Context context = smGetContext();
		if(context == null) {
			DLog("Invalid return of smGetContext()");
			return false;
		}

		final ViewConfiguration config = ViewConfiguration.get(context);
		if (config.hasPermanentMenuKey())
			return false;

		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		if (hasBackKey && hasHomeKey)
			return false;

		Activity currentActivity = ActivityContext.last();
		if(currentActivity == null) {

			DLog("Invalid Activity.");
			return false;
		}

		final WindowManager.LayoutParams attrs = currentActivity.getWindow().getAttributes();
		int flags = attrs.flags;
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	/////////////////////////////////////////////////////////////////
	// 	Dimensoes

	public static float smGetActionBarHeight() {

		// Resolves the theme's actionBarSize attribute to a pixel dimension. The result is 0 when
		// the theme does not define it, which is logged as an error.
		Context context = smGetContext();
		if(context == null) {
			DLog("Invalid return of smGetContext()");
			return 0.0f;
		}

		float height = 0.0f;

		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			height = context.getResources().getDimension(tv.resourceId);
		}

		if(height <= 0.0f) {
			ELog("Invalid action bar size");
		}

		return height;
	}

	public static float smGetStatusBarHeight() {

		Context context = smGetContext();
		if(context == null) {
			DLog("Invalid return of smGetContext()");
			return 0.0f;
		}

		float height = 0.0f;

		// Calculate StatusBar height
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimension "status_bar_height" is looked up by name. A zero id means it is
        // absent and leaves the height at 0, which is logged as an error.
        if (resourceId > 0) {
            height = context.getResources().getDimension(resourceId);
        }

		if(height <= 0.0f) {
			ELog("Invalid status bar size");
		}

		return height;
	}


	/////////////////////////////////////////////////////////////////
	// PATHS
	/////////////////////////////////////////////////////////////////
	private final static String filePassword = "CFG_FILE_PASSWORD";

	/**
	 * The prefix that marks a path as an APK asset entry for the file helpers above. Paths
	 * starting with it never reach the file system.
	 */
	public static String smGetBundleFilesPath() {
		return "assets:";
	}

	/**
	 * The prefix that marks a path as a raw resource, resolved by name without extension.
	 */
	public static String smGetRawFilesPath() {
		return "raw:";
	}
	
}
