/*
 * Forwards each package installer status broadcast to MuUpdater.onInstallStatus, which checks and
 * acts on it.
 */
package org.lanremex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ApkInstallStatusReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		MuUpdater.onInstallStatus(context, intent);
	}
}
