/*
 * Takes an announced app update from offer to the system installer. offer records the update and
 * shows a dialog. download fetches the APK on a worker thread and checks its SHA-256 and then its
 * signer. install waits for the install-unknown-apps grant if it is missing, and commit streams
 * the file into a PackageInstaller session. The installer's status broadcast comes back through
 * onInstallStatus, which keeps the system confirmation intent until startConfirm opens it. All
 * state is static and shared: offer and stopEverything bump sGeneration, and posted or background
 * callbacks from a superseded attempt then return without acting. state() lets the caller poll
 * PENDING, WORKING, CONTINUE or EXIT; CONTINUE is also the initial value.
 */
package org.lanremex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import org.libsdl.app.SDLActivity;

/**
 * Self-update for the standalone client.
 *
 * If an update is offered, the player taps "Update": it downloads the APK, confirms its
 * SHA-256 and that it is signed by this app's key, and hands it to the system installer.
 * An update is never applied except by the player's own tap "Install" in the system dialog.
 * "Later" (or "Close" when the update is required) ends the update.
 */
public final class MuUpdater
{
	private static final String TAG = "MuUpdater";
	/**
	 * Actions the installer's pending-user-action intent must carry before
	 * isSystemInstallerConfirmation accepts it.
	 */
	private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
	private static final String CONFIRM_PERMISSIONS = "android.content.pm.action.CONFIRM_PERMISSIONS";
	/**
	 * Used for both connect and read on the download connection, so 20 s without progress fails
	 * the fetch.
	 */
	private static final int TIMEOUT_MS = 20000;
	/**
	 * Bound for the one-second permission poll: the run whose seconds counter reaches 300 reports
	 * failure instead of polling again.
	 */
	private static final int PERMISSION_WAIT_SECONDS = 300;

	/**
	 * Values returned by state(): PENDING while a dialog waits for a choice, WORKING during
	 * download and install, CONTINUE or EXIT once the update has been ended.
	 */
	public static final int PENDING = 0;
	public static final int CONTINUE = 1;
	public static final int EXIT = 2;
	public static final int WORKING = 3;

	/**
	 * Hosts every dialog and PackageManager call; set by offer and never cleared, and the methods
	 * reached after offer rely on it being set.
	 */
	private static Activity sActivity;
	/**
	 * Volatile because offer and state() may be called off the UI thread.
	 */
	private static volatile int sState = CONTINUE;
	/**
	 * Attempt counter; delayed and background callbacks compare a captured copy with it to drop
	 * work from an earlier attempt.
	 */
	private static volatile int sGeneration = 0;
	/**
	 * Chooses between Close and EXIT when true, and Later and CONTINUE when false.
	 */
	private static boolean sRequired = false;

	/**
	 * The updater dialog on screen; show dismisses it before replacing it.
	 */
	private static AlertDialog sDialog;

	/**
	 * Id of the committed installer session, -1 when none; stopEverything abandons it and
	 * onInstallStatus ignores reports for any other id.
	 */
	private static int sSessionId = -1;
	/**
	 * Serial of the download already handed to the installer, -1 when none; sDownloadSerial gives
	 * each verified download a new serial so one file is never committed twice.
	 */
	private static int sCommittedDownload = -1;
	private static int sDownloadSerial = 0;
	/**
	 * Confirmation intent waiting to be opened, and whether it has been started; onActivityFocused
	 * uses the pair to tell an unopened confirmation from one the player left without answering.
	 */
	private static Intent sConfirmIntent = null;
	private static boolean sConfirmLaunched = false;

	/**
	 * Offered update details copied by offer; sSha256 must be lowercase hex to equal fetch's
	 * digest, and sSize <= 0 makes the progress bar indeterminate.
	 */
	private static String sVersionName;
	private static String sUrl;
	private static String sSha256;
	private static long sSize;

	private MuUpdater()
	{
	}

