package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.settings.ProfilePage;
import com.veltatec.circo.utils.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** A circo's profile page and its commands, and the account's profile page, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	/**
	 * Every account made here uses this password; the password and deletion tests compare against
	 * it.
	 */
	static final String PWD = "secret12";
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by account() and hostWithCirco(); they stay null in a test until those have run.
	 */
	String me, initId, circoId, devicePhone;
	MainPage main;
	ChatPage chat;

	// ---- the circo's profile page ----

	@Test
	public void circoAvatarFromTheCamera() throws Exception {
		CircoProfilePage page = circoProfile("502", null);
		page.findViewById(R.id.imgAvatar).performClick();
		// Item 0 of the avatar chooser is the camera; the account test picks item 1, the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's answer: a 1600 by 1200 picture written to the output address the app put in
		// its intent.
		picture(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1600, 1200);
		crop(page, camera.intent, null);
		page.findViewById(R.id.btnDone).performClick();
		Host.until(page::isFinishing, 10000);
		Bitmap uploaded = fetch(UserInfo.getAPIClient(ctx).syncDownloadCheetahAvatar(circoId).url);
		// The server copy is 1080 wide, the width the crop helper writes, so the upload is the
		// cropped picture and not the 1600-wide original.
		assertEquals(1080, uploaded.getWidth());
		// A round version is also saved locally under the circo's id.
		assertNotNull(com.veltatec.circo.utils.FileUtil.getImage(ctx, circoId + "_avatar_circle"));
	}

	@Test
	public void circoNameAndDevicePhone() throws Exception {
		CircoProfilePage page = circoProfile("502", null);
		page.findViewById(R.id.editName).performClick();
		Activity edit = Host.next();
		((EditText) edit.findViewById(R.id.editName)).setText("Bobby");
		edit.findViewById(R.id.btnSave).performClick();
		Host.until(edit::isFinishing, 10000);
		// A Taiwan SIM gives the country that is used to check and prefix the typed number.
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setSimCountryIso("tw");
		page.findViewById(R.id.editMobile).performClick();
		edit = Host.next();
		((EditText) edit.findViewById(R.id.editPhone)).setText("12345");
		edit.findViewById(R.id.btnSave).performClick();
		// Five digits fail the check, and the page stays open with a toast.
		assertEquals(ctx.getString(R.string.setPhoneErr), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.editPhone)).setText("0955123456");
		edit.findViewById(R.id.btnSave).performClick();
		Host.until(edit::isFinishing, 10000);
		JSONObject info = info();
		// The server gives the name back URL-encoded.
		assertEquals("Bobby", java.net.URLDecoder.decode(info.getString("cheetahName"), "UTF-8"));
		// The national 0955123456 is stored as +886955123456: the leading 0 is dropped and the SIM
		// country's code is added.
		assertEquals("+886955123456", info.getString("cheetah_phone"));
		// The local database holds the new name too.
		assertEquals("Bobby", CircoData.getData(Database.getDatabase(ctx), circoId, "Name"));
	}

	@Test
	public void circoTargetDetails() throws Exception {
		CircoProfilePage page = circoProfile("502", null);
		page.findViewById(R.id.from).performClick();
		Activity details = Host.next();
		android.widget.AdapterView<?> types = (android.widget.AdapterView<?>) details.findViewById(R.id.horizon_listview);
		// Picking the first target type; the server then stores it as type 0.
		types.performItemClick(types.getChildAt(0), 0, 0);
		details.findViewById(R.id.LinearLayout_1).performClick();
		android.widget.DatePicker date = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.DatePicker.class);
		// DatePicker months start at 0, so 2 is March, and the server stores 2015-03-14.
		date.updateDate(2015, 2, 14);
		// The first Button among the dialog's views confirms the date.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
		details.findViewById(R.id.LinearLayout_2).performClick();
		// textView_girl is stored as sex 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_girl).performClick();
		details.findViewById(R.id.btnDone).performClick();
		Host.until(details::isFinishing, 10000);
		JSONObject target = info().getJSONObject("cheetah_target");
		assertEquals(0, target.getInt("type"));
		assertEquals("2015-03-14", target.getString("birthday"));
		assertEquals(1, target.getInt("sex"));
		// opened again with these stored: a new pick is what Done saves
		page.findViewById(R.id.from).performClick();
		details = Host.next();
		details.findViewById(R.id.LinearLayout_2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_man).performClick();
		details.findViewById(R.id.btnDone).performClick();
		Host.until(details::isFinishing, 10000);
		target = info().getJSONObject("cheetah_target");
		// Only the sex changes, to 0 for textView_man; the stored birthday is kept.
		assertEquals("2015-03-14 0", target.getString("birthday") + " " + target.getInt("sex"));
	}

	@Test
	public void sleepTimerBySms() throws Exception {
		// Taipei has no daylight saving, so the UTC conversion below is fixed at eight hours
		// behind; zone() resets the default zone after the test.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		CircoProfilePage page = circoProfile("501", null);
		page.findViewById(R.id.sleepLayout).performClick();
		page.findViewById(R.id.timeLayout).performClick();
		Dialog times = ShadowDialog.getLatestDialog();
		TimePicker from = (TimePicker) times.findViewById(R.id.timeFrom), to = (TimePicker) times.findViewById(R.id.timeTo);
		from.setCurrentHour(22);
		from.setCurrentMinute(30);
		to.setCurrentHour(7);
		to.setCurrentMinute(0);
		// Confirms the time dialog; the From label then shows the local time.
		yes();
		assertEquals("From 22:30", text(page, R.id.textFrom));
		page.findViewById(R.id.btnDone).performClick();
		yes();
		ShadowSmsManager.TextSmsParams sms = sms();
		assertEquals(devicePhone, sms.getDestinationAddress());
		// The SMS carries the times in UTC: in Taipei, 22:30 is 14:30 and 07:00 is 23:00 of the
		// day before, so the text reads CIRCO TIMER 1 14:30 23:00.
		assertEquals("CIRCO TIMER 1 " + utc(22, 30) + " " + utc(7, 0), sms.getText());
		sms.getSentIntent().send(ctx, Activity.RESULT_OK, null);
		Host.until(page::isFinishing, 10000);
		// Once the SMS is sent, the app keeps a timer_ preference whose value ends with the UTC
		// end time and its seconds.
		assertTrue(prefs().getString("timer_" + circoId, "").endsWith(utc(7, 0) + ":00"));
		chat.findViewById(R.id.circoProfile).performClick();
		Activity again = Host.next();
		// Reopening the profile removes that preference, and the page still shows 22:30 to 07:00
		// with the info line empty.
		Host.until(() -> !prefs().contains("timer_" + circoId), 10000);
		assertEquals("From 22:30\nTo 07:00\n", text(again, R.id.textFrom) + "\n" + text(again, R.id.textTo) + "\n" + text(again, R.id.textInfo));
	}

	@Test
	public void powerOffBySms() throws Exception {
		CircoProfilePage page = circoProfile("502p", null);
		page.findViewById(R.id.trunoff).performClick();
		yes();
		ShadowSmsManager.TextSmsParams sms = sms();
		assertEquals(devicePhone, sms.getDestinationAddress());
		// The off command has more after CIRCO OFF, so only its start is checked.
		assertTrue(sms.getText().startsWith("CIRCO OFF "));
		sms.getSentIntent().send(ctx, Activity.RESULT_OK, null);
		// After the off SMS is sent, the server's circo status turns to 0, and by then the page is
		// finishing.
		Host.until(() -> info().optString("cheetahStatus").equals("0"), 10000);
		assertTrue(page.isFinishing());
		// switched on again, the device can be powered off again
		Host.server().setStatus(initId, 1);
		chat.findViewById(R.id.circoProfile).performClick();
		CircoProfilePage again = Host.next();
		// Waits until the fourth comma-separated field of the local status starts with 1;, so the
		// page sees the device as on.
		Host.until(() -> com.veltatec.circo.utils.DBUtil.getCircoStatus(Database.getDatabase(ctx), circoId).split(",")[3].startsWith("1;"), 10000);
		again.findViewById(R.id.trunoff).performClick();
		// The confirmation shows again, so a second power-off can be asked for.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void powerOffSmsFails() throws Exception {
		CircoProfilePage page = circoProfile("502p", null);
		page.findViewById(R.id.trunoff).performClick();
		yes();
		// A radio-off failure code on the sent intent.
		sms().getSentIntent().send(ctx, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		Host.until(() -> ctx.getString(R.string.sms_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		page.findViewById(R.id.trunoff).performClick();
		// After a failed send, power off can be asked for again, the page stays open and the
		// server status remains 1.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(page.isFinishing());
		assertEquals("1", info().getString("cheetahStatus"));
	}

	@Test
	public void dismissSos() throws Exception {
		CircoProfilePage page = inSos("502");
		page.findViewById(R.id.Rlayout_dissos).performClick();
		yes();
		// The dismissal is checked on the server only, where sos_status returns to 0.
		Host.until(() -> info().optString("sos_status").equals("0"), 10000);
	}

	@Test
	public void powerOffFromTheSosWarning() throws Exception {
		CircoProfilePage page = inSos("502p");
		page.findViewById(R.id.trunoff).performClick();
		// With an SOS raised, power off first shows a custom warning dialog instead of the plain
		// confirmation.
		Dialog warning = ShadowDialog.getLatestDialog();
		warning.findViewById(R.id.textView_yes).performClick();
		assertFalse(warning.isShowing());
		// Its yes closes the warning and goes straight on to the off SMS.
		assertTrue(sms().getText().startsWith("CIRCO OFF "));
	}

	@Test
	public void hostDeletesTheCirco() throws Exception {
		CircoProfilePage page = circoProfile("502", null);
		page.findViewById(R.id.deleteDevice).performClick();
		yes();
		Host.until(page::isFinishing, 10000);
		// Afterwards, the account's circo list on the server is empty.
		assertEquals("[]", answer(cb -> UserInfo.getAPIClient(ctx).getCheetahList(cb)));
		assertNull(CircoData.getCircoMobileNo(Database.getDatabase(ctx), circoId));
		// After the deletion the app starts a new main screen, whose circo list is empty.
		MainPage after = Host.next();
		assertEquals(0, ((ListView) after.findViewById(R.id.circoListView)).getAdapter().getCount());
	}

	// ---- the account's profile page ----

	@Test
	public void accountAvatarFromTheGallery() throws Exception {
		account();
		ProfilePage page = profile();
		Uri photo = Uri.fromFile(new File(ctx.getCacheDir(), "photo.png"));
		// The gallery's picture, taller than wide, is written to the cache first.
		picture(photo, 1200, 1600);
		// a crop app that answers OK without writing the picture: nothing changes
		page.findViewById(R.id.imgAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		page.findViewById(R.id.imgAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
		// The gallery request is a chooser wrapping an ACTION_PICK intent.
		assertEquals(Intent.ACTION_PICK, gallery.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		crop(page, gallery.intent, new Intent().setData(photo));
		// Back leaves the page at once, while the upload goes on after it, so the server is polled
		// below.
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
		APIClient client = UserInfo.getAPIClient(ctx);
		Host.until(() -> !client.syncDownloadAccountAvatar(me).url.isEmpty(), 10000);
		Bitmap uploaded = fetch(client.syncDownloadAccountAvatar(me).url);
		assertEquals(1080, uploaded.getWidth());
		// The uploaded avatar is square: crop() writes 1080 wide and as tall as the outputY the
		// app asked for, here 1080 too.
		assertEquals(1080, uploaded.getHeight());
	}

	@Test
	public void vibrationAndToneGoToNotifications() throws Exception {
		account();
		ProfilePage page = profile();
		// The tone label shows the title the Media provider gives, Chime.
		assertEquals("Chime", text(page, R.id.txtTone));
		page.findViewById(R.id.vibrationLayout).performClick();
		page.findViewById(R.id.toneLayout).performClick();
		// Item 1 of the tone list is Chime; item 0 is None.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Notification 7 is posted to show the settings in effect: no vibration pattern and the
		// Chime sound.
		com.veltatec.circo.sns.SNSHandler.postNotification(ctx, new Intent(ctx, MainPage.class), "t", "b", 7, 1, false, false);
		Notification n = shadowOf(ctx.getSystemService(android.app.NotificationManager.class)).getNotification(7);
		assertNull(n.vibrate);
		assertEquals(Media.TONE, n.sound);
		page.findViewById(R.id.toneLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("None", text(page, R.id.txtTone));
		com.veltatec.circo.sns.SNSHandler.postNotification(ctx, new Intent(ctx, MainPage.class), "t", "b", 8, 1, false, false);
		// With None chosen, notification 8 has no sound.
		assertNull(shadowOf(ctx.getSystemService(android.app.NotificationManager.class)).getNotification(8).sound);
	}

	@Test
	public void changePassword() throws Exception {
		account();
		ProfilePage page = profile();
		page.findViewById(R.id.txtChpwd).performClick();
		// Peeking keeps the request, so its result can be handed back to the profile page later.
		ShadowActivity.IntentForResult request = shadowOf(page).peekNextStartedActivityForResult();
		Activity pw = Host.next();
		passwords(pw, PWD, "newpass1", "newpass2");
		// New passwords that differ are caught on the page itself.
		assertEquals(ctx.getString(R.string.profile_pw_err), text(pw, R.id.textErrMsg));
		passwords(pw, PWD, "abc", "abc");
		// A three-letter password is rejected on the page as well.
		assertEquals(ctx.getString(R.string.setPasswordErr), text(pw, R.id.textErrMsg));
		passwords(pw, "wrongold", "newpass1", "newpass1");
		Host.until(() -> ShadowToast.getLatestToast() != null, 10000);
		// A wrong old password reaches the server, and its refusal, 110, shows as a custom toast.
		assertEquals(ctx.getString(R.string.err_110), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		passwords(pw, PWD, "newpass1", "newpass1");
		Host.until(pw::isFinishing, 10000);
		// The password page's result is handed back by hand, and the profile page then shows its
		// success toast.
		shadowOf(page).receiveResult(request.intent, shadowOf(pw).getResultCode(), shadowOf(pw).getResultIntent());
		assertEquals(ctx.getString(R.string.profile_pw_success), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		APIClient client = UserInfo.getAPIClient(ctx);
		assertEquals("error 110", answer(cb -> client.setNewPassword("wrongold", "newpass2", cb))); // the other call checks the old one too
		// The old password now fails with error 15, while the new one logs in.
		assertEquals("error 15", answer(cb -> client.login(PWD, UserInfo.getUserDeviceId(ctx), cb)));
		assertFalse(answer(cb -> client.login("newpass1", UserInfo.getUserDeviceId(ctx), cb)).startsWith("error"));
	}

	@Test
	public void termsAndReport() throws Exception {
		account();
		ProfilePage page = profile();
		page.findViewById(R.id.txtTerms).performClick();
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The terms open through an ACTION_VIEW with a web address.
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertTrue(terms.getDataString().startsWith("http"));
		page.findViewById(R.id.txtReport).performClick();
		// The report row toasts the version name followed by a space.
		assertEquals(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName + " ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAccountWithThePassword() throws Exception {
		hostWithCirco("502", null);
		ProfilePage page = profile();
		// The wrong password comes first, so one account covers both the refusal and the success.
		for (String pwd : new String[] { "wrongpw1", PWD }) {
			page.findViewById(R.id.txtDelete).performClick();
			// The first yes confirms the deletion; the second submits the password dialog.
			yes();
			find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText(pwd);
			yes();
			// Waits for either outcome: the page finishing, or a dialog showing the err_15 message
			// for a wrong password.
			Host.until(() -> page.isFinishing() || ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(ctx.getString(R.string.err_15)), 10000);
			assertEquals(pwd.equals(PWD), page.isFinishing());
		}
		// After the deletion the app goes back to the login screen.
		assertEquals("LoginPage", Host.next().getClass().getSimpleName());
		// The circo's local data and its LastSyncId preference are gone, and the server no longer
		// knows the account (error 10).
		assertNull(CircoData.getCircoMobileNo(Database.getDatabase(ctx), circoId));
		assertFalse(prefs().contains("LastSyncId" + circoId));
		assertEquals("error 10", answer(cb -> UserInfo.getAPIClient(ctx).login(PWD, UserInfo.getUserDeviceId(ctx), cb)));
	}

	// ---- helpers ----

	/** The camera or the gallery hands a picture back; the crop app crops it into the file the app names. */
	void crop(Activity page, Intent picked, Intent data) throws Exception {
		// Handing back the pick makes the page start its crop request.
		shadowOf(page).receiveResult(picked, Activity.RESULT_OK, data);
		ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop output is 1080 wide and as tall as the outputY extra the app set.
		picture(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1080, crop.intent.getIntExtra("outputY", 0));
		// The crop result carries an empty intent, so the app must read the picture from the
		// output address it named.
		shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	/** Writes a plain orange picture of the size where a camera or crop app would. */
	static void picture(Uri where, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Any colour serves, since only the size is checked.
		b.eraseColor(Color.rgb(255, 140, 0));
		// A file address needs its folders made; a content address goes through the Media provider
		// instead.
		if (where.getScheme().equals("file"))
			new File(where.getPath()).getParentFile().mkdirs();
		// Content addresses end up in Media.openFile, which maps them to the file paths recorded
		// by call().
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(where)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The device's media store: one notification sound; Android hands it the camera's output file (scan_file) and the camera writes through the content address it gives. */
	public static class Media extends android.content.ContentProvider {
		/**
		 * The one tone's address; its id 7 matches the _id that query() gives.
		 */
		static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");
		/**
		 * Paths handed in through call(), in order; each one's index is the last segment of the
		 * content address returned for it.
		 */
		final java.util.List<String> files = new java.util.ArrayList<String>();

		@Override
		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			files.add(path);
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
			return out;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The last segment is parsed back to an index, so file/0 opens the first recorded
			// path; a segment that is not a number or is out of range throws.
			return android.os.ParcelFileDescriptor.open(new File(files.get(Integer.parseInt(uri.getLastPathSegment()))),
					android.os.ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }

		/** One notification sound, "Chime", among the internal sounds; its title for Ringtone, its row for RingtoneManager's list. */
		@Override
		public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// The columns are echoed as asked; any other address gets an empty cursor.
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			if (uri.toString().startsWith("content://media/internal/audio/media")) {
				// Each asked column gets a value: _id gets 7, a quoted column gets its own name
				// without the quotes, and any other gets Chime, so title and _id yield Chime and
				// 7.
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = columns[i].equals("_id") ? (Object) 7 : columns[i].startsWith("\"") ? columns[i].replace("\"", "") : "Chime";
				c.addRow(row);
			}
			return c;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** An avatar as the server serves it. */
	static Bitmap fetch(String url) throws Exception {
		// Reads the picture straight from the address the server gives.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/** A new account, logged in on its main screen. */
	MainPage account() {
		// A nine-digit national number: 9 followed by the clock's nanoseconds modulo 10^8,
		// zero-padded to eight digits, so 123456789 ns gives 923456789.
		String national = "9" + String.format("%08d", System.nanoTime() % 100000000);
		me = "+886" + national;
		initId = "IN" + national;
		// The device number reuses the national number from its fourth digit: 923456789 gives
		// +886933456789.
		devicePhone = "+886933" + national.substring(3);
		Host.server();
		Host.account("+886", national, PWD);
		return main = Host.logIn(me, PWD);
	}

	/** A new account hosting a paired circo of the hardware type, loaded into the app; device plays the device first. */
	MainPage hostWithCirco(String hw, Runnable device) throws Exception {
		account();
		Host.server().setDevice(initId, hw);
		APIClient client = UserInfo.getAPIClient(ctx);
		// 502p is added under 502; the answer holds the new circo's id.
		circoId = new JSONObject(answer(cb -> client.addCheetah(initId, hw.equals("502p") ? "502" : hw, cb))).getString("cheetahID");
		// Setting the device phone, with the current time zone, completes the pairing.
		answer(cb -> client.setCheetahPhone(initId, devicePhone, true, TimeUtil.getTimeZone(), cb));
		// The device's own action, such as an SOS, runs before the app reloads, so the loaded data
		// already includes it.
		if (device != null)
			device.run();
		// Refresh reloads the data and starts a new main screen, which becomes main.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		return main = Host.next();
	}

	/** The circo's profile page, opened from its chat's menu. */
	CircoProfilePage circoProfile(String hw, Runnable device) throws Exception {
		hostWithCirco(hw, device);
		ListView list = (ListView) main.findViewById(R.id.circoListView);
		// Taps the first row, the account's only circo.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		chat = Host.next();
		chat.findViewById(R.id.circoProfile).performClick();
		return Host.next();
	}

	/** The profile of a circo whose device has raised an SOS. */
	CircoProfilePage inSos(String hw) throws Exception {
		return circoProfile(hw, () -> {
			try {
				Host.server().sos(initId, new double[] { 25.04, 121.56 });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The account's profile page from the main screen's menu. */
	ProfilePage profile() {
		shadowOf(main).clickMenuItem(R.id.action_profile);
		return Host.next();
	}

	/** What a device has: a media store with a default notification sound that plays, a crop app, and the app installed as an APK. */
	@Before
	public void device() throws Exception {
		ComponentName cropper = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cropper);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cropper, filter);
		// The power-off state is a static field on the page class, so it is reset before each
		// test.
		CircoProfilePage.isPower = 0; // a new app process, nothing sent yet
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		org.robolectric.Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The default notification sound is the Media tone, and the player is told it lasts 1000
		// ms, so it can be played.
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION, Media.TONE);
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(ctx, Media.TONE),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		// An APK holding only an empty classes.dex, set as the app's source path.
		File apk = new File(ctx.getCacheDir(), "base.apk");
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
		}
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.sourceDir = apk.getPath();
	}

	@After
	public void zone() {
		// Null restores the JVM's own default zone after sleepTimerBySms changed it.
		TimeZone.setDefault(null);
	}

	/** One API call through the app's client: the answer's body, or "error N" when the server refused it. */
	static String answer(Consumer<APICallback> request) {
		final String[] out = new String[1];
		request.accept(new APICallback(RuntimeEnvironment.getApplication()) {
			@Override
			public void frontend() {
				// An errorCode of 0 means success.
				out[0] = errorCode == 0 ? content : "error " + errorCode;
			}
		});
		// Unlike Host.call, this returns refusals instead of throwing them.
		Host.until(() -> out[0] != null, 10000);
		return out[0];
	}

	/** Types the three passwords on the password page and saves. */
	static void passwords(Activity pw, String old, String pwd, String again) {
		((EditText) pw.findViewById(R.id.editOldPwd)).setText(old);
		((EditText) pw.findViewById(R.id.editNewPwd)).setText(pwd);
		((EditText) pw.findViewById(R.id.editRePwd)).setText(again);
		pw.findViewById(R.id.saveLLOut).performClick();
	}

	/** The latest dialog's positive button, as a person taps it. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the looper once, so whatever the tap posted gets handled.
		Host.wait(0);
	}

	JSONObject info() {
		try {
			return new JSONObject(answer(cb -> UserInfo.getAPIClient(ctx).getCheetahInfo(circoId, cb)));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	SharedPreferences prefs() {
		return ctx.getSharedPreferences(ctx.getString(R.string.app_preference), 0);
	}

	/** The SMS the phone sent, once the app has sent one. */
	static ShadowSmsManager.TextSmsParams sms() {
		Host.until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 10000);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Today's local time of day as the server keeps it (UTC "HH:mm"). */
	static String utc(int hour, int minute) {
		// Today's date in the default zone with the given hour and minute; the seconds keep the
		// current value, which HH:mm drops.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
		cal.set(java.util.Calendar.MINUTE, minute);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("HH:mm");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(cal.getTime());
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first: the first view of the type, the root itself included, or null if there is
		// none.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
