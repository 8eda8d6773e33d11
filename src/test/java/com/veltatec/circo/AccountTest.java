/*
 * Drives the app's account flows end to end under Robolectric: first start and tutorial, sign-up
 * with a resent SMS code, login with a wrong and then a right password, automatic login on the
 * next start, forgotten password, and the main screen's rows, unread count, marker, refresh and
 * chat. It also covers logout, a session ended by the server, a too-old app, and offline mode.
 * Each test makes a fresh number and account; the helpers keep the number, circo code and circo id
 * in fields that later steps read, so account() must run before circo().
 */
package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.LaunchPage;
import com.veltatec.circo.main.LoginPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.TutorialActivity;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.ProfilePage;
import com.veltatec.circo.utils.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: start, sign up, log in, forgot password, the main screen, logout, offline; against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	/**
	 * Password of every account the tests create; sign-up also types it with an extra x to force a
	 * mismatch.
	 */
	static final String PWD = "secret1";
	/**
	 * Bumped by each newNumber so that two numbers made in the same microsecond still differ.
	 */
	static int seq;

	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The app's own preference file, where the tests check the phone, token, push id and
	 * LastSyncId values.
	 */
	final SharedPreferences info = ctx.getSharedPreferences(ctx.getString(R.string.app_preference), 0);
	/**
	 * Set per test: no by newNumber, init and circoId by circo; circoId always holds the most
	 * recently added circo.
	 */
	String no, init, circoId;

	@Test
	public void startKeepsDeviceAndPushIdThenTutorialThenLogin() {
		Host.server();
		Host.network(true);
		// The asserts that follow read the first-time flag, device id and version right after
		// setup, so the launch screen must have stored them by then.
		Robolectric.buildActivity(LaunchPage.class).setup();
		assertFalse(info.getBoolean(s(R.string.app_first_time), true));
		String device = info.getString(s(R.string.app_imei), "");
		assertFalse(device.isEmpty());
		assertEquals(device, UserInfo.getUserDeviceId(ctx));
		assertEquals("1.0", info.getString("version", ""));
		assertFalse(UserInfo.getOfflineMode(ctx));
		// Waits for a push registration id to be stored and then 3000 ms more; the tutorial is
		// expected next, with six pager pages.
		Host.until(() -> !gcm().isEmpty(), 5000);
		Host.wait(3000);
		Activity tutorial = Host.next();
		assertEquals(6, ((ViewPager) tutorial.findViewById(R.id.viewpager)).getAdapter().getCount());
		tutorial.findViewById(R.id.startButton).performClick();
		assertTrue(Host.next() instanceof LoginPage);
	}

	@Test
	public void signUpOnItsScreensWithResentCode() {
		Host.server();
		newNumber();
		toLogin().findViewById(R.id.btnSignup).performClick();
		Activity signup = Host.next();
		signup.findViewById(R.id.textCountry).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Taiwan, the first of R.array.Countries
		assertEquals("+886", text(signup, R.id.textCountry));
		// 12345 must be refused with setPhoneErr, and the page must stay on the phone step.
		type(signup, R.id.editPhone, "12345");
		signup.findViewById(R.id.nextLLOut).performClick();
		assertEquals(s(R.string.setPhoneErr), text(signup, R.id.textErrMsg));
		// The number in local form, a 0 and the digits after +886: +886916789013 is typed as
		// 0916789013.
		type(signup, R.id.editPhone, "0" + no.substring(4));
		signup.findViewById(R.id.nextLLOut).performClick();
		Host.until(() -> signup.findViewById(R.id.editVerify) != null, 10000);
		// Kept so the test can show below that the resent code differs and that this first code is
		// refused with err_25.
		String first = Host.server().lastSms(no);
		View resend = signup.findViewById(R.id.button_resend);
		assertEquals(View.GONE, resend.getVisibility());
		// The resend button is hidden right after the code is sent and must show once 60000 ms
		// have passed.
		Host.wait(60000);
		assertEquals(View.VISIBLE, resend.getVisibility());
		resend.performClick();
		Host.until(() -> resend.getVisibility() == View.GONE, 10000);
		String code = Host.server().lastSms(no);
		assertNotEquals(first, code);
		type(signup, R.id.editVerify, first);
		signup.findViewById(R.id.nextLLOut).performClick();
		assertEquals(s(R.string.err_25), message());
		type(signup, R.id.editVerify, code);
		signup.findViewById(R.id.nextLLOut).performClick();
		Host.until(() -> signup.findViewById(R.id.editPassword2) != null, 10000);
		type(signup, R.id.editPassword, PWD);
		// Passwords that differ give the SignupPage3_error toast and keep the page open.
		type(signup, R.id.editPassword2, PWD + "x");
		signup.findViewById(R.id.nextLLOut).performClick();
		assertEquals(s(R.string.SignupPage3_error), ShadowToast.getTextOfLatestToast());
		type(signup, R.id.editPassword2, PWD);
		signup.findViewById(R.id.nextLLOut).performClick();
		Host.until(() -> signup.isFinishing(), 10000);
		assertEquals(s(R.string.signup_finish), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.next() instanceof LoginPage);
		// A login through the API with the new password shows that the account was made.
		api(no, PWD);
	}

	@Test
	public void logInShowsServerErrorThenCircosAndLogsInByItselfOnNextStart() throws Exception {
		account();
		circo(api(no, PWD), "Mia");
		// the phone is turned: the login screen is made anew, and the old one no longer listens for the login
		LoginPage login = (LoginPage) Host.controller(toLogin()).recreate().get();
		// One receiver, not two, shows that the recreated page registered for the login broadcast
		// and that the old one was taken away.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.veltatec.circo.main.ACTION_LOGIN")).size());
		type(login, R.id.editPhone, no);
		// A wrong password must give the err_15 dialog and keep the login page.
		type(login, R.id.editPassword, "wrong1");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(s(R.string.err_15), message());
		type(login, R.id.editPassword, PWD);
		login.findViewById(R.id.btnLogin).performClick();
		// Login must end with a started MainPage that lists Mia, the login page finishing, and the
		// phone and token stored.
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		MainPage main = Host.next();
		assertTrue(Host.texts(main).contains("Mia"));
		assertTrue(login.isFinishing());
		assertEquals(no, info.getString(s(R.string.app_phone), ""));
		String token = info.getString(s(R.string.app_token), "");
		assertFalse(token.isEmpty());

		// A new launch with the stored phone and token passes through LoginPage and reaches a
		// MainPage by itself, still with the same token.
		Robolectric.buildActivity(LaunchPage.class).setup();
		assertTrue(Host.next() instanceof LoginPage);
		MainPage again = Host.next();
		assertTrue(Host.texts(again).contains("Mia"));
		assertEquals(token, UserInfo.getUserToken(ctx));
		Host.call(cb -> UserInfo.getAPIClient(ctx).getCheetahList(cb)); // the kept session still serves
	}

	@Test
	public void forgotPasswordSendsANewOneBySms() {
		account();
		LoginPage login = toLogin();
		// Two digits are refused with forgot_pw_invalid_phone before anything is asked.
		type(login, R.id.editPhone, "12");
		login.findViewById(R.id.textForgot).performClick();
		assertEquals(s(R.string.forgot_pw_invalid_phone), message());
		type(login, R.id.editPhone, no);
		login.findViewById(R.id.textForgot).performClick();
		assertEquals(s(R.string.forgot_pw_msg), message());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The last code is read before confirming so the wait can tell when a new SMS arrives;
		// that new text must then work as the password.
		String code = Host.server().lastSms(no);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> !code.equals(Host.server().lastSms(no)), 10000);
		api(no, Host.server().lastSms(no));
	}

	@Test
	public void mainScreenRowsMarkersRefreshAndChat() throws Exception {
		account();
		APIClient a = api(no, PWD);
		circo(a, "Mia");
		// Both avatars are uploaded so that the row's follower avatar and circo image can become
		// bitmaps, which the waits check.
		Host.call(cb -> a.uploadAccountAvatar(square(Color.BLUE), cb));
		Host.call(cb -> a.uploadCheetahAvatar(circoId, square(Color.RED), cb));
		// Battery level 2 for this circo must show as icn_battery_2 in the row.
		Host.server().setBattery(init, 2);
		MainPage main = Host.logIn(no, PWD);
		ready(main);
		Host.until(() -> ((ImageView) row(main, 0).findViewById(R.id.followerAvatar1)).getDrawable() instanceof BitmapDrawable, 10000);
		View row = row(main, 0);
		assertTrue(((ImageView) row.findViewById(R.id.circoImage)).getDrawable() instanceof BitmapDrawable);
		String texts = texts(row);
		assertTrue(texts, texts.startsWith("Mia\n25.0330N 121.5654E\n" + s(R.string.today)));
		assertEquals(R.drawable.icn_battery_2, res(row, R.id.powerImage));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.msgLayout).getVisibility());

		// a message while the app is in the background counts as unread
		Host.controller(main).pause();
		// A status change of the circo makes the server push; deliver hands the pushes to the app,
		// and the NewMsg column must reach 1 while the screen is paused.
		Host.server().setStatus(init, 2);
		deliver();
		Host.until(() -> "1".equals(query("SELECT NewMsg FROM circo")), 10000);
		Host.controller(main).resume();
		// After resume, the row's badge must read 1 and its message layout must show.
		Host.wait(100);
		assertEquals("1", text(row(main, 0), R.id.newMsg));
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.msgLayout).getVisibility());

		// a long press shows the circo's marker with its info window; tapping that opens the chat
		ListView list = main.findViewById(R.id.circoListView);
		// The listener is called directly with row 0, as a long press would call it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
		View window = ((View) main.getFragmentManager().findFragmentById(R.id.map).getView());
		assertTrue(texts(window), texts(window).startsWith("Mia\n1\n25.0330N 121.5654E\n")); // name, unread count, position
		((android.view.ViewGroup) window).getChildAt(0).performClick();
		assertEquals(circoId, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("CircoId"));

		// the menu's refresh loads the data again: a circo added since shows up, with its avatar
		String first = circoId;
		circo(UserInfo.getAPIClient(ctx), "Leo");
		Host.call(cb -> UserInfo.getAPIClient(ctx).modifyCheetah(circoId, "Leo's", cb));
		Host.call(cb -> UserInfo.getAPIClient(ctx).uploadCheetahAvatar(circoId, square(Color.GREEN), cb));
		// Refresh must show home_refresh_text and then start a fresh MainPage listing both circos,
		// the new one with its avatar.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals(s(R.string.home_refresh_text), ShadowToast.getTextOfLatestToast());
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		MainPage fresh = Host.next();
		Host.until(() -> fresh.findViewById(R.id.circoListView) != null && ((ListView) fresh.findViewById(R.id.circoListView)).getChildCount() == 2
				&& ((ImageView) row(fresh, 1).findViewById(R.id.circoImage)).getDrawable() instanceof BitmapDrawable, 10000);
		assertTrue(texts(row(fresh, 1)), texts(row(fresh, 1)).startsWith("Leo's\n")); // the name as given, quote and all

		// tapping a row opens that circo's chat
		list = fresh.findViewById(R.id.circoListView);
		// Row 0 is still Mia, so the chat must open with the first circo's id and show its name.
		list.performItemClick(row(fresh, 0), 0, 0);
		ChatPage chat = Host.next();
		assertEquals(first, chat.getIntent().getStringExtra("CircoId"));
		assertTrue(Host.texts(chat).contains("Mia"));
	}

	@Test
	public void logoutFromProfileClearsSessionAndData() throws Exception {
		account();
		circo(api(no, PWD), "Mia");
		MainPage main = Host.logIn(no, PWD);
		ready(main);
		// The sync writes LastSyncId only when a message id above 0 was seen, so a value here
		// means messages were synced at login.
		assertFalse(info.getString("LastSyncId" + circoId, "").isEmpty());
		// Gives the profile screen a notification sound that it can name and play.
		tone();
		shadowOf(main).clickMenuItem(R.id.action_profile);
		ProfilePage profile = Host.next();
		profile.findViewById(R.id.txtLogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000); // the spinner, until the server's answer
		assertTrue(Host.next() instanceof LoginPage);
		assertTrue(main.isFinishing());
		assertLoggedOut();
		// A call made after logout must get error 55: the server no longer accepts the session.
		APICallback old = answer(cb -> UserInfo.getAPIClient(ctx).getCheetahList(cb));
		assertEquals(55, (int) ReflectionHelpers.getField(old, "errorCode"));
	}

	@Test
	public void serverEndsTheSessionOrRefusesTheOldApp() throws Exception {
		account();
		circo(api(no, PWD), "Mia");
		MainPage main = Host.logIn(no, PWD);
		ready(main);
		// the account logs in on another phone: this phone's session is no longer valid (55)
		String token = UserInfo.getUserToken(ctx);
		// Logging in again makes a new session; putting back the old token and building a new
		// client leaves this phone on the ended session.
		api(no, PWD);
		UserInfo.setUserToken(ctx, token);
		UserInfo.getNewAPIClient(ctx);
		// The refresh meets error 55, which must close the main screen, log out and bring back the
		// login page.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Host.until(() -> main.isFinishing(), 10000);
		assertTrue(Host.next() instanceof LoginPage);
		assertLoggedOut();

		circo(api(no, PWD), "Leo");
		MainPage main2 = Host.logIn(no, PWD);
		ready(main2);
		// An oldest allowed version of 2.0 is above the app's 1.0, so refresh must show
		// home_app_too_old; the finally puts 0 back so that later tests are not refused.
		Host.server().setOldestVersion("2.0");
		try {
			shadowOf(main2).clickMenuItem(R.id.action_refresh);
			assertEquals(s(R.string.home_app_too_old), message());
			// Counts the showing dialogs with that message, so a second copy of the warning fails
			// the test.
			assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
					&& s(R.string.home_app_too_old).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count()); // shown once
			AlertDialog tooOld = ShadowAlertDialog.getLatestAlertDialog();
			// Accepting must finish the main screen, log out, start a VIEW intent and then the
			// login page.
			tooOld.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.wait(100);
			assertTrue(main2.isFinishing());
			assertLoggedOut();
			assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction()); // to the store
			assertTrue(Host.next() instanceof LoginPage);
		} finally {
			Host.server().setOldestVersion("0");
		}
	}

	@Test
	public void offlineShowsBannerAndSendsNothing() throws Exception {
		account();
		circo(api(no, PWD), "Mia");
		MainPage main = Host.logIn(no, PWD);
		ready(main);
		// With the network off, the connectivity broadcast must switch the app to offline mode and
		// show the warning banner.
		Host.network(false);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.wait(100);
		assertTrue(UserInfo.getOfflineMode(ctx));
		assertEquals(View.VISIBLE, main.findViewById(R.id.warningLayout).getVisibility());
		assertEquals(s(R.string.app_offline_mode), text(main, R.id.textWarning));
		APICallback rename = answer(cb -> UserInfo.getAPIClient(ctx).modifyCheetah(circoId, "Leo", cb));
		// A call made while offline ends with status -2.
		assertEquals(-2, rename.getStatusCode());
		tone();
		shadowOf(main).clickMenuItem(R.id.action_profile);
		ProfilePage profile = Host.next();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.warningLayout).getVisibility());

		// Back online, the profile banner must turn INVISIBLE, and the server must still hold the
		// name Mia, since the offline rename was not sent.
		Host.network(true);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.wait(100);
		assertFalse(UserInfo.getOfflineMode(ctx));
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.warningLayout).getVisibility());
		String info = ReflectionHelpers.getField(Host.call(cb -> UserInfo.getAPIClient(ctx).getCheetahInfo(circoId, cb)), "content");
		// cheetahName comes URL-encoded, so it is decoded as UTF-8 before comparing.
		assertEquals("Mia", java.net.URLDecoder.decode(new JSONObject(info).getString("cheetahName"), "UTF-8"));
	}

	// ---- helpers ----

	String s(int id) {
		return ctx.getString(id);
	}

	/**
	 * Empty until a push registration id has been stored.
	 */
	String gcm() {
		return info.getString(s(R.string.app_gcm_token), "");
	}

	void newNumber() {
		// Microseconds plus seq, cut to seven digits and zero-padded: a sum ending in 6789013
		// gives +886916789013.
		no = String.format("+88691%07d", (System.nanoTime() / 1000 + ++seq) % 10000000);
	}

	/** A new account, signed up through the app's API calls. */
	void account() {
		Host.server();
		newNumber();
		// Sign-up takes the country code and the digits after +886 separately.
		Host.account("+886", no.substring(4), PWD);
	}

	/** The account adds and pairs a new circo with the app's API calls (client c) and names it. */
	void circo(APIClient c, String name) throws Exception {
		// The circo code is IN, the number's last seven digits and the name: Mia on +886916789013
		// gets IN6789013Mia, so the circos of each test differ.
		init = "IN" + no.substring(6) + name;
		APICallback added = Host.call(cb -> c.addCheetah(init, "501", cb));
		// circoId comes from the cheetahID of the add answer.
		circoId = new JSONObject((String) ReflectionHelpers.getField(added, "content")).getString("cheetahID");
		// The circo's own number uses the same tail, +886986789013 here, with the device's time
		// zone.
		Host.call(cb -> c.setCheetahPhone(init, "+88698" + no.substring(6), true, TimeUtil.getTimeZone(), cb));
		Host.call(cb -> c.modifyCheetah(circoId, name, cb));
	}

	/** Logs in through the app's API call (no screen); the client then carries the new session. */
	APIClient api(String mobileNo, String pwd) {
		Host.network(true);
		UserInfo.setMobileNo(ctx, mobileNo);
		// The token is cleared so the new client starts without a session; login sets
		// APIClient.token, which is copied into the preferences so later clients carry it.
		UserInfo.setUserToken(ctx, "");
		// Each number gets its own fixed push id.
		UserInfo.setGCMToken(ctx, "gcm-" + mobileNo);
		APIClient client = UserInfo.getNewAPIClient(ctx);
		Host.call(cb -> { cb.setClient(client); client.login(pwd, "test-device", cb); });
		UserInfo.setUserToken(ctx, APIClient.token);
		return client;
	}

	/** One API call, whatever the answer. */
	static APICallback answer(java.util.function.Consumer<APICallback> request) {
		// A one-element array lets the anonymous callback set the flag that the wait reads.
		final boolean[] done = new boolean[1];
		APICallback cb = new APICallback(RuntimeEnvironment.getApplication()) {
			@Override
			public void frontend() {
				done[0] = true;
			}
		};
		// The callback is returned whatever the outcome, so tests can read its errorCode or status
		// code.
		request.accept(cb);
		Host.until(() -> done[0], 10000);
		return cb;
	}

	/** The phone's default notification sound (a sound file its player knows), which the profile screen names. */
	void tone() {
		String ping = "file:///system/media/audio/notifications/Ping.ogg";
		android.provider.Settings.System.putString(ctx.getContentResolver(), android.provider.Settings.System.NOTIFICATION_SOUND, ping);
		// The sound is given a 500 ms duration so that the media player shadow can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, android.net.Uri.parse(ping)), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The app starts for the first time: splash, tutorial, login screen. */
	LoginPage toLogin() {
		Host.network(true);
		Robolectric.buildActivity(LaunchPage.class).setup();
		Host.until(() -> !gcm().isEmpty(), 5000);
		Host.wait(3000);
		// Taps the tutorial's start button, as the first test does.
		Host.next().findViewById(R.id.startButton).performClick();
		return Host.next();
	}

	/** The message of the dialog the app shows next (the loading spinner, also an AlertDialog, is not one). */
	static String message() {
		// Waits for a showing AlertDialog that is not the loading spinner, then reads its message
		// text.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof com.veltatec.circo.main.AVLoadingIndicatorDialog), 10000);
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The main screen has fetched its avatars and takes a refresh again. */
	static void ready(MainPage main) {
		// Reads MainPage's private refreshing flag by reflection and waits until it is false.
		Host.until(() -> !(Boolean) ReflectionHelpers.getField(main, "refreshing"), 10000);
	}

	void assertLoggedOut() {
		// The defaults are chosen to fail when a key is missing: auto login must be stored as
		// false, and phone and token must be stored empty rather than removed. LastSyncId may be
		// gone or empty, and the circo table must have no rows.
		assertFalse(info.getBoolean(s(R.string.app_auto_login), true));
		assertEquals("", info.getString(s(R.string.app_phone), "x"));
		assertEquals("", info.getString(s(R.string.app_token), "x"));
		assertEquals("", info.getString("LastSyncId" + circoId, ""));
		assertEquals("0", query("SELECT COUNT(*) FROM circo"));
	}

	/** GCM hands the app what the server pushed to its registration id. */
	void deliver() {
		for (String m : Host.server().pushes(gcm())) {
			// Each pushed message goes out as a GCM receive intent to the app's package, with the
			// project number as sender.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName());
			push.putExtra("from", s(R.string.project_number));
			push.putExtra("message", m);
			ctx.sendBroadcast(push); // Robolectric registers manifest receivers by their actions only
		}
		Host.wait(100);
	}

	String query(String sql) {
		Cursor c = Database.getDatabase(ctx).rawQuery(sql, null);
		// The first column of the first row, or empty when no row matches.
		String v = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return v;
	}

	static View row(Activity main, int i) {
		// Child i is the i-th visible row, which matches the list position only while the list is
		// scrolled to the top.
		return ((ListView) main.findViewById(R.id.circoListView)).getChildAt(i);
	}

	static String text(Object in, int id) {
		// Searches either an Activity or a View.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static int res(View in, int id) {
		// The resource id that the drawable was created from, as the shadow recorded it.
		return shadowOf(((ImageView) in.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The texts shown in a part of the screen, one a line. */
	static String texts(View v) {
		StringBuilder out = new StringBuilder();
		// Only shown, non-empty TextViews count, in depth-first tree order, so hidden fields do
		// not shift the expected lines.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	static Bitmap square(int color) {
		// A 64 by 64 bitmap of one colour, uploaded as an avatar so that the screen's image can be
		// checked as a bitmap.
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}
}
