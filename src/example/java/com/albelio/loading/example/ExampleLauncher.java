/*
 * Starts a StubServer on a free loopback port, points the HTTP proxy properties at it, mounts
 * external storage and gives the downloaded APK the installed app's signer, then creates the
 * example game activity. It then steps the main looper in 50 ms slices and prints each change to
 * the first dialog's prompt, progress and updating texts, every new toast and every started
 * activity. It stops when the BaiduAds tag logs showAds or a minute passes, then destroys the
 * activity and stops the server.
 */
package com.albelio.loading.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the example game in Robolectric, the Android host here, against the stub server:
 * mvn test -Dtest=ExampleLauncher [-Ddata=FOLDER]. It is no test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Port 0 lets the system choose a free port, read back by getPort below; without -Ddata,
		// the folder stubs in the working directory is served.
		StubServer server = new StubServer(0, new File(System.getProperty("data", "stubs")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric reads no signer: the installed app and the downloaded APK are given the same one
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		PackageInfo apk = new PackageInfo();
		apk.signatures = new Signature[] {new Signature("0a1b2c3d")};
		packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = apk.signatures;
		File download = new File(Environment.getExternalStorageDirectory(), "update/update.apk");
		packageManager.setPackageArchiveInfo(download.getPath(), apk);

		// setup runs the activity through create, start and resume, so the first dialog is already
		// shown when the next line reads it.
		ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		Dialog updateDialog = ShadowDialog.getShownDialogs().get(0);
		String shown = "";
		int toasts = 0;
		long end = System.currentTimeMillis() + 60000;
		while (!adShown() && System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock 50 ms and runs what falls due; the real sleep gives
			// the server and HTTP threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			String texts = text(updateDialog, "tv_prompt") + " | " + text(updateDialog, "tv_progress") + " | "
					+ text(updateDialog, "tv_updating");
			if (!texts.equals(shown)) {
				System.out.println("update dialog: " + (shown = texts));
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts++;
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Each started activity is taken off the shadow's queue, so each one prints once.
			Intent started = shadowOf(game.get()).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + started.toUri(0));
			}
		}
		game.destroy();
		server.stop();
	}

	private static boolean adShown() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaiduAds")) {
			if (item.msg.equals("showAds")) {
				return true;
			}
		}
		return false;
	}

	private static String text(Dialog dialog, String id) {
		int viewId = dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName());
		return String.valueOf(((TextView) dialog.findViewById(viewId)).getText());
	}
}
