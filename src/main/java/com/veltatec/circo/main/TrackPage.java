/*
 * Shows one device's last position on a map, lets the user request tracking by text message, and
 * then follows the positions that arrive as pushed broadcasts. onCreate reads the device's id,
 * name, phone number, last fix and range from the launching intent, builds the marker and range
 * circle, and draws cached route points. onResume redraws confirmed safe zones, prunes the route
 * cache and asks the server for the current tracking status. Every status, whether from the
 * one-minute poll or from the SMS-sent receiver, goes through updateUI, which switches the
 * animation, the keep-screen-on flag and the info banner together.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.TrackCache;
import com.veltatec.circo.map.LocationUpdatingAnimation;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.SMS;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPage extends Activity {

	private LocationUpdatingAnimation animation;
	private  CircoApp application ;
	private   Tracker mTracker;
	private static final String TAG = "TrackPage";
	/**
	 * True between onResume and onStop; the push receiver reads it to decide whether to show a
	 * toast for each new position.
	 */
	public static boolean TrackPageOpen = false;
	private AlertDialog confirmDialog;
	private Marker marker;
	private GoogleMap googleMap;
	private LinearLayout infoLayout;
	private TextView textInfo;
	private ImageButton btnPlay, btnClose;
	private SharedPreferences info;
	private SQLiteDatabase db;
	private static String circoId;
	private String circoMobile, circoName, time, range;
	private Circle circle;
	private double lat, lng;
	private Handler handler;
	private static Handler mHandler;
	private boolean isSafe,blescan;
	/**
	 * isTracking reflects the last status given to updateUI; isTracker is set only when the user
	 * confirms tracking on this page, and it hides the "being tracked" banner.
	 */
	private boolean connectedStatus = false, isTracking = false, isTracker = false;
	private static String initId;
	private static String name,BLEstatus;
	public static String DeviceName,DeviceAddress;

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private TextView mConnectionState;
	private TextView mDataField;
	private ExpandableListView mGattServicesList;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private boolean mConnected = false;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final long SCAN_PERIOD = 60000;
	private boolean mScanning;

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private ArrayList<BluetoothDevice> mLeDevices;
	private static BluetoothAdapter mBluetoothAdapter;
	private static APIClient client;
	private static String host;

	private TimeUtil timeUtil = new TimeUtil("yyyy-MM-dd kk:mm:ss");

	/**
	 * Holds every route dot currently on the map, both cached and live ones, so refreshMarkers can
	 * remove them all before redrawing.
	 */
	private ArrayList<Marker> oldMarkers  = new ArrayList();
	/**
	 * One minute in milliseconds; used both for the first poll delay and for every repeat.
	 */
	private long checkRate = 60 * 1000;
	// Polls the tracking status periodically
	private final Runnable checkAgain = new Runnable(){
		// Reposts itself after each check, so polling goes on every checkRate until onDestroy
		// removes it; handler must already exist, which bindComponent guarantees.
		public void run() {
			checkTrackingMode();
			handler.postDelayed(this, checkRate);
		}
	};

	/**
	 * Registered in actionTrackCirco only after an SMS is handed off; RESULT_OK from the sent
	 * PendingIntent switches the page to tracking (status 1) and prunes the route markers, and any
	 * other code only shows a failure toast.
	 */
	private BroadcastReceiver sentReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Track", "sms sent receiver");
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				updateUI(1);
				refreshMarkers();
				break;
			default:
				Toast.makeText(TrackPage.this, context.getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
				break;
			}
			// Removes itself after one result, so each send needs a new registration; onDestroy
			// tolerates the case where this has already happened.
			unregisterReceiver(this);
		}
	};

	/**
	 * One listener serves the back, play and close buttons, told apart by view id; each branch
	 * logs an analytics event before acting.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnBack){
				Answers.getInstance().logLevelStart(new LevelStartEvent()
								.putLevelName("Back"));
				mTracker.setScreenName("TrackPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("TrackPage")
						.setAction("Click")
						.setLabel("TrackPage Back")
						.build());
				finish();
			}else if(v.getId() == R.id.btnPlay){
				Answers.getInstance().logLevelStart(new LevelStartEvent()
						.putLevelName("Start tracking"));
				mTracker.setScreenName("TrackPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("TrackPage")
						.setAction("Click")
						.setLabel("Start tracking")
						.build());
				// The confirm dialog opens only when UI.checkOfflineToast returns false; otherwise
				// nothing else happens on this click.
				if(!UI.checkOfflineToast(TrackPage.this)){
					confirmDialog.show();
				}
			}else if(v.getId() == R.id.btnClose){
				infoLayout.setVisibility(View.INVISIBLE);
			}
		}
	};

	private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Answers.getInstance().logLevelStart(new LevelStartEvent()
						.putLevelName("tracking"));
				mTracker.setScreenName("TrackPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("TrackPage")
						.setAction("Click")
						.setLabel("tracking")
						.build());
				// Stops a second tracking SMS while a status of 1 is in effect; marking isTracker
				// tells updateUI this page started the tracking.
				if(!isTracking){
					isTracker = true;
					actionTrackCirco();
				}

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				Answers.getInstance().logLevelStart(new LevelStartEvent()
						.putLevelName("tracking cancel"));
				mTracker.setScreenName("TrackPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("TrackPage")
						.setAction("Click")
						.setLabel("tracking cancel")
						.build());
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Must run after onCreate has read circoId, lat, lng, range, circoName and time, because the
	 * marker and circle are built from them; it also creates the handler the poll uses.
	 */
	private void bindComponent() {
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		googleMap.getUiSettings().setZoomControlsEnabled(false);

		marker = googleMap.addMarker(
			Map.makeCircoMarkerOptions(getApplicationContext(), circoId, lat, lng, 1, 4, isSafe)
			.title(circoName)
			.snippet(time)
			.anchor(0.5f, 0.95f)
		);
		// Centers the camera on the initial fix at zoom level 16.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16.0f));
		circle = googleMap.addCircle(Map.makeCircleOptions(String.valueOf(lat), String.valueOf(lng), range));

		infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
		textInfo = (TextView) findViewById(R.id.textInfo);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(onClickListener);
		btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(onClickListener);

		ImageButton btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);

		// Turns each message's what into a status for updateUI, so status results reach the UI
		// through the main-thread handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateUI(msg.what);
			}
		};

		animation = new LocationUpdatingAnimation(handler, (RelativeLayout) findViewById(R.id.refreshLayout), btnPlay,
												  new int[]{R.drawable.btn_track_play_disable, R.drawable.btn_track_play}
												 ,new int[]{R.drawable.icn_tracking_01, R.drawable.icn_tracking_02, R.drawable.icn_tracking_03
															,R.drawable.icn_tracking_04, R.drawable.icn_tracking_05});
		// service
		info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
		// Kept for TrackCache reads and deletes in refreshMarkers and putOldMarkers.
		db = Database.getDatabase(this);

		// confirmDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.circo_track_confirm));
		builder.setPositiveButton(getString(R.string.yes), dialogOnClickListener);
		builder.setNegativeButton(getString(R.string.no), dialogOnClickListener);
		confirmDialog = builder.create();
	}

	private void checkTrackingMode() {
		APIClient client = UserInfo.getAPIClient(this);
		// Reads trackingStatus from the JSON reply as a string and converts it to an int; for
		// example "1" becomes msg.what 1 and shows the tracking state, and any other number shows
		// the stopped state.
		client.getCheetahInfo(circoId, new APICallback(this, true) {
			@Override
			public void frontend() {
				if(getSucceeded()){
					try {
						JSONObject jobj = new JSONObject(content);
						Log.i("Track", jobj.toString());
						Message msg = new Message();
						msg.what = Integer.valueOf(jobj.getString("trackingStatus"));
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// On failure no message is sent, so the UI keeps its previous state.
					showErrorMsg(context);
				}
			}
		});
	}

	/**
	 * The server reply body is the SMS text; it is trimmed and sent to circoMobile with sentPI,
	 * whose ACTION_SENT_SMS broadcast is what sentReceiver waits for.
	 */
	private void actionTrackCirco() {
		APIClient client = UserInfo.getAPIClient(this);
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_SENT_SMS"), 0);
		client.setCheetahTrackingModeBySMS(circoId, new APICallback(this, true) {
			@Override
			public void frontend() {
				Log();
				if(getSucceeded()){
					Log.d("SMS", "setCheetahTrackingModeBySMS " + content.trim());
					SMS.sendMessage(circoMobile, content.trim(), sentPI);
					// The result broadcast arrives later, so registering the receiver just after
					// the send call still catches it.
					registerReceiver(sentReceiver, new IntentFilter("ACTION_SENT_SMS"));
				}else{
					showErrorMsg(context);
				}
			}
		});
	}

	/**
	 * Only status 1 counts as tracking; every other value, including 0 from failures, leads to the
	 * stopped layout with the close button and the track prompt.
	 */
	private void updateUI(int status) {
		if(status == 1){
			// tracking
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isTracking = true;
			animation.start();
			// If tracking is running but this page did not start it, the banner shows the "been
			// tracking" text with {{name}} replaced by circoName, and it cannot be closed.
			if(!isTracker){
				infoLayout.setVisibility(View.VISIBLE);
				textInfo.setText(getString(R.string.circo_been_tracking).replace("{{name}}", circoName));
				btnClose.setVisibility(View.GONE);

			}else{
				infoLayout.setVisibility(View.INVISIBLE);
				btnClose.setVisibility(View.GONE);
			}
		}else{
			animation.end();
			isTracking = false;
			infoLayout.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			textInfo.setText(getString(R.string.circo_track));
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Kept so loadPOI can remove the previous safe-zone circles and labels before drawing them
	 * again on each resume.
	 */
	private ArrayList<Circle> circles = new ArrayList<Circle>();
	private ArrayList<GroundOverlay> overlaies = new ArrayList<GroundOverlay>();
	private BitmapDescriptor trackPoint = BitmapDescriptorFactory
			.fromResource(R.drawable.icn_path_dot_small);
	private void loadPOI(){
		for(Circle c : circles){
			c.remove();
		}
		for(GroundOverlay ol : overlaies){
			ol.remove();
		}
		circles.clear();
		overlaies.clear();
		SQLiteDatabase db = Database.getHelper(this).getReadableDatabase();
		// Only rows whose Confirm column is the string "1" are drawn; other rows are skipped.
		Cursor cursor = db.rawQuery("SELECT * FROM `user_safezone` WHERE CircoId=?", new String[]{String.valueOf(circoId)});
		if(cursor.moveToFirst()) {
			do {
				LatLng latlng = new LatLng(cursor.getDouble(cursor.getColumnIndex("Latitude")),
										  cursor.getDouble(cursor.getColumnIndex("Longitude")));
				double radius = cursor.getDouble(cursor.getColumnIndex("Range"));
				if (cursor.getString(cursor.getColumnIndex("Confirm")).equals("1")) {
					Circle circle = googleMap.addCircle(new CircleOptions().center(latlng)
							.radius(radius).strokeWidth(1f)
							.strokeColor(Color.argb(230, 45, 110, 50))
							.fillColor(Color.argb(89, 75, 170, 80)));
					circles.add(circle);
					Bitmap bitmap = ImageUtil.getCircleTextForMap(this,
							cursor.getString(cursor.getColumnIndex("Name")));
					Log.e("hemly", "find smart= " + cursor.getString(cursor.getColumnIndex("Name")));
					// The label width is 1.3 times the radius, and its height keeps the bitmap's
					// aspect ratio; for example, radius 100 with a 200×50 bitmap gives a width of
					// 130 and a height of 1.3·100·50/200 = 32.5.
					GroundOverlay groundOverlay = googleMap.addGroundOverlay(new GroundOverlayOptions()
																	.image(BitmapDescriptorFactory.fromBitmap(bitmap))
																	.position(latlng, (float) (1.3 * radius),
																			(float) (1.3 * radius * bitmap.getHeight() / bitmap.getWidth()))
																	.transparency(0.3f));
					overlaies.add(groundOverlay);
					bitmap.recycle();
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Moves the main marker and range circle to the pushed fix and updates its icon and snippet,
	 * pans over 500 ms, then drops a small route dot that is tracked in oldMarkers.
	 */
	private void updateMarker(String lat, String lng, String range, String time, boolean isSafe) {
		LatLng latlng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
		marker.setSnippet(time);
		marker.setPosition(latlng);

		Bitmap icon = Map.getMarkerIcon(this, circoId, 1, 4, isSafe);
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));

		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 500, null);
		circle.setCenter(latlng);
		circle.setRadius(Double.valueOf(range));

		Marker m = googleMap.addMarker(new MarkerOptions().icon(trackPoint)
				.position(latlng)
				.title(time)
				.anchor(0.5f, 0.5f));
		oldMarkers.add(m);
	}

	/**
	 * Asks TrackCache to remove data up to the current UTC time; only when it reports more than
	 * zero removed rows are all route dots cleared and redrawn from the cache, old points first
	 * and then recent ones.
	 */
	private void refreshMarkers() {
		String time = TimeUtil.getUTC("yyyy-MM-dd HH:mm:ss");
		Log.i("Track", time);
		Log.e("Track", time);
		if (TrackCache.removeLastData(db, circoId, time) > 0) {
			for (Marker m : oldMarkers) {
				m.remove();
			}
			oldMarkers.clear();
			putOldMarkers(true);
			putOldMarkers(false);
		}
	}

	private BitmapDescriptor oldTrackPoint = BitmapDescriptorFactory
			.fromResource(R.drawable.icn_path_history_location);
	/**
	 * old selects which cached route is read and which icon is used: the history icon for true and
	 * trackPoint for false; a null cursor draws nothing.
	 */
	private void putOldMarkers(boolean old) {
		Cursor c = TrackCache.getTrackedRoute(db, circoId, old);
		BitmapDescriptor descriptor = old ? oldTrackPoint : trackPoint;
		if (c != null && c.moveToFirst()) {
			do {
				double lat = Double.valueOf(c.getString(c.getColumnIndex("Latitude")));
				double lng = Double.valueOf(c.getString(c.getColumnIndex("Longitude")));
				String time = c.getString(c.getColumnIndex("Time"));
				Marker m = googleMap.addMarker(new MarkerOptions().icon(descriptor)
						.position(new LatLng(lat, lng))
						.title(TimeUtil.timeFormat(this, TimeUtil.parseTime(time, "yyyy-MM-dd HH:mm:ss")))
						.anchor(0.5f, 0.5f));
				oldMarkers.add(m);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Handles SNS_RECEIVE broadcasts, but acts only on notifications whose recipient equals this
	 * page's circoId.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			CircoNotification notif = new CircoNotification(extras);

			if(notif.type == CircoNotification.NotificationType.CircoInfo && notif.to.equals(circoId)) {
				if (notif.message.contains("notif_track_fail")) {
					// updateUI(0) shows the banner, so it is hidden and emptied right after to
					// leave only the failure toast.
					updateUI(0);
					infoLayout.setVisibility(View.INVISIBLE);
					textInfo.setText("");
					Toast.makeText(getApplicationContext(), getString(R.string.track_fail), Toast.LENGTH_LONG).show();
				}
			}

    		if(notif.type == CircoNotification.NotificationType.CircoTracking && notif.to.equals(circoId)) {
				String time = TimeUtil.timeFormat(TrackPage.this, TimeUtil.parseTime(notif.checkinTime, "yyyy-MM-dd HH:mm:ss"), false, false, false);
				if(TrackPageOpen)
					Toast.makeText(context, time, Toast.LENGTH_LONG).show();
				// isSafe arrives as a string; only "1" counts as safe.
				updateMarker(notif.latitude, notif.longitude, notif.range, time, notif.isSafe.equals("1"));
    			if( !notif.stopTracking){
    			}
    			
    			// When a position marks the end of tracking, the marker still moves first, then
    			// the page switches to the stopped state with the banner hidden.
    			if( notif.stopTracking){
    				updateUI(0);
    				infoLayout.setVisibility(View.INVISIBLE);
    				textInfo.setText("");
    			}
    			
    		}
    	}
    };

	/**
	 * The order matters: extras are read, then bindComponent builds the views and handler, and
	 * only then are the receiver and poll started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(UI.getWaringView(this, R.layout.circo_track));

		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.chat_menu_track));
		Answers.getInstance().logLevelStart(new LevelStartEvent()
				.putLevelName("TrackPage"));

		application = (CircoApp)getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("TrackPage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory( "TrackPage")
				.setAction("enter")
				.setLabel("welcome")
				.build());

		// The launching intent must carry these extras; a missing bundle stops onCreate with an
		// exception.
		Bundle extras = getIntent().getExtras();

		circoId = extras.getString("CircoId");
		circoName = extras.getString("CircoName");
		circoMobile = extras.getString("CircoMobile");
		time = TimeUtil.parseTime(extras.getString("Time"), "yyyy-MM-dd HH:mm:ss");
		lat = extras.getDouble("Latitude");
		lng = extras.getDouble("Longitude");
		range = extras.getString("Range");
		isSafe = extras.getBoolean("Safe");
		initId = extras.getString("InitId");
		BLEstatus = extras.getString("BLE_status");
		host =extras.getString("Host");
		name = extras.getString("CircoName");


		bindComponent();




		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.veltatec.circo.main.SNS_RECEIVE");
		registerReceiver(broadcastReceiver, intentFilter);
		
		// The first poll runs one minute after creation; onResume does an immediate check, so the
		// status is shown without waiting.
		handler.postDelayed(checkAgain, checkRate);
		

		// Starts in the stopped layout until the first status arrives.
		updateUI(0);
		putOldMarkers(true);
		putOldMarkers(false);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Safe zones are redrawn and the route cache is pruned on every return to the page, not
		// just the first time.
		loadPOI();
		refreshMarkers();
		TrackPageOpen = true;
		checkTrackingMode();

		Log.d(TAG, "on resume");
	}

	@Override
	public void onStop(){
		TrackPageOpen = false;
		super.onStop();
	}
	@Override
	public void onDestroy(){
		// Both receivers and the pending poll are removed so none of them runs against a destroyed
		// activity.
		unregisterReceiver(broadcastReceiver);
		// The SMS result may not have come yet; sentReceiver removes itself once it has.
		try {
			unregisterReceiver(sentReceiver);
		} catch (IllegalArgumentException e) {
		}

		handler.removeCallbacks(checkAgain);

		circles.clear();
		overlaies.clear();
		super.onDestroy();
	}



	/**
	 * Turns Bluetooth on only when the static adapter is set and currently disabled; while
	 * mBluetoothAdapter is null it does nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}
}
