// Stand-in for Answers of Crashlytics (com.crashlytics.android.answers.SignUpEvent), which no
// registry serves: a sign-up event for Answers.logSignUp, which drops it.
package com.crashlytics.android.answers;

public class SignUpEvent {
	/**
	 * Dropped here; Answers records the method as an attribute.
	 */
	public SignUpEvent putMethod(String method) {
		return this;
	}

	public SignUpEvent putSuccess(boolean success) {
		return this;
	}
}
