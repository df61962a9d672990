package org.lanremex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, as the host and the launcher do it: the client's activity comes up and the launcher
 * offers the update that it was told of. Run by the README's start command, not by plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
		System.out.println("installed versionCode: " + MuUpdater.installedVersionCode(activity));

		// Each value can be set with an update.* system property; without them the defaults shown
		// are offered.
		MuUpdater.offer(activity, System.getProperty("update.version", "1.1"),
				System.getProperty("update.url", "http://127.0.0.1:8080/MuDawnrise.apk"),
				System.getProperty("update.sha256", ""), Long.getLong("update.size", 0),
				Boolean.getBoolean("update.required"));
		// The dialog is posted, so the main looper must run before it can be read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		System.out.println("state: " + MuUpdater.state());
	}
}
