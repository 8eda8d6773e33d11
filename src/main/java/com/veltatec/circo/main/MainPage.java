package com.veltatec.circo.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.map.SafeZoneMapWrapper;
import com.veltatec.circo.settings.AddCircoCheckon;
import com.veltatec.circo.settings.AddCircoDeviceChoose;
import com.veltatec.circo.settings.ProfilePage;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen after login: the circos as a list over the lower half and as markers on the map.
 * It also owns the Bluetooth follow link: it binds BluetoothLeService and, while a FollowPage has
 * switched following on (blescan), scans for the circo MainPage.initId names.
 */
public class MainPage extends Activity {
	public static String MAINPAGELOG = "MainPageLOG";
	public static final String SNS_RECEIVE = "com.veltatec.circo.main.SNS_RECEIVE";
	public static final String ACTION_LOGOUT = "com.veltatec.circo.main.ACTION_LOGOUT";

	public static Map map;
	/**
	 * db and dbs always point at the same database; both names are set in onCreate.
	 */
	public static SQLiteDatabase db, dbs;
	public static String Myphone = "";
	// SOS location of the last SOS push, set by SNSReceiver and shown once in onResume.
	public static String notifto, notiflatitude, notiflongitude, notifcheckinTime, notifsosId;
	// The circo that FollowPage points the scan at.
	public static String initId, circoId;
	/**
	 * Shared by the static scan code and other pages; mConnected follows the two GATT broadcasts.
	 */
	public static boolean isstartBLE, blescan, mConnected, isBLERegister;
	/**
	 * 1 when the last link loss happened inside a safe zone, else 0; a new connection resets it.
	 */
	public static int isSafezone = 0;
	public static BluetoothLeService mBluetoothLeService;

	private static final long SCAN_PERIOD = 10000;
	/**
	 * The handler runs on the main looper, so the posted scan start, stop and connect steps all
	 * run on the UI thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private static boolean mScanning;
	/**
	 * The application context, so the static helpers do not keep an Activity alive.
	 */
	private static Context appContext;

	private SharedPreferences info;
	private ListView listView;
	private View emptyListLayout;
	private MainCircoAdapter adapter;
	private int screenWidth, screenHeight;
	private GoogleMap googleMap;
	private ArrayList<Circle> zoneCircles = new ArrayList<Circle>();
	private ArrayList<GroundOverlay> zoneNames = new ArrayList<GroundOverlay>();
	private boolean refreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(UI.getWaringView(this, R.layout.main_page));
		UI.setCustomActionBar(this, R.layout.main_page_bar);
		appContext = getApplicationContext();
		info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
		Myphone = info.getString(getString(R.string.app_phone), "");
		db = Database.getDatabase(this);
		dbs = db;
		bindComponent();

		IntentFilter filter = new IntentFilter();
		filter.addAction(SNS_RECEIVE);
		filter.addAction(ACTION_LOGOUT);
		filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(mReceiver, filter);
		// isBLERegister records whether the bind succeeded.
		isBLERegister = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		// The first check comes one period after start; scanCheck then schedules itself again.
		mHandler.postDelayed(scanCheck, SCAN_PERIOD);

