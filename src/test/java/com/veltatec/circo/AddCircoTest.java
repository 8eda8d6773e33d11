/*
 * Drives the app's add-a-circo screens end to end under Robolectric against the Host server, then
 * checks the results in the app database, on the server and in the toasts and dialogs shown. Each
 * test makes fresh accounts with account(), and open() moves from one activity to the next by
 * waiting for the app to start it. click() and type() fill in the screens, and faked activity
 * results stand in for the gallery, the camera and the crop app. Pictures are built as bitmaps and
 * handed over as registered content URIs by picture(). cropApps() has to run before an avatar is
 * tapped so that crop() finds a chooser to answer.
 */
package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.http.Http;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.settings.*;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: adding a circo (the model wizard and the older flow), following one, approving followers, its QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCircoTest {
	/**
	 * The one password for every account made here; logIn, api() and as() all log in with it.
	 */
	static final String PWD = "secret12";
	/**
	 * Shared by every test and helper: each use pre-increments it, so within a run no two phone
	 * numbers, init ids or picture URIs repeat.
	 */
	static int seq = (int) (System.nanoTime() % 9000);
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Host.server();
		// The app sees a Taiwan SIM, which matches the +886 accounts and the local numbers typed
		// with a leading 0, such as 0933100200.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tw");
		// One provider class answers both authorities: contacts lookups find nobody, and a media
		// call hands back the file's own location.
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
	}

	/** What every phone has and Robolectric lacks: contacts (nobody saved) and the media scanner (a file stays where it is). */
	public static class Phone extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Whatever the method, the reply holds EXTRA_STREAM as a file URI of the path argument, so
		 * a file handed over stays where it was written.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * An empty cursor with the requested columns, so no number has a saved name and the app
		 * falls back to showing numbers.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A new account; returns its number. */
	static String account() {
		// With seq at 4120 the national part becomes "912" + 104121, that is 912104121, and the
		// method returns +886912104121.
		String national = "912" + (100000 + ++seq);
		Host.account("+886", national, PWD);
		return "+886" + national;
	}

	/** The add menu's wizard: 502 chosen, the label scanned, a 502p device (its own profile pages), target, birthday, sex, a gallery avatar. */
	@Test
	public void modelWizard() throws Exception {
		String init = "W" + (++seq);
		// The server is told a device with this init id exists as a 502p, so the app finds it when
		// the scanned id is submitted.
		Host.server().setDevice(init, "502p");
		MainPage main = Host.logIn(account(), PWD);
		shadowOf(main).clickMenuItem(R.id.action_add);
		Activity page = open(AddCircoDeviceChoose.class);
		click(page, R.id.imageView_502);
		click(page, R.id.nextLLOut);
		click(open(AddCircoDevicePage1.class), R.id.nextLLOut);
		AddCircoDevicePage2 page2 = open(AddCircoDevicePage2.class);
		click(page2, R.id.btnScan);
		// The scanner decodes the QR from the gallery picture rather than the camera, so label()
		// has to draw a readable code.
		scan(open(SimpleCaptureActivity.class), picture(label(init)));
		// The scanned id reaches page2 only when it resumes, so it is paused and resumed before
		// circoInitId is read.
		Host.controller(page2).pause().resume();
		assertEquals(init, text(page2, R.id.circoInitId));
		click(page2, R.id.nextLLOut);

		page = open(AddCircoDevicePage3.class);
		type(page, R.id.editName, "Grandpa");
		type(page, R.id.editPhone, "0933100200");
		click(page, R.id.nextLLOut);

		page = open(AddCircoDevicePage4.class);
		((HorizontalListView) page.findViewById(R.id.horizon_listview)).getChildAt(1).performClick();
		click(page, R.id.LinearLayout_1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months start at 0, so month 4 is May; that is why the page shows 1940-05-20
		// below.
		ProfileTest.find(dialog.getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(1940, 4, 20);
		assertTrue(dialog.isShowing());
		// The first Button found in the dialog's view tree is the one that confirms the date; the
		// dialog is still open until it is pressed.
		ProfileTest.find(dialog.getWindow().getDecorView(), Button.class).performClick();
		click(page, R.id.LinearLayout_2);
		// Picking the man option is what puts "sex":0 into the target checked at the end.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_man).performClick();
		assertEquals("1940-05-20", text(page, R.id.txtdate));
		click(page, R.id.nextLLOut);

		page = open(AddCircoDevicePage5.class);
		cropApps();
		click(page, R.id.imgAvatar);
		// Item 1 of the avatar dialog starts a gallery pick; olderFlow uses item 0, the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		// The gallery returns a blue square, and crop() then replaces it with the green square the
		// crop app writes.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(square(Color.BLUE))));
		crop(page);
		click(page, R.id.nextLLOut);

		main = open(MainPage.class);
		assertTrue(Host.texts(main), Host.texts(main).contains("Grandpa"));
		String id = CircoData.getCircoId(MainPage.db, init);
		String target = CircoData.getCheetahTarget(MainPage.db, id);
		// The stored target JSON must carry type 1, the chosen birthday and sex 0; the message
		// shows the whole target when the assertion fails.
		assertTrue(target, target.contains("\"type\":1") && target.contains("1940-05-20") && target.contains("\"sex\":0"));
		// A 200 from the avatar URL with "c" and the circo id shows the cropped picture was
		// uploaded.
		assertEquals(200, ((HttpURLConnection) new URL(Host.server().avatarUrl + "c" + id).openConnection()).getResponseCode());
	}

	/** The empty list's add button: the older flow, pairing polled, a camera avatar, the target. */
	@Test
	public void olderFlow() throws Exception {
		String init = "O" + (++seq), me = account();
		MainPage main = Host.logIn(me, PWD);
		click(main, R.id.btnListAdd);
		click(open(AddCircoCheckon.class), R.id.nextLLOut);
		Activity page = open(AddCircoPage.class);
		type(page, R.id.circoInitId, init);
		click(page, R.id.nextLLOut);
		page = open(AddCircoSetPhonePage.class);
		type(page, R.id.editPhone, "0" + me.substring(4)); // the user's own number: asked, and Back answers no
		click(page, R.id.nextLLOut);
		// Cancelling the confirmation is how Back answers no, and the same page stays open for
		// another number.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.wait(0);
		type(page, R.id.editPhone, "0933100300");
		click(page, R.id.nextLLOut);
		open(AddCircoConnectingPage.class);
		// Gives the connecting page's polling time to see the pairing before the setting page is
		// expected.
		Host.wait(2000);

		page = open(AddCircoSettingPage.class);
		type(page, R.id.editName, "Mimi");
		cropApps();
		click(page, R.id.imgAvatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera gets no picture back in its result; it writes to the EXTRA_OUTPUT file, so
		// the test writes a red JPEG there before answering OK with no data.
		try (FileOutputStream f = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			square(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		crop(page);
		click(page, R.id.nextLLOut);

		page = open(AddCircoDevicePage5_old.class);
		((HorizontalListView) page.findViewById(R.id.horizon_listview)).getChildAt(2).performClick();
		click(page, R.id.nextLLOut);
		main = open(MainPage.class);
		assertTrue(Host.texts(main), Host.texts(main).contains("Mimi"));
		String id = CircoData.getCircoId(MainPage.db, init);
		// The older flow stores type 2, where the wizard stored type 1.
		assertTrue(CircoData.getCheetahTarget(MainPage.db, id).contains("\"type\":2"));
		assertEquals(200, ((HttpURLConnection) new URL(Host.server().avatarUrl + "c" + id).openConnection()).getResponseCode());
	}

	/** Two ask to follow the host's circo; the host accepts one and rejects the other in the chat; the one accepted then has it. */
	@Test
	public void followers() throws Exception {
		String init = "F" + (++seq), host = account(), follower = account(), other = account();
		// The host adds the circo and sets its phone through the API alone, so the follower's
		// screens meet a circo that already has a host.
		APIClient api = api(host);
		Host.call(cb -> api.addCheetah(init, "502", cb));
		Host.call(cb -> api.setCheetahPhone(init, "+886933100400", true, TimeUtil.getTimeZone(), cb));

		AddCircoDevicePage2 page2 = page2(Host.logIn(follower, PWD));
		type(page2, R.id.circoInitId, init);
		click(page2, R.id.nextLLOut);
		Activity page = open(AddCircoSettingPage.class);
		// The setting page is opened with isHost false, because the circo already belongs to
		// another account.
		assertFalse(page.getIntent().getBooleanExtra("isHost", true));
		type(page, R.id.editName, "Dad");
		click(page, R.id.nextLLOut);
		MainPage main = open(MainPage.class);
		assertTrue(Host.texts(main), Host.texts(main).contains(ctx.getString(R.string.home_wait_approve)));
		APIClient api2 = api(other);
		// A second account asks as well, so the host's chat has two requests waiting.
		Host.call(cb -> api2.addCheetah(init, "502", cb));

		ChatPage chat = chat(as(host));
		// The follower's request is shown first, under the name the app resolves for that number.
		assertTrue(text(chat, R.id.textRequest), chat.findViewById(R.id.reqLayout).isShown() && text(chat, R.id.textRequest).contains(UI.getContactName(chat, follower)));
		click(chat, R.id.btnAccept);
		// After one is accepted the request row moves on to the other account.
		Host.until(() -> text(chat, R.id.textRequest).contains(UI.getContactName(chat, other)), 10000);
		click(chat, R.id.btnReject);
		// The server's list command, once the reject has gone through, must show the follower
		// accepted and nobody waiting.
		Host.until(() -> Host.server().command("list").contains("followers [" + follower + "] waiting []"), 10000);

		main = as(follower);
		assertTrue(Host.texts(main), Host.texts(main).contains("Dad") && !Host.texts(main).contains(ctx.getString(R.string.home_wait_approve)));
	}

	/** The circo's QR code on its profile, drawn from QRCodeEncoder's matrix, reads back as its init id, on a phone (512 px) and a tablet (1024 px). */
	@Test
	public void qrCode() throws Exception {
		// Upper case keeps every character, the dash included, within the QR alphanumeric set.
		String init = "Q" + (++seq) + "-" + java.util.UUID.randomUUID().toString().toUpperCase(), me = account(); // 33 modules
		APIClient api = api(me);
		Host.call(cb -> api.addCheetah(init, "502", cb));
		Host.call(cb -> api.setCheetahPhone(init, "+886933100500", true, TimeUtil.getTimeZone(), cb));
		click(chat(Host.logIn(me, PWD)), R.id.circoProfile);
		Activity profile = open(CircoProfilePage.class);
		for (String screen : new String[] { "w320dp-h470dp", "w1100dp-h1700dp" }) {
			// With the new screen size, tapping the entry again opens a fresh QR page that draws
			// its code at that size.
			RuntimeEnvironment.setQualifiers(screen);
			click(profile, R.id.textQRcode);
			Activity qr = open(CircoQRcodePage.class);
			assertEquals(init, text(qr, R.id.textView_phone));
			Bitmap drawn = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv)).getDrawable()).getBitmap();
			// Cleared on each pass, so a name left from the previous screen size cannot satisfy
			// the assertion.
			SimpleCaptureActivity.QRcodename = "";
			// A new scanner activity on each pass, because scan() leaves the one it uses
			// finishing.
			scan(Robolectric.buildActivity(SimpleCaptureActivity.class).setup().get(), picture(drawn));
			assertEquals(drawn.getWidth() + " px", init, SimpleCaptureActivity.QRcodename);
		}
	}

	/** Wrong model (204), a device that is off (135), cancelling, and a device that never answers the pairing. */
	@Test
	public void addErrors() throws Exception {
		String wrong = "E" + (++seq), off = "E" + (++seq), silent = "E" + (++seq);
		// Three devices for three failures: one of another model, one whose status is 0, and one
		// set to 0 only once its phone page is open.
		Host.server().setDevice(wrong, "501");
		Host.server().setDevice(off, "502");
		Host.server().setStatus(off, 0);
		MainPage main = Host.logIn(account(), PWD);

		AddCircoDevicePage2 page2 = page2(main);
		type(page2, R.id.circoInitId, wrong);
		click(page2, R.id.nextLLOut);
		Activity page = open(AddCircoDeviceChoose.class);
		// With the wrong model the app returns to the model choice and shows the add error toast.
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.Add_Circo_error_msg)));
		click(page, R.id.nextLLOut);
		click(open(AddCircoDevicePage1.class), R.id.nextLLOut);
		page = open(AddCircoDevicePage2.class);
		type(page, R.id.circoInitId, wrong);
		click(page, R.id.nextLLOut);
		page = open(AddCircoSetPhonePage.class);
		// On the second pass with the same id the phone page opens, and by then the server lists
		// the init as added.
		assertTrue(Host.server().command("list").contains("init " + wrong));
		page.onBackPressed();
		// Back asks for confirmation; the positive button leaves, the page finishes, and once
		// destroyed the server no longer lists the init.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(page::isFinishing, 5000);
		Host.controller(page).pause().stop().destroy();
		Host.until(() -> !Host.server().command("list").contains("init " + wrong), 10000);

		page2 = page2(main);
		type(page2, R.id.circoInitId, off);
		click(page2, R.id.nextLLOut);
		// The device with status 0 leads to the issue page, whose next button goes back to the
		// main screen.
		click(open(AddCircoDeviceissue.class), R.id.nextLLOut);
		open(MainPage.class);

		page2 = page2(main);
		type(page2, R.id.circoInitId, silent);
		click(page2, R.id.nextLLOut);
		page = open(AddCircoSetPhonePage.class);
		// The device is switched off only after the phone page opens, so the id is accepted but
		// the pairing never completes.
		Host.server().setStatus(silent, 0);
		type(page, R.id.editPhone, "0933100600");
		click(page, R.id.nextLLOut);
		page = open(AddCircoConnectingPage.class);
		// The page is still open after 179000 ms and closed after 1000 ms more, which pins the
		// give-up between those two marks and checks its warning toast.
		Host.wait(179000);
		assertFalse(page.isFinishing());
		Host.wait(1000);
		assertTrue(page.isFinishing());
		assertEquals(ctx.getString(R.string.add_circo_paring_warning), ShadowToast.getTextOfLatestToast());
		Host.controller(page).pause().stop().destroy();
		Host.until(() -> !Host.server().command("list").contains("init " + silent), 10000);
	}

	// ---- the host's part: screens, pictures, results ----

	/** The user logs out and the other logs in, through the app's screens. */
	static MainPage as(String no) {
		// Logs out, clears the task and the pending started activities so that open() cannot match
		// a screen left from the previous user.
		MainPage.logoutAction(RuntimeEnvironment.getApplication(), true);
		Host.clearTask();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return Host.logIn(no, PWD);
	}

	/** The account's API client logged in through the app's own call, without screens. */
	static APIClient api(String no) {
		Context ctx = RuntimeEnvironment.getApplication();
		UserInfo.setMobileNo(ctx, no);
		// The token is emptied so that the new client logs in afresh.
		UserInfo.setUserToken(ctx, "");
		APIClient c = UserInfo.getNewAPIClient(ctx);
		APICallback cb = Host.call(x -> c.login(PWD, "test", x));
		// The login callback's response headers are read by reflection, and the Token header
		// becomes the token of the client returned.
		UserInfo.setUserToken(ctx, Http.findHeader(ReflectionHelpers.getField(cb, "headers"), "Token").getValue());
		return UserInfo.getNewAPIClient(ctx);
	}

	/** MainPage's add menu, the 502 model, the SIM step: the page that takes the init id. */
	static AddCircoDevicePage2 page2(MainPage main) {
		shadowOf(main).clickMenuItem(R.id.action_add);
		Activity choose = open(AddCircoDeviceChoose.class);
		click(choose, R.id.imageView_502);
		click(choose, R.id.nextLLOut);
		click(open(AddCircoDevicePage1.class), R.id.nextLLOut);
		return open(AddCircoDevicePage2.class);
	}

	/** The first circo of the main list, tapped: its chat. */
	static ChatPage chat(MainPage main) {
		ListView list = (ListView) main.findViewById(R.id.circoListView);
		// Clicks position 0 with a row view the adapter builds, as a tap on the first circo would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return open(ChatPage.class);
	}

	/** Waits until the app asks for the screen, then starts it. */
	static <T extends Activity> T open(Class<T> cls) {
		// Polls for up to 10000 ms until the next started intent names this activity class; an
		// intent with no component never matches, so the wait runs out.
		Host.until(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		}, 10000);
		// Host.next() then starts the activity that intent asked for.
		return Host.next();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Sets the text directly, with no key events, as a finished entry.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The QR label printed on a device. */
	static Bitmap label(String text) throws Exception {
		// A 240×240 matrix in which each set module becomes a black pixel and every other pixel
		// white, as a printed label would look.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		return b;
	}

	static Bitmap square(int color) {
		// A 300×300 square of one color, so the avatar pictures from the gallery, the camera and
		// the crop app are told apart by color alone.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** A picture the gallery app hands on: its content URI, readable once through the content resolver. */
	static Uri picture(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG at 100 is lossless, so a QR bitmap passed through here decodes exactly as it was
		// drawn.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The seq suffix gives each picture its own URI, so a later registration cannot replace an
		// earlier one.
		Uri uri = Uri.parse("content://com.example.gallery/picture/" + (++seq));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
		return uri;
	}

	/** On the scanner: the gallery button, and the gallery hands back the picture. */
	static void scan(Activity capture, Uri picture) {
		click(capture, R.id.gallery_tv);
		Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
		// The scanner must ask for content with GET_CONTENT, and once it is answered it must
		// finish.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(capture.isFinishing());
	}

	/** Two crop apps on the phone, so the app lets the user choose (CropOptionAdapter). */
	static void cropApps() {
		for (String name : new String[] { "Crop", "Gallery" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			// The packages become com.example.crop and com.example.gallery; crop() expects the
			// first to come out as the chooser's first row.
			ri.activityInfo.packageName = "com.example." + name.toLowerCase();
			ri.activityInfo.name = ri.activityInfo.packageName + ".CropActivity";
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
			// The non-localized label is the name the chooser row shows, which crop() reads as
			// "Crop".
			ri.activityInfo.applicationInfo.nonLocalizedLabel = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), ri);
		}
	}

	/** The crop chooser: the first app, which writes the cropped square where it was asked to and answers OK. */
	static void crop(Activity page) throws Exception {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter rows = chooser.getListView().getAdapter();
		// The chooser's rows must come from CropOptionAdapter, and its first row shows the first
		// app added.
		assertTrue(rows instanceof CropOptionAdapter);
		assertEquals("Crop", ((TextView) rows.getView(0, null, chooser.getListView()).findViewById(R.id.tv_name)).getText().toString());
		shadowOf(chooser).clickOnItem(0);
		Intent cropping = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("com.example.crop", cropping.getComponent().getPackageName());
		// The crop app writes where EXTRA_OUTPUT points; the test writes a green PNG there and
		// answers OK with an empty intent.
		Uri out = cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			square(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		shadowOf(page).receiveResult(cropping, Activity.RESULT_OK, new Intent());
	}
}
