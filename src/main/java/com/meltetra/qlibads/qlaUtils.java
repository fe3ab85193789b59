package com.meltetra.qlibads;

import android.content.Context;

import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibanalytics.qlyUtils;

/**
 * The ad library's helper is qlibanalytics' qlyUtils, with the few members that only the ads
 * call.
 */
public class qlaUtils extends qlyUtils {

	public enum qlaUtilsHashType {

		qlaUtilsHashTypeNone,
		qlaUtilsHashTypeMd5,
		qlaUtilsHashTypeSha1,
	}

	public static String smDeviceUniqueIdentifier(qlaUtilsHashType typeHash) {

		return smDeviceUniqueIdentifier(qlyUtilsHashType.values()[typeHash.ordinal()]);
	}

	/**
	 * Writes the flag that smGetQlaIsDebug reads.
	 */
	public static void smSetQlaIsDebug(boolean debug) {

		smGetContext().getSharedPreferences("qlaDebugModeSto", Context.MODE_PRIVATE)
				.edit().putBoolean("qlaDebugModeSto", debug).apply();
	}

	public static CGSize smGetScreenSize() {

		com.meltetra.qlibanalytics.util.CGSize size = qlyUtils.smGetScreenSize();
		return CGSize.CGSizeMake(size.width, size.height);
	}
}
