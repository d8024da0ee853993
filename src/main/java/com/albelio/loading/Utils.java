/*
 * Holds static helpers for the update step: finding external storage and handing a downloaded APK
 * to the system installer.
 */
package com.albelio.loading;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class Utils {
	/** The external storage's path, or null when it is not mounted. */
	public static String getSDCardPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// Any state but mounted, read-only included, gives null, so callers must check before
		// building paths.
		return null;
	}

	/** Hands the APK to the system installer. */
	public static void install(Activity activity, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
