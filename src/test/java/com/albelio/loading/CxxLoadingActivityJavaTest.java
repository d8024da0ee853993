/*
 * Robolectric tests of CxxLoadingActivityJava's launch flow through ExampleGameActivity. Each test
 * runs against a fresh StubServer on a temporary data folder that by default places the caller in
 * Hangzhou, asks for no update and serves new.apk, and the proxy properties route HttpUtil's
 * requests there. Each test creates the activity with start and drives the main looper with
 * runUntilGames until the expected number of game starts is logged. It then reads dialogs, toasts,
 * started intents and the ExampleGame and BaiduAds logs from Robolectric's shadows.
 */
package com.albelio.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.albelio.libcxxloading.R;
import com.albelio.loading.example.ExampleGameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

@RunWith(RobolectricTestRunner.class)
public class CxxLoadingActivityJavaTest {
	private static final String UPDATE_JSON = "JspUpDownTest/myfiles/app_update_info_default.json";
	private static final String NEW_VERSION = "{\"need_update\":true,\"update_address\":\"www.update-host.example/new.apk\"}";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private StubServer server;
	private File download = new File(Environment.getExternalStorageDirectory(), "update/update.apk");

	@Before
	public void startServer() throws Exception {
		write("ip_cities.txt", "127.\tHangzhou\n");
		write(UPDATE_JSON, "{\"need_update\":false}");
		write("new.apk", "the new version");
		server = new StubServer(0, data.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launchShowsLoadingOverUpdateOncePerProcess() throws Exception {
		Activity game = start().get();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Only the first dialog holds tv_prompt, so the order of shown dialogs tells the update
		// dialog from the other one.
		assertEquals(2, dialogs.size());
		assertNotNull(dialogs.get(0).findViewById(id("tv_prompt")));
		assertNull(dialogs.get(1).findViewById(id("tv_prompt")));
		assertTrue(dialogs.get(0).isShowing() && dialogs.get(1).isShowing());
		assertTrue(keepsScreenOn(game));

		// isFirst is not reset here, so this second activity in the process adds no dialog and
		// does not set the keep-screen-on flag.
		Activity second = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertFalse(keepsScreenOn(second));
		runUntilGames(1);
	}

	@Test
	public void noUpdateEntersGameAfterTheWait() throws Exception {
		start();
		for (int i = 0; i < 50; i++) { // both answers arrive while the clock stands
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// With the clock standing still, no delayed step has run, so the game has not started yet.
		assertEquals(0, games());
		// Once the clock moves, the game starts and every dialog is closed.
		runUntilGames(1);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		write(UPDATE_JSON, NEW_VERSION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The APK's signer equals the installed app's, so the download passes the signer check and
		// is installed.
		sign("0a1b");
		Activity game = start().get();
		runUntilGames(1);
		assertEquals("the new version", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));
		// StubServer sends the file in ten parts, and the progress text ends at 100%.
		assertEquals("100%", ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(id("tv_progress"))).getText());
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(download), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
	}

	@Test
	public void adsShowAfterTheGameStarts() throws Exception {
		ActivityController<ExampleGameActivity> game = start();
		// Before the game starts, only loadAds and appUnionInit are logged; showAds follows only
		// after the clock moves on, and destroying the activity adds appUnionQuit.
		assertEquals(2, ads());
		runUntilGames(1);
		assertEquals(2, ads());
		advance(3);
		game.destroy();
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("BaiduAds");
		assertEquals("[loadAds, appUnionInit, showAds, appUnionQuit]", calls.stream().map(item -> item.msg).toList().toString());
	}

	@Test
	public void versionCheckFailuresEnterGameWithoutUpdate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[][] cases = {
				{UPDATE_JSON, "{\"need_update\":true,\"ingore_citys\":[\"HANGZHOU\"],\"update_address\":\"www.update-host.example/new.apk\"}"},
				{UPDATE_JSON, "not json"},
				{UPDATE_JSON, null}, // no update JSON: 404
				{"ip_cities.txt", "10.\tBeijing\n"}, // the IP-info service can't place this machine
		};
		for (int i = 0; i < cases.length; i++) {
			write(UPDATE_JSON, NEW_VERSION);
			if (cases[i][1] == null) {
				new File(data.getRoot(), UPDATE_JSON).delete();
			} else {
				write(cases[i][0], cases[i][1]);
			}
			Activity game = start().get();
			// Game starts accumulate in the log across rounds, so round i waits for i + 1 of them.
			runUntilGames(i + 1);
			assertEquals(cases[i][0] + " " + cases[i][1], 0, ShadowToast.shownToastCount());
			assertNull(shadowOf(game).getNextStartedActivity());
		}
	}

	@Test
	public void updateFailuresToastAndEnterGame() throws Exception {
		write(UPDATE_JSON, NEW_VERSION);
		// External storage is not mounted yet, so the update stops with the sd_not_exist toast.
		start(); // no external storage
		runUntilGames(1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sd_not_exist), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// gone.apk is not in the data folder, so the download gets a 404.
		write(UPDATE_JSON, NEW_VERSION.replace("new.apk", "gone.apk"));
		start();
		runUntilGames(2);
		assertEquals(downloadFailed(), ShadowToast.getTextOfLatestToast());

		write(UPDATE_JSON, NEW_VERSION);
		// The APK's signer 0c0d differs from the installed 0a1b, so the downloaded file is deleted
		// and nothing is installed.
		sign("0c0d");
		Activity game = start().get();
		runUntilGames(3);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(downloadFailed(), ShadowToast.getTextOfLatestToast());
		assertFalse(download.exists());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	/** Creates the game's activity as the first in the process. */
	private ActivityController<ExampleGameActivity> start() throws Exception {
		// isFirst is a private static and keeps its value from earlier activities; setting it to
		// true makes this activity act as the first in the process.
		Field isFirst = CxxLoadingActivityJava.class.getDeclaredField("isFirst");
		isFirst.setAccessible(true);
		isFirst.setBoolean(null, true);
		return Robolectric.buildActivity(ExampleGameActivity.class).setup();
	}

	/** Runs the main looper, five times as fast as real time, until the game has started that often. */
	private void runUntilGames(int count) throws Exception {
		// At most 400 steps of 0.25 s, which is 100 clock seconds in 20 real ones; the extra step
		// after the loop and the exact assertion catch a start too many.
		for (int i = 0; i < 400 && games() < count; i++) {
			advance(0.25);
		}
		advance(0.25);
		assertEquals(count, games());
	}

	private void advance(double seconds) throws Exception {
		// For example, 0.25 s moves the clock 250 ms and sleeps 50 ms of real time, so server
		// threads keep pace with the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
		Thread.sleep((long) (seconds * 200));
	}

	private int games() {
		return ShadowLog.getLogsForTag("ExampleGame").size();
	}

	private int ads() {
		return ShadowLog.getLogsForTag("BaiduAds").size();
	}

	/** The installed app is signed by 0a1b; the downloaded APK by the given signer. */
	private void sign(String apkSigner) {
		PackageInfo apk = new PackageInfo();
		apk.signatures = new Signature[] {new Signature(apkSigner)};
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The installed app's signer is reset to 0a1b on every call, so only the argument decides
		// whether the two match.
		packageManager.getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature("0a1b")};
		packageManager.setPackageArchiveInfo(download.getPath(), apk);
	}

	private String downloadFailed() {
		return RuntimeEnvironment.getApplication().getString(R.string.download_failed);
	}

	private static boolean keepsScreenOn(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.albelio.libcxxloading");
	}

	private void write(String path, String text) throws Exception {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
