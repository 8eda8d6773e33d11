package com.veltatec.circo;

import static com.veltatec.circo.SafeZoneTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.*;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.TrackCache;
import com.veltatec.circo.main.*;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The circo on a map: its position with the address, an SOS path with its points and dismissal, live tracking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	@Test
	public void positionWithAddressAndZones() throws Exception {
		// The zone string's point reappears below as the marker key, and its 150 as the radius of
		// the circle the map draws.
		MainPage main = host("Home,25.0330,121.5654,150,0");
		MapPage map = (MapPage) mapFromChat(main, ctx().getString(R.string.notif_welcome_host));
		Marker circo = markers(map).get(0);
		assertEquals("25.0330,121.5654", key(circo));
		assertEquals(init, circo.getTitle());
		// The snippet is filled in only later, so the test waits for it; 25.0330 and 121.5654 come
		// back with hemisphere letters, as 25.0330N 121.5654E.
		Host.until(() -> "25.0330N 121.5654E".equals(circo.getSnippet()), 5000);
		// With no SOS raised, the dismiss-alarm button stays hidden.
		assertEquals(View.GONE, map.findViewById(R.id.btnDisAlarm).getVisibility());
		assertTrue(circles(map(map)).contains("25.0330,121.5654 150"));
	}

	@Test
	public void sosPathStepsThroughPointsAndIsDismissed() throws Exception {
		MainPage main = host(null);
		Host.server().sos(init, new double[] { 25.04, 121.56 });
		// The pauses of over a second give the three reports distinct times, so the path points'
		// titles, which hold those times, compare in the order the reports were sent.
		Thread.sleep(1100);
		Host.server().setPosition(init, 25.041, 121.561);
		Thread.sleep(1100);
		Host.server().setPosition(init, 25.042, 121.562);
		// The pushes raised by the SOS and the reports reach the app only here, as GCM broadcasts.
		deliver();
		MapPage map = (MapPage) mapFromChat(main, ctx().getString(R.string.notif_sos));
		assertEquals(ctx().getString(R.string.sos), ((TextView) map.getActionBar().getCustomView().findViewById(R.id.barText)).getText());
		assertEquals(R.drawable.icn_sos_cancel_normal, resId((ImageView) map.findViewById(R.id.btnDisAlarm)));
		assertEquals("tracked live", View.VISIBLE, map.findViewById(R.id.refreshLayout).getVisibility());
		List<Marker> markers = markers(map);
		assertEquals("the circo and three path points", 4, markers.size());
		Marker circo = markers.get(0);
		// Each path point's title is its report time; the check below needs them to compare as
		// strings in sending order.
		String[] times = { markers.get(1).getTitle(), markers.get(2).getTitle(), markers.get(3).getTitle() };
		assertTrue(times[0].compareTo(times[1]) < 0 && times[1].compareTo(times[2]) < 0);
		// The player starts on the newest point, the third report.
		assertPoint(map, circo, "25.0420,121.5620", times[2]);
		map.findViewById(R.id.btnPrev).performClick();
		assertPoint(map, circo, "25.0410,121.5610", times[1]);
		map.findViewById(R.id.btnPrev).performClick();
		// From the second point, the first tap reaches the oldest point and the second tap leaves
		// it there, so Prev stops at the oldest point instead of wrapping.
		map.findViewById(R.id.btnPrev).performClick();
		assertPoint(map, circo, "25.0400,121.5600", times[0]);
		map.findViewById(R.id.btnNext).performClick();
		assertPoint(map, circo, "25.0410,121.5610", times[1]);
		// the device goes on reporting while the SOS is tracked: the new point comes by push
		Host.server().setPosition(init, 25.043, 121.563);
		deliver();
		// The same marker object is read again, so the test sees the circo marker moved rather
		// than replaced.
		Host.until(() -> key(circo).equals("25.0430,121.5630"), 5000);
		// The circo marker plus four path points, now that the fourth report has come in.
		assertEquals(5, markers(map).size());
		map.findViewById(R.id.btnDisAlarm).performClick();
		// The dismissal goes through the server, so the icon turns to its disabled look only once
		// the answer is handled.
		Host.until(() -> resId((ImageView) map.findViewById(R.id.btnDisAlarm)) == R.drawable.icn_sos_cancel_disable, 10000);
		APICallback info = Host.call(cb -> UserInfo.getAPIClient(ctx()).getCheetahInfo(circoId, cb));
		// The server's record confirms the dismissal: sos_status is back to 0.
		assertEquals("0", new JSONObject(content(info)).getString("sos_status"));
	}

	@Test
	public void trackingBySmsFollowsTheMarker() throws Exception {
		MainPage main = host(null);
		ChatPage chat = chat(main);
		chat.findViewById(R.id.circoTrack).performClick();
		TrackPage track = Host.next();
		settle();
		// Nothing is tracked yet, so the page shows the plain tracking prompt.
		assertEquals(ctx().getString(R.string.circo_track), ((TextView) track.findViewById(R.id.textInfo)).getText().toString());
		// the first SMS is not sent: the page says so and does not track
		ShadowSmsManager.TextSmsParams sms = startTracking(track);
		// The shadow SMS manager sends nothing; firing the sent intent with a failure code plays
		// the radio's answer.
		sms.getSentIntent().send(ctx(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		Host.wait(100);
		assertEquals(ctx().getString(R.string.sms_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, track.findViewById(R.id.refreshLayout).getVisibility());
		sms = startTracking(track);
		assertEquals("+886933" + host.substring(8), sms.getDestinationAddress());
		// The text is the tracking command with a period of 600.
		assertEquals("CIRCO TRACK 600", sms.getText());
		sms.getSentIntent().send(ctx(), Activity.RESULT_OK, null);
		Host.wait(100);
		// A sent SMS is enough to switch the page to live tracking: the refresh layout shows and
		// the info panel hides.
		assertEquals(View.VISIBLE, track.findViewById(R.id.refreshLayout).getVisibility());
		assertEquals(View.INVISIBLE, track.findViewById(R.id.infoLayout).getVisibility());
		deliver();
		Marker circo = markers(track).get(0);
		for (double[] p : new double[][] { { 25.035, 121.567 }, { 25.037, 121.569 } }) {
			Host.server().setPosition(init, p[0], p[1]);
			deliver();
			// Each new position must show on the marker before the next one is reported.
			Host.until(() -> key(circo).equals(key(p[0], p[1])), 5000);
		}
		List<String> dots = new ArrayList<String>();
		// Every marker after the first is a route dot; both reported points must be among them, in
		// any order.
		for (Marker m : markers(track).subList(1, markers(track).size()))
			dots.add(key(m));
		assertTrue(dots.toString(), dots.containsAll(java.util.Arrays.asList("25.0350,121.5670", "25.0370,121.5690")));
		// The latest point carries a circle of 10 around it.
		assertTrue(circles(map(track)).contains("25.0370,121.5690 10"));
		Cursor c = TrackCache.getTrackedRoute(Database.getDatabase(ctx()), circoId, false);
		assertTrue(c.getCount() >= 3);
		c.close();
		// opened again while the circo is tracked (by the earlier start): it says so
		chat.findViewById(R.id.circoTrack).performClick();
		TrackPage again = Host.next();
		settle();
		// The prompt's {{name}} placeholder is filled with the circo's name.
		assertEquals(ctx().getString(R.string.circo_been_tracking).replace("{{name}}", init),
				((TextView) again.findViewById(R.id.textInfo)).getText().toString());
		// Play cannot be tapped while a period is running.
		assertFalse(again.findViewById(R.id.btnPlay).isClickable());
		// the period ends: the device's last report says so, and Play can start a new one
		Host.server().endTracking(init);
		deliver();
		// Only the device's end report unlocks Play again.
		Host.until(() -> again.findViewById(R.id.btnPlay).isClickable(), 5000);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.refreshLayout).getVisibility());
	}

	@Test
	public void trackCacheKeepsTheCurrentTrip() {
		SQLiteDatabase db = Database.getDatabase(ctx());
		String[][] rows = { { "10:00:00", "0" }, { "10:01:00", "1" }, { "10:03:00", "0" } };
		for (String[] r : rows)
			db.execSQL("INSERT INTO track_cache (CircoId, Latitude, Longitude, Time, Ending) VALUES (?, '25', '121', ?, ?)",
					new Object[] { "7", "2024-01-01 " + r[0], r[1] });
		// An Ending of 1 closes a trip: the first two rows form the finished trip, read with true,
		// and the 10:03 row is the current trip, read with false.
		assertEquals(2, count(TrackCache.getTrackedRoute(db, "7", true)));
		assertEquals(1, count(TrackCache.getTrackedRoute(db, "7", false)));
		// a finished trip goes five minutes after it ended; the current one ten minutes after its last point
		assertEquals(0, TrackCache.removeLastData(db, "7", "2024-01-01 10:06:00"));
		assertEquals(2, TrackCache.removeLastData(db, "7", "2024-01-01 10:06:01"));
		// With its rows gone, the finished trip reads as null, not as an empty cursor.
		assertNull(TrackCache.getTrackedRoute(db, "7", true));
		// The current trip's last point is 10:03:00: it is kept at 10:13:00 and removed one second
		// later.
		assertEquals(0, TrackCache.removeLastData(db, "7", "2024-01-01 10:13:00"));
		assertEquals(1, TrackCache.removeLastData(db, "7", "2024-01-01 10:13:01"));
	}

	// ---- helpers ----

	static int count(Cursor c) {
		// The cursor is closed after counting, so callers can pass a query result straight in.
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Opens the chat and taps the map picture of the row whose text starts with this. */
	static Activity mapFromChat(MainPage main, String text) {
		chatRow(chat(main), text).findViewById(R.id.imgMap).performClick();
		Activity map = Host.next();
		settle();
		return map;
	}

	/** The play button, the confirmation, and the SMS the page then sends to the device. */
	static ShadowSmsManager.TextSmsParams startTracking(TrackPage track) {
		// Clearing first lets the wait below tell this tap's SMS apart from one sent earlier.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		track.findViewById(R.id.btnPlay).performClick();
		// Play asks for confirmation; the SMS is sent only after the positive button is tapped.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 10000);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static void assertPoint(MapPage map, Marker circo, String at, String time) {
		assertEquals(at, key(circo));
		assertEquals(time, circo.getSnippet());
		// The play-time label shows the point's time without its first five characters.
		assertEquals(time.substring(5), ((TextView) map.findViewById(R.id.playTime)).getText().toString());
	}

	static List<Marker> markers(Activity a) {
		// The tests index this list with the circo's marker first and the path points after it.
		return ReflectionHelpers.getField(map(a), "markers");
	}

	static String key(Marker m) {
		return key(m.getPosition().latitude, m.getPosition().longitude);
	}

	static String key(double lat, double lng) {
		// Locale.US keeps the decimal separator a dot, and four decimals turn 25.033 into 25.0330,
		// matching the strings in the tests.
		return String.format(Locale.US, "%.4f,%.4f", lat, lng);
	}

	/** GCM hands the app what the server pushed to its registration id. */
	static void deliver() {
		// The pushes are looked up by the GCM token the app stored in its preferences at launch.
		String gcm = ctx().getSharedPreferences(ctx().getString(R.string.app_preference), 0).getString(ctx().getString(R.string.app_gcm_token), "");
		for (String m : Host.server().pushes(gcm)) {
			// Each pushed message becomes one broadcast shaped as GCM's receive intent, limited to
			// the app's package, with the sender set to the app's project number.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx().getPackageName());
			push.putExtra("from", ctx().getString(R.string.project_number));
			push.putExtra("message", m);
			ctx().sendBroadcast(push);
		}
		settle();
	}
}