		// Avatars are fetched each time the screen opens (after login and after a refresh).
		if (!UserInfo.getOfflineMode(this)) {
			// Blocks the menu refresh until unlockRefresh is called.
			refreshing = true;
			ImageUtil.downloadAvatars(this, db, getCircoIds(), screenWidth);
		}
		openNotification(getIntent());
	}

	private void bindComponent() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		listView = (ListView) findViewById(R.id.circoListView);
		emptyListLayout = findViewById(R.id.emptyListLayout);
		listView.setEmptyView(emptyListLayout);
		// The list panel covers the lower half; the map keeps that much padding in overview mode.
		final View panel = (View) listView.getParent();
		ViewGroup.LayoutParams params = panel.getLayoutParams();
		// Half the screen height. Map gets the same value as its padding in overview mode.
		params.height = screenHeight / 2;
		panel.setLayoutParams(params);

		// The list shows every circo, but markers only come from approved rows (getMarkerCircos).
		Cursor c = db.rawQuery("SELECT * FROM circo", null);
		adapter = new MainCircoAdapter(this, R.layout.circo_list, CircoElement.loadListFromCursor(c, db), screenWidth);
		c.close();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An item tap does the same as the adapter's chat button.
				adapter.clickGoToChatroom.onClick(view);
			}
		});
		// A long press shows where the circo is.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String cid = adapter.getItem(position).CircoId;
				map.moveCamera(cid);
				// Only a circo with a stored position has a marker, so the info window is opened
				// only then.
				if (getMarkerCircos(cid).size() > 0)
					map.showInfoWindow(cid);
				return true;
			}
		});

		findViewById(R.id.btnListAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainPage.this, AddCircoCheckon.class));
			}
		});
		// btnList hides or shows the list; without it the map takes the whole screen.
		findViewById(R.id.btnList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panel.getVisibility() == View.VISIBLE) {
					panel.setVisibility(View.GONE);
					map.fullMode();
				} else {
					panel.setVisibility(View.VISIBLE);
					map.overviewMode();
				}
			}
		});

		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		map = new Map(this, googleMap, params.height, screenWidth, screenHeight);
		map.setDB(db);
		map.overviewMode();
	}

	/**
	 * Marker data of the approved circos (one circo when cid is given), with the keys Map reads.
	 */
	private ArrayList<HashMap<String, String>> getMarkerCircos(String cid) {
		ArrayList<HashMap<String, String>> circos = new ArrayList<HashMap<String, String>>();
		String[] keys = { "CircoId", "Name", "InitId", "Latitude", "Longitude", "Range", "Followers", "Position", "Time",
				"IsSafe", "NewMsg", "Charging" };
		// Status 1 is an approved circo. Rows with no latitude have no marker and are skipped.
		Cursor c = db.rawQuery("SELECT * FROM circo WHERE Status=?", new String[] { "1" });
		while (c.moveToNext()) {
			String lat = c.getString(c.getColumnIndex("Latitude"));
			if (lat == null || lat.equals("") || (cid != null && !cid.equals(c.getString(c.getColumnIndex("CircoId")))))
				continue;
			HashMap<String, String> circo = new HashMap<String, String>();
			for (String k : keys)
				circo.put(k, c.getString(c.getColumnIndex(k)));
			String powerStr = c.getString(c.getColumnIndex("Power"));
			// One Power string holds both the charge status and the level; the two are split into
			// separate keys.
			circo.put("Status", String.valueOf(CircoData.getStatusFromPowerStr(powerStr)));
			circo.put("Power", String.valueOf(CircoData.getPowerFromPowerStr(powerStr)));
			circos.add(circo);
		}
		c.close();
		return circos;
	}

	private String[] getCircoIds() {
		Cursor c = db.rawQuery("SELECT CircoId FROM circo WHERE Status=?", new String[] { "1" });
		// Sized from getCount, so the loop fills every slot.
		String[] ids = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getString(0);
		c.close();
		return ids;
	}

	/**
	 * The confirmed safe zones of every circo (circle and name, as SafeZoneMapWrapper draws them),
	 * drawn anew from the local database.
	 */
	private void showSafeZones() {
		// The old shapes are removed first; otherwise each call would draw another copy over them.
		for (Circle c : zoneCircles)
			c.remove();
		for (GroundOverlay o : zoneNames)
			o.remove();
		zoneCircles.clear();
		zoneNames.clear();
		for (String id : getCircoIds()) {
			ArrayList<Circle> circles = new ArrayList<Circle>();
			ArrayList<GroundOverlay> names = new ArrayList<GroundOverlay>();
			// Each circo's shapes are collected so the next call can remove them.
			SafeZoneMapWrapper.loadPOI(this, googleMap, id, null, circles, names);
			zoneCircles.addAll(circles);
			zoneNames.addAll(names);
		}
	}

	public void updateMarkerData(String circoId) {
		map.updateMarkerData(circoId);
	}

	public void updateCircoList() {
		Cursor c = db.rawQuery("SELECT * FROM circo", null);
		adapter.updateAll(CircoElement.loadListFromCursor(c, db));
		c.close();
	}

	public void unlockRefresh() {
		refreshing = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_page_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			startActivity(new Intent(this, AddCircoDeviceChoose.class));
			return true;
		case R.id.action_profile:
			startActivity(new Intent(this, ProfilePage.class));
			return true;
		case R.id.action_refresh:
			// The same loading as after login; it opens this screen anew, which fetches the avatars
			// and unlocks.
			if (!refreshing) {
				refreshing = true;
				Toast.makeText(this, getString(R.string.home_refresh_text), Toast.LENGTH_SHORT).show();
				SyncUtil.loadUserData(this, MainPage.class);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this notification, not the one that started the screen.
		setIntent(intent);
		openNotification(intent);
	}

	/**
	 * A tapped notification (SNSReceiver) carries the circo whose chat it opens.
	 */
	private void openNotification(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getBoolean("Notification")) {
			String cid = extras.getString("CircoId");
			// The init id is looked up locally from the circo id in the push.
			goToChatroom(this, CircoData.getInitId(db, cid), cid, extras.getString("CircoName"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list, markers and zones are rebuilt from the database on every return to this
		// screen.
		updateCircoList();
		map.addCircoMarkers(getMarkerCircos(null));
		showSafeZones();
		if (notifto != null) {
			UI.getSOSDialog(this, notifto, notiflatitude, notiflongitude, notifcheckinTime, notifsosId).show();
			notifto = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static handler outlives this activity; without this, scanCheck would keep scheduling
		// scans after the screen is gone.
		mHandler.removeCallbacks(scanCheck);
		unregisterReceiver(mReceiver);
		// Unbinding lets BluetoothLeService.onUnbind close the GATT link when this was the last
		// client.
		unbindService(mServiceConnection);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(MAINPAGELOG, "receive " + action);
			if (SNS_RECEIVE.equals(action)) {
				updateCircoList();
				map.addCircoMarkers(getMarkerCircos(null));
				showSafeZones();
			} else if (ACTION_LOGOUT.equals(action)) {
				finish();
			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
				isSafezone = 0;
				// Pages refresh at once, then again after the server answer is stored.
				sendBroadcast(noNotification());
				UserInfo.getAPIClient(MainPage.this).setBLEConnected(circoId, 1, new APICallback(MainPage.this) {
					@Override
					public void frontend() {
						Log();
						if (getSucceeded())
							DBUtil.updateCircoToDB(MainPage.this, db, content);
						sendBroadcast(noNotification());
					}
				});
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				// Losing the link inside a safe zone is expected; FollowPage says so.
				String zone = LocationUtil.getCircoInSafeZone(MainPage.this, circoId,
						CircoData.getLatitude(db, circoId), CircoData.getLongitude(db, circoId));
				// 1 when the circo's stored position is inside one of its safe zones, else 0.
				isSafezone = zone != null ? 1 : 0;
				LocationUtil.setDisBLEConnection(circoId);
				sendBroadcast(noNotification());
			}
		}
	};

	/**
	 * SNS_RECEIVE with no push in it: the pages that read a push from it (ChatPage, MapPage,
	 * TrackPage) need the extras and find an invalid notification, the others just refresh.
	 */
	private static Intent noNotification() {
		return new Intent(SNS_RECEIVE).putExtra("SNSDataId", -1L);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Robolectric binds with no binder unless a test gives one.
			if (service != null)
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * While following is on and no link is up, a scan runs every SCAN_PERIOD.
	 */
	private Runnable scanCheck = new Runnable() {
		@Override
		public void run() {
			// It is scheduled again even when idle, so following switched on later is picked up
			// within one SCAN_PERIOD.
			if (blescan && !mConnected)
				scanLeDevice(true);
			mHandler.postDelayed(this, SCAN_PERIOD);
		}
	};

	private static Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	/**
	 * The circo advertises its init id (the id on its QR label) as its Bluetooth name; the first
	 * device with the followed initId ends the scan and is connected.
	 */
	private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// An unnamed device or a device with another name is ignored; equals returns false for
			// a null name.
			if (initId == null || !initId.equals(device.getName()))
				return;
			// The connect runs on the main looper. Several hits can be queued before the scan
			// stops; the mScanning check lets only the first one connect.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mScanning)
						return;
					scanLeDevice(false);
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(device.getAddress());
				}
			});
		}
	};

	/**
	 * Starts an LE scan of SCAN_PERIOD, or stops the running one. Nothing happens without an
	 * enabled adapter.
	 */
	public static void scanLeDevice(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return;
		if (enable) {
			if (mScanning || !adapter.isEnabled())
				return;
			// If no device is found, stopScan ends the scan after SCAN_PERIOD.
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mScanning = true;
			adapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			// The pending stop is removed so that it cannot cut short the next scan.
			mHandler.removeCallbacks(stopScan);
			mScanning = false;
			adapter.stopLeScan(mLeScanCallback);
		}
	}

	public static boolean getCircoInSafeZone2(String id, String lat, String lng) {
		return LocationUtil.getCircoInSafeZone2(appContext, id, lat, lng);
	}

	public static void goToChatroom(Context context, String initId, String circoId, String circoName) {
		Intent intent = new Intent(context, ChatPage.class);
		intent.putExtra("CircoId", circoId);
		intent.putExtra("CircoName", circoName);
		intent.putExtra("InitId", initId);
		intent.putExtra("NeedUpdate", CircoData.needUpdate(Database.getDatabase(context), circoId));
		// SINGLE_TOP with CLEAR_TOP reuses an open ChatPage and closes the screens above it, so
		// repeated taps do not stack chats.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Ends the session on this phone: prefs and local data cleared, the BLE link dropped, open
	 * screens closed and the login screen opened. callServer also tells the server.
	 */
	public static void logoutAction(Context context, boolean callServer) {
		if (callServer) {
			// The local cleanup below does not wait for this answer.
			UserInfo.getAPIClient(context).logout(new APICallback(context) {
				@Override
				public void frontend() {
					Log();
				}
			});
		}
		SharedPreferences info = context.getSharedPreferences(context.getString(R.string.app_preference), MODE_PRIVATE);
		// commit() writes at once, before the data is cleared and the login screen starts.
		info.edit().putBoolean(context.getString(R.string.app_auto_login), false)
				.putString(context.getString(R.string.app_phone), "")
				.putString(context.getString(R.string.app_token), "").commit();
		// Following is switched off first, so scanCheck cannot start a new scan after the link
		// drops.
		blescan = false;
		if (mBluetoothLeService != null)
			mBluetoothLeService.disconnect();
		SQLiteDatabase d = Database.getDatabase(context);
		Cursor c = d.rawQuery("SELECT CircoId FROM circo", null);
		// Per-circo prefs are removed while the circo table still lists their ids; clear_all_data
		// comes after.
		while (c.moveToNext())
			ProfilePage.removePref(info, c.getString(0));
		c.close();
		ProfilePage.clear_all_data(context, d);
		// Open MainPages finish on this broadcast, and CLEAR_TASK ends the rest of the task.
		context.sendBroadcast(new Intent(ACTION_LOGOUT));
		Intent intent = new Intent(context, LoginPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
