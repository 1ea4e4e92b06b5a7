package com.ralronex.aReader;

import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The app's host configuration under Robolectric, registered for every test and the start command
 * in robolectric.properties: these let the framework's own classes run where Robolectric's shadows
 * would stand in for them.
 */
public class HostShadows {

	/**
	 * Robolectric's own TabActivity hands out a TabHost of its own, whose tabs are kept in a list
	 * with no indicator or content: these run the real ones.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric's own ViewAnimator keeps its own child index, apart from the one showNext moves. */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/** Robolectric's own WallpaperManager needs a class that SDK 35 lacks: this keeps the picture. */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		static Bitmap bitmap;

		@Implementation
		protected void setBitmap(Bitmap bm) {
			bitmap = bm;
		}
	}

	/**
	 * The host's check for an SDK sandbox activity reads a system context that Robolectric leaves
	 * null when a tab starts its activity: no activity of the app is one.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