	/** versionCode of the APK installed on the device, 0 when none is readable */
	public static long installedVersionCode(Activity activity)
	{
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// From P the long versionCode is read; earlier releases only expose the int field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				return info.getLongVersionCode();
			return info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}

	public static int state()
	{
		return sState;
	}

	/**
	 * Called once an available update has been announced.
	 *
	 * Safe from any thread: the dialog building runs on the UI thread, as the
	 * dialog API requires.
	 */
	public static void offer(Activity activity, String version, String url, String sha256,
			long size, boolean required)
	{
		// Stored before any dialog so the UI-thread lambdas and every later step read these
		// fields.
		sActivity = activity;
		sVersionName = version;
		sUrl = url;
		sSha256 = sha256;
		sSize = size;
		sRequired = required;
		setState(PENDING, "offer " + version + (required ? " (required)" : ""));
		// The posted lambda compares this copy so showOffer is skipped if another offer or a stop
		// ran before it.
		final int generation = ++sGeneration;

		activity.runOnUiThread(() -> {
			if (generation != sGeneration)
				return;
			showOffer();
		});
	}

	/** Called when the launch is over */
	public static void dismiss()
	{
		// Cancels the download and abandons any session first, so nothing is installed after the
		// launch moves on; the state then reports EXIT for a required update and CONTINUE
		// otherwise.
		stopEverything();
		setState(sRequired ? EXIT : CONTINUE, "dismissed by the launch");

		final Activity activity = sActivity;
		if (activity != null)
			activity.runOnUiThread(() -> {
				if (sDialog != null)
				{
					sDialog.dismiss();
					sDialog = null;
				}
			});
	}

	// Dialogs --------------------------------------------------------------

	private static void show(AlertDialog.Builder builder)
	{
		// Dialogs replace each other instead of stacking.
		if (sDialog != null)
			sDialog.dismiss();
		sDialog = builder.show();
	}

	private static AlertDialog.Builder withWayOut(AlertDialog.Builder builder)
	{
		// Every updater dialog gets this button; it aborts in-flight work, forgets the dialog the
		// button closes, and ends the update with EXIT when required, CONTINUE otherwise.
		return builder.setNegativeButton(sRequired ? "Close" : "Later", (dialog, which) -> {
			stopEverything();
			sDialog = null;
			setState(sRequired ? EXIT : CONTINUE, sRequired ? "Close" : "Later");
		});
	}

	/**
	 * Aborts whatever is still in flight: the download finishes its thread but
	 * installs nothing, and an installer session left half done is abandoned so
	 * that it cannot install on its own afterwards.
	 */
	private static void stopEverything()
	{
		// After this bump the download's final post, the permission poll and a queued offer all
		// return without acting.
		sGeneration++;
		// fetch checks this flag once per buffer and throws "cancelled".
		sDownloadCancelled = true;
		// With no confirmation intent, startConfirm and onActivityFocused do nothing.
		sConfirmIntent = null;

		if (sSessionId != -1)
		{
			Activity activity = sActivity;
			if (activity != null)
			{
				// Errors while abandoning are ignored; the id is cleared either way, so later
				// reports for that session are dropped.
				try
				{
					activity.getPackageManager().getPackageInstaller().abandonSession(sSessionId);
					Log.i(TAG, "apk-update -- session " + sSessionId + " abandoned");
				}
				catch (Exception e)
				{
				}
			}
			sSessionId = -1;
		}
	}

	private static void setState(int next, String reason)
	{
		Log.i(TAG, "apk-update -- state " + sState + " -> " + next + " (" + reason + ")");
		sState = next;
	}

