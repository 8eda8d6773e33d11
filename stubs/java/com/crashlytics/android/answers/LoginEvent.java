// Stand-in for Answers of Crashlytics (com.crashlytics.android.answers.LoginEvent), which no
// registry serves: a login event for Answers.logLogin, which drops it.
package com.crashlytics.android.answers;

public class LoginEvent {
	/**
	 * Dropped here; Answers records the method as an attribute.
	 */
	public LoginEvent putMethod(String method) {
		return this;
	}

	public LoginEvent putSuccess(boolean success) {
		return this;
	}
}
