/*
 * Shows the Bluetooth follow screen for the entry named by the CircoId and InitId intent extras,
 * and keeps its views in step with the BLE state stored in the local database. onCreate registers
 * a receiver for the SNS_RECEIVE action and calls bindComponent. bindComponent reads the extras,
 * restores the per-initId on/off switch from SharedPreferences, and sets the ripple, avatar and
 * banner views from the stored BLE status, owner phone and safe-zone check. The switch click
 * handler flips that stored switch, may ask the system to turn Bluetooth on, and repeats the same
 * checks; onActivityResult then starts MainPage's scan or stops the ripple. Each broadcast rereads
 * the database and MainPage's static flags to redraw. Several values are static and shared with
 * MainPage and ChatPage, so each newly created instance overwrites them.
 */
package com.veltatec.circo.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.map.LocationUpdatingAnimation;
import com.veltatec.circo.utils.BitmapPool;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.skyfishjy.library.RippleBackground;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class FollowPage extends Activity {
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final int REQUEST_ENABLE_BT = 1;
    public static String DeviceName;
    public static String DeviceAddress;
    public static int BLEfirst = -1;
    private static final String TAG = "FollowPage";
    private SharedPreferences preference;
    /**
     * Static, so every bindComponent call overwrites them, and the click handler and the receiver
     * read them. name keeps the CircoName extra, not the database name.
     */
    private static String host;
    private static String circoId;
    private static String initId;//cheetah ID
    private static String name;
    /**
     * Static banner layout. setInfo, bindComponent and the receiver show or hide it for the
     * "connected elsewhere" and safe-zone messages.
     */
    private static LinearLayout infoLayout;
    private static APIClient client;
    private static BluetoothAdapter mBluetoothAdapter;
    private static String BLEstatus;
    /**
     * Ripple state shared across instances: -1 not yet set, 1 running, 0 stopped. Every start or
     * stop checks it first, so the animation is only started or stopped when the state changes.
     * onDestroy resets it to -1 so the next screen starts from a known state.
     */
    private static int startAnimation = -1;
    private static BitmapPool bitmapPool = null;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    private TextView infoMsg;
    private TextView msgTxt;
    private TextView cheetchname;
    private LinearLayout LinearLayout_info;
    private ImageView imgcheetch;
    private ImageView imgSwitch;
    private ImageView imgAvatar;
    private ImageView imgHost;
    private ImageView imgConnection;
    private ImageView imgShow;
    private String Myphone;
    private boolean blescan;
    private boolean BLE = true;
    /**
     * Mirrors the boolean stored under the initId key in preferences. true means the switch is on,
     * the scan text is shown, and the receiver may restart the ripple.
     */
    private boolean BLE_switch = false;
    /**
     * Set true only by the branches that find the BLE status "1" with this user's phone as owner.
     */
    private boolean connectedStatus = false;
    private Bitmap newAvatar;
    private Bitmap newSquare;
    private String fileImgTMP;
    private String fileImgCircle;
    private String fileImgSquare;
    private AnimationDrawable animaition;
    private LocationUpdatingAnimation animation;
    private ExpandableListView mGattServicesList;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private boolean mConnected = false;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Help dialog. It is created on first visit or by openinfo and closed by the
     * textView_follow_ok click, which cancels whichever dialog was created last.
     */
    private AlertDialog builder;
    private TextView mConnectionState, mDataField;
    private Handler handler;
    private static final long SCAN_PERIOD = 60000;
    private static final int FOLLOWER_UPDATE = 1;
    private MainPage mainpage;
    private int screenHeight;
    private int screenWidth;
    private RippleBackground rippleBackground;
    private SQLiteDatabase db;
    private static Handler mHandler;
    private boolean mScanning;
    private ArrayList<BluetoothDevice> mLeDevices;
    private static final int REQUEST_CODE_BLUETOOTH_ON = 1313;
    private Tracker mTracker;//google 分析
    private CircoApp application;

    /**
     * Turns Bluetooth on directly, without asking the user. It does nothing when no adapter is
     * held or the adapter is already on.
     */
    public static void openBluetooth() {
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics must be initialised before Answers.getInstance() is used on the next line.
        Fabric.with(this, new Answers());
        setContentView(R.layout.circo_follow_page);
        Answers.getInstance().logLevelStart(new LevelStartEvent()
                .putLevelName("FollowPage"));
        //google 分析
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("FollowPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);// 關閉google Auto
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("FollowPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());

        // Private preference file shared with the rest of the app. It holds the user's phone
        // number and the per-initId switch and first-visit flags.
        preference = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        // Empty when no phone is stored. The ownership check then only matches an owner phone that
        // is also empty.
        Myphone = preference.getString(getString(R.string.app_phone), "");
        client = UserInfo.getAPIClient(this);
        // The receiver must be registered before bindComponent so no SNS_RECEIVE broadcast is
        // missed. onDestroy unregisters it, and the two calls must stay paired or
        // unregisterReceiver throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.veltatec.circo.main.SNS_RECEIVE");//將Broadcast  的filter 設定起來
        registerReceiver(mBroadcast, intentFilter);
        bindComponent();
        // db is only assigned inside bindComponent, so this call has to stay after it.
        CircoData.getIsSafe(db, circoId);//先抓安全狀況
    }

    private void bindComponent() {

        // The pool is static and created once per process. Later screens reuse cached avatars.
        if (bitmapPool == null) {
            bitmapPool = new BitmapPool(64);//設定記憶體可用量
        }
        rippleBackground = (RippleBackground) findViewById(R.id.content);

        // Assumes the launching intent carries extras. getExtras returns null when it has none,
        // and the getString calls below would then throw.
        Bundle extras = getIntent().getExtras();
        name = extras.getString("CircoName");
        circoId = extras.getString("CircoId");
        initId = extras.getString("InitId");
        host = extras.getString("Host");
        BLEstatus = extras.getString("BLE_status");
        // Publishes the current ids to MainPage and ChatPage. Their code reads these statics, so
        // this screen's entry becomes the one they act on.
        MainPage.initId = initId;
        MainPage.circoId = circoId;
        ChatPage.ChatRoomId = circoId;

        blescan = true;
        mHandler = new Handler();
        ActionBar actionBar = getActionBar();//取得ActionBar
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_back_bar2);
        TextView titleTxt = (TextView) actionBar.getCustomView().findViewById(R.id.barText);
        titleTxt.setText(getString(R.string.chat_menu_bluetooth));
        imgConnection = (ImageView) findViewById(R.id.imageView_Connection);
        imgShow = (ImageView) findViewById(R.id.imageView_show);
        imgShow.setBackgroundResource(R.drawable.animation_list_emptying);
        // The frame animation is taken from the background just set, so setBackgroundResource must
        // come first. It keeps running even while the view is GONE.
        animaition = (AnimationDrawable) imgShow.getBackground();
        imgConnection.setVisibility(View.GONE);
        animaition.start();
        imgShow.setVisibility(View.GONE);

        ImageButton btnReturn = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
        btnReturn.setOnClickListener(onClickListener);
        ImageView btnshow = (ImageView) getActionBar().getCustomView().findViewById(R.id.barInfo);
        btnshow.setOnClickListener(onClickListener);
        cheetchname = (TextView) findViewById(R.id.cheetah_name);
        imgAvatar = (ImageView) findViewById(R.id.img_head);
        imgHost = (ImageView) findViewById(R.id.img_host);
        imgcheetch = (ImageView) findViewById(R.id.img_cheetch);
        imgSwitch = (ImageView) findViewById(R.id.imgSwitch);
        msgTxt = (TextView) findViewById(R.id.msg_txt);
        LinearLayout_info = (LinearLayout) findViewById(R.id.LinearLayout_info);
        infoMsg = (TextView) findViewById(R.id.textInfo);
        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onClickListener);

        infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

        cheetchname.setText(name);
        imgSwitch.setOnClickListener(onClickListener);
        infoLayout.setVisibility(View.GONE);
        msgTxt.setText("");

        // Image file keys come from the user's mobile number with "+" replaced by "_". For
        // example, +123 gives "_123_avatar_circle" for the circular host image.
        String m = UserInfo.getUserMobileNo(this).replace("+", "_");
        fileImgTMP = m + "_avatar_src";
        fileImgSquare = m + "_avatar_square";
        fileImgCircle = m + "_avatar_circle";
        Bitmap tmp = FileUtil.getImage(this, fileImgCircle);
        // Read through the bitmap pool, so repeat visits avoid a file read. The following FileUtil
        // call reads the same key directly for the header avatar.
        Bitmap avatar = getAvatar(circoId + "_avatar_circle");

        if (tmp != null) {
            imgHost.setImageBitmap(tmp);
        }

        if (avatar != null) {

            imgcheetch.setImageBitmap(avatar);
        }
        imgcheetch.setVisibility(View.GONE);
       /*FileUtil*/
        Bitmap tmps = FileUtil.getImage(this, circoId + "_avatar_circle");
        if (tmps != null) {
            imgAvatar.setImageBitmap(tmps);
        }

        // First-visit flag per initId. When it is absent, the flag is stored, the switch
        // preference is written as false and the help dialog is shown. Because of that write, the
        // getBoolean check below then reads false, so a first visit always starts with the switch
        // off and no ripple.
        String booValues = preference.getString(getString(R.string.app_preference) + initId + "AlertDialog", null);
        if (booValues == null) {
            Log.e(TAG, "第一次顯示說明");
            preference.edit().putString(getString(R.string.app_preference) + initId + "AlertDialog", "1").commit();
            Log.e(TAG, "initId  不存在 建立新資料");
            preference.edit().putBoolean(initId, false).commit();
            preference.edit().putString(getString(R.string.app_preference) + initId, "1").commit();
            builder = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.circo_follow_information, null);
            TextView t1 = (TextView) layout.findViewById(R.id.textView_follow_ok);
            t1.setOnClickListener(onClickListener);
            builder.setView(layout);
            builder.show();
        }
        Log.e("followPage", "initId = " + initId);
        Log.e("followPage", "BLEstatus = " + BLEstatus);
        // Defaults to true when nothing is stored for initId. An entry opened without the
        // first-visit write therefore starts with scanning on.
        if (preference.getBoolean(initId, true)) {//true為開啟

            blescan = true;
            BLE_switch = true;
            preference.edit().putBoolean(initId, true).commit();
            imgSwitch.setImageResource(R.drawable.switch_vibration_on);
            msgTxt.setText(getResources().getString(R.string.follow_page_txt_scan));
            if (startAnimation != 1) {
                rippleBackground.startRippleAnimation();
                startAnimation = 1;
            }

        } else {
            BLE_switch = false;
            preference.edit().putBoolean(initId, false).commit();
            imgSwitch.setImageResource(R.drawable.switch_sleep_disable_off);
            msgTxt.setText("");
            if (startAnimation != 0) {
                rippleBackground.stopRippleAnimation();
                startAnimation = 0;
            }
            blescan = false;
        }

        // Assigned here and used by every database read in this class, including the receiver and
        // click handler.
        db = Database.getDatabase(this);
        String getBLEstatus = CircoData.getBLEstatus(db, circoId);
        String getBLEuserPhone = CircoData.getBLEuserPhone(db, circoId);
        // This local name shadows the static field. The toast and banner in this method use the
        // database name, while the click handler and receiver use the CircoName extra.
        String name = CircoData.getName(db, circoId);

        // Local copy that shadows the field. It is read from the same preference, so both hold the
        // same phone.
        String Myphone = preference.getString(getString(R.string.app_phone), "");
        // Status "1" with the owner phone equal to this user's phone means this user holds the
        // connection. The ripple stops and the connected icons and toast are shown.
        if (getBLEstatus.equals("1") && !getBLEuserPhone.equals(null) && getBLEuserPhone.equals(Myphone)) {
            msgTxt.setText("");
            if (startAnimation != 0) {
                rippleBackground.stopRippleAnimation();
                startAnimation = 0;
            }
            mConnected = true;
            imgcheetch.setVisibility(View.VISIBLE);
            connectedStatus = true;
            infoLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(this, name + " " + getResources().getString(R.string.follow_Connection_ok), Toast.LENGTH_LONG).show();
            imgConnection.setVisibility(View.VISIBLE);
            imgShow.setVisibility(View.VISIBLE);
        } else {
            // Any status other than "0" that is not owned by this user means someone else holds
            // the connection. The banner names the device twice and the other user's contact name
            // through the fail3 format string.
            if (!getBLEstatus.equals("0")) {
                msgTxt.setText("");
                if (startAnimation != 0) {
                    rippleBackground.stopRippleAnimation();
                    startAnimation = 0;
                }
                imgcheetch.setVisibility(View.GONE);
                Log.e(TAG, "onCreate  cheetah 已被連線");
                infoLayout.setVisibility(View.VISIBLE);
                String contactName = UI.getContactName(this, getBLEuserPhone);
                infoMsg.setText(getResources().getString(R.string.follow_Connection_fail3, name, contactName, name));
            }
            imgConnection.setVisibility(View.GONE);
            imgShow.setVisibility(View.GONE);
            imgConnection.setVisibility(View.GONE);
        }
        // The safe-zone check runs after the connection checks, so when it matches, its banner
        // text and stopped ripple replace whatever the branches above set.
        CircoData.getIsSafe(db, circoId);
        String Latitude = CircoData.getLatitude(db, circoId);
        String Longitude = CircoData.getLongitude(db, circoId);

        // Decides from the stored latitude and longitude. The result is written back as "1" or "0"
        // through setBLEisSafeZone, which other code can read.
        boolean ischecks = LocationUtil.getCircoInSafeZone2(this, circoId, Latitude, Longitude);
        Log.e("hemlys", "ischecks = " + ischecks);
        if (ischecks) {

            Log.e(TAG, "onCreate  cheetah 已被連線2");
            CircoData.setBLEisSafeZone(db, circoId, "1");
            // db is replaced by the helper's readable database. All later reads and writes in this
            // activity use this handle.
            db = Database.getHelper(this).getReadableDatabase();
            String names = CircoData.getName(db, circoId);
            infoMsg.setText(names + " " + getString(R.string.follow_SafeZone_Connection_fail));
            infoLayout.setVisibility(View.VISIBLE);
            if (startAnimation != 0) {
                rippleBackground.stopRippleAnimation();
                startAnimation = 0;
            }
            msgTxt.setText("");
        } else {
            CircoData.setBLEisSafeZone(db, circoId, "0");
        }
    }

    /**
     * Single listener for the back button, the info button, the switch, the banner close button
     * and the help dialog's OK text. Each case also sends the same screen view and a click event
     * labelled with the action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("Back"));
                    mTracker.setScreenName("FollowPage");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FollowPage")
                            .setAction("Click")
                            .setLabel("FollowPage Back")
                            .build());
                    // Only closes this screen. The receiver stays registered until onDestroy runs.
                    finish();
                    break;
                case R.id.imgSwitch://BLE開啟

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // The switch is off, so this branch turns it on.
                    if (BLE_switch == false) {//關閉

                        // When Bluetooth is off, the system enable prompt is launched. Its answer
                        // arrives in onActivityResult under REQUEST_CODE_BLUETOOTH_ON, and the
                        // rest of this branch runs without waiting for it.
                        if (!bluetoothAdapter.isEnabled()) {//判斷藍芽是否有開啟

                            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBluetoothIntent, REQUEST_CODE_BLUETOOTH_ON);
                            MainPage.isstartBLE = true;
                        }
                        Answers.getInstance().logLevelStart(new LevelStartEvent()
                                .putLevelName("BLE open"));
                        mTracker.setScreenName("FollowPage");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                        mTracker.enableAdvertisingIdCollection(true);
                        mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("FollowPage")
                                .setAction("Click")
                                .setLabel("BLE open")
                                .build());
                        // Tells MainPage scanning is wanted, and stores the new switch state under
                        // initId so bindComponent restores it next time.
                        MainPage.blescan = true;
                        BLE_switch = true;//開啟
                        preference.edit().putBoolean(initId, true).commit();
                        imgSwitch.setImageResource(R.drawable.switch_vibration_on);
                        msgTxt.setText(getResources().getString(R.string.follow_page_txt_scan));
                        if (startAnimation != 1) {
                            rippleBackground.startRippleAnimation();
                            startAnimation = 1;
                        }
                        // Repeats bindComponent's three-way check on the stored status so turning
                        // the switch on immediately shows connected, connected elsewhere, or
                        // scanning. Unlike bindComponent, it does not show the connection icons.
                        String getBLEuserPhone = CircoData.getBLEuserPhone(db, circoId);
                        String getBLEstatus = CircoData.getBLEstatus(db, circoId);
                        if (getBLEstatus.equals("1") && !getBLEuserPhone.equals(null) && getBLEuserPhone.equals(Myphone)) {
                            msgTxt.setText("");

                            if (startAnimation != 0) {
                                rippleBackground.stopRippleAnimation();
                                startAnimation = 0;
                            }
                            mConnected = true;
                            imgcheetch.setVisibility(View.VISIBLE);
                            connectedStatus = true;
                            infoLayout.setVisibility(View.INVISIBLE);
                            Toast.makeText(FollowPage.this, name + " " + getResources().getString(R.string.follow_Connection_ok), Toast.LENGTH_LONG).show();
                        } else if (!getBLEstatus.equals("0")) {
                            msgTxt.setText("");
                            if (startAnimation != 0) {
                                rippleBackground.stopRippleAnimation();
                                startAnimation = 0;
                            }
                            imgcheetch.setVisibility(View.GONE);
                            Log.e(TAG, "onCreate  cheetah 已被連線");
                            infoLayout.setVisibility(View.VISIBLE);
                            String getContactName = UI.getContactName(FollowPage.this, getBLEuserPhone);
                            infoMsg.setText(getResources().getString(R.string.follow_Connection_fail3, name, getContactName, name));
                        }

                        // As in bindComponent, a safe-zone match is checked last and overrides the
                        // banner and stops the ripple just started.
                        CircoData.getIsSafe(db, circoId);//先抓安全狀況
                        String Latitude = CircoData.getLatitude(db, circoId);
                        String Longitude = CircoData.getLongitude(db, circoId);
                        boolean ischecks = LocationUtil.getCircoInSafeZone2(FollowPage.this, circoId, Latitude, Longitude);
                        if (ischecks) {
                            CircoData.setBLEisSafeZone(db, circoId, "1");
                            Log.e(TAG, "onCreate  cheetah 已被連線2");
                            db = Database.getHelper(FollowPage.this).getReadableDatabase();
                            String names = CircoData.getName(db, circoId);
                            infoMsg.setText(names + " " + getString(R.string.follow_SafeZone_Connection_fail));
                            infoLayout.setVisibility(View.VISIBLE);
                            if (startAnimation != 0) {
                                rippleBackground.stopRippleAnimation();
                                startAnimation = 0;
                            }
                            msgTxt.setText("");

                        } else {
                            CircoData.setBLEisSafeZone(db, circoId, "0");

                        }


                        Log.e(TAG, "Open");

                        // Published again because another instance may have overwritten these
                        // statics since this screen was created.
                        MainPage.initId = initId;
                        ChatPage.ChatRoomId = circoId;
                        MainPage.circoId = circoId;


                    } else {//關閉


                        // Turning the switch off. The preference is stored as false, the ripple
                        // stops and the connection icons are hidden.
                        Answers.getInstance().logLevelStart(new LevelStartEvent()
                                .putLevelName("BLE close"));
                        mTracker.setScreenName("FollowPage");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                        mTracker.enableAdvertisingIdCollection(true);
                        mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("FollowPage")
                                .setAction("Click")
                                .setLabel("BLE close")
                                .build());
                        BLE_switch = false;
                        preference.edit().putBoolean(initId, false).commit();
                        imgSwitch.setImageResource(R.drawable.switch_sleep_disable_off);
                        msgTxt.setText("");
                        if (startAnimation != 0) {
                            rippleBackground.stopRippleAnimation();
                            startAnimation = 0;
                        }
                        // Disconnects through MainPage's service only when it exists.
                        // MainPage.blescan is cleared only in that case.
                        if (MainPage.mBluetoothLeService != null) {
                            MainPage.mBluetoothLeService.disconnect();
                            MainPage.blescan = false;
                        }
                        imgcheetch.setVisibility(View.GONE);
                        Log.e(TAG, "Close");
                        imgConnection.setVisibility(View.GONE);
                        imgShow.setVisibility(View.GONE);
                    }


                    break;
                case R.id.barInfo:
                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("BLE Information"));
                    mTracker.setScreenName("FollowPage");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FollowPage")
                            .setAction("Click")
                            .setLabel("BLE Information")
                            .build());
                    // Shows the help dialog again on demand. It uses the same layout and OK
                    // handler as the first-visit dialog.
                    openinfo();
                    break;
                case R.id.textView_follow_ok:

                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("Information OK"));
                    mTracker.setScreenName("FollowPage");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FollowPage")
                            .setAction("Click")
                            .setLabel("Information OK")
                            .build());
                    builder.cancel();
                    break;
                case R.id.btnClose:
                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("Close remind"));
                    mTracker.setScreenName("FollowPage");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);// 關閉google Auto
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.enableExceptionReporting(true); // 啟用例外狀況的分析追蹤功能
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FollowPage")
                            .setAction("Click")
                            .setLabel("Close remind")
                            .build());
                    // Passing null hides the banner and clears its text.
                    setInfo(null);
                    break;
            }
        }
    };

    /**
     * Returns the bitmap for a file key, checking the static pool first. On a miss it loads the
     * image from file storage and adds it to the pool under the same key, so later calls for that
     * key come from memory.
     */
    private Bitmap getAvatar(String imageKey) {
        Bitmap avatar = bitmapPool.get(imageKey);
        if (avatar == null) {
            avatar = FileUtil.getImage(this, imageKey);
            bitmapPool.add(imageKey, avatar);
        }
        return avatar;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a new dialog each call and stores it in builder, so the OK click always cancels the
     * most recent one.
     */
    public void openinfo() {
        builder = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.circo_follow_information, null);
        TextView t1 = (TextView) layout.findViewById(R.id.textView_follow_ok);
        t1.setOnClickListener(onClickListener);
        builder.setView(layout);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets the shared ripple state and MainPage's safe-zone flag so the next screen does not
        // inherit them. It then unregisters the receiver that onCreate registered.
        startAnimation = -1;
        MainPage.isSafezone = 0;
        unregisterReceiver(mBroadcast);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows text in the banner, or hides the banner and clears it when text is null.
     */
    public void setInfo(String text) {
        if (text != null) {
            infoMsg.setText(text);
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            infoMsg.setText("");
            infoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Requests the last location for the current circoId. On success it writes the callback's
     * content into the database through DBUtil, which later status reads here pick up.
     */
    public void getnewInfo() {
        client.getLastLocation(circoId, new APICallback(this) {
            @Override
            public void frontend() {
                Log();//印出來
                if (getSucceeded()) {
                    DBUtil.updateCircoStatusToDB(FollowPage.this.getApplicationContext(), FollowPage.this.db, content);
                    Log.e("hemlys", "資料更新完成");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only handles the enable-Bluetooth request started from the switch.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            switch (resultCode) {
                case RESULT_OK:
                    Log.e("BLE", "User 開起藍芽");
                    // The user allowed Bluetooth, so MainPage starts its BLE scan.
                    MainPage.scanLeDevice(true);

                    break;
                case RESULT_CANCELED:
                    Log.e("BLE", "User 拒絕開啟藍芽");
                    // The user refused, so no scan will run. The ripple stops, but the switch and
                    // its stored preference stay on.
                    if (startAnimation != 0) {
                        rippleBackground.stopRippleAnimation();
                        startAnimation = 0;
                    }

                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Runs on each SNS_RECEIVE broadcast and redraws from the database and MainPage's static
     * flags. Order matters: MainPage.isSafezone == 1 wins first, then status "1" owned by this
     * user, then any status other than "0", and finally the free case.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {

            Log.e("FollowPage", "hemly receive  " + MainPage.mConnected);
            // Read before branching. A status of "1" means connected, "0" means free, and the
            // owner phone tells this user's connection apart from another's.
            String getBLEstatus = CircoData.getBLEstatus(db, circoId);//取得目前是否被連線
            String getBLEuserPhone = CircoData.getBLEuserPhone(db, circoId);
            // Safe zone takes priority over every connection state and uses the fail2 message, not
            // the message bindComponent shows.
            if (MainPage.isSafezone == 1) {

                String names = CircoData.getName(db, circoId);
                msgTxt.setText("");
                infoMsg.setText(names + " " + getString(R.string.follow_SafeZone_Connection_fail2));
                infoLayout.setVisibility(View.VISIBLE);
                if (startAnimation != 0) {
                    rippleBackground.stopRippleAnimation();
                    imgShow.setVisibility(View.GONE);
                    imgConnection.setVisibility(View.GONE);
                    startAnimation = 0;
                    Log.e("hemlys", "Animation stop4");
                }
                msgTxt.setText("");
            } else if (getBLEstatus.equals("1") && !getBLEuserPhone.equals(null) && getBLEuserPhone.equals(Myphone)) {
                msgTxt.setText("");

                if (startAnimation != 0) {
                    rippleBackground.stopRippleAnimation();
                    startAnimation = 0;
                    Log.e("hemlys", "Animation stop4");
                }
                mConnected = true;
                imgcheetch.setVisibility(View.VISIBLE);
                connectedStatus = true;
                infoLayout.setVisibility(View.INVISIBLE);
                Toast.makeText(FollowPage.this, name + " " + getResources().getString(R.string.follow_Connection_ok), Toast.LENGTH_LONG).show();
                imgConnection.setVisibility(View.VISIBLE);
                imgShow.setVisibility(View.VISIBLE);

            } else if (!getBLEstatus.equals("0")) {
                msgTxt.setText("");
                if (startAnimation != 0) {
                    rippleBackground.stopRippleAnimation();
                    startAnimation = 0;
                    imgShow.setVisibility(View.GONE);
                    imgConnection.setVisibility(View.GONE);
                    Log.e("hemlys", "Animation stop4");
                }
                imgcheetch.setVisibility(View.GONE);
                Log.e(TAG, "onCreaterrr  cheetah 已被連線");
                infoLayout.setVisibility(View.VISIBLE);
                String contactName = UI.getContactName(mContext, getBLEuserPhone);
                infoMsg.setText(getResources().getString(R.string.follow_Connection_fail3, name, contactName, name));

            } else {
                // Free and switched on. If the ripple was not running, it is started and the
                // method returns here, so the MainPage.mConnected checks below are skipped for
                // this broadcast.
                if (BLE_switch) {
                    infoLayout.setVisibility(View.INVISIBLE);
                    if (startAnimation != 1) {

                        rippleBackground.startRippleAnimation();
                        imgcheetch.setVisibility(View.GONE);
                        startAnimation = 1;
                        imgShow.setVisibility(View.GONE);
                        imgConnection.setVisibility(View.GONE);
                        Log.e("hemlys", "Animation start");
                        return;
                    }
                    // Reached only when the ripple was already running, so the scan text is set
                    // again.
                    msgTxt.setText(getResources().getString(R.string.follow_page_txt_scan));
                } else {
                    infoLayout.setVisibility(View.INVISIBLE);
                    imgShow.setVisibility(View.GONE);
                    imgConnection.setVisibility(View.GONE);
                }
            }

            // These checks run after whichever branch above ran (unless it returned). They can
            // override it: when MainPage.mConnected is true the ripple stops and the connected
            // toast appears even after the safe-zone branch.
            if (MainPage.mConnected) {
                imgcheetch.setVisibility(View.VISIBLE);
                if (startAnimation != 0) {
                    rippleBackground.stopRippleAnimation();
                    startAnimation = 0;
                    Log.e("hemlys", "Animation stop4");

                }
                msgTxt.setText("");
                Toast.makeText(FollowPage.this, name + " " + getResources().getString(R.string.follow_Connection_ok), Toast.LENGTH_LONG).show();

            }

            // Not connected according to MainPage. The message becomes the scan2 text (with the
            // name twice) when switched on, or is cleared when off, and the connection icons are
            // hidden either way.
            if (MainPage.mConnected == false) {
                if (BLE_switch) {
                    imgcheetch.setVisibility(View.GONE);
                    msgTxt.setText(getResources().getString(R.string.follow_page_txt_scan2, name, name));
                    imgConnection.setVisibility(View.GONE);
                    imgShow.setVisibility(View.GONE);
                    imgConnection.setVisibility(View.GONE);
                } else {
                    imgcheetch.setVisibility(View.GONE);
                    msgTxt.setText("");
                    imgConnection.setVisibility(View.GONE);
                    imgShow.setVisibility(View.GONE);
                    imgConnection.setVisibility(View.GONE);
                }
            }
        }
    };

}
