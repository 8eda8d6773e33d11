package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.http.Http;
import com.veltatec.circo.main.*;
import com.veltatec.circo.settings.*;
import com.veltatec.circo.utils.TimeUtil;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Safe zones: the list, adding/editing/deleting one as host, the marker of a circo inside one, viewing as follower, smart zones confirmed or cancelled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeZoneTest {
	static final String PWD = "secret12";
	static int seq = 0;
	static APIClient client;
	static String circoId, init;

	/** The application of the running test (each test has its own). */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void hostAddsEditsAndDeletesZone() throws Exception {
		MainPage main = host(null);
		Activity zones = zonesPage(main);
		assertTrue(Host.texts(zones).contains(ctx().getString(R.string.safezone_empty)));
		zones.getActionBar().getCustomView().findViewById(R.id.btnAdd).performClick();
		AddPOIPage add = Host.next();
		((TextView) add.findViewById(R.id.editName)).setText("Home");
		add.findViewById(R.id.imgCircle).performClick();
		// Gives the icon chooser time to open; the wait after it lets it close.
		Host.wait(100);
		((ViewGroup) add.findViewById(R.id.smarticonList)).getChildAt(3).performClick();
		Host.wait(100);
		assertNull("the chooser closes", add.getFragmentManager().findFragmentById(R.id.fragment_container));
		assertEquals(R.drawable.icn_safezone_4, resId((ImageView) add.findViewById(R.id.imgCircle)));
		add.findViewById(R.id.textLocation).performClick();
		pickPlace(add, 25.04, 121.57, 120);
		done(add);
		Host.until(add::isFinishing, 10000);
		assertEquals(ctx().getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
		// The server keeps latitude as y and longitude as x. Icon child 3 is stored as "3" but
		// drawn as icn_safezone_4. A host's own zone has userConfirm 1.
		assertEquals("Home 25.04 121.57 120 3 1", zone(0, "safeZoneName", "y", "x", "r", "safeZoneIcon", "userConfirm"));
		back(zones);
		View row = row(zones, "Home");
		assertEquals("120 m", ((TextView) row.findViewById(R.id.poiRange)).getText().toString());
		assertEquals(R.drawable.icn_safezone_4, resId((ImageView) row.findViewById(R.id.safezoneIcon)));
		back(main);
		assertTrue(circles(map(main)).contains("25.0400,121.5700 120"));
		// edit: the row opens the editor with the zone; Done saves and goes back to the list
		row.findViewById(R.id.poiRow).performClick();
		AddPOIPage edit = Host.next();
		((TextView) edit.findViewById(R.id.editName)).setText("Old Home");
		// The failed attempt must leave Done usable.
		network(false); // the edit fails without a network, and Done works again once it is back
		done(edit);
		settle();
		network(true);
		done(edit);
		Host.until(edit::isFinishing, 10000);
		// A finished edit starts the list page again rather than only finishing.
		assertEquals(CircoPOISettingPage.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Old Home 120 3", zone(0, "safeZoneName", "r", "safeZoneIcon"));
		back(zones);
		row(zones, "Old Home").findViewById(R.id.poiRow).performClick();
		AddPOIPage delete = Host.next();
		delete.findViewById(R.id.btnDelete).performClick();
		// Delete asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(delete::isFinishing, 10000);
		assertEquals(0, serverZones().length());
		back(zones);
		assertTrue(Host.texts(zones).contains(ctx().getString(R.string.safezone_empty)));
		back(main);
		assertFalse(circles(map(main)).contains("25.0400,121.5700 120"));
	}

	@Test
	public void savedZoneRoundTheCircoTurnsItsMarkerSafe() throws Exception {
		MainPage main = host(null);
		// a zone added on another phone: the list brings it, and Done on it redraws the marker from the new safe flag
		Host.call(cb -> client.addSafeZone(circoId, "Home", 121.5654, 25.0330, -99999.0, 150.0, "0", cb));
		Activity zones = zonesPage(main);
		row(zones, "Home").findViewById(R.id.poiRow).performClick();
		AddPOIPage edit = Host.next();
		// Done without changes still saves, and the marker is redrawn.
		done(edit);
		Host.until(edit::isFinishing, 10000);
		// Markers are kept per circo id in the static MainPage.map.
		Marker m = ReflectionHelpers.<java.util.Map<String, Marker>>getField(MainPage.map, "markers").get(circoId);
		android.graphics.Bitmap icon = ReflectionHelpers.getField(ReflectionHelpers.getField(m, "icon"), "bitmap");
		assertTrue(icon.sameAs(com.veltatec.circo.map.Map.getMarkerIcon(ctx(), circoId)));
	}

	@Test
	public void followerOnlyViewsConfirmedZones() throws Exception {
		// The zones are made without logging in; follower() logs in later.
		setUp("Home,25.0330,121.5654,150,2");
		// The circo is placed outside Home, so the smart test adds a suggestion. The server then
		// keeps 2 zones.
		Host.server().setPosition(init, 25.10, 121.60);
		Host.call(cb -> client.smartSafeZoneTest(circoId, "incremental", cb));
		assertEquals(2, serverZones().length());
		MainPage main = follower();
		Activity zones = zonesPage(main);
		String texts = Host.texts(zones);
		// The unconfirmed suggestion is not shown to a follower.
		assertFalse(texts, texts.contains(ctx().getString(R.string.smart_wait)));
		assertEquals(View.INVISIBLE, zones.getActionBar().getCustomView().findViewById(R.id.btnAdd).getVisibility());
		View row = row(zones, "Home");
		assertEquals(View.GONE, row.findViewById(R.id.btnEdit).getVisibility());
		row.findViewById(R.id.poiRow).performClick();
		POILocation view = Host.next();
		assertEquals(View.INVISIBLE, view.getActionBar().getCustomView().findViewById(R.id.btnDone).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.seekBar).getVisibility());
		GoogleMap gm = map(view);
		assertEquals("[25.0330,121.5654 150]", circles(gm).toString());
		Host.wait(200);
		// Moving away should be pulled back. The waits let the app react to the camera change.
		gm.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.05, 121.60)));
		Host.wait(200);
		// The target must stay within 1e-6 of the zone's centre.
		assertEquals("the camera stays in the zone", 25.0330, gm.getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void smartZoneConfirmedFromTheList() throws Exception {
		// Saved before the list opens, to check it does not change the default time zone.
		TimeZone phone = TimeZone.getDefault();
		MainPage main = host(null);
		Activity zones = zonesPage(main);
		zones.findViewById(R.id.testButton).performClick();
		// The first item of the test dialog asks for an "incremental" suggestion, and the toast
		// echoes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.until(() -> "incremental".equals(ShadowToast.getTextOfLatestToast()), 10000);
		String suggested = zone(0, "userConfirm", "safeZoneName");
		// A suggestion has userConfirm 0. Its name is a UTC time, which substring(2) takes after
		// the "0 ".
		assertTrue(suggested, suggested.startsWith("0 "));
		back(zones);
		assertTrue(Host.texts(zones).contains(ctx().getString(R.string.smart_wait)));
		assertEquals("the list leaves the phone's time zone", phone, TimeZone.getDefault());
		// a suggestion is named by its time (UTC) and listed by it in Taiwan's time
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US), tw = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		tw.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		// Taipei is UTC+8, so a name ending "06:30:00" is listed as "… 14:30".
		row(zones, tw.format(utc.parse(suggested.substring(2)))).findViewById(R.id.poiRow).performClick();
		SmartSafeZoneLocation smart = Host.next();
		map(smart).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.034, 121.566)));
		((SeekBar) smart.findViewById(R.id.seekBar)).setProgress(50);
		smart.findViewById(R.id.btnNext).performClick();
		AddPOIPage add = Host.next();
		// The place came from the smart screen, so it is not picked again.
		assertEquals(View.INVISIBLE, add.findViewById(R.id.locationLayout).getVisibility());
		((TextView) add.findViewById(R.id.editName)).setText("Park");
		done(add);
		Host.until(add::isFinishing, 10000);
		// The centre is the camera target and progress 50 gives 100 m. Confirming sets userConfirm
		// to 1.
		assertEquals("Park 25.034 121.566 100 1", zone(0, "safeZoneName", "y", "x", "r", "userConfirm"));
		back(zones);
		assertFalse(Host.texts(zones).contains(ctx().getString(R.string.smart_wait)));
		assertNotNull(row(zones, "Park"));
	}

	@Test
	public void smartZoneCancelledFromTheChat() throws Exception {
		MainPage main = host(null);
		Host.call(cb -> client.smartSafeZoneTest(circoId, "incremental", cb));
		// The chat announces the suggestion. Its map opens the smart screen, and Cancel there
		// removes the zone from the server.
		View row = chatRow(chat(main), ctx().getString(R.string.smart_chat_confirm_3day));
		row.findViewById(R.id.imgMap).performClick();
		SmartSafeZoneLocation smart = Host.next();
		smart.findViewById(R.id.btnCancel).performClick();
		Host.until(smart::isFinishing, 10000);
		assertEquals(0, serverZones().length());
	}

	@Test
	public void addRefusesMissingOrTakenName() throws Exception {
		MainPage main = host("Home,25.05,121.55,200,0");
		Activity zones = zonesPage(main);
		zones.getActionBar().getCustomView().findViewById(R.id.btnAdd).performClick();
		AddPOIPage add = Host.next();
		done(add);
		// An empty name is refused before any call to the server.
		assertEquals(ctx().getString(R.string.circo_poi_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((TextView) add.findViewById(R.id.editName)).setText("Home");
		done(add);
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The name must appear in the message, and so must the trimmed error text.
		assertTrue(msg, msg.contains("Home") && msg.contains(ctx().getString(R.string.smart_error2).trim()));
		assertFalse(add.isFinishing());
		// The refused name added nothing.
		assertEquals(1, serverZones().length());
	}

	// ---- helpers ----

	/**
	 * A new host account with a paired circo and the given zones ("name,lat,lng,range,icon"), made through the app's API,
	 * then logged in on the app: its main screen.
	 */
	static MainPage host(String zone) throws Exception {
		String no = setUp(zone);
		return Host.logIn(no, PWD);
	}

	/**
	 * Set by setUp and read by follower(), whose number shares its five-digit tail.
	 */
	static String host;

	static String setUp(String zone) throws Exception {
		Host.server();
		// Every test gets a fresh account number: five digits from the microsecond clock plus seq,
		// modulo 100000. For example, host "+886913112345" gives national part "913112345" and
		// tail "12345".
		host = "+8869131" + String.format("%05d", (System.nanoTime() / 1000 + ++seq) % 100000);
		// The circo code comes from the host's national number, so follower() can add the same
		// circo by it.
		init = "IZ" + host.substring(4);
		Host.account("+886", host.substring(4), PWD);
		as(host);
		APICallback added = Host.call(cb -> client.addCheetah(init, "502", cb));
		circoId = new JSONObject(content(added)).getString("cheetahID");
		Host.call(cb -> client.setCheetahPhone(init, "+886933" + host.substring(8), true, TimeUtil.getTimeZone(), cb));
		if (zone != null) {
			String[] z = zone.split(",");
			// The zone string is "name,lat,lng,…", but addSafeZone takes longitude before
			// latitude, hence z[2] before z[1].
			Host.call(cb -> client.addSafeZone(circoId, z[0], Double.valueOf(z[2]), Double.valueOf(z[1]), -99999.0,
					Double.valueOf(z[3]), z[4], cb));
		}
		return host;
	}

	/** A second account that asks to follow the circo, approved by the host; logged in on the app. */
	static MainPage follower() throws Exception {
		String no = "+8869132" + host.substring(8);
		Host.account("+886", no.substring(4), PWD);
		as(no);
		Host.call(cb -> client.addCheetah(init, "502", cb));
		as(host);
		Host.call(cb -> client.approveAddCheetah(circoId, no, true, cb));
		return Host.logIn(no, PWD);
	}

	/** Logs the number in through the app's API client (no screen), so later calls are made as that user. */
	static void as(String no) {
		UserInfo.setMobileNo(ctx(), no);
		// The token is cleared before the client is built, so login runs without the previous
		// user's token. The client is then rebuilt to carry the new one.
		UserInfo.setUserToken(ctx(), "");
		APIClient c = UserInfo.getNewAPIClient(ctx());
		APICallback cb = Host.call(x -> c.login(PWD, "test", x));
		Header[] h = ReflectionHelpers.getField(cb, "headers");
		UserInfo.setUserToken(ctx(), Http.findHeader(h, "Token").getValue());
		client = UserInfo.getNewAPIClient(ctx());
	}

	static ChatPage chat(MainPage main) {
		ListView list = (ListView) main.findViewById(R.id.circoListView);
		// Row 0 is the account's only circo.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Host.next();
	}

	/** The row of the chat showing this text. */
	static View chatRow(ChatPage chat, String text) {
		// Waits first so the messages have arrived.
		settle();
		ListView list = (ListView) chat.findViewById(R.id.chatListView);
		for (int i = 0; i < list.getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.textMsg)).getText().toString().equals(text))
				return v;
		}
		throw new AssertionError("no chat row " + text);
	}

	/** The circo's safe zones page as its chat menu opens it. */
	static Activity zonesPage(MainPage main) {
		ChatPage chat = chat(main);
		chat.findViewById(R.id.circoPOISettings).performClick();
		Activity zones = Host.next();
		settle();
		return zones;
	}

	/** The zones as the server keeps them, read with the logged-in user's getSafeZone. */
	static JSONArray serverZones() throws Exception {
		APICallback cb = Host.call(x -> UserInfo.getAPIClient(ctx()).getSafeZone(circoId, x));
		return new JSONObject(content(cb)).getJSONArray("safeZone");
	}

	static String content(APICallback cb) {
		return ReflectionHelpers.getField(cb, "content");
	}

	/** Fields of the i-th zone the server keeps, joined by spaces (the name decoded). */
	static String zone(int i, String... keys) throws Exception {
		JSONObject z = serverZones().getJSONObject(i);
		StringBuilder b = new StringBuilder();
		for (String k : keys)
			b.append(b.length() > 0 ? " " : "").append(URLDecoder.decode(z.getString(k), "UTF-8"));
		return b.toString();
	}

	/** The screen comes to the front again (the one on top of it has finished). */
	static void back(Activity a) {
		// Only onPause and onResume run; nothing is recreated.
		Host.controller(a).pause().resume();
		settle();
	}

	/** Runs the main looper for a second of real time, while the server's answers arrive. */
	static void settle() {
		// Waits a second of wall-clock time; five seconds is the upper limit.
		long end = System.currentTimeMillis() + 1000;
		Host.until(() -> System.currentTimeMillis() > end, 5000);
	}

	/** The phone's network comes and goes, as Android tells the app. */
	static void network(boolean connected) {
		Host.network(connected);
		// Host.network only changes the state. The broadcast is what tells the app's receivers.
		ctx().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		Host.wait(100);
	}

	static void done(Activity a) {
		a.getActionBar().getCustomView().findViewById(R.id.btnDone).performClick();
	}

	/** POILocation as a person uses it: drags the map under the pin, sets the range, Done; the result goes back to the asker. */
	static void pickPlace(Activity asker, double lat, double lng, int range) {
		// Peeked, not taken. receiveResult finds the request code by this intent, since
		// Robolectric hands results between activities only when told.
		ShadowActivity.IntentForResult req = shadowOf(asker).peekNextStartedActivityForResult();
		POILocation loc = Host.next();
		map(loc).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		((SeekBar) loc.findViewById(R.id.seekBar)).setProgress(range - 50);
		Host.wait(100);
		assertEquals("the zone follows the pin", "[" + key(lat, lng, range) + "]", circles(map(loc)).toString());
		done(loc);
		assertTrue(loc.isFinishing());
		shadowOf(asker).receiveResult(req.intent, shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
	}

	/** The list row showing this name. */
	static View row(Activity zones, String name) {
		ListView list = (ListView) zones.findViewById(R.id.poiListView1);
		for (int i = 0; i < list.getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.poiName);
			// Rows without a poiName view are skipped.
			if (t != null && t.getText().toString().equals(name))
				return v;
		}
		throw new AssertionError("no row " + name + " in " + Host.texts(zones));
	}

	static GoogleMap map(Activity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The circles the map stand-in keeps, as "lat,lng radius". */
	static List<String> circles(GoogleMap gm) {
		List<String> out = new ArrayList<String>();
		for (Circle c : ReflectionHelpers.<List<Circle>>getField(gm, "circles")) {
			LatLng p = ReflectionHelpers.getField(c, "center");
			out.add(key(p.latitude, p.longitude, ReflectionHelpers.<Double>getField(c, "radius")));
		}
		return out;
	}

	static String key(double lat, double lng, double r) {
		// Locale.US keeps '.' as the decimal mark. The radius is rounded to whole metres, so a
		// range of 120 at (25.04,121.57) gives "25.0400,121.5700 120".
		return String.format(Locale.US, "%.4f,%.4f %.0f", lat, lng, r);
	}

	static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}
}
