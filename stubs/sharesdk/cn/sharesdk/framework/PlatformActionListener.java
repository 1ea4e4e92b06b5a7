/*
 * Stand-in for the ShareSDK sign-in service, which cannot be had here. Sign-in signs in the
 * account named in the system properties sharesdk.uid and sharesdk.name, or is cancelled.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
