/*
 * Stand-in for the ShareSDK sign-in service, which cannot be had here. Sign-in signs in the
 * account named in the system properties sharesdk.uid and sharesdk.name, or is cancelled.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	// Nothing runs in the stand-in, so there is nothing to stop.
	public static void stopSDK(Context context) {
	}
}
