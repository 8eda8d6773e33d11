/*
 * Runs the chat room for one circo. onNewIntent reads the CircoId, CircoName, InitId and
 * NeedUpdate extras, checks the circo row and its support status, and only then binds the views;
 * onResume then calls init, which shows the local sns rows, registers for SNS broadcasts and
 * starts a server sync keyed by the stored LastSyncId. Outgoing chat text and "where is" requests
 * are written to the sns table for display and queued in the redata table; a one-second timer
 * sends queued rows one by one, guarded by sendState. Refresh progress is kept in shared
 * preferences under "RefreshingCirco" plus the circo id, so it outlives the page. Several static
 * fields (circoId, client, sendingRowId, chatcontext, animation) are shared with the static entry
 * points UpdateUI, setBLEConnection and setDisBLEConnection, so each new page overwrites them.
 */
package com.veltatec.circo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.RESNSData;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.CircoHistory;
import com.veltatec.circo.main.FollowPage;
import com.veltatec.circo.main.LoginPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.NetworkStateReceiver;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.TrackPage;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.LocationUpdatingAnimation;
import com.veltatec.circo.settings.CircoPOISettingPage;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.settings.MembersPage;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.sns.SNSHandler;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.SMS;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

@SuppressWarnings("deprecation")
public class ChatPage extends Activity implements SwipeRefreshLayout.OnRefreshListener{
	public static String ChatPageLOG = "ChatPageLOG";
	/**
	 * Set to circoId in onResume and back to "0" in onDestroy; broadcastReceiver matches notif.to
	 * against it to decide whether a notification belongs to the room on screen.
	 */
	public static String ChatRoomId = "0";
	/**
	 * Current user's phone from preferences (empty string when unset); the receiver compares it
	 * with notif.from so the user's own messages never set the unread banner text, and logUser
	 * reports it.
	 */
	public static String Myphone;
	public static String DeviceAddress;
	public static String DeviceName;
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	/**
	 * Set to the page in init and cleared in onDestroy; UpdateUI uses it to reach the live page
	 * from static code and does nothing while it is null.
	 */
	private static Context chatcontext = null;

	private static final String TAG = "ChatPage";

	// UI Layout variables
	private MenuDrawer menuDrawer;
	/**
	 * App preferences; this page keeps LastSyncId and RefreshingCirco entries per circo here, and
	 * goToLogin clears the login keys.
	 */
	private SharedPreferences info;
	private ListView listView;
	private EditText editMsg;
	private Button btnMsg;
	private Button btnNochatRefresh;
	private ImageButton btnBack;
	private ImageButton btnSettings;
	private ImageButton btnRefresh;
	/**
	 * Created only when onNewIntent finds no circo row; onResume shows it and either of its
	 * buttons or a cancel finishes the page.
	 */
	private AlertDialog backDialog;
	private RelativeLayout circoBlue;
	private ScrollView scroll;

	/**
	 * Created in bindComponent, so it exists only on an available page; it carries the sync timer,
	 * the 30 second refresh timeout and the delayed new-follower redraw.
	 */
	private Handler handler;
	private CircoApp application;
	private Tracker mTracker;

	private int screenWidth;
	private int screenHeight;

	// Data variables
	private static String circoId;
	/**
	 * Host column of the circo row, filled by setUI; it is compared with the user's mobile number
	 * to set isHost and passed to the members, path, track and follow pages.
	 */
	private static String circoHost;
	protected String circoName;
	protected String initId;
	protected String BLEstatus;
	protected String BLEuserPhone;
	private static String userMobileNo;
	private Cursor cursor;
	/**
	 * True only after onNewIntent found the circo row and passed the status checks; onCreate,
	 * onResume and onDestroy skip all view, receiver and timer work while it is false.
	 */
	private boolean isAvailable;
	private boolean isHost;
	/**
	 * True while a where-is refresh is running; refreshCirco ignores taps until stopRefresh clears
	 * it.
	 */
	private boolean isUpdating;
	/**
	 * Set by startSyncMsg and cleared when the getMsgList callback runs; startSyncMsgRunnable
	 * skips a tick while it is set, so polls never overlap.
	 */
	private boolean isSynchronizing;
	/**
	 * Copied from the NeedUpdate extra; when true, init shows the update prompt instead of looking
	 * for follow requests.
	 */
	private boolean needUpdateVXP;

	// DB variables
	private SQLiteDatabase db = null;

	// List variables
	private ChatAdapter adapter = null;
	private AvatarListView alv;
	/**
	 * Milliseconds between background message syncs: 180000 ms is three minutes.
	 */
	private long syncRate = 180000;

	// Sub-layout variables
	private LinearLayout nochatLayout;
	private LinearLayout chatLayout;
	private LinearLayout reqLayout;
	
    private TextView mConnectionState;
    private TextView mDataField;
    private ExpandableListView mGattServicesList;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private ArrayList<BluetoothDevice> mLeDevices;
    private boolean mConnected = false;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    
	private static final int REQUEST_ENABLE_BT = 1;
	private static final long SCAN_PERIOD = 60000;
	/**
	 * Static and rebuilt by each bindComponent; startRefresh starts it and stopRefresh ends it,
	 * and both act on the instance made by the last page that bound its views.
	 */
	private static LocationUpdatingAnimation animation;
	/**
	 * Static API client set in bindComponent; the static BLE methods and sendQueueRunnable both go
	 * through it.
	 */
	private static APIClient client;

	// Constants
	protected static final int SETTING_CIRCLE = 1;

	/**
	 * Created with the page on the main thread; sendQueueRunnable is posted on it from onCreate
	 * and removed from it in onDestroy.
	 */
	private Handler sendQueueHandler = new Handler();
	/**
	 * Text of the last incoming message from another member; the scroll listener shows it in
	 * textInfo while the list is away from the bottom and clears it once the bottom row is
	 * visible.
	 */
	private String showMessage = "";
	/**
	 * Whether the previous scroll event had the last row visible; the banner appears only after
	 * the list has already been away from the bottom.
	 */
	private boolean isScrollFoot = true;
	private TextView textInfo;
	private static String sendingRowId;
	private static String txt;
	private static BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private static Handler mHandler;
	private boolean blescan;
	private ArrayList<String> MessageOrder = new ArrayList<String>();
	/**
	 * Send guard for the redata queue: it starts at 2 (nothing sent yet), is -1 while a send is in
	 * flight, 1 after a success and 0 after a failure.
	 */
	private int sendState = 2;

	// resend variable
	private Handler mHandlerTime = new Handler();
	private ArrayList<String> resendmessage = new ArrayList<String>();
	private int resendTag = 2;

	// paging
	private int loadOffset = 100;
	/**
	 * Number of 100-row pages the list shows; it only grows, through onRefresh, and updateChatList
	 * turns it into loadOffset, the count of older rows skipped.
	 */
	private int loadPages = 1;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Set to 1 at the end of onCreate on an available page; the scroll listener saves positions
	 * only after that.
	 */
	private int created = 0;
	/**
	 * First visible row saved when scrolling stops; a saved 0 is stored as 1 so that 0 can mean
	 * nothing is saved, and updateInitChatList restores it.
	 */
	private int savedPosition = 0;
	private int[] position = new int[1];
	private boolean isLastRow = false;
	private int scrolledX=0,scrolledY=0;

