/*
 * Robolectric tests that drive MuUpdater through its dialogs, from the offer through a real HTTP
 * download, the checksum and signer checks, the install permission and the installer's session and
 * status broadcasts, to refocus and dismissal. Each test reaches a state by calling the updater or
 * clicking the latest dialog, then reads the dialog's texts and MuUpdater.state(). The updater's
 * statics are shared across tests, so setUp dismisses first. Calls must be followed by idling the
 * main looper, and a download must be joined before its result is delivered.
 */
package org.lanremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MuUpdaterTest
{
	/**
	 * Body served at /apk; setUp hashes it for the expected checksum, and its length is passed to
	 * offer as the size.
	 */
	private static final byte[] APK = "made-up apk".getBytes();
	/**
	 * Action of the confirmation intent the tests build; other actions are used to see which
	 * requests are refused.
	 */
	private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

	/**
	 * Counts every request, including 404 ones, so a test can tell whether Retry fetched again.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	// Held by a test to keep a download in flight
	private final ReentrantLock gate = new ReentrantLock();
	private HttpServer server;
	private String sha256 = "";
	private ActivityController<ClientActivity> controller;
	private ClientActivity activity;
	private PackageManager pm;

	@Before
	public void setUp() throws Exception
	{
		// The updater's statics outlive each test in the sandbox.
		MuUpdater.dismiss();
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Locking and then unlocking at once blocks this handler only while a test holds gate,
			// which keeps the download thread waiting so its dialog can be seen or cancelled.
			gate.lock();
			gate.unlock();
			// Only /apk has a body; any other path gets 404 with length -1, meaning no body.
			boolean found = exchange.getRequestURI().getPath().equals("/apk");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
			if (found)
				exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.start();
		// Each digest byte becomes two lowercase hex digits, so a byte of 10 adds "0a".
		for (byte b : MessageDigest.getInstance("SHA-256").digest(APK))
			sha256 += String.format("%02x", b);

		controller = Robolectric.buildActivity(ClientActivity.class).setup();
		activity = controller.get();
		pm = activity.getPackageManager();
		// Granting install permission lets most tests go straight to the installer; tests that
		// need the permission dialog set this back to false.
		shadowOf(pm).setCanRequestPackageInstalls(true);
		// The installed app is signed with key 1, the same key the default archive below carries.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signers(1);
		// By default the downloaded archive has this app's name and signer, so the signer check
		// passes unless a test registers other values.
		download(activity.getPackageName(), 1);
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void offerAsksAndTheWayOutEndsIt()
	{
		offer(false);
		assertDialog("Update available", "MU Dawnrise 2.0 is available.", "Update", "Later");
		assertEquals(MuUpdater.PENDING, MuUpdater.state());
		// Later on an optional update leaves the game running (CONTINUE), while Close on a
		// required one ends it (EXIT).
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MuUpdater.CONTINUE, MuUpdater.state());

		offer(true);
		assertDialog("Update available", "required to keep playing", "Update", "Close");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MuUpdater.EXIT, MuUpdater.state());
	}

	@Test
	public void updateDownloadsAndChecksTheFile() throws Exception
	{
		offer(false);
		// Holding gate before tapping Update keeps the download unfinished while the Downloading
		// dialog is checked.
		gate.lock();
		click(AlertDialog.BUTTON_POSITIVE);
		assertDialog("Downloading MU Dawnrise 2.0", null, null, "Later");
		assertEquals(MuUpdater.WORKING, MuUpdater.state());
		gate.unlock();
		finishDownload();
		assertEquals(1, requests.get());
		assertDialog("Installing MU Dawnrise 2.0", null, null, "Later");
	}

	@Test
	public void aBadDownloadFailsAndRetryFetchesAgain() throws Exception
	{
		// The first hex digit is replaced with 0, so the expected checksum given to offer differs
		// from the served file's.
		sha256 = "0" + sha256.substring(1);
		offer(false);
		click(AlertDialog.BUTTON_POSITIVE);
		finishDownload();
		assertDialog("Update failed", "does not match its checksum", "Retry", "Later");
		assertEquals(MuUpdater.PENDING, MuUpdater.state());
		click(AlertDialog.BUTTON_POSITIVE);
		finishDownload();
		// Two requests show that Retry downloads again rather than reusing the rejected file.
		assertEquals(2, requests.get());
		assertDialog("Update failed", "does not match its checksum", "Retry", "Later");

		// A path the server does not know answers 404, which the failure message reports.
		MuUpdater.offer(activity, "2.0", url("/missing"), sha256, APK.length, false);
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		finishDownload();
		assertDialog("Update failed", "The download did not finish: HTTP 404", "Retry", "Later");
	}

	@Test
	public void aDownloadSignedOrNamedOtherwiseIsRefused() throws Exception
	{
		// A second signing key, or another package name with the right key, must both be refused
		// with the same message.
		download(activity.getPackageName(), 2);
		assertFailure("not signed like this app");
		download("org.other.app", 1);
		assertFailure("not signed like this app");
	}

	@Test
	public void installPermissionIsAskedForAndAwaited() throws Exception
	{
		shadowOf(pm).setCanRequestPackageInstalls(false);
		toInstaller(false);
		assertDialog("Allow the update", "Android asks you", "Open settings", "Later");
		click(AlertDialog.BUTTON_POSITIVE);
		// Open settings must start the unknown-sources screen for this package, and the dialog
		// then waits instead of failing.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:org.lanremex.client", settings.getDataString());
		assertDialog("Allow the update", "goes on by itself", "Continue", "Later");
		shadowOf(pm).setCanRequestPackageInstalls(true);
		// One idle second after the grant is enough for the updater to notice it and go on to
		// installing.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertDialog("Installing MU Dawnrise 2.0", null, null, "Later");

		shadowOf(pm).setCanRequestPackageInstalls(false);
		toInstaller(false);
		click(AlertDialog.BUTTON_POSITIVE);
		// 301 idle seconds without the grant end in the "not allowed" failure.
		for (int second = 0; second <= 300; second++)
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertDialog("Update failed", "Installing updates was not allowed.", "Retry", "Later");
	}

	@Test
	public void theDownloadIsCommittedToTheInstaller() throws Exception
	{
		// The newest session must exist, and the first broadcast sent by the application is
		// addressed to ApkInstallStatusReceiver.
		int session = toInstaller(false);
		assertNotNull(pm.getPackageInstaller().getSessionInfo(session));
		Intent status = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(ApkInstallStatusReceiver.class.getName(), status.getComponent().getClassName());
		assertDialog("Installing MU Dawnrise 2.0", "Preparing the installation...", null, "Later");

		// The file is gone once the permission comes, so the write fails and leaves no session.
		shadowOf(pm).setCanRequestPackageInstalls(false);
		toInstaller(false);
		click(AlertDialog.BUTTON_POSITIVE);
		// The downloaded file is removed while the permission is pending, so the later write to
		// the installer has nothing to read.
		new File(new File(activity.getCacheDir(), "updates"), "MuDawnrise.apk").delete();
		shadowOf(pm).setCanRequestPackageInstalls(true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertDialog("Update failed", "The installer could not start", "Retry", "Later");
		// Only the session from the first half remains; the failed attempt left none.
		assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
	}

	@Test
	public void theInstallersRequestIsOpenedOnlyWhenItIsTheSystems() throws Exception
	{
		int session = toInstaller(false);
		Intent confirm = confirm(CONFIRM_INSTALL, "com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM);
		// A status for another session id changes nothing; only the committed session's status
		// shows Ready to install.
		status(session + 1, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
		assertDialog("Installing MU Dawnrise 2.0", null, null, "Later");
		status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
		assertDialog("Ready to install", "Tap Install to update MU Dawnrise to 2.0.", "Install", "Later");
		click(AlertDialog.BUTTON_POSITIVE);
		assertSame(confirm, shadowOf(activity).getNextStartedActivity());

		// Three requests that must be refused: a wrong action, a non-system installer, and a
		// system-flagged app resolving to this package itself.
		Intent[] refused = { confirm("android.intent.action.VIEW", "com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM),
				confirm(CONFIRM_INSTALL, "org.other.installer", 0),
				confirm(CONFIRM_INSTALL, activity.getPackageName(), ApplicationInfo.FLAG_SYSTEM) };
		for (Intent request : refused)
		{
			status(toInstaller(false), PackageInstaller.STATUS_PENDING_USER_ACTION, request, null);
			assertDialog("Update failed", "did not look right", "Retry", "Later");
		}

		status(toInstaller(false), PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
		assertDialog("Update failed", "The update was cancelled.", "Retry", "Later");
		status(toInstaller(false), PackageInstaller.STATUS_FAILURE_STORAGE, null, "no space");
		assertDialog("Update failed", "The update was not installed: no space", "Retry", "Later");
	}

	@Test
	public void backInFrontTheConfirmationIsOpenedOrOfferedAgain() throws Exception
	{
		int session = toInstaller(false);
		Intent confirm = confirm(CONFIRM_INSTALL, "com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM);
		// The status arrives while paused; focus alone must not open the confirmation, but resume
		// plus focus must.
		controller.pause();
		status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
		controller.windowFocusChanged(true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.resume().windowFocusChanged(true);
		assertSame(confirm, shadowOf(activity).getNextStartedActivity());

		// The installer closed without an answer.
		controller.pause().windowFocusChanged(false);
		controller.resume().windowFocusChanged(true);
		idle();
		assertDialog("Ready to install", "The update was not installed yet.", "Install", "Later");
	}

	@Test
	public void dismissEndsTheUpdateAndLateResultsShowNothing() throws Exception
	{
		// Dismissing a required update abandons its session, hides the dialog and ends in EXIT; an
		// optional one ends in CONTINUE.
		int session = toInstaller(true);
		MuUpdater.dismiss();
		idle();
		assertNull(pm.getPackageInstaller().getSessionInfo(session));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(MuUpdater.EXIT, MuUpdater.state());
		toInstaller(false);
		MuUpdater.dismiss();
		assertEquals(MuUpdater.CONTINUE, MuUpdater.state());

		offer(false);
		gate.lock();
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog downloading = ShadowAlertDialog.getLatestAlertDialog();
		// Later is tapped while the download is held; once it finishes, no new dialog may appear.
		click(AlertDialog.BUTTON_NEGATIVE);
		gate.unlock();
		finishDownload();
		assertSame(downloading, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(downloading.isShowing());
		assertEquals(MuUpdater.CONTINUE, MuUpdater.state());
	}

	@Test
	public void installedVersionCodeIsTheManifests()
	{
		// The manifest's versionCode under Robolectric is 1.
		assertEquals(1, MuUpdater.installedVersionCode(activity));
	}

	// Helpers -------------------------------------------------------------

	private static SigningInfo signers(int key)
	{
		// One signature made of the single byte key, so different keys give different signers.
		SigningInfo info = new SigningInfo();
		shadowOf(info).setSignatures(new Signature[] { new Signature(new byte[] { (byte) key }) });
		return info;
	}

	/** What the device reads from the downloaded file */
	private void download(String packageName, int key)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signingInfo = signers(key);
		// The updater is expected to save the download here; the archive info is registered for
		// this exact path.
		File apk = new File(new File(activity.getCacheDir(), "updates"), "MuDawnrise.apk");
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), info);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void offer(boolean required)
	{
		MuUpdater.offer(activity, "2.0", url("/apk"), sha256, APK.length, required);
		idle();
	}

	/** Offers, taps Update and lets the download finish; returns the newest installer session */
	private int toInstaller(boolean required) throws Exception
	{
		offer(required);
		click(AlertDialog.BUTTON_POSITIVE);
		finishDownload();
		// Highest session id, or -1 when there is none.
		return pm.getPackageInstaller().getAllSessions().stream().mapToInt(s -> s.sessionId).max().orElse(-1);
	}

	private void assertFailure(String message) throws Exception
	{
		toInstaller(false);
		assertDialog("Update failed", message, "Retry", "Later");
	}

	private Intent confirm(String action, String packageName, int flags)
	{
		// A package: URI is used, and a resolve entry makes the package manager map the intent to
		// that package with the given flags.
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = packageName;
		resolve.activityInfo.name = "Confirm";
		resolve.activityInfo.applicationInfo = new ApplicationInfo();
		resolve.activityInfo.applicationInfo.flags = flags;
		shadowOf(pm).addResolveInfoForIntent(intent, resolve);
		return intent;
	}

	/** The installer's report, as it reaches the app */
	private void status(int session, int status, Intent confirm, String message)
	{
		// An explicit broadcast to the receiver; null extras stand for a status without an intent
		// or message.
		activity.sendBroadcast(new Intent(activity, ApkInstallStatusReceiver.class)
				.putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
				.putExtra(PackageInstaller.EXTRA_STATUS, status)
				.putExtra(Intent.EXTRA_INTENT, confirm)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button)
	{
		// Clicks go to the most recent dialog, then posted work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Waits for the download thread, then delivers what it posted */
	private static void finishDownload() throws InterruptedException
	{
		// Joins each thread with that name, waiting at most 10 seconds for each; with none running
		// only the idle runs.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("MuUpdater-download"))
				thread.join(10000);
		idle();
	}

	/** A null text is not checked; a message is checked to contain the given text */
	private static void assertDialog(String title, String message, String positive, String negative)
	{
		// The dialog must still be showing; one that was dismissed fails here.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		if (message != null)
			assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
		if (positive != null)
			assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}
}
