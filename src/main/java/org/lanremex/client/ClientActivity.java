package org.lanremex.client;

import org.libsdl.app.SDLActivity;

/** The client's activity: SDL's, joined to the updater */
public class ClientActivity extends SDLActivity
{
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// After super, so SDL's mHasFocus already tells the updater that the activity is in front.
		super.onWindowFocusChanged(hasFocus);
		// Losing focus does nothing here; only regaining it prompts the updater.
		if (hasFocus)
			MuUpdater.onActivityFocused();
	}
}
