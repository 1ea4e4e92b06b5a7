/*
 * Stand-in for the ShareSDK sign-in service, which cannot be had here. Sign-in signs in the
 * account named in the system properties sharesdk.uid and sharesdk.name, or is cancelled.
 */
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

	public Facebook(Context context) {
		super(context, "Facebook", 3);
	}
}
