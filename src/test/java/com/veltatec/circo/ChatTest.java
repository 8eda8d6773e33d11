package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.HistoryCache;
import com.veltatec.circo.http.Http;
import com.veltatec.circo.main.CircoHistory;
import com.veltatec.circo.main.FollowPage;
import com.veltatec.circo.main.LaunchPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.TrackPage;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.CircoPOISettingPage;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.settings.MembersPage;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: chat with a circo, its members, its path history, and pushes, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * All accounts share this password, and as() logs in with it.
	 */
	static final String PWD = "secret12";
	final Context ctx = RuntimeEnvironment.getApplication();
	String host, follower, init, circoId;

	@Test
	public void chat() throws Exception {
		// This sets up a host logged in on this phone, with one follower.
		MainPage main = circo(true, false);
		// This is sent before the chat opens, so it can only reach the chat through the message
		// list fetched on opening.
		say("Hello from F");
		ChatPage chat = openChat(main);
		// the banner: name, full battery, host and follower avatars
		assertEquals("Grandpa", text(chat, R.id.circoNameBanner));
		// icn_battery_4 is the full-battery icon.
		assertEquals(R.drawable.icn_battery_4, image(chat, R.id.powerImage));
		// With one follower, the second avatar slot is shown and the third is gone.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.followerAvatar2).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.followerAvatar3).getVisibility());
		// what the follower said came with getMsgList, under today's date header
		Host.until(() -> row(chat, "Hello from F") != null, 5000);
		assertEquals(ctx.getString(R.string.today), text(row(chat, 0), R.id.chat_date_header));
		// a message is shown at once as sending, queued, pushed to the server and then synced with its time
		((EditText) chat.findViewById(R.id.editMsg)).setText("Hi all");
		chat.findViewById(R.id.btnMsg).performClick();
		assertEquals(ctx.getString(R.string.sending), text(row(chat, "Hi all"), R.id.textDate));
		assertEquals(ctx.getString(R.string.ChatPage_sending), text(row(chat, "Hi all"), R.id.chat_date_header));
		// Until the server takes it, the message waits in redata.
		assertEquals("Hi all", query("SELECT Message FROM redata WHERE CircoId=?"));
		Host.wait(1000);
		Host.until(() -> !query("SELECT MessageId FROM sns WHERE CircoId=? AND Message='Hi all'").equals(""), 5000);
		// Once synced, the queue is empty and sns holds exactly one row for the message, not one
		// per path it came by.
		assertEquals("", query("SELECT Message FROM redata WHERE CircoId=?"));
		assertEquals("1", query("SELECT COUNT(*) FROM sns WHERE CircoId=? AND Message='Hi all'"));
		// After the sync, "sending" is replaced by an HH:mm time.
		assertTrue(text(row(chat, "Hi all"), R.id.textDate).matches("\\d\\d:\\d\\d"));
		// as() registers each member as "gcm-" plus their number, so that is where the follower's
		// pushes go.
		assertTrue(Host.server().pushes("gcm-" + follower).toString().contains("Hi+all"));
		// "where is": getCurrentLocation; the answer comes by push and as a location bubble with a map picture
		Host.server().setBattery(circoId, 1);
		chat.findViewById(R.id.btnRefresh).performClick();
		assertEquals(ctx.getString(R.string.notif_whereis).replace("{{circoName}}", "Grandpa"), text(row(chat, -1), R.id.textMsg));
		Host.wait(1000);
		Host.until(() -> query("SELECT Message FROM redata WHERE CircoId=?").equals(""), 5000);
		// This hands the app the server's answer as a push.
		deliver();
		Host.until(() -> image(chat, R.id.powerImage) == R.drawable.icn_battery_1, 5000);
		assertEquals("1", query("SELECT COUNT(*) FROM sns WHERE CircoId=? AND Type='WhereIs'"));
		View where = row(chat, -1);
		Host.until(() -> where.findViewById(R.id.imgMap).getVisibility() == View.VISIBLE, 5000);
		assertNotNull(((ImageView) where.findViewById(R.id.imgMap)).getDrawable());
		String here = ctx.getString(R.string.notif_answer_where);
		// The third comma-separated field of the stored answer is the time the bubble must show.
		String sent = query("SELECT Message FROM sns WHERE CircoId=? AND Message LIKE '%,notif_answer_where,%'").split(",")[2];
		assertEquals(here.replace("{{time}}", TimeUtil.timeFormat(ctx, sent)), text(where, R.id.textMsg));
		// a message whose push never came arrives with the timed getMsgList
		say("Are you home?");
		// The pending pushes are taken here and dropped, so only the timed fetch can bring the
		// message.
		Host.server().pushes(gcm());
		// The message is still missing at 170 s and must show by about 185 s.
		Host.wait(170000);
		assertNull(row(chat, "Are you home?"));
		Host.wait(10000);
		Host.until(() -> row(chat, "Are you home?") != null, 5000);
		assertEquals("1", query("SELECT COUNT(*) FROM sns WHERE CircoId=? AND Message='Hello from F'"));
		// MessageId is cast because it is stored as text, and as text "9" sorts after "10".
		assertEquals(query("SELECT MAX(CAST(MessageId AS INTEGER)) FROM sns WHERE CircoId=?"), prefs().getString("LastSyncId" + circoId, ""));
		// the list holds the newest 100 rows; a swipe (the refresh listener) adds 100 older ones
		other(follower, f -> { for (int i = 0; i < 100; i++) { String m = "n" + i; Host.call(cb -> f.pushNotification(circoId, m, cb)); } });
		deliver();
		assertEquals("100", query("SELECT COUNT(*) FROM sns WHERE CircoId=? AND Message LIKE 'n%'"));
		ListView list = (ListView) chat.findViewById(R.id.chatListView);
		// The sns table now holds more than 100 rows for the circo, yet the list shows only 100.
		assertEquals(100, list.getAdapter().getCount());
		chat.onRefresh();
		Host.wait(2000);
		// One refresh adds up to 100 older rows. That covers the handful sent before the n rows,
		// so the list then matches the table.
		assertEquals(query("SELECT COUNT(*) FROM sns WHERE CircoId=?"), String.valueOf(list.getAdapter().getCount()));
		// the settings menu opens the circo's screens
		chat.findViewById(R.id.btnSettings).performClick();
		// entries and screens are paired by index, so both arrays must keep the same order.
		int[] entries = { R.id.circoPOISettings, R.id.circoMembers, R.id.circoPath, R.id.circoProfile, R.id.circoTrack, R.id.circoBlue };
		Class<?>[] screens = { CircoPOISettingPage.class, MembersPage.class, CircoHistory.class, CircoProfilePage.class, TrackPage.class, FollowPage.class };
		for (int i = 0; i < entries.length; i++) {
			assertEquals(View.VISIBLE, chat.findViewById(entries[i]).getVisibility());
			chat.findViewById(entries[i]).performClick();
			Activity screen = Host.next();
			assertEquals(screens[i], screen.getClass());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void members() throws Exception {
		ChatPage chat = openChat(circo(true, false));
		chat.findViewById(R.id.circoMembers).performClick();
		MembersPage members = Host.next();
		ListView list = (ListView) members.findViewById(R.id.memberListView);
		assertEquals(ctx.getString(R.string.member_me), text(members, R.id.txtHost));
		// The host appears in txtHost; the list holds only the follower.
		Host.until(() -> list.getAdapter().getCount() == 1, 5000);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(UI.getContactName(ctx, follower), text(row, R.id.txtFollower));
		// the host deletes the follower, after saying yes
		row.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> list.getAdapter().getCount() == 0, 5000);
		// The follower row is gone from the local table as well as from the list.
		assertEquals("0", query("SELECT COUNT(*) FROM follower WHERE CircoId=?"));
		assertTrue(Host.server().pushes("gcm-" + follower).toString().contains("followerDeleteCheetah"));
	}

	/** The follower's side: the host's name and no delete buttons; removed by the host, the chat closes and the circo goes. */
	@Test
	public void followerSide() throws Exception {
		MainPage main = circo(true, true);
		ChatPage chat = openChat(main);
		chat.findViewById(R.id.circoMembers).performClick();
		MembersPage members = Host.next();
		ListView list = (ListView) members.findViewById(R.id.memberListView);
		assertEquals(UI.getContactName(ctx, host), text(members, R.id.txtHost));
		Host.until(() -> list.getAdapter().getCount() == 1, 5000);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(ctx.getString(R.string.member_me), text(row, R.id.txtFollower));
		assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
		// The members page is closed first, so the chat is the page the delete must close.
		members.finish();
		// The host deletes through its own client, while the follower stays logged in here.
		other(host, h -> Host.call(cb -> h.deleteFollower(circoId, follower, cb)));
		deliver();
		Host.until(chat::isFinishing, 5000);
		assertEquals("0", query("SELECT COUNT(*) FROM circo WHERE CircoId=?"));
		// its chat opened again (an older notification): the circo is gone, and "got it" closes the page
		ChatPage gone = openChat(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// err_10 is the message shown for a circo that no longer exists.
		assertEquals(ctx.getString(R.string.err_10), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(gone::isFinishing, 5000);
		Host.controller(gone).pause().stop().destroy();
	}

	/** Six followers, this user the last, so not among the five shown: the main row's avatars start at the first place and leave the host's last. */
	@Test
	public void sixFollowers() throws Exception {
		// With 5, the loop adds +88694n to +88698n as followers, then the follower itself: six in
		// all.
		joinedBefore = 5;
		MainPage main = circo(true, true);
		ListView list = (ListView) main.findViewById(R.id.circoListView);
		int[] avatars = { R.id.followerAvatar1, R.id.followerAvatar2, R.id.followerAvatar3, R.id.followerAvatar4, R.id.followerAvatar5, R.id.followerAvatar6 };
		// All six avatar slots must hold a picture; ten seconds allows for the loads.
		Host.until(() -> list.getChildCount() == 1 && java.util.Arrays.stream(avatars)
				.allMatch(id -> ((ImageView) list.getChildAt(0).findViewById(id)).getDrawable() != null), 10000);
	}

	/** The newest safe-zone row sets the circo's safe-zone flag, whatever order the rows are bound in. */
	@Test
	public void safeZoneRows() throws Exception {
		MainPage main = circo(true, false);
		Host.call(cb -> UserInfo.getAPIClient(ctx).addSafeZone(circoId, "Park", 121.60, 25.10, -99999.0, 200, "1", cb));
		Host.server().setPosition(circoId, 25.10, 121.60);
		// The positions are a second apart, so the leave row is strictly newer than the enter row.
		Thread.sleep(1000);
		Host.server().setPosition(circoId, 25.20, 121.70);
		deliver();
		ChatPage chat = openChat(main);
		assertEquals(ctx.getString(R.string.notif_safezone_leave).replace("{{safezone}}", "Park"), text(row(chat, -1), R.id.textMsg));
		// scrolled back, the older enter row is bound again
		assertEquals(ctx.getString(R.string.notif_safezone_enter).replace("{{safezone}}", "Park"), text(row(chat, -2), R.id.textMsg));
		// The older enter row was bound after the leave row, yet the flag stays 0 from the newest
		// row.
		assertEquals("0", query("SELECT BLE_isSafeZone FROM circo WHERE CircoId=?"));
	}

	@Test
	public void history() throws Exception {
		MainPage main = circo(false, false);
		Host.server().setPosition(circoId, 25.04, 121.56);
		Host.server().setPosition(circoId, 25.05, 121.57);
		// a cached day older than seven days goes; a finished day is shown from the cache alone
		SQLiteDatabase db = Database.getDatabase(ctx);
		// The day is set to midnight eight days ago; only the formatted seconds count, so
		// milliseconds are left as they are.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.add(Calendar.DATE, -8);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String expired = f.format(day.getTime());
		HistoryCache.PutToCache(db, circoId, expired, "[]", true);
		// Six days ago, which falls inside the seven days that are kept.
		day.add(Calendar.DATE, 2);
		String cached = "[{\"y\":\"24.5\",\"x\":\"120.5\",\"checkinTime\":\"" + TimeUtil.localToUtcTime(day.getTime()) + "\"}]";
		HistoryCache.PutToCache(db, circoId, f.format(day.getTime()), cached, true);
		ChatPage chat = openChat(main);
		// with no follower the chat is only the "where is" button
		assertEquals(View.GONE, chat.findViewById(R.id.chatLayout).getVisibility());
		// "Grandpa" is shortened to its first six letters plus "...".
		assertEquals("Where are you, Grandp... ?", text(chat, R.id.btnNochatRefresh));
		chat.findViewById(R.id.circoPath).performClick();
		CircoHistory history = Host.next();
		// Opening the history is what removes the expired day.
		assertEquals("0", query("SELECT COUNT(*) FROM history_cache WHERE CircoId=? AND Date='" + expired + "'"));
		// today: the pairing place and the two positions, the last one shown
		Host.until(() -> history.findViewById(R.id.textInfo).getVisibility() == View.GONE, 5000);
		assertEquals(25.05, at(history), 1e-9);
		assertTrue(text(history, R.id.playTime).matches(new SimpleDateFormat("MM-dd").format(new Date()) + " \\d\\d:\\d\\d"));
		history.findViewById(R.id.btnPrev).performClick();
		assertEquals(25.04, at(history), 1e-9);
		// The first point is the pairing place at 25.033. A further press at the first point stays
		// there.
		history.findViewById(R.id.btnPrev).performClick();
		history.findViewById(R.id.btnPrev).performClick();
		assertEquals(25.033, at(history), 1e-9);
		// textDay7 is today, so textDay1 is six days ago, the cached day.
		history.findViewById(R.id.textDay1).performClick();
		assertEquals(24.5, at(history), 1e-9);
		// yesterday had no path; today is asked again
		history.findViewById(R.id.textDay6).performClick();
		Host.until(() -> text(history, R.id.textInfo).equals(ctx.getString(R.string.history_nopath)), 5000);
		// This position is added after today was first shown, so today must be fetched again.
		Host.server().setPosition(circoId, 25.06, 121.58);
		history.findViewById(R.id.textDay7).performClick();
		Host.until(() -> history.findViewById(R.id.textInfo).getVisibility() == View.GONE, 5000);
		assertEquals(25.06, at(history), 1e-9);
		assertTrue("the whole path in view", inView(history, ReflectionHelpers.getField(history, "pathMarkers")));
	}

	static double at(CircoHistory history) {
		return ((Marker) ReflectionHelpers.getField(history, "marker")).getPosition().latitude;
	}

	/** Whether the markers lie inside the map's view as its camera shows it. */
	static boolean inView(Activity a, List<Marker> markers) {
		View v = a.getFragmentManager().findFragmentById(R.id.map).getView();
		Projection p = SafeZoneTest.map(a).getProjection();
		LatLng nw = p.fromScreenLocation(new Point(0, 0)), se = p.fromScreenLocation(new Point(v.getWidth(), v.getHeight()));
		for (Marker m : markers) {
			LatLng l = m.getPosition();
			if (l.latitude > nw.latitude || l.latitude < se.latitude || l.longitude < nw.longitude || l.longitude > se.longitude)
				return false;
		}
		return true;
	}

	@Test
	public void push() throws Exception {
		MainPage main = circo(true, false);
		// Pushes left over from setting up are taken first, so the counts below see only this
		// test's messages.
		deliver();
		// in the foreground a push is stored and shown on the open screens, with no system notification
		say("Lunch?");
		deliver();
		assertEquals("1", query("SELECT COUNT(*) FROM sns WHERE CircoId=? AND Message='Lunch?'"));
		assertTrue(notifications().isEmpty());
		// in the background it is a notification with sound and vibration; a tap opens the main screen, which opens the chat
		ActivityController<? extends Activity> home = Host.controller(main).pause();
		say("Dinner at 7");
		deliver();
		Host.until(() -> notifications().size() == 1, 5000);
		Notification n = notifications().get(0);
		assertEquals("Grandpa", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(UI.getContactName(ctx, follower) + ":Dinner at 7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertArrayEquals(new long[] { 200, 500, 200, 500 }, n.vibrate);
		assertEquals(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertEquals("1", query("SELECT NewMsg FROM circo WHERE CircoId=?"));
		// The last intent of the tap is the one that starts MainPage. It is delivered to the
		// paused screen, which then opens the chat.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(MainPage.class.getName(), tap[tap.length - 1].getComponent().getClassName());
		home.newIntent(tap[tap.length - 1]).resume();
		ChatPage chat = Host.next();
		assertNotNull(row(chat, "Dinner at 7"));
		// Showing the chat clears the new-message flag and the notification.
		assertEquals("0", query("SELECT NewMsg FROM circo WHERE CircoId=?"));
		assertTrue(notifications().isEmpty());
		// without the vibration pref and with the tone "None": a silent notification
		Host.controller(chat).pause();
		// commit() writes the prefs before the next push is handled.
		prefs().edit().putBoolean(ctx.getString(R.string.app_vibration), false).putString("SoundUri", "None").commit();
		say("Quiet?");
		deliver();
		Host.until(() -> notifications().size() == 1, 5000);
		assertNull(notifications().get(0).vibrate);
		assertNull(notifications().get(0).sound);
	}

	/** The other pushes: a new GCM registration id, an SOS, a log-in on another phone. */
	@Test
	public void pushKinds() throws Exception {
		MainPage main = circo(false, false);
		deliver();
		// a new registration id: updateMsgToken tells the server, so deliver() gets what is pushed to the new id
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-" + init));
		assertEquals("reg-" + init, gcm());
		// an SOS in the background: a notification with the SOS sound, and the SOS dialog when the main screen shows again
		ActivityController<? extends Activity> home = Host.controller(main).pause();
		Host.server().sos(circoId, new double[] { 25.1, 121.6 });
		deliver();
		Host.until(() -> notifications().size() == 1, 5000);
		assertEquals(ctx.getString(R.string.notif_sos), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.sos_mix_13_forcheetahsolo), notifications().get(0).sound);
		home.resume();
		AlertDialog sos = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sos.isShowing());
		assertEquals("Grandpa\n" + ctx.getString(R.string.sos_dialog_message), ((TextView) sos.findViewById(R.id.message)).getText().toString());
		// logged in on another phone: this one is logged out and its notification opens the start
		home.pause();
		// The same account logs in again through the API, as it would from another phone.
		as(host);
		deliver();
		// The "x" default makes the wait end only once the phone pref is stored empty.
		Host.until(() -> prefs().getString(ctx.getString(R.string.app_phone), "x").equals(""), 5000);
		// The true default makes a missing pref fail as well.
		assertFalse(prefs().getBoolean(ctx.getString(R.string.app_auto_login), true));
		Notification n = shadowOf(nm()).getNotification(CircoNotification.LogoutNotifId);
		assertEquals(ctx.getString(R.string.notif_logout), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(LaunchPage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Pushes as the follower's app gets them: a second follower, a SIM change confirmed, a failed power-off, an epoch check-in time, a delete without the name. */
	@Test
	public void pushReports() throws Exception {
		MainPage main = circo(true, true);
		deliver();
		// a second follower: the banner shows this user's avatar first, then the new follower's, then the host's
		String second = "+88695" + follower.substring(6);
		Host.account("+886", second.substring(4), PWD);
		other(second, s -> Host.call(cb -> s.addCheetah(init, "502", cb)));
		other(host, h -> Host.call(cb -> h.approveAddCheetah(circoId, second, true, cb)));
		deliver();
		ChatPage chat = openChat(main);
		// All three banner slots must be filled.
		for (int id : new int[] { R.id.followerAvatar1, R.id.followerAvatar2, R.id.followerAvatar3 })
			assertEquals(R.drawable.icn_setting_circo, image(chat, id));
		Host.controller(chat).pause().stop().destroy();
		// the device confirms its new SIM; a power-off it could not do leaves its state; a check-in time in epoch ms
		other(host, h -> Host.call(cb -> h.setCheetahPhone(init, "+88694" + init.substring(2), false, TimeUtil.getTimeZone(), cb)));
		deliver();
		assertEquals("0", query("SELECT SimStatus FROM circo WHERE CircoId=?"));
		String power = query("SELECT Power FROM circo WHERE CircoId=?");
		// Callback "0010" failing must leave Power as it was.
		push("\"messageType\":\"NotifyCheetahActionFail\",\"callback\":\"0010\"");
		assertEquals(power, query("SELECT Power FROM circo WHERE CircoId=?"));
		// checkinTime is in epoch milliseconds here, not a formatted time.
		push("\"messageType\":\"answerQuestionWhere\",\"y\":\"25.2\",\"x\":\"121.7\",\"checkinTime\":\"" + System.currentTimeMillis()
				+ "\",\"urgentCall\":\"3\",\"cheetahStatus\":\"1\",\"is_safezone\":\"0\"");
		assertEquals("25.2", query("SELECT Latitude FROM circo WHERE CircoId=?"));
		// in the background the host's delete is a notification, also without the circo's name
		Host.controller(main).pause();
		push("\"messageType\":\"hostDeleteCheetah\"");
		assertEquals("0", query("SELECT COUNT(*) FROM circo WHERE CircoId=?"));
		Host.until(() -> notifications().stream().anyMatch(n -> ctx.getString(R.string.notif_delete).equals(n.extras.getString(Notification.EXTRA_TITLE))), 5000);
	}

	/** GCM hands the app a push for this test's circo with the given JSON members. */
	void push(String members) {
		// messageID uses nanoTime, so no two pushes from one run share an id.
		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", ctx.getString(R.string.project_number)).putExtra("message",
				"{\"messageID\":\"" + System.nanoTime() + "\",\"sendTime\":\"" + System.currentTimeMillis() + "\",\"cheetahID\":\"" + circoId + "\"," + members + "}"));
	}

	/** Opens the circo's chat from the main screen. */
	ChatPage openChat(MainPage main) {
		MainPage.goToChatroom(main, init, circoId, "Grandpa");
		ChatPage chat = Host.next();
		// This gives the chat a tenth of a second to load before it is read.
		Host.wait(100);
		return chat;
	}

	/** The chat row whose text is given (null when none), bound as the list binds it. */
	static View row(ChatPage chat, String text) {
		ListView l = (ListView) chat.findViewById(R.id.chatListView);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text(row(chat, i), R.id.textMsg).equals(text))
				return row(chat, i);
		return null;
	}

	/** The chat row at index i, from the end when negative. */
	static View row(ChatPage chat, int i) {
		ListView l = (ListView) chat.findViewById(R.id.chatListView);
		// A negative i counts back from the end: -1 is the last row and -2 the one before it.
		return l.getAdapter().getView(i < 0 ? l.getAdapter().getCount() + i : i, null, l);
	}

	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static int image(Activity a, int id) {
		// This returns the resource id the drawable was created from, so it can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The app's GCM registration id. */
	String gcm() {
		return prefs().getString(ctx.getString(R.string.app_gcm_token), "");
	}

	/** GCM hands the app what the server pushed to its registration id. */
	void deliver() {
		List<String> pushes = Host.server().pushes(gcm());
		Intent[] intents = new Intent[pushes.size()];
		for (int i = 0; i < intents.length; i++)
			intents[i] = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", ctx.getString(R.string.project_number))
					.putExtra("message", pushes.get(i));
		gcmSends(intents);
	}

	/** GCM's broadcasts to the app; the work the receiver starts runs to its end before the next step. */
	void gcmSends(Intent... intents) {
		// While set, AsyncTasks run inline, so the receiver's work finishes inside the broadcast.
		// The executor is cleared again after the broadcasts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Intent i : intents)
			ctx.sendBroadcast(i.addCategory(ctx.getPackageName()).setPackage(ctx.getPackageName()));
		Host.wait(100);
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.wait(100);
	}

	/** The value of the first column of the first row of the app's database, "" when none; ? is this test's circo. */
	String query(String sql) {
		// circoId is always the one argument, so every query passed here needs exactly one ?
		// placeholder. A null value comes back as "".
		Cursor c = Database.getDatabase(ctx).rawQuery(sql, new String[] { circoId });
		String v = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return v == null ? "" : v;
	}

	/** Followers who join before the follower (numbers +88694..., +88695...). */
	int joinedBefore = 0;

	/** A paired circo "Grandpa" (a 502p) hosted by a new account, and followed by a second one; the host or the follower logs in on the app. */
	MainPage circo(boolean withFollower, boolean followerLogsIn) throws Exception {
		// n is seven digits of microseconds. For example, nanoTime 123456789012345 gives
		// 123456789012, which becomes "6789012".
		String n = String.format("%07d", System.nanoTime() / 1000 % 10000000);
		host = "+88691" + n;
		follower = "+88692" + n;
		init = "IC" + n;
		Host.server().setDevice(init, "502p");
		Host.account("+886", host.substring(4), PWD);
		APIClient h = as(host);
		APICallback added = Host.call(cb -> h.addCheetah(init, "502", cb));
		// The circo id is read from the cheetahID field of the addCheetah response body.
		circoId = new JSONObject((String) ReflectionHelpers.getField(added, "content")).getString("cheetahID");
		Host.call(cb -> h.setCheetahPhone(init, "+88693" + n, true, TimeUtil.getTimeZone(), cb));
		Host.call(cb -> h.modifyCheetah(circoId, "Grandpa", cb));
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Each earlier follower asks to join and the host approves before the next one; the
		// follower is the last to join.
		for (int k = 0; withFollower && k <= joinedBefore; k++) {
			String no = k == joinedBefore ? follower : "+8869" + (4 + k) + n;
			Host.account("+886", no.substring(4), PWD);
			APIClient f = as(no);
			Host.call(cb -> f.addCheetah(init, "502", cb));
			APIClient h2 = as(host);
			Host.call(cb -> h2.approveAddCheetah(circoId, no, true, cb));
		}
		return Host.logIn(followerLogsIn ? follower : host, PWD);
	}

	/** Logs the number in through the app's API client (no screen), so later calls are made as that user. */
	APIClient as(String no) {
		UserInfo.setMobileNo(ctx, no);
		UserInfo.setUserToken(ctx, "");
		// Each member's GCM id is "gcm-" plus their number, which is how the server's pushes are
		// looked up per member.
		UserInfo.setGCMToken(ctx, "gcm-" + no);
		APIClient c = UserInfo.getNewAPIClient(ctx);
		APICallback cb = Host.call(x -> c.login(PWD, "test", x));
		Header[] h = ReflectionHelpers.getField(cb, "headers");
		UserInfo.setUserToken(ctx, Http.findHeader(h, "Token").getValue());
		return UserInfo.getNewAPIClient(ctx);
	}

	/** Another member acts on a phone of their own; this phone's app keeps its user. */
	void other(String no, Consumer<APIClient> act) {
		// The phone's own number, token and GCM id are saved first, restored afterward, and the
		// client is rebuilt from them.
		String[] me = { UserInfo.getUserMobileNo(ctx), UserInfo.getUserToken(ctx), UserInfo.getGCMToken(ctx) };
		act.accept(as(no));
		UserInfo.setMobileNo(ctx, me[0]);
		UserInfo.setUserToken(ctx, me[1]);
		UserInfo.setGCMToken(ctx, me[2]);
		UserInfo.getNewAPIClient(ctx);
	}

	/** The follower sends a chat message to the circo. */
	void say(String text) {
		other(follower, f -> Host.call(cb -> f.pushNotification(circoId, text, cb)));
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return ctx.getSharedPreferences(ctx.getString(R.string.app_preference), 0);
	}

	NotificationManager nm() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	List<Notification> notifications() {
		return shadowOf(nm()).getAllNotifications();
	}

	/** The phone's contacts as Android keeps them; nobody is saved, so the app shows numbers. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