	private static void showOffer()
	{
		String message = "MU Dawnrise " + sVersionName + " is available.";
		if (sRequired)
			message += "\n\nThis version is required to keep playing.";

		// Not cancelable, so Update and the Later/Close button are the only ways out.
		show(withWayOut(new AlertDialog.Builder(sActivity)
				.setTitle("Update available")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Update", (dialog, which) -> download())));
	}

	private static void showFailure(String message)
	{
		Log.w(TAG, "apk-update -- failure: " + message);
		// Dropping the intent and moving to PENDING keeps onInstallStatus and onActivityFocused
		// from acting until Retry sets WORKING again.
		sConfirmIntent = null;
		setState(PENDING, "asking again after a failure");
		show(withWayOut(new AlertDialog.Builder(sActivity)
				.setTitle("Update failed")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Retry", (dialog, which) -> download())));
	}

	// Download -------------------------------------------------------------

	private static volatile boolean sDownloadCancelled;

	private static void download()
	{
		// Captured on the UI thread so the worker's result is discarded if Later/Close or a new
		// offer came meanwhile.
		final int generation = sGeneration;
		// Cleared because an earlier stop may have left it set.
		sDownloadCancelled = false;
		setState(WORKING, "Update: downloading " + sUrl);

		ProgressBar progress = new ProgressBar(sActivity, null, android.R.attr.progressBarStyleHorizontal);
		// Progress runs 0 to 1000, finer than percent; without a known size the bar cannot be
		// scaled and stays indeterminate.
		progress.setMax(1000);
		progress.setIndeterminate(sSize <= 0);

		// Padding keeps the bar off the dialog's edges.
		int padding = Math.round(24 * sActivity.getResources().getDisplayMetrics().density);
		progress.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(sActivity)
				.setTitle("Downloading MU Dawnrise " + sVersionName)
				.setView(progress)
				.setCancelable(false);
		show(withWayOut(builder));

		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(() -> {
			// Fixed cache path, so each verified download replaces the previous APK.
			File target = new File(new File(sActivity.getCacheDir(), "updates"), "MuDawnrise.apk");
			String failure = null;
			try
			{
				// Callbacks come on the worker thread and are posted to the main looper; e.g.
				// 31,457,280 of 62,914,560 bytes gives 31,457,280 * 1000 / 62,914,560 = 500, and
				// min caps it at 1000.
				fetch(target, done ->
						handler.post(() -> {
							if (sSize > 0)
								progress.setProgress((int) Math.min(1000, done * 1000 / sSize));
						}));

				// Reached only when fetch returned normally, meaning the checksum matched; the
				// signer is then read from the renamed file.
				if (!sameSigner(target))
					failure = "The download is not signed like this app, so it was not installed.";
			}
			catch (Exception e)
			{
				failure = "The download did not finish: " + e.getMessage();
			}

			final String result = failure;
			handler.post(() -> {
				// Runs on the main thread; a stale generation means this attempt was abandoned, so
				// neither a failure nor an install follows.
				if (generation != sGeneration)
					return;
				if (result != null)
					showFailure(result);
				else
				{
					Log.i(TAG, "apk-update -- downloaded, checksum and signer match ("
							+ target.length() + " bytes)");
					// The fresh serial lets commit refuse a second commit of this same file.
					install(target, ++sDownloadSerial);
				}
			});
		}, "MuUpdater-download").start();
	}

	private interface Progress
	{
		void bytes(long done);
	}

	private static void fetch(File target, Progress progress) throws Exception
	{
		// Creates the updates directory on first use.
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new Exception("cannot create " + parent);
		// Bytes go to a .part file, and the target is only replaced by a file whose checksum
		// matched.
		File part = new File(target.getPath() + ".part");

		HttpURLConnection connection = (HttpURLConnection) new URL(sUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try
		{
			// Any final status other than 200 fails the fetch.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + status);

			// Hashing as the bytes are written avoids reading the file a second time.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[65536];
				long done = 0;
				// Ends when read returns -1 at the end of the stream; cancellation is checked once
				// per buffer of up to 64 KiB.
				for (int read; (read = in.read(buffer)) > 0; )
				{
					if (sDownloadCancelled)
						throw new Exception("cancelled");
					out.write(buffer, 0, read);
					digest.update(buffer, 0, read);
					done += read;
					progress.bytes(done);
				}
			}

			// Two lowercase hex digits per byte, 64 characters for SHA-256, compared
			// case-sensitively with the offered value.
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));

			if (!hex.toString().equals(sSha256))
			{
				// A mismatching file is removed; after other failures the .part file stays and the
				// next attempt's stream truncates it.
				part.delete();
				throw new Exception("the file does not match its checksum");
			}

			// The old APK is removed first so the rename has a free target.
			if (target.exists() && !target.delete())
				throw new Exception("cannot replace " + target);
			if (!part.renameTo(target))
				throw new Exception("cannot move " + part);
		}
		finally
		{
			// Runs on every path, including cancel, HTTP errors and a checksum mismatch.
			connection.disconnect();
		}
	}

	/** The package installer accepts nothing that is not signed with this app's key */
	private static boolean sameSigner(File apk)
	{
		PackageManager packageManager = sActivity.getPackageManager();
		String path = apk.getAbsolutePath();

		try
		{
			// From P, signingInfo gives the signer set; the archive must also name this app's
			// package, and its signers must equal the installed app's as sets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				PackageInfo file = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
				PackageInfo installed = packageManager.getPackageInfo(sActivity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				if (file == null || file.signingInfo == null || installed.signingInfo == null
						|| !sActivity.getPackageName().equals(file.packageName))
					return false;
				return sameSet(file.signingInfo.getApkContentsSigners(),
						installed.signingInfo.getApkContentsSigners());
			}

			// Before P only the older signatures array exists; the same package-name and set rules
			// apply.
			@SuppressWarnings("deprecation")
			int flags = PackageManager.GET_SIGNATURES;
			//noinspection deprecation
			PackageInfo file = packageManager.getPackageArchiveInfo(path, flags);
			//noinspection deprecation
			PackageInfo installed = packageManager.getPackageInfo(sActivity.getPackageName(), flags);
			return file != null && sActivity.getPackageName().equals(file.packageName)
					&& sameSet(file.signatures, installed.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private static boolean sameSet(Signature[] a, Signature[] b)
	{
		// A missing or empty archive list never matches, so an unsigned archive is refused;
		// otherwise order and repeats are ignored, e.g. {A, B} equals {B, A}.
		if (a == null || b == null || a.length == 0)
			return false;
		return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
	}

	// Installer ------------------------------------------------------------

	private static void install(File apk, int serial)
	{
		// Without the install-unknown-apps grant the player is sent to that settings screen and
		// polling starts; with it the file is committed at once.
		if (!sActivity.getPackageManager().canRequestPackageInstalls())
		{
			show(withWayOut(new AlertDialog.Builder(sActivity)
					.setTitle("Allow the update")
					.setMessage("Android asks you to allow MU Dawnrise to install its own updates. "
							+ "Turn on \"Allow from this source\", then come back.")
					.setCancelable(false)
					.setPositiveButton("Open settings", (dialog, which) -> {
						Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
								Uri.parse("package:" + sActivity.getPackageName()));
						sActivity.startActivity(intent);
						// Replaces this dialog with a waiting one whose poll commits once the
						// grant appears.
						showWaitingForPermission(apk, serial);
					})));
			return;
		}
		commit(apk, serial);
	}

	private static void showWaitingForPermission(File apk, int serial)
	{
		// Captured so the poll stops after Later/Close or a new offer.
		final int generation = sGeneration;
		show(withWayOut(new AlertDialog.Builder(sActivity)
				.setTitle("Allow the update")
				.setMessage("Once \"Allow from this source\" is on, the update goes on by itself.")
				.setCancelable(false)
				.setPositiveButton("Continue", (dialog, which) -> install(apk, serial))));
		waitForInstallPermission(apk, serial, generation, 0);
	}

	private static void waitForInstallPermission(File apk, int serial, int generation, int seconds)
	{
		// Re-posts itself each second on the main thread; each run stops if the attempt changed,
		// the state left WORKING, or this download was already committed. The run with seconds n
		// fires about n + 1 s after the wait began.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (generation != sGeneration || sState != WORKING || sCommittedDownload == serial)
				return;
			if (sActivity.getPackageManager().canRequestPackageInstalls())
			{
				Log.i(TAG, "apk-update -- install permission granted after " + seconds + " s");
				commit(apk, serial);
			}
			else if (seconds < PERMISSION_WAIT_SECONDS)
				waitForInstallPermission(apk, serial, generation, seconds + 1);
			else
				showFailure("Installing updates was not allowed.");
		}, 1000);
	}

	private static void commit(File apk, int serial)
	{
		// Refuses a second commit of one download, e.g. when the poll and a Continue tap both
		// follow the grant.
		if (sCommittedDownload == serial)
		{
			Log.i(TAG, "apk-update -- download " + serial + " is already with the installer");
			return;
		}
		// Set before the session work and reset to -1 if it fails.
		sCommittedDownload = serial;

		try
		{
			PackageInstaller installer = sActivity.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			// The session and its single write stream both declare the file's full length.
			params.setSize(apk.length());

			int sessionId = installer.createSession(params);
			try (PackageInstaller.Session session = installer.openSession(sessionId))
			{
				try (InputStream in = new FileInputStream(apk);
						OutputStream out = session.openWrite("MuDawnrise.apk", 0, apk.length()))
				{
					byte[] buffer = new byte[65536];
					for (int read; (read = in.read(buffer)) > 0; )
						out.write(buffer, 0, read);
					// Flushes the staged bytes to storage before the session is committed.
					session.fsync(out);
				}
				catch (Exception e)
				{
					// Its id is not stored yet, so nothing else would abandon the staged session.
					session.abandon();
					throw e;
				}

				// Stored only once the bytes are staged; from here stopEverything can abandon the
				// session and onInstallStatus accepts its reports.
				sSessionId = sessionId;

				Intent callback = new Intent(sActivity, ApkInstallStatusReceiver.class);
				// From Android 12 a PendingIntent must state its mutability; mutable lets the
				// installer add its status extras, and the session id as request code keeps each
				// session's PendingIntent distinct.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					flags |= PendingIntent.FLAG_MUTABLE;

				PendingIntent status = PendingIntent.getBroadcast(sActivity, sessionId, callback, flags);
				session.commit(status.getIntentSender());

				Log.i(TAG, "apk-update -- session " + sessionId + " committed for download " + serial);
			}
		}
		catch (Exception e)
		{
			sCommittedDownload = -1;
			showFailure("The installer could not start: " + e.getMessage());
			return;
		}

		// A fresh commit starts with no confirmation; the installer's PENDING_USER_ACTION report
		// supplies one.
		sConfirmIntent = null;
		sConfirmLaunched = false;

		// "Installing" lasts until the installer reports.
		show(withWayOut(new AlertDialog.Builder(sActivity)
				.setTitle("Installing MU Dawnrise " + sVersionName)
				.setMessage("Preparing the installation...")
				.setCancelable(false)));
	}

	/** Package-visible: reached from the status broadcast receiver */
	static void onInstallStatus(Context context, Intent intent)
	{
		// Missing extras read as session -1 and STATUS_FAILURE.
		int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		Log.i(TAG, "apk-update -- installer status " + status + " for session " + session
				+ " (state " + sState + ")");

		// Only reports for our own session, while an update is in progress, count.
		if (sActivity == null || sState != WORKING)
			return;
		if (session != sSessionId)
		{
			Log.w(TAG, "apk-update -- status for session " + session + " ignored, ours is " + sSessionId);
			return;
		}

		switch (status)
		{
			case PackageInstaller.STATUS_PENDING_USER_ACTION:
			{
				// The installer hands over its own confirmation activity; it is checked before
				// being kept for startConfirm.
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if (!isSystemInstallerConfirmation(confirm))
				{
					showFailure("The installer's request did not look right, so it was not opened.");
					return;
				}
				sConfirmIntent = confirm;
				sConfirmLaunched = false;
				showReadyToInstall("Tap Install to update MU Dawnrise to " + sVersionName + ".");
				break;
			}
			case PackageInstaller.STATUS_SUCCESS:
				// Success only logs; the state stays WORKING and no dialog is shown.
				Log.i(TAG, "apk-update -- installed");
				break;
			default:
				// Any other status becomes a failure dialog with Retry; an abort gets its own
				// message, others add the installer's detail when present.
				sConfirmIntent = null;
				String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
				showFailure(status == PackageInstaller.STATUS_FAILURE_ABORTED
						? "The update was cancelled."
						: "The update was not installed" + (detail != null ? ": " + detail : "."));
				break;
		}
	}

	private static void showReadyToInstall(String message)
	{
		// Later/Close here abandons the committed session through stopEverything.
		show(withWayOut(new AlertDialog.Builder(sActivity)
				.setTitle("Ready to install")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Install", (dialog, which) -> startConfirm("Install tapped"))));
	}

	/** The system installer's own confirmation, opened with the player's tap */
	private static void startConfirm(String reason)
	{
		// Nothing to open once stopEverything, a failure or a new commit cleared the intent.
		if (sConfirmIntent == null)
			return;
		try
		{
			Log.i(TAG, "apk-update -- opening the installer's confirmation (" + reason + ")");
			// Set before starting so onActivityFocused, when focus returns, knows the installer
			// was shown and offers Install again instead of reopening it.
			sConfirmLaunched = true;
			sActivity.startActivity(sConfirmIntent);
		}
		catch (Exception e)
		{
			sConfirmLaunched = false;
			showFailure("The installer could not be opened: " + e.getMessage());
		}
	}

	/** Opens the pending confirmation once the activity is actually in front. */
	private static void startConfirmIfInFront()
	{
		// Opens at most once per stored intent, and only while the SDL activity reports both
		// resumed and focused, so the installer is not started behind another screen.
		if (sConfirmIntent == null || sConfirmLaunched || sActivity == null)
			return;
		if (!isActivityInFront())
			return;
		startConfirm("activity in front");
	}

	private static boolean isActivityInFront()
	{
		return SDLActivity.mIsResumedCalled && SDLActivity.mHasFocus;
	}

	/**
	 * The activity got focus: opens a pending confirmation, or, when the system
	 * installer closed without an answer, offers the update again.
	 */
	public static void onActivityFocused()
	{
		// Acts only while a confirmation is held during WORKING.
		if (sConfirmIntent == null || sState != WORKING)
			return;
		if (!sConfirmLaunched)
		{
			startConfirmIfInFront();
			return;
		}

		// Focus came back after the installer opened and no status cleared the intent, so Install
		// is offered again.
		Log.i(TAG, "apk-update -- back from the installer without an answer for session " + sSessionId);
		sConfirmLaunched = false;
		showReadyToInstall("The update was not installed yet. Tap Install to try again.");
	}

	/**
	 * The system installer's own confirmation dialog; every other intent that
	 * arrives here is refused.
	 */
	private static boolean isSystemInstallerConfirmation(Intent intent)
	{
		if (intent == null)
			return false;
		String action = intent.getAction();
		// Only the two installer confirmation actions pass.
		if (!CONFIRM_INSTALL.equals(action) && !CONFIRM_PERMISSIONS.equals(action))
			return false;

		// Resolved against installed activities to learn which app would actually handle the
		// intent.
		ResolveInfo resolved = sActivity.getPackageManager().resolveActivity(intent, 0);
		if (resolved == null || resolved.activityInfo == null)
			return false;

		ApplicationInfo application = resolved.activityInfo.applicationInfo;
		// Accepted only when that handler is a system app and not this package itself.
		return application != null && (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0
				&& !sActivity.getPackageName().equals(resolved.activityInfo.packageName);
	}
}
