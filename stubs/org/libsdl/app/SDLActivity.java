// Stand-in for SDL's Java activity, which no registry serves; SDL's native side is not rebuilt.
// It keeps only the two flags that MuUpdater reads, true to their names through the lifecycle.
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity
{
	public static boolean mIsResumedCalled;
	public static boolean mHasFocus;

	@Override
	protected void onResume()
	{
		super.onResume();
		mIsResumedCalled = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mIsResumedCalled = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;
	}
}
