/*
 * Runs the SDK's network jobs against an Apache FtpServer on a free localhost port. Each test gets
 * its own root folder and a single user with write permission. The @Before step starts the server,
 * binds the controller and points the FTPUtil singleton at it. The jobs report from other threads,
 * so tests poll with Host.waitFor, which idles the main looper between checks. The class also
 * serves as UpdateStateListener and turns update callbacks into Host events for the same polling.
 */
package com.zenteren.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dalbelor.util.FTPUtil;
import com.dalbelor.util.FileUtil;
import com.dalbelor.util.Log;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Log, advice, app update and OAD jobs against Apache FtpServer on localhost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconStandIn.Gatt.class)
public class ServerJobsTest implements UpdateStateListener {
	/**
	 * JUnit deletes the folder after each test, so nothing uploaded carries over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FtpServer server;
	private int port;
	private File root;
	/**
	 * Built when the instance is created, before startServer runs, so the SDK singletons are new
	 * by the time the server starts.
	 */
	private final Host host = new Host();

	@Before
	public void startServer() throws Exception {
		root = folder.newFolder("ftp");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back from the started listener.
		listener.setPort(0);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("beacon");
		user.setPassword("secret");
		user.setHomeDirectory(root.getPath());
		// Without WritePermission the user could download only, and every upload test would fail.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
		port = serverFactory.getListener("default").getPort();
		host.controller.bindActiviyPage(host.activity);
		// Uses the port chosen at start and the user saved above. Tests that need a failed login
		// call this again with another password.
		FTPUtil.getInstance().initFTPSetting("127.0.0.1", port, "beacon", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
		// LOG_FILE is static, so leaving it on would carry file logging into later tests.
		Log.LOG_FILE = false;
	}

	private File put(String path, byte[] content) throws IOException {
		File file = new File(root, path);
		// Creates the server-side folders the path names, such as APP or NRF51822.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	@Test
	public void logsAreWrittenUploadedAndCleared() throws Exception {
		new File(root, "NRF51822").mkdirs();
		// No log file exists yet, and this first upload reports state 0.
		host.controller.uploadLog();
		assertTrue(host.waitFor("obj " + BeaconController.OP_GET_LOGUPLOAD_STATE));

		Log.LOG_FILE = true;
		Log.fi("scan started");
		Log.fe("scan failed");
		// Both lines land in a single file, whose name starts with NRF51822.
		File[] logs = FileUtil.getWgxFolder("log").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().startsWith("NRF51822"));
		host.controller.uploadLog();
		assertTrue(host.waitFor("obj " + BeaconController.OP_GET_LOGUPLOAD_STATE, 2));
		// The upload is stored on the server under NRF51822/Log, with the local file name.
		String uploaded = new String(Files.readAllBytes(new File(root, "NRF51822/Log/" + logs[0].getName()).toPath()));
		assertTrue(uploaded.contains("scan started") && uploaded.contains("scan failed"));

		FTPUtil.getInstance().initFTPSetting("127.0.0.1", port, "beacon", "wrong");
		host.controller.uploadLog();
		assertTrue(host.waitFor("obj " + BeaconController.OP_GET_LOGUPLOAD_STATE, 3));
		// 0 when no log existed, 1 after the upload, -1 after the login with the wrong password.
		assertEquals(Arrays.asList((Object) 0, 1, -1), host.got(BeaconController.OP_GET_LOGUPLOAD_STATE));

		host.controller.clearLog();
		// clearLog removes the whole log folder.
		assertFalse(new File(FileUtil.getWgxFolder(), "log").exists());
	}

	@Test
	public void adviceIsUploaded() throws Exception {
		// -2 stays only if the broadcast lacks the extra, whose key is the action string itself.
		final int[] result = {-2};
		host.activity.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				result[0] = intent.getIntExtra(UpdateController.ACTION_UPLOAD_ADVICE, -2);
				host.events.add("advice");
			}
		}, new IntentFilter(UpdateController.ACTION_UPLOAD_ADVICE));
		FTPUtil.getInstance().uploadInfo("Scanning stops after ten seconds");
		assertTrue(host.waitFor("advice"));
		assertEquals(1, result[0]);
		File[] advice = new File(root, "Advice").listFiles();
		// Advice is stored as a .txt file under Advice, holding the text unchanged.
		assertTrue(advice[0].getName().endsWith(".txt"));
		assertEquals("Scanning stops after ten seconds", new String(Files.readAllBytes(advice[0].toPath())));
	}

	public void onUpdateCheck(String version) {
		// The version is "NO" when the server's copy is not newer; otherwise it is the whole
		// version.txt line.
		host.events.add("check " + version);
	}

	public void onUpdateStart(String filePath) {
		host.events.add("start " + filePath);
	}

	public void onUpdating(int percent) {
		host.events.add("percent " + percent);
	}

	public void onUpdateInstall() {
		host.events.add("install");
	}

	public void onUpdateError(int errorType, String errorMessage) {
		host.events.add("error " + errorType);
	}

	@Test
	public void appUpdateIsCheckedAndDownloaded() throws Exception {
		// 2.0.3 is installed, so the server's 2.0.1 is older and the check must report NO.
		shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
				.versionName = "2.0.3";
		UpdateController update = UpdateController.getInstance();
		update.setUpdateStateListener(this);
		put("APP/version.txt", "2.0.1//fixes".getBytes());
		update.check(host.activity);
		assertTrue(host.waitFor("check NO"));
		int updateReceivers = 0;
		for (ShadowApplication.Wrapper w : shadowOf(host.activity.getApplication()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(UpdateController.ACTION_APP_UPDATE_CHECK)) {
				// The update-check receiver is registered once and is not exported to other apps.
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
				updateReceivers++;
			}
		}
		assertEquals(1, updateReceivers);
		// Version 2.1.0 is newer, and the check reports the full "version//notes" line.
		put("APP/version.txt", "2.1.0//new filters".getBytes());
		update.check(host.activity);
		assertTrue(host.waitFor("check 2.1.0//new filters"));

		byte[] apk = new byte[5000];
		// A non-zero last byte makes a truncated download fail the array comparison.
		apk[4999] = 7;
		put("APP/beacon-2.1.0.apk", apk);
		update.update();
		assertTrue(host.waitFor("install"));
		// The APK is saved in the Wgx folder under its server name, and onUpdateStart gets that
		// path.
		File saved = new File(FileUtil.getWgxFolder(), "beacon-2.1.0.apk");
		assertTrue(host.events.contains("start " + saved.getPath()));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertTrue(host.events.indexOf("percent 100") > host.events.indexOf("percent 20"));

		update.setUpdateOnlyWifi(true);
		update.check(host.activity);
		// With only-Wi-Fi set, this check must end in a net error. The flag is cleared before
		// asserting, so the next check is not limited to Wi-Fi.
		host.waitFor("error " + UpdateController.Op_Update_Net_Error);
		update.setUpdateOnlyWifi(false);
		assertEquals("error " + UpdateController.Op_Update_Net_Error, host.events.get(host.events.size() - 1));

		// With no active network, the next check fails with a second net error.
		shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		update.check(host.activity);
		assertTrue(host.waitFor("error " + UpdateController.Op_Update_Net_Error, 2));
	}

	@Test
	public void oadUpdateFromTheServer() throws Exception {
		BeaconStandIn beacon = BeaconStandIn.normal("C8:FD:19:00:00:05", "WGX iBEACON");
		beacon.responder = FirmwareJobsTest.oadTarget(OadImage.OAD_ERROR_CHECK_FLASH_OK);
		new File(root, "NRF51822").mkdirs();
		// The server folder is still empty, so the job fails with the no-image error before it
		// needs a connection.
		host.controller.oadNetStart("140611", OadImage.OAD_IMG_TYPE_STACK);
		assertTrue(host.waitFor("err " + BeaconController.OP_OAD_ERROR
				+ " NO OAD Image find in the remote server.You can upload the log to solve the problem."));

		// Clearing both lists keeps the first run's events out of assertOadUpdate's lists.
		host.events.clear();
		host.objects.clear();
		BeaconJobsTest.connectInScanMode(host, beacon);
		put("NRF51822/stack.bin", FirmwareJobsTest.oadImageBytes());
		host.controller.oadNetStart("140611", OadImage.OAD_IMG_TYPE_STACK);
		// The first progress report shows the download worked; idling then lets the rest of the
		// update run on the main looper.
		assertTrue(host.waitFor("obj " + BeaconController.OP_GET_UPDATE_SENE_PERCENTAGE));
		Host.idle();
		FirmwareJobsTest.assertOadUpdate(host, beacon);
	}
}
