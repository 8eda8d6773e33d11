/*
 * Shows the followers of one circle, chosen by the CircoId extra, with the host's name and avatar
 * above them. onCreate reads the intent extras and builds the Done handler. bindComponent then
 * opens the database, fills the header and starts a network request. updateMemberList draws the
 * list at once from the local follower table. When the request succeeds, its follower array is
 * written into that table and the list is rebuilt, so stored rows show first and fresher ones
 * replace them.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersPage extends Activity {
	private static final String TAG = "MembersPage";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private TextView mConnectionState;
	private TextView mDataField;
	private String host;
	private boolean blescan;
	private static APIClient client;
	private View.OnClickListener onClickListener;
	private TextView txtHost;
	private boolean isHost;
	private static String initId;
	private static String BLEstatus;
	private static String name;
	/**
	 * Static, so every instance of the page shares it and a newer one overwrites it;
	 * updateMemberList and the network callback both read it.
	 */
	private static String circoId;
	private ArrayList<BluetoothDevice> mLeDevices;
	private static final int REQUEST_ENABLE_BT = 1;
	private static BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private static Handler mHandler;
	private SharedPreferences info;
	private ExpandableListView mGattServicesList;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private static final long SCAN_PERIOD = 60000;
	private CircoApp application;
	private Tracker mTracker;
	private ImageButton btnDone;
	private ListView memberListView;
	public static String DeviceName;
	public static String DeviceAddress;

	private boolean mConnected = false;
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private boolean connectedStatus = false;
	private SQLiteDatabase db = null;
	
	private BluetoothLeService mBluetoothLeService;

	
	/**
	 * Must run after the custom action bar is set and onClickListener is built, because it finds
	 * btnDone in the action bar view and attaches that listener; it also sets db, which
	 * updateMemberList needs.
	 */
	private void bindComponent() {
		db = Database.getDatabase(this);
		
		txtHost = (TextView) findViewById(R.id.txtHost);
		if (isHost) {
			txtHost.setText(getString(R.string.member_me));
		} else {
			txtHost.setText(UI.getContactName(this, host));
		}
		
		// The avatar file name is the host number with each '+' made '_', e.g. host "+15550001"
		// loads "_15550001_avatar_circle_host". Host must not be null here; with no stored image
		// the layout's default stays.
		Bitmap image = FileUtil.getImage(this, host.replace("+", "_") + "_avatar_circle_host");
    	if(image != null){
    		(( ImageView )findViewById(R.id.imgAvatar)).setImageBitmap(image);
    	}

		btnDone = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.btnDone);
		btnDone.setOnClickListener(onClickListener);

		memberListView = (ListView) findViewById(R.id.memberListView);
		
		updateMembers();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(UI.getWaringView( this, R.layout.members_page));
		Answers.getInstance().logLevelStart(
				new LevelStartEvent().putLevelName("MembersPage"));
		
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("MembersPage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("MembersPage")
				.setAction("enter").setLabel("welcome").build());

		UI.setCustomActionBar(this, R.layout.action_done_bar, getString(R.string.member_followers));

		// The page must be started with extras, since getExtras is dereferenced directly and Host
		// is used by bindComponent.
		final Bundle bundle = getIntent().getExtras();
		host = bundle.getString("Host");
		circoId = bundle.getString("CircoId");
		isHost = bundle.getBoolean("isHost", false);
		initId = bundle.getString("InitId");
		BLEstatus = bundle.getString("BLE_status");
		name = bundle.getString("CircoName");

		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btnDone) {

					finish();
				}

			}
		};
		
		bindComponent();
		// Draws what is already stored locally while the request from updateMembers is still
		// running.
		updateMemberList();
	}
	
	/**
	 * Rebuilds the adapter from the follower rows stored for circoId, copying each into an
	 * in-memory cursor with a display name added: the user's own number becomes the "me" string,
	 * and any other number is looked up in the contacts.
	 */
	private void updateMemberList(){
		String query = "SELECT * from `follower` WHERE CircoId=?";
		Cursor rawCursor = db.rawQuery(query, circoId == null ? null : new String[]{circoId});
		
		MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "CircoId", "DisplayName", "FollowerId"});
		
		String displayName= "";
		// With no rows the matrix cursor stays empty and the list is blank.
		if(rawCursor.moveToFirst()){
			do{
				String memberId = rawCursor.getString(rawCursor.getColumnIndex("FollowerId"));
				// FollowerId must be non-null here, since equals is called on it.
				if(memberId.equals(UserInfo.getUserMobileNo( MembersPage.this ))){
					displayName = getString(R.string.member_me);
				}else{
					displayName = UI.getContactName(
							MembersPage.this,
							rawCursor.getString(rawCursor.getColumnIndex("FollowerId")));
				}
				// The first column of the follower row becomes _id, and CircoId is copied from the
				// field rather than from the row.
				matrixCursor.addRow(new String[]{rawCursor.getString(0), circoId, displayName, memberId});
			}while(rawCursor.moveToNext());
		}
		
		// The raw cursor can be closed here because every value the list needs has already been
		// copied into matrixCursor.
		rawCursor.close();

		Cursor extras = new MergeCursor(new Cursor[]{matrixCursor});
		

		MemberAdapter memberAdapter = new MemberAdapter(this, extras, 0, isHost);
		memberListView.setAdapter(memberAdapter);
	} 
	
	
	/**
	 * Fetches the circle info by circoId. On success the follower array is synced into the table
	 * and the list is redrawn; a malformed body only prints a stack trace and leaves the list
	 * unchanged; a failed call shows the callback's error message.
	 */
	public void updateMembers(){
		APIClient client = UserInfo.getAPIClient(MembersPage.this);
		
		client.getCheetahInfo(circoId, new APICallback(MembersPage.this){
			public void frontend(){
				if(getSucceeded()){
					Log();
					
					try {
						
						JSONObject jobj = new JSONObject(content);
						JSONArray jarr = jobj.getJSONArray("follower");
						
						DBUtil.syncFollower( MembersPage.this.getApplicationContext(), db, circoId, jarr);
						
						updateMemberList();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					showErrorMsg( MembersPage.this.getApplicationContext() );
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"on resume");
	}

	/**
	 * Acts only when the static adapter exists and Bluetooth is off; otherwise it does nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