	/**
	 * Builds the drawer, looks up every view and wires the click handlers; setUI, updateChatList
	 * and the refresh methods use these views, so they may run only after this. circoName must
	 * already be non-null because its length is read here.
	 */
	private void bindComponent() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		// The menu slides in from the top and touch opening is off, so only btnSettings toggles
		// it; its height is 30% of the screen height, e.g. 576 px on a 1920 px tall screen.
		menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY,Position.TOP);
		menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		menuDrawer.setMenuSize((int) (size.y * 0.3));
		menuDrawer.setMenuView(R.layout.chat_page_settings);
		// The chat layout becomes the drawer's content, so the findViewById calls below find views
		// in it and in the settings menu.
		menuDrawer.setContentView(UI.getWaringView(this, R.layout.chat_page));
		menuDrawer.setDropShadowSize(4);
		menuDrawer.setDrawOverlay(true);

		info = getSharedPreferences(getString(R.string.app_preference),MODE_PRIVATE);
		editMsg = (EditText) findViewById(R.id.editMsg);
		editMsg.addTextChangedListener(textWatcher);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(onClickListener);
		btnNochatRefresh = (Button) findViewById(R.id.btnNochatRefresh);
		btnNochatRefresh.setOnClickListener(onClickListener);
		String shortName;
		// Names over six characters are cut to six and given "...", so "Grandfather" becomes
		// "Grandf..."; a space follows it in the button text.
		if (circoName.length() > 6) {
			shortName = circoName.substring(0, 6);
			shortName += "...";
		} else {
			shortName = circoName;
		}
		btnNochatRefresh.setText(getString(R.string.notif_whereis).replace("{{circoName}}", shortName + " "));

		btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(onClickListener);
		btnMsg = (Button) findViewById(R.id.btnMsg);
		btnMsg.setOnClickListener(onClickListener);
		// btnBack lives in the custom action bar, which onNewIntent installs before it calls this
		// method.
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);
		reqLayout = (LinearLayout) findViewById(R.id.reqLayout);
		findViewById(R.id.circoPOISettings).setOnClickListener(onClickListener);
		findViewById(R.id.circoMembers).setOnClickListener(onClickListener);
		findViewById(R.id.circoPath).setOnClickListener(onClickListener);
		findViewById(R.id.circoProfile).setOnClickListener(onClickListener);
		findViewById(R.id.circoTrack).setOnClickListener(onClickListener);
		circoBlue = (RelativeLayout) findViewById(R.id.circoBlue);
		circoBlue.setOnClickListener(onClickListener);

		listView = (ListView) findViewById(R.id.chatListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, final View v, int posi, long id) {
				hideKeyboard();
			}
		});

		chatLayout = (LinearLayout) findViewById(R.id.chatLayout);
		nochatLayout = (LinearLayout) findViewById(R.id.nochatLayout);

		handler = new Handler();
		// The refresh animation runs in refreshLayout and is timed on handler.
		animation = new LocationUpdatingAnimation(handler,(RelativeLayout) findViewById(R.id.refreshLayout), null);

		userMobileNo = UserInfo.getUserMobileNo(this);
		client = UserInfo.getAPIClient(this);
		Log.i(ChatPageLOG, "user mobile " + userMobileNo);

		scroll = (ScrollView) findViewById(R.id.circoBanner);
		ViewGroup.LayoutParams cl_params = scroll.getLayoutParams();
		// The banner is 0.3 of the screen width tall, e.g. 324 px on a 1080 px wide screen, and
		// the same height is given to TopAvatarBanner as its height limit.
		cl_params.height = (int) (0.3 * screenWidth);
		scroll.setLayoutParams(cl_params);

		RelativeLayout circoBanner = (RelativeLayout) findViewById(R.id.bannerLayout);
		circoBanner.setOnClickListener(onClickListener);

		TopAvatarBanner banner = new TopAvatarBanner(scroll);
		banner.disableScrollbar();
		banner.disableScrolling();
		banner.bindScrollingEvent(listView);
		banner.setHeightLimit(0, scroll.getLayoutParams().height);
		banner.setFriction(1.5f);
		banner.setMovingFactor(2f);
		banner.setListView(listView);
		banner.refresh();

		RelativeLayout avatars = (RelativeLayout) findViewById(R.id.followerAvatars);
		ViewGroup.LayoutParams avatars_params = avatars.getLayoutParams();
		// The avatar strip gets two fifths of the screen width, 432 px on a 1080 px screen.
		avatars_params.width = screenWidth * 2 / 5;
		avatars.setLayoutParams(avatars_params);

		int[] resIds = { R.id.followerAvatar1, R.id.followerAvatar2,R.id.followerAvatar3, R.id.followerAvatar4,R.id.followerAvatar5, R.id.followerAvatar6 };
		View view = findViewById(resIds[0]);
		// Six avatar slots are passed in, and setUI caps the avatar count at six to match; the
		// slot width comes from the first avatar's layout params.
		alv = AvatarListView.create(this, resIds,screenWidth * 2 / 5, view.getLayoutParams().width);

		// The confirm dialog is built once here and shown by reqListener's accept button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.circo_track_confirm));
		builder.setPositiveButton(getString(R.string.yes),smsDialogOnClickListener);
		builder.setNegativeButton(getString(R.string.no), smsDialogOnClickListener);
		smsDialog = builder.create();
	}

	/**
	 * Logs the screen and event to the analytics tools, then calls onNewIntent directly so the
	 * first launch and later intents share one setup path; the rest runs only when that setup left
	 * the page available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		// The soft keyboard stays hidden when the page opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("ChatPage"));
		onNewIntent(getIntent());
		// a page that skipped bindComponent has no views to set up; onResume shows backDialog
		if (!isAvailable)
			return;

		// Myphone is read here, after setup, and defaults to an empty string.
		info = getSharedPreferences(getString(R.string.app_preference),MODE_PRIVATE);
		Myphone = info.getString(getString(R.string.app_phone), "");
		textInfo = (TextView) findViewById(R.id.textInfo);

		// gethwtype must return a non-null value since equals is called on it. Types 501 and 502
		// hide the circoBlue entry; 502p and any other type leave it visible.
		String gethwtype = CircoData.gethwtype(db, circoId);
		Log.e("ChatPage", "gethwtype  =  " + gethwtype);
		if (gethwtype.equals("501") || gethwtype.equals("502")|| gethwtype.equals("502p")) {
			if(!gethwtype.equals("502p")){
				circoBlue.setVisibility(View.INVISIBLE);
			}
			
		
		}
		logUser();
		created = 1;
		mTracker.setScreenName("ChatPage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("enter").setLabel(gethwtype).build());
		
        // Pull-to-refresh calls onRefresh on this page; the spinner is drawn between 300 and 450
        // px from the top.
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);  
       try{
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setProgressViewOffset(true, 300, 450);
        mSwipeLayout.setColorSchemeColors(Color.BLUE);
       }catch(Exception e){
    	   Log.e("rowan","exception = "+e);
       }
		// First queue tick one second after creation; the runnable re-posts itself from then on.
		sendQueueHandler.postDelayed(sendQueueRunnable,1000);
		
		// Touching the input reloads the list and jumps to the last row; returning false lets the
		// EditText still take focus and open the keyboard.
		editMsg.setOnTouchListener(new View.OnTouchListener(){
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch(event.getAction()){
		           case MotionEvent.ACTION_UP:
		        	   updateChatList();
		           break;
		        }
		        return false;
		    }
		});
	}

	/**
	 * Needs extras with CircoId. There are three outcomes: no circo row leaves isAvailable false
	 * and builds backDialog; status 5 or support status 1 or 2 closes the page or logs out;
	 * anything else binds the page and starts the sync timer. The early returns leave isAvailable
	 * unchanged, which is false on a fresh page.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(ChatPageLOG, "chat page on new intent");
		Bundle extras = intent.getExtras();
		circoId = extras.getString("CircoId");
		circoName = extras.getString("CircoName");
		initId = extras.getString("InitId");
		needUpdateVXP = extras.getBoolean("NeedUpdate");
		// db is fetched before any query; bindComponent and every later query use it.
		db = Database.getDatabase(this);
		Log.e("rowans","circoId=  "+circoId+" initId=   "+initId+"  circoName= "+circoName);
		Cursor c = db.rawQuery("SELECT * FROM circo WHERE circoId=? LIMIT 1", new String[] { circoId });
		if (!c.moveToFirst()) {
			isAvailable = false;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(getResources().getString(R.string.err_10));
			dialogBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					});
			dialogBuilder.setPositiveButton(getString(R.string.gotit),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					});
			backDialog = dialogBuilder.create();
		} else {
			// getCircoStatus gives a comma-separated string whose field 3 is the power string; the
			// status is parsed from that. The track handler reads fields 0, 1, 2 and 5 of the same
			// string.
			int circoStatus = CircoData.getStatusFromPowerStr(DBUtil.getCircoStatus(db, circoId).split(",")[3]);
			// The SMS dialog's positive button writes status 5 through buildPowerStr(5, power), so
			// after that the page refuses to open with the update toast until the stored status
			// changes.
			if (circoStatus == 5) {
				Log.e("CahtPage", "circoStatus = " + circoStatus);
				Toast.makeText(this, getString(R.string.notif_vxp_update),Toast.LENGTH_SHORT).show();
				finish();
				c.close();
				return;
			}

			// Support status 1 logs the user out through MainPage.logoutAction; 2 closes the page
			// with the circo's name in the toast; any other value continues.
			int supportStatus = CircoData.getSupportStatus(Database.getDatabase(this), circoId);
			if (supportStatus == 1) {
				Toast.makeText(this, getString(R.string.home_app_too_old),Toast.LENGTH_SHORT).show();
				MainPage.logoutAction(this, false);
				c.close();
				return;
			} else if (supportStatus == 2) {
				Toast.makeText(this, getString(R.string.home_cheetah_too_old).replace("{{circoName}}", circoName),Toast.LENGTH_LONG).show();
				finish();
				c.close();
				return;
			}

			Log.i(ChatPageLOG, "enter chat room: " + circoId + " " + circoName);
			isAvailable = true;
			// The action bar is set before bindComponent because bindComponent looks up btnBack
			// inside this custom view.
			UI.setCustomActionBar(this, R.layout.chat_page_action_bar);
			UI.setTitle(this, R.id.circoName, circoName);
			bindComponent();
			// Dropping the adapter makes the next updateChatList build a new ChatAdapter bound to
			// the current circoId.
			adapter = null;
			handler.postDelayed(startSyncMsgRunnable, syncRate);
		}
		c.close();
	}

	/**
	 * Only the profile page is started with SETTING_CIRCLE; on RESULT_OK its result intent is fed
	 * to onNewIntent, so it must carry the same extras (CircoId, CircoName and the rest) as a
	 * launch intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(ChatPageLOG, "on result");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SETTING_CIRCLE:
				onNewIntent(data);
				break;
			}
		}
	}

	private boolean connectedStatus = false;
	/**
	 * power and status are filled by setUI from the Power column; the SMS dialog reuses power when
	 * it writes the new power string.
	 */
	private int power = 0;
	private int status = 0;

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Turns the adapter on only when the static mBluetoothAdapter is set and off; with null it
	 * does nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

	/**
	 * Tells the server that the circo in the static circoId is BLE-connected (flag 1) and on
	 * success writes the returned content into the circo table. It needs client and circoId from a
	 * page that has bound, and acts on the circo of the last such page.
	 */
	public static void setBLEConnection() {
		client.setBLEConnected(circoId, 1, new APICallback() {
			@Override
			public void frontend() {
				Log();
				if (getSucceeded()) {
					SQLiteDatabase db = Database.getDatabase(context);
					DBUtil.updateCircoToDB(context, db, content);
				}
			}
		});
	}

	/**
	 * Same as setBLEConnection but sends flag 0; the reply is stored the same way.
	 */
	public static void setDisBLEConnection() {
		client.setBLEConnected(circoId, 0, new APICallback() {
			@Override
			public void frontend() {
				Log();
				if (getSucceeded()) {
					SQLiteDatabase db = Database.getDatabase(context);
					DBUtil.updateCircoToDB(context, db, content);
				}
			}
		});
	}

	/**
	 * An available page runs init on every resume and then marks its circo as the open room;
	 * otherwise backDialog is shown. After that the scroll listener is installed and the
	 * hardware-type check from onCreate is repeated, so circoBlue's visibility is applied again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isAvailable) {
			init();
			ChatRoomId = circoId;
		} else {
			// backDialog is made only for a missing circo row; the other exits closed the page
			if (backDialog != null)
				backDialog.show();
			return;
		}
		updateInitChatList();

		// The circo id here comes from getIntent, the intent that started the page.
		Bundle extras = getIntent().getExtras();
		
		db = Database.getDatabase(this);
		String circoIds = extras.getString("CircoId");
		String gethwtype = CircoData.gethwtype(db, circoIds);
		Log.e("ChatPage", "gethwtype  =  " + gethwtype + "  circoId=  "+ circoIds);
		if (gethwtype.equals("501") || gethwtype.equals("502")|| gethwtype.equals("502p")) {
			if(!gethwtype.equals("502p")){
				circoBlue.setVisibility(View.INVISIBLE);
			}
			
		}
		Log.d(ChatPageLOG, "on resume");
	}

	@Override
	public void onStop() {
		Log.d(ChatPageLOG, "chat page on stop");
		super.onStop();
	}

    /**
     * The receiver and the sync timer are removed only on an available page, since only such a
     * page set them up; the queue timer is removed in every case.
     */
    @Override
    public void onDestroy() {
		Log.d(ChatPageLOG, "chat page on destroy");
		ChatRoomId = "0";
		chatcontext = null;
		if (isAvailable) {
			unregisterReceiver(broadcastReceiver);
			handler.removeCallbacks(startSyncMsgRunnable);
		}

		// cursor holds the last list query this page made.
		if (cursor != null)
			cursor.close();
		sendQueueHandler.removeCallbacks(sendQueueRunnable);
		
		// 此處是把緩存沒送出的第一筆刪除

		Log.e("rowan","onDestroy MessageOrderTag= "+sendState+"  idse= "+sendingRowId+"  circoId= "+circoId);
		// A tag of -1 at destroy means a send was started but its callback had not finished. The
		// row held in sendingRowId is deleted from redata so it is not sent again.
		if(sendState == -1){
			try{
				db.execSQL("DELETE FROM 'redata'"+"WHERE CircoId =? AND _id=?", new Object[] { circoId, sendingRowId }); 
				Log.e("rowan","刪除暫存第一筆成功 "+sendingRowId+"  <<<");
			}catch(Exception e){
				Log.e("rowan","exception = "+e);
			}
		}
		// sendingRowId is static, so it is reset here and a later ChatPage instance does not delete or
		// match a stale row id.
		sendingRowId="0";
		// Clears the RefreshingCirco flag for this circo, so a later page does not restart the
		// animation; on a page that never bound views only the flag changes.
		stopRefresh(circoId);
		super.onDestroy();
	}

	/**
	 * Shows a toast when the configuration reports a keyboard as available.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			Toast.makeText(getApplicationContext(), "keyboard show",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same as setUI, except that the power image is drawn from the caller's status instead of the
	 * status parsed from the stored power string.
	 */
	public void setUI2(int cheetahstatus) {
		Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?",new String[] { circoId });
		if (cursor.moveToFirst()) {
			BLEuserPhone = cursor.getString(cursor.getColumnIndex("BLE_userPhone"));
			BLEstatus = cursor.getString(cursor.getColumnIndex("BLE_status"));
			circoHost = cursor.getString(cursor.getColumnIndex("Host"));
			String powerStr = cursor.getString(cursor.getColumnIndex("Power"));
			power = CircoData.getPowerFromPowerStr(powerStr);
			status = CircoData.getStatusFromPowerStr(powerStr);
			boolean charging = cursor.getString(cursor.getColumnIndex("Charging")).equals("1");

			int avatarCount = cursor.getInt(cursor.getColumnIndex("Followers")) + 1;
			if (avatarCount > 6) {
				avatarCount = 6;
			}
			isHost = UserInfo.getUserMobileNo(this).equals(circoHost);

			if (cursor.getInt(cursor.getColumnIndex("Followers")) > 0) {
				chatLayout.setVisibility(View.VISIBLE);
				nochatLayout.setVisibility(View.GONE);
			} else {
				chatLayout.setVisibility(View.GONE);
				nochatLayout.setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.circoNameBanner)).setText(cursor
					.getString(cursor.getColumnIndex("Name")));
			((ImageView) findViewById(R.id.powerImage)).setImageResource(UI
					.getPowerImageId(cheetahstatus, power, charging));
			String[] followers = DBUtil.getFollowers(db, circoId);
			alv.layout(avatarCount);
			alv.setBitmap(followers);

			Bitmap bitmap = FileUtil.getImage(getApplicationContext(), circoId+ "_avatar_square");
			if (bitmap != null) {
				((ImageView) findViewById(R.id.circoImage)).setImageBitmap(bitmap);
			} else {
				((ImageView) findViewById(R.id.circoImage)).setImageResource(R.drawable.icn_avatar_default);
			}

			circoName = cursor.getString(cursor.getColumnIndex("Name"));
			String shortName;
			if (circoName.length() > 6) {
				shortName = circoName.substring(0, 6);
				shortName += "...";
			} else {
				shortName = circoName;
			}

			btnNochatRefresh.setText(getString(R.string.notif_whereis).replace("{{circoName}}", shortName + " "));
			UI.setTitle(this, R.id.circoName, circoName);
			cursor.close();
		} else {
			cursor.close();
			finish();
		}

	}

	/**
	 * Reads the circo row and fills BLEuserPhone, BLEstatus, circoHost, power, status and isHost
	 * for the handlers, then chooses the chat or empty layout and draws the banner, power icon,
	 * avatars, picture and title. If the row is gone the page closes. Needs the views from
	 * bindComponent.
	 */
	public void setUI() {
		Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?", new String[] { circoId });
		if (cursor.moveToFirst()) {
			BLEuserPhone = cursor.getString(cursor.getColumnIndex("BLE_userPhone"));
			BLEstatus = cursor.getString(cursor.getColumnIndex("BLE_status"));
			circoHost = cursor.getString(cursor.getColumnIndex("Host"));
			String powerStr = cursor.getString(cursor.getColumnIndex("Power"));
			power = CircoData.getPowerFromPowerStr(powerStr);
			status = CircoData.getStatusFromPowerStr(powerStr);
			// A Charging value of "1" means charging; any other value does not. The column must be
			// non-null for this call.
			boolean charging = cursor.getString(cursor.getColumnIndex("Charging")).equals("1");

			// One slot for the circo plus one per follower, capped at six: 2 followers give 3
			// slots, 8 followers give 9, capped to 6.
			int avatarCount = cursor.getInt(cursor.getColumnIndex("Followers")) + 1;
			if (avatarCount > 6) {
				avatarCount = 6;
			}
			// isHost gates the follow-request and update prompts, and it is passed to the settings
			// pages.
			isHost = UserInfo.getUserMobileNo(this).equals(circoHost);

			// The chat input is shown only when the circo has at least one follower; with none,
			// the page shows the where-is button layout instead.
			if (cursor.getInt(cursor.getColumnIndex("Followers")) > 0) {
				chatLayout.setVisibility(View.VISIBLE);
				nochatLayout.setVisibility(View.GONE);
			} else {
				chatLayout.setVisibility(View.GONE);
				nochatLayout.setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.circoNameBanner)).setText(cursor.getString(cursor.getColumnIndex("Name")));
			((ImageView) findViewById(R.id.powerImage)).setImageResource(UI.getPowerImageId(status, power, charging));
			String[] followers = DBUtil.getFollowers(db, circoId);
			alv.layout(avatarCount);
			alv.setBitmap(followers);

			// The picture is read from a file named with the circo id and "_avatar_square"; when
			// no such file exists the default avatar is used.
			Bitmap bitmap = FileUtil.getImage(getApplicationContext(), circoId+ "_avatar_square");
			if (bitmap != null) {
				((ImageView) findViewById(R.id.circoImage)).setImageBitmap(bitmap);
			} else {
				((ImageView) findViewById(R.id.circoImage)).setImageResource(R.drawable.icn_avatar_default);
			}

			// circoName is re-read so a rename made in the settings shows in the title and the
			// button text.
			circoName = cursor.getString(cursor.getColumnIndex("Name"));
			String shortName;
			if (circoName.length() > 6) {
				shortName = circoName.substring(0, 6);
				shortName += "...";
			} else {
				shortName = circoName;
			}

			btnNochatRefresh.setText(getString(R.string.notif_whereis).replace("{{circoName}}", shortName + " "));
			UI.setTitle(this, R.id.circoName, circoName);
			cursor.close();
		} else {
			cursor.close();
			finish();
		}
	}

	/**
	 * Static hook to redraw the open page from elsewhere; it touches views, so it must be called
	 * on the main thread.
	 */
	public static void UpdateUI() {
		if (chatcontext != null) {
			((ChatPage) chatcontext).setUI();
		}

	}

	/**
	 * Clears auto-login, the phone and the token, committing each edit separately, then broadcasts
	 * ACTION_LOGOUT and starts LoginPage with a cleared task before closing this page.
	 */
	private void goToLogin() {
		info.edit().putBoolean(getString(R.string.app_auto_login), false).commit();
		info.edit().putString(getString(R.string.app_phone), "").commit();
		info.edit().putString(getString(R.string.app_token), "").commit();
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veltatec.circo.main.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);
		Intent intent = new Intent(getApplicationContext(), LoginPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	// Navigating
	protected void goToSafezone() {
		// Opens the safe-zone settings for this circo, passing its id, name, host flag and InitId.
		Intent intent = new Intent(getApplication(), CircoPOISettingPage.class);
		intent.putExtra("CircoId", circoId);
		intent.putExtra("CircoName", circoName);
		intent.putExtra("isHost", isHost);
		intent.putExtra("InitId", initId);
		startActivity(intent);
	}

	/**
	 * chatcontext is set first so UpdateUI works during the rest. The local rows are shown before
	 * any network call, then the unread count and notification are cleared and the header drawn.
	 * Next come a prompt, the first sync and a restored refresh; the SNS receiver is registered
	 * last.
	 */
	private void init() {
		chatcontext = this;
		db = Database.getDatabase(this);
		menuDrawer.closeMenu(false);
		updateChatList();
		resetMsgCount();
		cancelNotification();
		setUI();

		if (needUpdateVXP) {
			setInformView(getString(R.string.notif_vxp_update), reqListener);
		} else {
			checkRequest();
		}

		// The first sync of a visit passes true, which selects the syncMessages overload that also
		// takes the circo id and the user's number.
		getMsgList(true);
		ChatAdapter.enableEnter();

		// A refresh still flagged in preferences is resumed; startRefresh sees the flag already
		// set and posts no new 30 second timeout.
		if (info.getBoolean("RefreshingCirco" + circoId, false)) {
			startRefresh();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.veltatec.circo.main.SNS_RECEIVE");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Cancels the notification whose id is the first column of this circo's row, so a notification
	 * posted with that id goes away on entering the room.
	 */
	private void cancelNotification() {
		Cursor cursor = db.rawQuery("SELECT * FROM `circo` where CircoId=?",new String[] { circoId });
		if (cursor.moveToFirst()) {
			NotificationManager mNotification = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotification.cancel(cursor.getInt(0));
		}
		cursor.close();
	}

	/**
	 * Swipe refresh: after a 2 second delay one more page of 100 rows is loaded, the spinner stops
	 * and the list jumps to the top row. With 250 rows, going from loadPages 1 to 2 shows 200.
	 */
	public void onRefresh()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
		public void run()
		{
			loadPages++;
			updateChatList();
			mSwipeLayout.setRefreshing(false);
			listView.setSelection(0);
		}
	},2000);
	
	}
	
	/**
	 * Counts this circo's sns rows, queries the page window and feeds it to the adapter, creating
	 * the adapter on first use, then jumps to the bottom. Each call replaces the cursor field.
	 */
	private void updateChatList() {
		cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
		int count = cursor.getCount();
		cursor.close();
		// Paging works in steps of 100 rows, ending at the newest. With count=250 and
		// loadPages=1 the offset is 150 and the newest 100 are shown. With loadPages=2 the
		// offset is 50. With loadPages=3, 300 > 250, so every row is loaded.
		if (count >=100) {
			int newestOffset = count - 100;
			int pagedCount = loadPages * 100;
			if (pagedCount > count) {
				cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
			} else if (pagedCount <=count) {
				loadOffset = count - (loadPages * 100);
				// SQLite reads LIMIT a,b as skipping a rows and taking up to b, so asking for
				// count rows after the offset returns every row to the end.
				cursor = db.rawQuery("SELECT  *  FROM `sns` where CircoId=? ORDER BY `Time` LIMIT "+loadOffset+","+count,new String[] { circoId });
			} else {
				loadOffset = newestOffset;
				cursor = db.rawQuery("SELECT  *  FROM `sns` where CircoId=? ORDER BY `Time` LIMIT "+loadOffset+","+count,new String[] { circoId });
			}
		}else{
			cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
		}

		if (adapter == null) {
			adapter = new ChatAdapter(this, cursor, circoId, screenWidth,screenHeight);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(cursor);
		}
		// With any rows, the list jumps to the position of the last row.
		if (count> 0) {
			listView.setSelection(count - 1);
		}
	}

	/**
	 * Loads the same window as updateChatList but leaves the scroll position alone; the receiver
	 * uses it so an incoming message does not pull the reader down.
	 */
	private void updateChatList2() {
		cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
		int count = cursor.getCount();
		cursor.close();
		if (count >=100) {
			int newestOffset = count - 100;
			int pagedCount = loadPages * 100;
			if (pagedCount > count) {
				cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
			} else if (pagedCount <=count) {
				loadOffset = count - (loadPages * 100);
				cursor = db.rawQuery("SELECT  *  FROM `sns` where CircoId=? ORDER BY `Time` LIMIT "+loadOffset+","+count,new String[] { circoId });
			} else {
				loadOffset = newestOffset;
				cursor = db.rawQuery("SELECT  *  FROM `sns` where CircoId=? ORDER BY `Time` LIMIT "+loadOffset+","+count,new String[] { circoId });
			}
		}else{
			cursor = db.rawQuery("SELECT * FROM `sns` where CircoId=? ORDER BY Time",new String[] { circoId });
		}

		if (adapter == null) {
			adapter = new ChatAdapter(this, cursor, circoId, screenWidth,screenHeight);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * Installs the scroll listener, replacing any earlier one, and returns to the saved position;
	 * it runs on resume and after each sync.
	 */
	private void updateInitChatList() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_IDLE && created != 0){
				savedPosition = listView.getFirstVisiblePosition();
				if(savedPosition == 0){
					savedPosition =1;
				}
			}
		}
			@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The bottom is reached when the first visible row plus the visible count equals the
			// total, e.g. first 40 with 10 visible out of 50.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				showMessage = "";
				textInfo.setText(showMessage);
				textInfo.setVisibility(View.GONE);
				isScrollFoot = true;
			} else {
				if (!(showMessage.equals("")) && isScrollFoot == false) {
					textInfo.setText(showMessage);
					textInfo.setVisibility(View.VISIBLE);
				}
				isScrollFoot = false;
			}
		}
		});
		if(savedPosition != 0){
			listView.setSelection(savedPosition);
		}
	}

	/**
	 * Ends the refresh animation when run.
	 */
	final Runnable refreshFinished = new Runnable() {
		@Override
		public void run() {
			animation.end();
		}
	};

	/**
	 * Polls every syncRate milliseconds and re-posts itself even when it skips a tick because a
	 * sync is still open; onDestroy removes it.
	 */
	final Runnable startSyncMsgRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isSynchronizing) {
				startSyncMsg();
			}
			handler.postDelayed(this, syncRate);
		}
	};

	// Sends the oldest queued outgoing message of this circo, once per second while online
	private final Runnable sendQueueRunnable = new Runnable() {
		@Override
		public void run() {
			// While offline nothing is read, and queued rows wait in redata.
			boolean isConnected = NetworkStateReceiver.getConnected(ChatPage.this);
			if (isConnected) {
				try {
					// With LIMIT 1 the loop body runs at most once per tick.
					Cursor c = db.rawQuery("SELECT * FROM redata WHERE CircoId=?  AND SyncTag= 0 LIMIT 1", new String[] { circoId });
					while (c.moveToNext()) {
						final String Message = c.getString(c.getColumnIndex("Message"));
						// sendingRowId is a shared static field, and the callbacks read it when they run
						// rather than when they are created. The row deleted on success is
						// therefore whatever sendingRowId holds at callback time. Only one send in flight
						// keeps it pointing at the right row.
						sendingRowId = c.getString(c.getColumnIndex("_id"));
						Log.e("rowans", "Message =  " + Message);
						if (Message != null) {
							try {
								// sendState set to -1 marks one send in flight. While it
								// stays -1 no other queued row is sent, so queued messages go out
								// strictly one at a time and in order. The callback resets it to 1
								// on success or 0 on failure, and a failed row stays in redata to
								// be retried on a later tick.
								if (sendState != -1) {
									sendState = -1;
									// A row holding the where-is marker asks the server for the
									// circo's current location instead of pushing chat text, and
									// continue skips the push for this row.
									if (Message.equals("543rowanWhereIS33")) {
										// The id is captured so a late callback stops the refresh
										// of the circo that asked, even after the static circoId
										// has changed.
										final String stopCircoId = circoId;
										ChatPage.client.getCurrentLocation(circoId, new APICallback(ChatPage.this) {
											@Override
											public void frontend() {
												Log();
												stopRefresh(stopCircoId);
												if (getSucceeded()) {
													Log.e("pushNotification", "MessageOrder push " + Message + " to " + circoId + " succeeded " + sendingRowId);
													MainPage.dbs.execSQL("DELETE FROM 'redata'" + "WHERE CircoId =? AND _id=?", new Object[] { circoId, sendingRowId });
													sendState = 1;
													// On success the list is redrawn and an immediate
													// sync pulls the server's copy of the message.
													updateChatList();
													startSyncMsg();
												} else {
													Log.e("rowan", "傳送失敗 fail");
													// On failure the row stays in redata, and since
													// sendState is no longer -1 the next tick sends it
													// again.
													sendState = 0;
												}
											}
										});
										continue;
									}
									ChatPage.client.pushNotification(circoId, Message, new APICallback(ChatPage.this) {
										@Override
										public void frontend() {
											Log.e("rowan", "ok 已傳送進入");
											if (getSucceeded()) {
												Log.e("pushNotification", "MessageOrder push " + Message + " to " + circoId + " succeeded " + sendingRowId);
												MainPage.dbs.execSQL("DELETE FROM 'redata'" + "WHERE CircoId =? AND _id=?", new Object[] { circoId, sendingRowId });
												sendState = 1;
												updateChatList();
												startSyncMsg();
											} else {
												Log.e("rowan", "傳送失敗 fail");
												sendState = 0;
											}
										}
									});
								}
							} catch (Exception e1) {
								Log.e("rowan", "exception = " + e1);
							}
						}
					}
					c.close();
				} catch (Exception e) {
					Log.e("rowan", "exception = " + e);
				}
			}
			// The timer always re-posts itself, whether or not the network is up or the query
			// threw, so it only stops when onDestroy removes it from sendQueueHandler.
			sendQueueHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Marks a sync as open and fetches without the first-time arguments.
	 */
	private void startSyncMsg() {
		isSynchronizing = true;
		getMsgList(false);
	}

	/**
	 * Asks the server for messages after the stored LastSyncId; nothing is sent while that id is
	 * empty or the text "null". On success the reply is merged into the db, the new sync id stored
	 * and the list redrawn; on failure an error is shown. Either way the sync flag is cleared when
	 * the callback runs.
	 */
	private void getMsgList(boolean firstTime) {
		APIClient client = UserInfo.getAPIClient(this);
		String lastSyncId = info.getString("LastSyncId" + circoId, "");
		if (!lastSyncId.equals("") && !lastSyncId.equals("null")) {
			client.getMsgList(circoId, lastSyncId, new APICallback(this) {
				@Override
				public void frontend() {
					if (getSucceeded()) {
						if (db != null) {
							long[] countNlast;
							if (firstTime) {
								countNlast = SyncUtil.syncMessages(db, context,content, circoId,UserInfo.getUserMobileNo(context));
							} else {
								countNlast = SyncUtil.syncMessages(db, context,content);
							}
							// Field 1 of the returned pair is stored as the new LastSyncId, so the
							// next request asks only for newer messages.
							SyncUtil.updateSyncId(info, circoId, countNlast[1],context);
						}
						updateChatList();
						updateInitChatList();
					} else {
						showErrorMsg(context);
					}
					isSynchronizing = false;
				}
			});
		}
	}

	/**
	 * Text that is empty after trimming is ignored; otherwise the input is cleared before the
	 * message is stored.
	 */
	private void sendMessage() {
		String msg = editMsg.getText().toString();
		if (!msg.trim().equals("")) {
			editMsg.setText("");
			// The message is shown at once with a placeholder time. The same text is also queued
			// in redata with SyncTag 0, and sendQueueRunnable pushes it to the server later.
			SNSHandler.saveSNSData(getApplicationContext(), db, circoId, "",UserInfo.getUserMobileNo(getApplicationContext()), msg,"9999-12-32 23:59:59", "", BLEstatus, BLEuserPhone,"0");
			RESNSData resnsData = new RESNSData(circoId,msg, "0");
			ContentValues values = new ContentValues();
			for (String[] kv : resnsData.getColumnValues()) {
			values.put(kv[0], kv[1]);
			}
			db.insert("redata", null, values);
			updateChatList();
			
		}
	}

	/**
	 * Sets this circo's NewMsg column to '0', clearing its unread count.
	 */
	private void resetMsgCount() {
		String updateSQL = " UPDATE `circo` SET NewMsg='0' WHERE CircoId=?";
		db.execSQL(updateSQL, new Object[] { circoId });
	}

	/**
	 * Ignored while a refresh runs. Otherwise a local where-is line of type WhereIs is saved and
	 * shown and the animation starts before the request is queued.
	 */
	private void refreshCirco() {
		if (!isUpdating) {
			SNSHandler.saveSNSData(getApplicationContext(), db, circoId,"",UserInfo.getUserMobileNo(getApplicationContext()),getString(R.string.notif_whereis).replace("{{circoName}}",circoName),"9999-12-32 23:59:59", "WhereIs", BLEstatus,BLEuserPhone, "0");
			updateChatList();
			startRefresh();
			// The marker text queued here makes sendQueueRunnable call getCurrentLocation instead of
			// pushing a chat message.
			RESNSData resnsData = new RESNSData(circoId,"543rowanWhereIS33", "0");
			ContentValues values = new ContentValues();
			for (String[] kv : resnsData.getColumnValues()) {
			values.put(kv[0], kv[1]);
			}
			db.insert("redata", null, values);
		}
	}

	/**
	 * Starts the animation, shows the active refresh icons and stores the flag. The 30 second
	 * timeout is posted only when the flag was not set before, so a restored refresh gets no
	 * second timer: a tap at t=0 stops at t=30 s unless a location notification stops it first.
	 */
	private void startRefresh() {
		Log.i(ChatPageLOG, "start refresh");
		animation.start();
		isUpdating = true;
		btnNochatRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_chat_refresh_active, 0, 0, 0);
		btnRefresh.setImageResource(R.drawable.icn_chat_refresh_active);
		
		// Captured so the timeout stops the circo that started it.
		final String stopCircoId = circoId;

		if (!(info.getBoolean("RefreshingCirco" + circoId, false))) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopRefresh(stopCircoId);
				}
			}, 1000 * 30);
		}

		// Store state to preference
		info.edit().putBoolean("RefreshingCirco" + circoId, true).commit();

	}

	/**
	 * Ends the UI side of a refresh only for this page's circo, and always clears the stored flag
	 * of the given circo.
	 */
	private void stopRefresh(String stopCircoId) {
		// A stop for another circo, from a late callback or timeout, or on a page that never bound
		// its views, leaves this page's UI alone. It only clears that circo's stored refreshing flag.
		if (stopCircoId.equals(circoId) && btnRefresh != null) {
			Log.i(ChatPageLOG, "stop refresh");
			animation.end();
			isUpdating = false;
			btnNochatRefresh.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icn_chat_refresh_normal, 0, 0, 0);
			btnRefresh.setImageResource(R.drawable.icn_chat_refresh_normal);
		}

		// Preferences are fetched again because a page that never bound its views calls this from
		// onDestroy while info is still null.
		info = getSharedPreferences(getString(R.string.app_preference),MODE_PRIVATE);
		info.edit().putBoolean("RefreshingCirco" + stopCircoId, false).commit();
	}

	/**
	 * Changes only the send button's picture for blank or non-blank text; the button stays
	 * clickable, and sendMessage itself ignores blank text.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!s.toString().trim().equals("")) {
				btnMsg.setBackgroundResource(R.drawable.btn_chat_send_normal);
			} else {
				btnMsg.setBackgroundResource(R.drawable.btn_chat_send_disable);
			}
		}
	};

	private void hideKeyboard() {
		UI.hideKeyboard(this);
	}

	/**
	 * Handles the update prompt: accept opens the SMS confirm dialog, reject clears the update
	 * flag with "0"; the prompt hides in both cases.
	 */
	private View.OnClickListener reqListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reqLayout.setVisibility(View.INVISIBLE);
			if (v.getId() == R.id.btnAccept) {
				smsDialog.show();
			} else if (v.getId() == R.id.btnReject) {
				CircoData.setUpdateVXP(db, circoId, "0");
			}
		}
	};

	/**
	 * Built once in bindComponent and shown from the update prompt's accept button.
	 */
	private AlertDialog smsDialog;

	/**
	 * Positive button: clears the update flag, stores status 5 with the current power, then asks
	 * the server for the SMS text. On success it sends that text to the circo's mobile number with
	 * sentPI and registers sentReceiver to handle the send result. Negative button only dismisses.
	 */
	private DialogInterface.OnClickListener smsDialogOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				CircoData.setUpdateVXP(db, circoId, "0");
				CircoData.setPowerStr(db,circoId,
						CircoData.buildPowerStr(5,power));
				APIClient client = UserInfo.getAPIClient(ChatPage.this);
				Intent i = new Intent();
				i.setAction("ACTION_SENT_SMS");
				i.putExtra("com.veltatec.circo.chat.CIRCOID", circoId);
				// Request code 0 reuses any matching PendingIntent; FLAG_UPDATE_CURRENT puts this
				// circo's id in its extras.
				final PendingIntent sentPI = PendingIntent.getBroadcast(ChatPage.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

				client.setCheetahVxpUpdateBySMS(circoId,new APICallback(ChatPage.this) {
					@Override
					public void frontend() {
						Log();
						if (getSucceeded()) {
							// The SMS body is the server's reply content, trimmed.
							SMS.sendMessage(CircoData.getCircoMobileNo(db, circoId), content.trim(), sentPI);
							context.registerReceiver(sentReceiver, new IntentFilter("ACTION_SENT_SMS"));
						} else {
							showErrorMsg(context);
						}
					}
				});
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};;

	/**
	 * Each branch logs the click to both analytics tools with a label for the button, then acts.
	 * Only the profile page is opened with startActivityForResult, so its result reaches
	 * onActivityResult.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnMsg) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Send message"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("Send message").build());
				sendMessage();
			} else if (v.getId() == R.id.btnRefresh
					|| v.getId() == R.id.btnNochatRefresh) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Where is ?"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("Where is ?").build());
				hideKeyboard();
				
				refreshCirco();
				
			} else if (v.getId() == R.id.btnBack) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("ChatPage Back").build());
				finish();
			} else if (v.getId() == R.id.btnSettings) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Show menu"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("Show menu").build());
				menuDrawer.toggleMenu();
			} else if (v.getId() == R.id.circoPOISettings) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoPOISettings"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoPOISettings").build());
				goToSafezone();
			} else if (v.getId() == R.id.circoMembers) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoMembers"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoMembers").build());
				Intent intent = new Intent(getApplication(), MembersPage.class);
				intent.putExtra("CircoId", circoId);
				intent.putExtra("Host", circoHost);
				intent.putExtra("isHost", isHost);
				intent.putExtra("CircoName", circoName);
				intent.putExtra("BLE_status", BLEstatus);

				startActivity(intent);
			} else if (v.getId() == R.id.circoPath) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoPath"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoPath").build());
				Intent intent = new Intent(getApplication(), CircoHistory.class);
				intent.putExtra("CircoId", circoId);
				intent.putExtra("CircoName", circoName);
				intent.putExtra("Host", circoHost);
				intent.putExtra("isHost", isHost);
				intent.putExtra("BLE_status", BLEstatus);
				startActivity(intent);
			} else if (v.getId() == R.id.circoProfile) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoProfile"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoProfile").build());
				String circoMobile = CircoData.getCircoMobileNo(db, circoId);
				Intent intent = new Intent(getApplication(),CircoProfilePage.class);
				intent.putExtra("CircoId", circoId);
				intent.putExtra("CircoName", circoName);
				intent.putExtra("isHost", isHost);
				intent.putExtra("InitId", initId);
				intent.putExtra("BLE_status", BLEstatus);
				intent.putExtra("CircoMobile", circoMobile);
				startActivityForResult(intent, SETTING_CIRCLE);
			} else if (v.getId() == R.id.circoTrack) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoTrack"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoTrack").build());
				Intent intent = new Intent(getApplication(), TrackPage.class);
				// Fields of the status string used below: 0 becomes the Time extra, 1 and 2 the
				// coordinates, 5 the Range extra.
				String[] info = DBUtil.getCircoStatus(db, circoId).split(",");
				String circoMobile = CircoData.getCircoMobileNo(db, circoId);
				String circoLat, circoLng;
				// If either coordinate does not parse, "0" is used for both in the safe-zone
				// check.
				try {
					double lat = Double.valueOf(info[1]);
					double lng = Double.valueOf(info[2]);
					circoLat = String.valueOf(lat);
					circoLng = String.valueOf(lng);
				} catch (Exception e) {
					Log.e("rowan", "exception = " + e);
					circoLat = "0";
					circoLng = "0";
				}

				boolean inSafeZone = MainPage.getCircoInSafeZone2(circoId,circoLat, circoLng);
				if (inSafeZone == true) {
					intent.putExtra("Safe", inSafeZone);
				} else {
					intent.putExtra("Safe", false);
				}

				intent.putExtra("CircoId", circoId);
				intent.putExtra("Time", info[0]);
				intent.putExtra("Range", info[5]);
				intent.putExtra("CircoName", circoName);
				intent.putExtra("CircoMobile", circoMobile);
				intent.putExtra("Host", circoHost);
				intent.putExtra("InitId", initId);
				intent.putExtra("BLE_status", BLEstatus);

				// A latitude stored as the text "null" becomes 0.0 for both coordinates.
				if (info[1].equals("null")) {
					intent.putExtra("Latitude", new Double(0));
					intent.putExtra("Longitude", new Double(0));
				} else {
					intent.putExtra("Latitude", new Double(info[1]));
					intent.putExtra("Longitude", new Double(info[2]));
				}

				startActivity(intent);
			} else if (v.getId() == R.id.circoBlue) {
	            Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("circoBlue"));
				mTracker.setScreenName("ChatPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ChatPage").setAction("Click").setLabel("circoBlue").build());
				Intent intent = new Intent(getApplication(), FollowPage.class);
				intent.putExtra("Host", circoHost);
				intent.putExtra("CircoName", circoName);
				intent.putExtra("CircoId", circoId);
				intent.putExtra("InitId", initId);
				intent.putExtra("BLE_status", BLEstatus);
				startActivity(intent);
			} else if (v.getId() == R.id.bannerLayout) {
				Log.i(ChatPageLOG, "click layout or banner");
				hideKeyboard();
			}
		}
	};

	/**
	 * On RESULT_OK it reads the circo id placed in the pending intent's extras, reports completion
	 * to the server and closes the page; any other result shows the failure toast. It unregisters
	 * itself either way, so each registration handles one broadcast.
	 */
	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent arg1) {
			Log.i("Track","sms sent receiver");
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				String circoId = arg1.getExtras().getString("com.veltatec.circo.chat.CIRCOID");
				APIClient client = UserInfo.getAPIClient(context);
				client.setCheetahVxpComplete(circoId, new APICallback(context, false) {
					@Override
				public void frontend() {
					Log();
					finish();
				}
				});
				break;
			default:
				Toast.makeText(context, context.getString(R.string.sms_fail),Toast.LENGTH_LONG).show();
				break;
			}
			context.unregisterReceiver(this);
		}
	};

	/**
	 * Handles SNS broadcasts. Any CircoDelete closes the page, whatever circo it names.
	 * Notifications shown for the open room update the banner text, the list, the refresh state or
	 * the header by type. A refresh failure clears that circo's flag, and a host sees
	 * follow-request and update prompts for the open room.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Rows are reloaded when this id is above -1; a missing key reads as 0 from
			// Bundle.getLong and so also reloads.
			long snsDataId = bundle.getLong("SNSDataId");
			CircoNotification notif = new CircoNotification(bundle);
			if (notif.type == CircoNotification.NotificationType.CircoDelete) {
				finish();
			} else if (notif.showMessage() && notif.to.equals(ChatRoomId)) {

				// Only chat messages from other members set the banner text; other types and the
				// user's own messages leave it unchanged.
				Log.i(ChatPageLOG, "chat room " + circoId + " reveive msg: "
						+ notif.message);
				if(!(notif.message).equals("")){
					if(notif.type == CircoNotification.NotificationType.CircoMessage){
						if(!(Myphone.equals(notif.from))){
							showMessage = UI.getContactName(context, notif.from)+ " : " + notif.message;
						}
					}
				}

				if (snsDataId > -1) {

					updateChatList2();
				}

				if (notif.type == CircoNotification.NotificationType.CircoWhereIsMessage) {
					startRefresh();
				} else if (notif.type == CircoNotification.NotificationType.CircoLocation
						|| notif.type == CircoNotification.NotificationType.CircoInfo
						|| notif.type == CircoNotification.NotificationType.CircoLastLocation) {
					// Location or info for the room redraws the header and ends the refresh of the
					// circo it names.
					setUI();
					stopRefresh(notif.to);
				} else if (notif.type == CircoNotification.NotificationType.CircoMessage
						&& notif.from.equals(UserInfo.getUserMobileNo(ChatPage.this))) {
					// The user's own message coming back resets the send button's picture.
					btnMsg.setBackgroundResource(R.drawable.btn_chat_refresh_normal);

				} else if (notif.type == CircoNotification.NotificationType.CircoUnfollow) {
					// If the unfollowed member is the current user the page closes; otherwise the
					// avatars are redrawn.
					if (notif.follower.equals(UserInfo.getUserMobileNo(ChatPage.this))) {
						finish();
					} else {
						setUI();
					}
				} else if (notif.type == CircoNotification.NotificationType.CircoNewFollower) {
					// A new follower triggers a redraw two seconds later.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setUI();
						}
					}, 2000);
				}
			} else if (notif.type == CircoNotification.NotificationType.CircoRefreshFailed) {
				// stopRefresh touches the UI only when this circo is the one named.
				stopRefresh(notif.to);
			} else if (isHost
					&& notif.type == CircoNotification.NotificationType.CircoFollowRequest
					&& notif.to.equals(ChatRoomId)) {

				// Builds the follow prompt from the follower's contact name and the circo name;
				// the answer goes to actionResponseRequest.
				Log.i(ChatPageLOG, "request of " + notif.follower+ " follow " + circoId);
				final String fid = notif.follower;
				String follower = UI.getContactName(ChatPage.this, fid);
				final String text = getString(R.string.notif_want_follow)
						.replace("{{follower}}", follower)
						.replace("{{circoName}}", circoName);
				Log.e("chatpagefollow", "circoName= " + circoName
						+ "  text=  " + text);

				setInformView(text, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reqLayout.setVisibility(View.INVISIBLE);
						if (v.getId() == R.id.btnAccept) {
							actionResponseRequest(fid, true);
						} else if (v.getId() == R.id.btnReject) {
							actionResponseRequest(fid, false);
						}
					}
				});
			} else if (isHost
					&& notif.type == CircoNotification.NotificationType.CircoUpdateVXP
					&& notif.to.equals(ChatRoomId)) {
				// The host sees the update prompt wired to reqListener.
				setInformView(getString(R.string.notif_vxp_update), reqListener);
			}
		}
	};

	/**
	 * For the host only, shows a prompt for the first stored follow request of this circo.
	 * actionResponseRequest deletes that row and calls this again on success, so pending requests
	 * come up one at a time.
	 */
	private void checkRequest() {
		if (isHost) {
			Cursor cursor = db.rawQuery("SELECT * FROM `request` WHERE CircoId=?", new String[] { circoId });
			if (cursor.moveToFirst()) {
				final String fid = cursor.getString(cursor.getColumnIndex("FollowerId"));
				String follower = UI.getContactName(ChatPage.this, fid);
				String text = getString(R.string.notif_want_follow).replace("{{follower}}", follower).replace("{{circoName}}",circoName);
				setInformView(text, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reqLayout.setVisibility(View.INVISIBLE);
						if (v.getId() == R.id.btnAccept) {
							actionResponseRequest(fid, true);
						} else if (v.getId() == R.id.btnReject) {
							actionResponseRequest(fid, false);
						}
					}
				});
			}
			cursor.close();
		}
	}

	/**
	 * There is one shared prompt: each call replaces its text and both button listeners, so only
	 * the latest prompt's action runs.
	 */
	private void setInformView(String text, View.OnClickListener listener) {
		reqLayout.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.textRequest)).setText(text);
		findViewById(R.id.btnReject).setOnClickListener(listener);
		findViewById(R.id.btnAccept).setOnClickListener(listener);
	}

	/**
	 * Deletes the request row locally before calling the server, so the row is gone even when the
	 * call fails. On success it shows the next request, fetches and stores the last location,
	 * downloads the follower's avatar on a background thread and then redraws.
	 */
	private void actionResponseRequest(final String followerId,final boolean isApproved) {
		APIClient client = UserInfo.getAPIClient(ChatPage.this);
		db.delete("request", "CircoId=? AND FollowerId=?", new String[] {circoId, followerId });
		client.approveAddCheetah(circoId, followerId, isApproved,new APICallback(ChatPage.this, true) {
			@Override
			public void frontend() {
				Log();
				if (getSucceeded()) {
					if (isApproved) {
						Log.i(ChatPageLOG, "approve " + followerId+ " follower " + circoId);
					} else {
						Log.i(ChatPageLOG, "reject " + followerId+ " follower " + circoId);
					}
					checkRequest();
					APIClient client = UserInfo.getAPIClient(context);
					client.getLastLocation(circoId, new APICallback(context) {
						@Override
						public void frontend() {
							if (getSucceeded()) {
								DBUtil.updateCircoToDB(ChatPage.this.getApplicationContext(),db, content);
								new AsyncTask<String, Void, String>() {
									@Override
									protected String doInBackground(String... name) {
										// The download runs in doInBackground off the main thread;
										// setUI runs in onPostExecute back on the main thread.
										downloadFollowerAvatar(followerId);
										return null;
									}

									@Override
									protected void onPostExecute(String result) {
										setUI();
									}
								}.execute(followerId);
							} else {
								showErrorMsg(context);
							}
						}
					});
				} else {
					showErrorMsg(context);
				}
			}
		});
	}

	private void downloadFollowerAvatar(String followerId) {
		ImageUtil.downloadOneAvatar(ChatPage.this, followerId, screenWidth,"Chat");
	}

	/**
	 * Upload user information to Crashlytics.
	 */
	private void logUser() {
		// Sends a fixed identifier, and uses Myphone as the user name and to build the email
		// field, so onCreate reads Myphone before calling this.
		Crashlytics.setUserIdentifier("0000");
		Crashlytics.setUserEmail(Myphone+"@users.example");
		Crashlytics.setUserName(Myphone);
	}

}
