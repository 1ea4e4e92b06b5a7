/*
 * Stand-in for the ShareSDK sign-in service, which cannot be had here. Sign-in signs in the
 * account named in the system properties sharesdk.uid and sharesdk.name, or is cancelled.
 */
package cn.sharesdk.framework;

/**
 * The signed-in account; the user id is null while nobody is signed in.
 */
public class PlatformDb {
	private String userId = null;
	private String userName = null;
	private String token = null;

	void setAccount(String userId, String userName, String token) {
		this.userId = userId;
		this.userName = userName;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return "";
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return "";
	}
}
