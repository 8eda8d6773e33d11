/*
 * Static helpers for Apache HttpClient requests. They build GET or form or raw-body POST requests,
 * with headers passed as name and value varargs. syncAction runs a request on a client the caller
 * supplies. asyncAction runs it on an AsyncTask with a fresh client from SSLHelper, which trusts a
 * certificate read from assets. The response goes to HttpAsyncRunnable.backend on the worker
 * thread, then to frontend on the UI thread. The shared static state is the context and a count of
 * tasks in flight.
 */
package com.veltatec.circo.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Http {
	/**
	 * SSLHelper opens its certificate asset through this, so it must be set before any asyncAction
	 * call.
	 */
	public static Context context;
	/**
	 * Incremented when a task starts and decremented in its finally block.
	 */
	public static int asyncActionCount = 0;
	public static int CONNECTION_TIMEOUT = 3000;
	public static int SO_TIMEOUT = 10000;
	
	/**
	 * Arguments alternate name and value: buildNVP("a","1","b","2") gives a=1 and b=2.
	 */
	public static ArrayList<NameValuePair> buildNVP(String ...args) {
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		if (args.length % 2 != 0)
			Log.d("HTTP", "Wrong length of args.");
		for (int i = 0; i < args.length; i+=2)
			nvp.add(new BasicNameValuePair(args[i], args[i+1]));
		return nvp;
	}
	
	/**
	 * The varargs become request headers, not query parameters.
	 */
	public static HttpRequest buildGet(String uri, String ...args) {
		final HttpGet getReq = new HttpGet(uri);
		if (args.length % 2 != 0)
			Log.d("HTTP", "Wrong length of args.");
		for (int i = 0; i < args.length; i+=2)
			getReq.addHeader(args[i], args[i+1]);
		return getReq;
	}
	
	
	/**
	 * The params are form-encoded as UTF-8 to make the body; every header and the body text are
	 * logged.
	 */
	public static HttpRequest buildPost(String uri, List<NameValuePair> params, String ...args) {
		final HttpPost postReq = new HttpPost(uri);
		try {
			postReq.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d("HTTP", "UnsupportedEncodingException");
		}
		for (int i = 0; i < args.length; i+=2)
			postReq.addHeader(args[i], args[i+1]);
		for (Header h: postReq.getAllHeaders()) {
			Log.i("HTTP", h.getName() +" : "+h.getValue() + "\n");
		}
		
		try {
			Log.i("HTTP", EntityUtils.toString(postReq.getEntity()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return postReq;
	}

	/**
	 * The data is sent as a StringEntity body, using that class's default charset.
	 */
	public static HttpRequest buildPost(String uri, String data, String ...args) {
		final HttpPost postReq = new HttpPost(uri);
		try {
			postReq.setEntity(new StringEntity(data));
		} catch (UnsupportedEncodingException e) {
			Log.d("HTTP", "UnsupportedEncodingException");
		}
		for (int i = 0; i < args.length; i+=2)
			postReq.addHeader(args[i], args[i+1]);

		return postReq;
	}
	
	
	/**
	 * Returns null if execution throws, so callers must check for null.
	 */
	public static HttpResponse syncAction(HttpRequest req, HttpClient client) {
		HttpResponse response = null;
		try {
			response = client.execute((HttpUriRequest)req);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("HTTP", "syncAction Error");
		}
		return response;
	}
	
	/**
	 * Asynchronous version of HTTP Action
	 *
	 * @param req HTTP request (GET or POST) with request header and parameters
	 * @param runnable Handler function to handle HTTP response
	 */
	public static void asyncAction(HttpRequest req, HttpAsyncRunnable runnable) {

		// a new client instance is created for each request
		AsyncTask<HttpRequest, Void, HttpResponse> task = new AsyncTask<HttpRequest, Void, HttpResponse>() {
			protected void onProgressUpdate(Void...progress) {};
			protected HttpResponse doInBackground(HttpRequest...req) {
				Log.i("HTTP", "start_asyncAction");
				final HttpClient client = SSLHelper.getHttpClient(Http.context);
				HttpResponse response = null;
				try {
					asyncActionCount++;
					// A null request still calls backend, with a null response, and frontend later
					// also gets null.
					if (req[0] == null) {
						runnable.backend(response);
					} else {
						if (req[0] instanceof HttpPost)
							Log.d("HTTP", "content size = "+String.valueOf(((HttpPost)req[0]).getEntity().getContentLength()) + getAPIAction(req[0]) );
						// for time elapsed
						long time = System.currentTimeMillis();
						response = client.execute((HttpUriRequest)req[0]);
						Log.d("HTTP", "response time = "+String.valueOf(System.currentTimeMillis()-time)+"ms"+getAPIAction(req[0]));
						// backend runs on the worker thread; if it throws, the error is logged and
						// frontend still receives the response.
						runnable.backend(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("HTTP", "asyncAction Error");
				} finally {
					// The connections are shut down once backend returns, so the response body
					// should be read in backend rather than in frontend.
					client.getConnectionManager().shutdown();
					asyncActionCount--;
					Log.d("HTTP", "asyncActionCount : "+String.valueOf(asyncActionCount));
				}
				return response;
			}
			protected void onPostExecute(HttpResponse response) {
				Log.i("HTTP", "End asyncAction and start 'frontend'.");
				// Runs on the UI thread after doInBackground, even when the response is null.
				runnable.frontend(response);
			}
		};
		// From API 11 onward, tasks run on the thread pool so several requests can proceed at
		// once.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		else
			task.execute(req);
	}
	
	/**
	 * For requests to the API endpoint, returns " (x)" where x is the first APIAction header; for
	 * any other URI it returns an empty string.
	 */
	private static String getAPIAction(HttpRequest req) {
		String apiAction = "";
		if (req.getRequestLine().getUri().equals("https://api.service.example/circo/api/v1/api.php") ||
			req.getRequestLine().getUri().equals("https://api.service.example/circo/api/v1/api.php")) {
			apiAction = " ("+String.valueOf(req.getHeaders("APIAction")[0])+")";
		}
		return apiAction;
	}
	
	/**
	 * A GET with no extra headers.
	 */
	public static void asyncGet(String url, HttpAsyncRunnable runnable) {
		asyncAction(buildGet(url), runnable);		
	}

	
	/**
	 * Returns the body as a string, or "" when there is no entity or when anything throws,
	 * including a null response.
	 */
	public static String getContent(HttpResponse response) {
		
		try {
			Log.d("HTTP", response.toString()); 
		    Log.d("HTTP", response.getStatusLine().toString());  // Server Response Code
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {  
		    	return EntityUtils.toString(resEntity);
		    }	
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("HTTP", "getContent error."+e.toString());
		}
		return "";
	}
	
	/**
	 * Returns the first header whose name matches exactly, case-sensitive, or null for a null
	 * array or no match.
	 */
	public static Header findHeader(Header[] headers, String name) {
		if (headers == null)
			return null;
		for (final Header header: headers)
			if (header.getName().equals(name))
				return header;
		return null;
	}
}
