// Stand-in for Answers of Crashlytics (com.crashlytics.android.answers.LevelStartEvent), which no
// registry serves: a level start event for Answers.logLevelStart, which drops it.
package com.crashlytics.android.answers;

public class LevelStartEvent {
	/**
	 * The name is dropped here; Answers records it.
	 */
	public LevelStartEvent putLevelName(String name) {
		return this;
	}
}
