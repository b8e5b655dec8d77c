package com.welrozo.services;

/**
 * A user who receives alert push notifications: the m_user username and its FCM app key
 * (jwtauthkey).
 */
class fcmUsers {
	private String userName;
	private String appKey;

	/**
	 * Both values are fixed at construction, because the class has no setters.
	 */
	public fcmUsers(String userName, String appKey) {
		this.userName = userName;
		this.appKey = appKey;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getAppKey() {
		return this.appKey;
	}
}
