// Stand-in for Answers of Crashlytics (com.crashlytics.android.answers.Answers), an event reporting
// service no registry serves: a Fabric kit that accepts events and drops them.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logLogin(LoginEvent event) {
	}

	public void logSignUp(SignUpEvent event) {
	}

	public void logContentView(ContentViewEvent event) {
	}

	public void logLevelStart(LevelStartEvent event) {
	}
}
