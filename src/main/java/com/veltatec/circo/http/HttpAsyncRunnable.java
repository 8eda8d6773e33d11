/*
 * Callbacks for Http.asyncAction: backend runs in the background, frontend on the UI thread.
 */
package com.veltatec.circo.http;

import org.apache.http.HttpResponse;

public abstract class HttpAsyncRunnable {
	public abstract void backend(HttpResponse h);
	public abstract void frontend(HttpResponse h);
}
