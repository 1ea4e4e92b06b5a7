/*
 * Stand-in for the ShareSDK sign-in service, which cannot be had here. Sign-in signs in the
 * account named in the system properties sharesdk.uid and sharesdk.name, or is cancelled.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final int id;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener = null;

	protected Platform(Context context, String name, int id) {
		this.name = name;
		this.id = id;
	}

	public PlatformDb getDb() {
		return db;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void removeAccount() {
		db.setAccount(null, null, null);
	}

	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Signs in the account of sharesdk.uid (its name sharesdk.name, or else the uid) and reports
	 * onComplete at once; without sharesdk.uid it reports onCancel.
	 */
	public void showUser(String account) {
		String uid = System.getProperty("sharesdk.uid");
		if (uid == null || uid.length() == 0) {
			if (listener != null)
				listener.onCancel(this, ACTION_USER_INFOR);
			return;
		}
		db.setAccount(uid, System.getProperty("sharesdk.name", uid), name);
		if (listener != null)
			listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
	}

	public void authorize() {
		showUser(null);
	}
}
