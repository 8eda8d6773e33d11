// Stand-in for Answers of Crashlytics (com.crashlytics.android.answers.ContentViewEvent), which no
// registry serves: a content view event for Answers.logContentView, which drops it.
package com.crashlytics.android.answers;

public class ContentViewEvent {
	/**
	 * The name is dropped here; Answers records it as an attribute.
	 */
	public ContentViewEvent putContentName(String name) {
		return this;
	}

	public ContentViewEvent putContentType(String type) {
		return this;
	}

	public ContentViewEvent putContentId(String id) {
		return this;
	}
}
