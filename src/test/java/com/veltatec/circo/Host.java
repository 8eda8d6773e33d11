package com.veltatec.circo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import com.veltatec.circo.stub.CircoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part that Android does for the app: it starts the screens the app asks for. */
public class Host {

	private static CircoServer server;

	/** The server stand-in, started once on free loopback ports; it points the app's server settings at itself. */
	public static synchronized CircoServer server() {
		if (server == null) {
			try {
				// Port 0 lets the system pick a free port.
				server = CircoServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** The device's network as Android reports it: Wi-Fi connected, or none. */
	public static void network(boolean connected) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = null;
		if (connected) {
			wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
					android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
			// newInstance takes only the numeric type; the name getTypeName() reports is set by
			// field.
			org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		}
		// A null active network is how Android reports no connection.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Signs an account up on the server stand-in through the app's own API calls: register, the SMS code, setPwd. */
	public static void account(String region, String national, String password) {
		final android.content.Context ctx = RuntimeEnvironment.getApplication();
		final String mobileNo = region + national;
		// Starts the server before the first call, so the calls go to it.
		server();
		call(cb -> com.veltatec.circo.api.APIClient.register(ctx, region, national, 0, cb));
		// The code the SMS would carry, read back from the server.
		String sms = server().lastSms(mobileNo);
		call(cb -> com.veltatec.circo.api.APIClient.checkRegisterSMS(ctx, mobileNo, sms, cb));
		call(cb -> com.veltatec.circo.api.APIClient.setPwd(ctx, mobileNo, sms, password, cb));
	}

	/** Starts the app and logs in on its login screen; returns the main screen it opens after loading the data. */
	public static <T extends Activity> T logIn(String mobileNo, String password) {
		network(true);
		Robolectric.buildActivity(com.veltatec.circo.main.LaunchPage.class).setup();
		android.content.SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getString(com.veltatec.circo.main.R.string.app_preference), 0);
		// Waits up to 5 s until the app has stored a GCM token; an empty string means none yet.
		until(() -> !info.getString(RuntimeEnvironment.getApplication().getString(com.veltatec.circo.main.R.string.app_gcm_token), "").isEmpty(), 5000);
		// Moves the main looper's clock 3 s on, running what the launch screen posted with a delay
		// up to then.
		Host.wait(3000);
		Activity tutorial = next();
		tutorial.findViewById(com.veltatec.circo.main.R.id.startButton).performClick();
		Activity login = next();
		((TextView) login.findViewById(com.veltatec.circo.main.R.id.editPhone)).setText(mobileNo);
		((TextView) login.findViewById(com.veltatec.circo.main.R.id.editPassword)).setText(password);
		login.findViewById(com.veltatec.circo.main.R.id.btnLogin).performClick();
		final Intent[] started = new Intent[1];
		// Peeks only, so the intent stays queued for next() to take.
		until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null, 10000);
		return next();
	}

	/** Makes one API call and runs the looper until its answer is handled; fails if the server refused it. */
	public static com.veltatec.circo.api.APICallback call(java.util.function.Consumer<com.veltatec.circo.api.APICallback> request) {
		final boolean[] done = new boolean[1];
		com.veltatec.circo.api.APICallback cb = new com.veltatec.circo.api.APICallback(RuntimeEnvironment.getApplication()) {
			@Override
			public void frontend() {
				done[0] = true;
			}
		};
		request.accept(cb);
		until(() -> done[0], 10000);
		// The callback ran but the server refused; the status code goes into the failure.
		if (!cb.getSucceeded())
			throw new AssertionError("refused: " + cb.getStatusCode());
		return cb;
	}

	/** Runs the main looper until the condition holds, as answers from the server arrive. */
	public static void until(BooleanSupplier condition, int timeoutMs) {
		// The time limit is wall clock, since the answers come on other threads; the looper's own
		// clock does not move here.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Runs what is due on the main looper now, such as handling an answer that has come
			// in.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the main looper for the given time, as the device's clock would. */
	public static void wait(int ms) {
		// Moves the looper's clock by ms and runs every task that comes due on the way.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Starts the activity that the app asked for last, with the intent it gave. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		// Takes the intent off the queue; null when the app has asked for no screen since the last
		// take.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			// Kept by instance so controller() can move this screen's lifecycle later.
			controllers.put(c.get(), c);
			return (T) c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers =
			new java.util.HashMap<>();

	/** The lifecycle of a screen that next() started, to move it as Android would (resumed again, destroyed once finished). */
	public static org.robolectric.android.controller.ActivityController<? extends Activity> controller(Activity activity) {
		return controllers.get(activity);
	}

	/**
	 * The host's part of FLAG_ACTIVITY_CLEAR_TASK: ends this app's screens still running, then runs the looper until the
	 * calls already sent have come back and been handled. Http.asyncActionCount is not synchronized and drifts over a
	 * run, so the AsyncTask pool that runs the calls is asked instead. A call is seen only once its worker runs, and is
	 * handled just after it ends, so the pool must stay idle for some rounds.
	 */
	public static void clearTask() {
		controllers.forEach((activity, c) -> {
			// Screens already destroyed, and screens of an application from an earlier test, are
			// left as they are.
			if (activity.getApplication() == RuntimeEnvironment.getApplication() && !activity.isDestroyed())
				c.pause().stop().destroy();
		});
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quiet = { 0 };
		// quiet counts the rounds in a row with no active worker and must pass 5. That means six
		// idle rounds of at least 20 ms each, about 120 ms; any active worker sets it back to 0.
		until(() -> (quiet[0] = pool.getActiveCount() > 0 ? 0 : quiet[0] + 1) > 5, 20000);
	}

	/** The texts a person sees on the screen, one a line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// A hidden view and all its children are left out.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.append(t).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Writes a PNG of the activity's window. */
	public static File png(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, since createBitmap throws on a zero size, which a window never laid out
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Goes to the folder named by the circo.shots system property, or "target" without it; the
		// folder is made if missing.
		File file = new File(System.getProperty("circo.shots", "target"), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
