/*
 * Shows and edits the settings of one tracked device whose id, name, phone numbers and host flag
 * arrive as extras on the launching intent. onCreate reads those extras, then bindComponent finds
 * the views and calls setDialog to build the dialogs, and onCreate hides or disables the power,
 * SOS and sleep rows based on the local database and the hardware type. onResume asks the server
 * for fresh device info and stores it, then updateSimChangeStatus and setTimerText redraw the page
 * from the circo table and from pending entries kept in SharedPreferences. A sleep-timer change
 * goes out as an SMS whose text the server supplies, and sentReceiver records the pending setting;
 * a shutdown runs sendShutdownSMS, shutdownSentReceiver and confirmShutdown in that order. Static
 * fields such as circoId, isPower, isremind, callback_id and the banner views are shared by all
 * instances and are read from outside the page.
 */
package com.veltatec.circo.settings;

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
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.chat.AvatarListView;
import com.veltatec.circo.chat.ChatAdapter;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainCircoAdapter;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.SMS;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CircoProfilePage extends Activity {
    private static final String TAG = "CircoProfilePage";
    private static final int UPDATE_INFO_SIM = 1;

    private CircoApp application;
    private Tracker mTracker;
    /**
     * Static, so one client serves every instance. onCreate replaces it, and sendShutdownSMS,
     * declineShutdown and confirmShutdown use it, while the other network methods each fetch their
     * own local client from UserInfo.
     */
    private static APIClient client;
    private SQLiteDatabase db = null;
    private static Handler mHandler;

    /**
     * Screen size in pixels from Display.getSize, read in bindComponent. screenHeight sets the
     * diameter of the circular avatar built in onActivityResult.
     */
    private int screenWidth, screenHeight;
    /**
     * Screen size from DisplayMetrics, read in onCreate before bindComponent. actionChangeAvatar
     * scales the square avatar to the full width and to one fifth of this height for the marker
     * image.
     */
    private int vWidth, vHeight;
    /**
     * Info banner and its text. Because they are static, they point at the views of whichever
     * instance last ran bindComponent, and the power listeners, shutdownSentReceiver and setInfo
     * all show or hide this same banner.
     */
    private static LinearLayout infoLayout;
    private static TextView infoMsg;

    private TextView deleteDevice;
    private TextView editName;
    private TextView editMobile;
    private TextView textFrom;
    private TextView textTo;
    private TextView txtPhone;
    private TextView txtfrom;
    private TextView txtQRcode;
    private ImageView imgAvatar;
    private ImageView imgAlert;
    private ImageButton btnDone;

    private RelativeLayout layout2;
    private RelativeLayout mobileLayout;

    /**
     * isAvatarChanged, newAvatar and newSquare are set together when a crop result arrives in
     * onActivityResult. actionChangeAvatar uploads and stores only when all three are set, so
     * leaving the page without a crop changes nothing.
     */
    private boolean isAvatarChanged;
    private Bitmap newAvatar;
    private Bitmap newSquare;

    /**
     * Number from the CircoMobile extra. The shutdown SMS is sent to it, whereas the sleep-timer
     * SMS goes to originMobile, which is read from the database.
     */
    private String circoMobile;
    /**
     * Public and static so that simChangeConfirm can match a device id against the page on screen.
     * Each onCreate overwrites it with its own extra.
     */
    public static String circoId;
    private String initId;
    private String circoName;

    private SharedPreferences info;
    private ImageView imgSwitch;
    /**
     * oldSleepEnabled mirrors the server TimerStatus as read in setTimerText, while sleepEnabled
     * is what the switch shows now. The Done button compares the two to decide whether an SMS must
     * be sent.
     */
    private boolean oldSleepEnabled;
    private boolean sleepEnabled;

    /**
     * Hour and minute pairs in 24-hour local time, with index 0 the hour and index 1 the minute.
     * Only onTimeChangedListener writes them, and actionSetSleep and sentReceiver turn them into
     * dates on the current day. They start at 00:00.
     */
    private int[] sleepFrom = new int[2];
    private int[] sleepTo = new int[2];

    private View timepickerView;
    private TimePicker fromPicker;
    private TimePicker toPicker;

    private AlertDialog deleteDialog;
    private AlertDialog avatarDialog;
    private AlertDialog timeDialog;
    private AlertDialog smsDialog;
    private AlertDialog sosDialog;
    private AlertDialog powerDialog;
    private AlertDialog errorDialog;

    /**
     * File URI for circoId plus _avatar_src, created in setDialog. The camera capture is read back
     * from here in onActivityResult and handed to the cropper.
     */
    private Uri imagePickUri;
    /**
     * The device phone number shown on the page. setTimerText takes it from the MobileNo column or
     * from a pending sim_ preference entry. It is passed to CircoEditPage and is the destination
     * of the sleep-timer SMS.
     */
    private String originMobile = "";
    /**
     * Only updateSimChangeStatus fills this, and it first runs in onResume, so the SIM checks made
     * in onCreate still see the empty string and cannot match.
     */
    private String simStatus = "";

    /**
     * From the isHost extra. Only a host gets the avatar tap, the mobile editor and the sleep row
     * handler, and followers see greyed rows and an unfollow label instead of delete.
     */
    private boolean isHost;

    private static String name = null;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static String DeviceName;
    public static String DeviceAddress;
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<BluetoothDevice> mLeDevices;
    private boolean mScanning;
    private static String BLEstatus;
    private String getBLEstatus;
    private String host;
    /**
     * Static reminder flag. For non-501 hardware, onCreate shows errorDialog while it is 1, and
     * the dialog's button, shutdown failures and a failed confirmation set it back to 0.
     */
    public static int isremind = 0;
    public static String CircoProfilePageLOG = "CircoProfilePageLOG";
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private boolean mConnected = false;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    private boolean connectedStatus = false;
    private Handler mUI_Handler = new Handler();
    private Handler mThreadHandler;
    private ExpandableListView mGattServicesList;
    private TextView mConnectionState;
    private TextView mDataField;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 60000;
    /**
     * Either power confirmation sets this to 1. A successful SMS, any SMS failure or a failed
     * server request sets it back to 0. While it is 1, the power icon is disabled and tapping it
     * only shows a toast.
     */
    public static int isPower = 0;
    private ImageView power;
    private ImageView imgSoS;
    /**
     * Static id from the server's shutdown response, read by shutdownSentReceiver when it reports
     * the send result. sendShutdownSMS and declineShutdown both overwrite it, so the most recent
     * response wins.
     */
    private static int callback_id;
    private boolean blescan;
    private LinearLayout trunoff;
    private TextView powerOff;

    private AlertDialog sosWarningDialog;
    private AlertDialog dissosDialog;
    CircoSafeZoneAdapter adapter = null;

    private HandlerThread mThread;

    /**
     * One listener serves every clickable view and branches on the view id. Each branch first
     * records an Answers level event and a Google Analytics click event, then does its own work.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.from){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfileDetailedPage"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfileDetailedPage")
                        .setAction("Click")
                        .setLabel("Show Detailed")
                        .build());

                Intent intent = new Intent(getApplication(), CircoProfileDetailedPage.class);
                intent.putExtra("CircoId", circoId);
                intent.putExtra("CircoName", circoName);
                intent.putExtra("isHost", isHost);
                startActivity(intent);
            }
            else if(v.getId()==R.id.imgAvatar){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Edit device profile picture"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("Edit device profile picture")
                        .build());

                hideKeyboard();
                avatarDialog.show();
            }
            else if(v.getId()==R.id.editName){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Change device name"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("Change device name")
                        .build());

                actionEdit("name");
            }
            else if(v.getId()==R.id.editMobile){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Change device phone number"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("Change device phone number")
                        .build());

                // Status values 2 and 3 share one message and 5 has another. Any other value,
                // including the empty string, opens the phone editor.
                if(simStatus.equals("2") || simStatus.equals("3")){
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_error_msg2), Toast.LENGTH_LONG).show();
                }else if(simStatus.equals("5")){
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_error_msg3), Toast.LENGTH_LONG).show();
                }else{
                    actionEdit("phone");
                }
            }
            else if(v.getId()==R.id.btnDone){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfilePage Done"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("CircoProfilePage Done")
                        .build());

                // The avatar upload starts here but runs asynchronously, so the page may finish
                // before its callback runs; the local image files are written at once inside
                // actionChangeAvatar.
                actionChangeAvatar();
                // checkCouldSetSleep returns false while a timer change is pending, and it may
                // hide the banner as a side effect. An SMS is offered only when the switch was
                // toggled to a value different from the server's, or when a new time was picked
                // while the timer is on. Example: with the server on, one tap makes sleepEnabled
                // false, which differs from true, so smsDialog shows; after two taps it is true
                // again and, with no new time, the page just finishes.
                if(isHost && !simChanging && checkCouldSetSleep()){
                    if((switchSleepEnable && sleepEnabled != oldSleepEnabled) ||
                            (sleepEnabled && setSleepTime)){
                        smsDialog.show();
                    }else{
                        actionFinish();
                    }
                }else{
                    actionFinish();
                }
            }
            else if(v.getId()==R.id.sleepLayout){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfilePage Sleep"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("CircoProfilePage Sleep")
                        .build());

                // setTimerText attaches this handler to the sleep row only for hosts whose stored
                // times are not the text null, so followers never reach this branch.
                if(simChanging){
                    UI.messageBoxShow(CircoProfilePage.this, getString(R.string.sim_timer));
                }else if(!checkCouldSetSleep()){
                    UI.messageBoxShow(CircoProfilePage.this, getString(R.string.timer_setting));
                }else{
                    // The switch changes only on screen here. switchSleepEnable records that it
                    // was touched, and nothing in this class sets it back to false.
                    setTimerEnable(!sleepEnabled);
                    switchSleepEnable = true;
                }

            }
            else if(v.getId()==R.id.timeLayout){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfilePage Time"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("CircoProfilePage Time")
                        .build());

                if(simChanging){
                    UI.messageBoxShow(CircoProfilePage.this, getString(R.string.sim_timer));
                }else if(isHost && sleepEnabled){
                    if(!checkCouldSetSleep()){
                        UI.messageBoxShow(CircoProfilePage.this, getString(R.string.timer_setting));
                    }else{
                        timeDialog.show();
                    }
                }
            }
            else if(v.getId()==R.id.btnClose){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Close remind"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("Close remind")
                        .build());

                // Passing null hides the banner and clears its text.
                setInfo(null);
            }
            else if(v.getId()==R.id.deleteDevice){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Delete device"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("Delete device")
                        .build());

                deleteDialog.show();
            }
            else if(v.getId()==R.id.textQRcode){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("QRcodePage"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.enableAutoActivityTracking(false);
                mTracker.enableAdvertisingIdCollection(true);
                mTracker.enableExceptionReporting(true);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("ShowQRcode")
                        .build());

                // Sets the target page's static ischeck flag before starting that page with the
                // InitId extra.
                CircoQRcodePage.ischeck = 1;
                Intent intent = new Intent(getApplication(), CircoQRcodePage.class);
                intent.putExtra("InitId", initId);
                startActivity(intent);
            }
            else if(v.getId()==R.id.Rlayout_dissos){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("disSoS"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.enableAutoActivityTracking(false);
                mTracker.enableAdvertisingIdCollection(true);
                mTracker.enableExceptionReporting(true);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("disSoS")
                        .build());

                    // Only the value 1 opens the confirmation dialog. Any other value means the
                    // tap does nothing beyond the analytics events.
                    String SOSStatus = CircoData.getData(db, circoId, "SOSStatus");
                    Log.e("hemlys", "SOSStatus= " + SOSStatus);
                    if (SOSStatus.equals("1")) {
                        dissosDialog.show(); //跳出詢問框
                    }



            }


            else if(v.getId()==R.id.trunoff){
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("PowerOff"));

                mTracker.setScreenName("CircoProfilePage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoProfilePage")
                        .setAction("Click")
                        .setLabel("PowerOff")
                        .build());

                // The stored status is a comma-separated string whose fourth field, at index 3, is
                // mapped to a numeric status. A string with fewer than four fields would throw
                // ArrayIndexOutOfBoundsException.
                String circoStatus = DBUtil.getCircoStatus(db, circoId);
                int getCheetahStatus = CircoData.getStatusFromPowerStr(circoStatus.split(",")[3]);
                String getChargings = CircoData.getChargings(db, circoId);
                String getPowerStatus = CircoData.getPowerStatus(db, circoId);

                Log.e("hemlys", "getCheetahStatus = " + getCheetahStatus+" getChargings= " + getChargings+" getPowerStatus= " + getPowerStatus );

                String SOSStatus = CircoData.getData(db, circoId, "SOSStatus");
                Log.e("hemlys", "SOSStatus= "+SOSStatus );


                // The checks run in order and the first match wins, so a device with status 0 that
                // is also charging shows the power-done toast, not the charging one. The SIM test
                // uses endsWith for the value 2 and equals for the others. Only when nothing
                // blocks does SOSStatus 1 choose the custom SOS warning over the plain power
                // dialog.
                if (isPower == 1){
                    //關機中
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_poweroffing), Toast.LENGTH_LONG).show();
                }
                else if (getCheetahStatus == 0){
                    //目前關機中,不能再按!
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_powerDone), Toast.LENGTH_LONG).show();
                }
                else if (getCheetahStatus == 3){
                    //離線狀態
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_Offline), Toast.LENGTH_LONG).show();

                }
                else if (simStatus.equals("1") || simStatus.endsWith("2") || simStatus.equals("3") || simStatus.equals("4") || simStatus.equals("5")){
                     //sim更換
                     Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_Sim), Toast.LENGTH_LONG).show();
                }
                else if (getCheetahStatus == 5 ){
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_UPdate), Toast.LENGTH_LONG).show();
                }
                else if (getChargings.equals("1") ){
                    //充電中
                    Toast.makeText(getApplication(), getApplication().getString(R.string.CircoProfilePage_Charging), Toast.LENGTH_LONG).show();
                }

                else if(SOSStatus.equals("1")){
                    sosWarningDialog.show();
                }
                else {
                    powerDialog.show();
                }

            }


        }
    };

    /**
     * Confirming the time dialog sets this, and nothing in this class clears it. Both the Done
     * button and actionSetSleep treat it as a new time to send while the timer is on.
     */
    private boolean setSleepTime = false;
    /**
     * Buttons of the delete or unfollow dialog: yes runs actionDeleteCirco, and no only closes the
     * dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    actionDeleteCirco();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * The pickers write sleepFrom and sleepTo as they move, so confirming here only redraws the
     * labels and marks that a time was chosen. Nothing is sent until Done.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    Log.i(CircoProfilePageLOG,
                            "change sleep from"+sleepFrom[0]+":"+sleepFrom[1]+" to "+sleepTo[0]+":"+sleepTo[1]);
                    // Zero-pads the hour and minute, so sleepFrom values 7 and 5 give 07:05, which
                    // replaces the {{time}} placeholder in the label string.
                    String time1 = String.format("%02d", sleepFrom[0])+":"+String.format("%02d", sleepFrom[1]);
                    textFrom.setText(getString(R.string.circo_profile_from).replace("{{time}}", time1));
                    String time2 = String.format("%02d", sleepTo[0])+":"+String.format("%02d", sleepTo[1]);
                    textTo.setText(getString(R.string.circo_profile_to).replace("{{time}}", time2));
                    setSleepTime = true;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Yes on the SMS confirmation starts actionSetSleep. No closes the dialog and leaves the page
     * open with its edits.
     */
    private DialogInterface.OnClickListener smsDialogOnClickListener =
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            actionSetSleep();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

    private DialogInterface.OnClickListener dissosDialogOnClickListener =
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch(which){

                        case DialogInterface.BUTTON_POSITIVE:
                            // Shows a non-cancelable spinner and asks the server to dismiss the
                            // alarm with a fixed command string. On success, only the SOS icon
                            // changes, to its disabled image.
                            final APIClient client = UserInfo.getAPIClient(CircoProfilePage.this);
                            final AVLoadingIndicatorDialog dialogs = new AVLoadingIndicatorDialog(CircoProfilePage.this);
                            dialogs.setCancelable(false);
                            dialogs.show();
                            String cmd = "123";
                            client.dismissCheetahSOS(circoId, cmd, new APICallback(CircoProfilePage.this){
                                @Override
                                public void frontend(){

                                    // Any exception from closing the spinner is logged, and the
                                    // result is still handled.
                                    try
                                    {
                                        dialogs.cancel();
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("hemly", "exception = " + e);
                                    }


                                    if(getSucceeded()){
                                        imgSoS.setImageResource(R.drawable.icn_disarm_disable);
                                        Log.e("hemlys", "dissos ok");

                                    }
                                }
                            });
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };


    /**
     * Returns false while a timer_ preference entry exists for this device, which means an earlier
     * change has not yet been confirmed. When it returns true and no SIM change is running, it
     * also hides the banner, so a call made only as a test can still clear the banner.
     */
    private boolean checkCouldSetSleep(){
        boolean can = true;
        if(info.contains("timer_"+circoId)){
            can = false;
        }else if(!simChanging){
            setInfo(null);
        }
        return can;
    }

    /**
     * Buttons of the plain power-off dialog. Yes disables the icon and starts the shutdown SMS. No
     * still calls declineShutdown, which gets a callback id from the server and confirms it as
     * false.
     */
    private DialogInterface.OnClickListener powerDialogOnClickListener =
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Confirming shows the powering-off banner and sets the static isPower
                            // flag before the request. The flag persists across instances until the
                            // SMS result or a failure resets it.
                            infoMsg.setText(R.string.CircoProfilePage_poweroffing);
                            infoLayout.setVisibility(View.VISIBLE);
                            isPower = 1;
                            power.setImageResource(R.drawable.icn_power_off_disable);
                            sendShutdownSMS();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            declineShutdown();
                            dialog.dismiss();
                            break;
                    }
                }
            };

    /**
     * Handles the two text buttons of the SOS warning layout. That layout is not built with dialog
     * buttons, so each branch closes the dialog itself with cancel().
     */
    private View.OnClickListener sosDialogOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textView_no:
                    sosWarningDialog.cancel();
                    break;
                // Yes runs the same steps as confirming the plain power dialog.
                case R.id.textView_yes:
                    sosWarningDialog.cancel();
                    infoMsg.setText(R.string.CircoProfilePage_poweroffing);
                    infoLayout.setVisibility(View.VISIBLE);
                    isPower = 1;
                    power.setImageResource(R.drawable.icn_power_off_disable);
                    sendShutdownSMS();
                    break;
            }
        }
    };


    /**
     * The reminder dialog sets only a negative button, labelled ok, so pressing it resets isremind
     * and closes the dialog.
     */
    private DialogInterface.OnClickListener errorDialogOnClickListener =
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            isremind = 0;
                            dialog.dismiss();
                            break;
                    }
                }
            };


    /**
     * Needs an intent with extras, because getExtras returning null would throw at the first read.
     * Every value that the checks below depend on comes from those extras and the local database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Answers());
        setContentView(UI.getWaringView(this, R.layout.circo_profile_page));


        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();

        Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfilePage"));

        mTracker.setScreenName("CircoProfilePage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("CircoProfilePage")
                .setAction("enter")
                .setLabel("welcome")
                .build());

        // Set Custom ActionBar
        UI.setCustomActionBar(this, R.layout.action_done_bar, getString(R.string.circo_setting));
        // The status reads below need this handle, and onResume reuses it, reopening it only if it
        // is null.
        db = Database.getDatabase(this);
        client = UserInfo.getAPIClient(this);
        //讀取ID
        Bundle extras = getIntent().getExtras();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        vWidth = dm.widthPixels;
        vHeight = dm.heightPixels;
        //接收ID   mobileNo
        circoId = extras.getString("CircoId");
        initId = extras.getString("InitId");
        circoName = extras.getString("CircoName");
        isHost = extras.getBoolean("isHost");
        circoMobile = extras.getString("CircoMobile");
        BLEstatus = extras.getString("BLE_status");
        host = extras.getString("Host");

        // Must run before the status checks, which write to the power icon, trunoff, imgSoS and
        // the banner that bindComponent looks up.
        bindComponent();


        //取得 Circo Status
        String circoStatus = DBUtil.getCircoStatus(db, circoId);

        // Same fourth-field parsing as the power button handler, done once here to set the
        // starting icon.
        int getCheetahStatus = CircoData.getStatusFromPowerStr(circoStatus.split(",")[3]);
        String getChargings = CircoData.getChargings(db, circoId);
        String getPowerStatus = CircoData.getPowerStatus(db, circoId);
        Log.e("hemlys", "circoId= " + circoId + " circoStatus=  " + getCheetahStatus);

        // Same order as the power click handler, so the icon is disabled exactly where a tap would
        // only show a toast. simStatus is still empty at this point, so its branch cannot match
        // here.
        if (isPower == 1)
            power.setImageResource(R.drawable.icn_power_off_disable);
        else if (getCheetahStatus == 0)
            power.setImageResource(R.drawable.icn_power_off_disable);
        else if (getCheetahStatus == 3)
            power.setImageResource(R.drawable.icn_power_off_disable);
        else if (simStatus.equals("1") || simStatus.endsWith("2") || simStatus.equals("3") || simStatus.equals("4") || simStatus.equals("5"))
            power.setImageResource(R.drawable.icn_power_off_disable);
        else if( getCheetahStatus == 5)
            power.setImageResource(R.drawable.icn_power_off_disable);
        else if(getChargings.equals("1"))
            power.setImageResource(R.drawable.icn_power_off_disable);
        else{
            power.setImageResource(R.drawable.icn_power_off_active);
            Log.e("hemlys", "circoStatus= " + getCheetahStatus);
        }

        // A stored power status of 1 shows the powering-off banner and the disabled icon, whatever
        // the checks above decided.
        if (getPowerStatus.equals("1")){
            Log.e("hemly", "設定OK rrrrrrr");
            infoMsg.setText(R.string.CircoProfilePage_poweroffing);
            infoLayout.setVisibility(View.VISIBLE);
            power.setImageResource(R.drawable.icn_power_off_disable);
        }



//檢查是否有插SIM卡
        TelephonyManager mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mOperator = mTelManager.getNetworkOperator();
        if (mOperator == null || mOperator.equals("")) {
            Log.e("hemly", "手機未插 Sim 卡  " + mOperator);

        }
        Log.e("hemly", "mOperator=  " + mOperator);
//如果是502P 才需要判斷關機鍵,301,501不需要
        String gethwtype = CircoData.gethwtype(db, circoId);
        Log.e("ChatPage", "gethwtype  =  " + gethwtype +" circoId= "+ circoId );
        // The hardware type decides which rows show. Only 502p keeps the power row; 501 keeps the
        // sleep and time rows and removes the SOS and power rows; any other type removes the sleep
        // and time rows. Example: 301 leaves the power row invisible, shows the SOS row and
        // removes both sleep rows. The comparisons are exact and case-sensitive.
        if (!gethwtype.equals("502p")){
            trunoff.setVisibility(View.INVISIBLE);
        }


        String SOSStatus = CircoData.getData(db, circoId, "SOSStatus");
        Log.e("hemlys", "SOSStatus= "+SOSStatus );
        // For every type except 501, the reminder dialog may open, and the SOS icon reflects
        // SOSStatus, active only for 1.
        if (!gethwtype.equals("501")) {
            if (CircoProfilePage.isremind == 1) {
                errorDialog.show(); //找不到設備提醒框
            }

                if (SOSStatus.equals("1")) {
                    imgSoS.setImageResource(R.drawable.icn_disarm);
                } else {
                    imgSoS.setImageResource(R.drawable.icn_disarm_disable);
                }
        }

        if (!gethwtype.equals("501")) {
            ((RelativeLayout)findViewById(R.id.sleepLayout)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.timeLayout)).setVisibility(View.GONE);
        }

//移除d-warm Disarm 資訊、關機鍵
        if (gethwtype.equals("501")) {
            ((RelativeLayout)findViewById(R.id.Rlayout_dissos)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.trunoff)).setVisibility(View.GONE);
        }


        String dbSimStatus = CircoData.getSimStatus(db, circoId);
        Log.e("hemlys", "dbSimStatus  =  " + dbSimStatus);


    }

    private void hideKeyboard(){
        UI.hideKeyboard(this);
    }

    /**
     * Looks up views, attaches the shared click listener, applies host or follower styling and
     * builds the dialogs. The time pickers are inflated before setDialog because the time dialog
     * takes their view, and circoName must already be set because the SOS warning text uses it.
     */
    private void bindComponent(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        deleteDevice = (TextView)findViewById(R.id.deleteDevice);
        deleteDevice.setOnClickListener(onClickListener);
        editName = (TextView)findViewById(R.id.editName);
        editName.setText(circoName);
        editName.setOnClickListener(onClickListener);
        txtPhone = (TextView)findViewById(R.id.txtPhone);
        txtfrom = (TextView)findViewById(R.id.from);
        txtfrom.setOnClickListener(onClickListener);
        txtPhone.setText(initId);

        editMobile = (TextView)findViewById(R.id.editMobile);
        editMobile.setOnClickListener(onClickListener);
        textFrom = (TextView)findViewById(R.id.textFrom);
        textTo = (TextView)findViewById(R.id.textTo);
        txtQRcode = (TextView)findViewById(R.id.textQRcode);
        txtQRcode.setOnClickListener(onClickListener);

        power = (ImageView)findViewById(R.id.imgAlert_power);
        trunoff = (LinearLayout)findViewById(R.id.trunoff);
        trunoff.setOnClickListener(onClickListener);

        imgAvatar = (ImageView)findViewById(R.id.imgAvatar);
        imgSoS = (ImageView)findViewById(R.id.imgAlert_dissos);

        // Only hosts get a tap handler on the avatar, and followers also lose the camera badge
        // below.
        if(isHost)
            imgAvatar.setOnClickListener(onClickListener);
        // Loads the cached circular avatar that actionChangeAvatar writes under circoId plus
        // _avatar_circle, and falls back to the default icon when no image loads.
        Bitmap tmp = FileUtil.getImage(this, circoId+"_avatar_circle");
        if(tmp!=null)
            imgAvatar.setImageBitmap(tmp);
        else
            imgAvatar.setImageResource(R.drawable.icn_setting_circo);

        if(!isHost)
            ((ImageView)findViewById(R.id.imgCamera)).setVisibility(View.GONE);
        btnDone = (ImageButton)getActionBar().getCustomView().findViewById(R.id.btnDone);
        btnDone.setOnClickListener(onClickListener);

        // Hosts delete the device, while followers only unfollow it and also get greyed sleep rows
        // and a lined time row.
        if(isHost)
            deleteDevice.setText(getString(R.string.circo_delete));
        else{
            deleteDevice.setText(getString(R.string.circo_unfollow));
            ((TextView)findViewById(R.id.textSleep)).setTextColor(Color.parseColor("#A2A2A2"));
            textFrom.setTextColor(Color.parseColor("#A2A2A2"));
            textTo.setTextColor(Color.parseColor("#A2A2A2"));

            // Converts 15 dp to pixels with rounding: a density of 2.0 gives 30, and a density of
            // 1.5 gives 22.5 plus 0.5, which truncates to 23.
            float scale = getResources().getDisplayMetrics().density;
            int pixels = (int) (15 * scale + 0.5f);
            TextView textTime = (TextView)findViewById(R.id.textTime);
            textTime.setBackgroundResource(R.drawable.icn_textline_normal);
            textTime.setPadding(0, 0, 0, pixels);
        }

        isAvatarChanged = false;
        newSquare = null;
        newAvatar = null;

        layout2 = (RelativeLayout)findViewById(R.id.layout2);
        layout2.setOnClickListener(onClickListener);
        ((RelativeLayout)findViewById(R.id.timeLayout)).setOnClickListener(onClickListener);
        ((RelativeLayout)findViewById(R.id.Rlayout_dissos)).setOnClickListener(onClickListener);

        // Private preferences that hold pending timer_ and sim_ entries with their set times;
        // setTimerText reads them and removes them once they expire.
        info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);

        imgSwitch = (ImageView)findViewById(R.id.imgSwitch);

        // sleepEnabled is still false here, so the off image shows until setTimerText calls
        // setTimerEnable with the stored state.
        if(isHost){
            if(sleepEnabled)
                imgSwitch.setImageResource(R.drawable.switch_vibration_on);
            else
                imgSwitch.setImageResource(R.drawable.switch_vibration_off);
        }else{
            if(sleepEnabled)
                imgSwitch.setImageResource(R.drawable.switch_sleep_disable_on);
            else
                imgSwitch.setImageResource(R.drawable.switch_sleep_disable_off);
        }

        // Clears the placeholder so the labels show no time until setTimerText fills them in.
        textFrom.setText(getString(R.string.circo_profile_from).replace("{{time}}", ""));
        textTo.setText(getString(R.string.circo_profile_to).replace("{{time}}", ""));

        // Dialog
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once without a parent. The same view becomes the body of timeDialog, so the
        // pickers keep their values between openings.
        timepickerView = inflater.inflate(R.layout.circo_timepicker, null);

        fromPicker = (TimePicker) timepickerView.findViewById(R.id.timeFrom);
        toPicker = (TimePicker) timepickerView.findViewById(R.id.timeTo);

        fromPicker.setIs24HourView(true);
        fromPicker.setOnTimeChangedListener(onTimeChangedListener);
        toPicker.setIs24HourView(true);
        toPicker.setOnTimeChangedListener(onTimeChangedListener);


        setDialog();

        imgAlert = (ImageView)findViewById(R.id.imgAlert);
        // The banner starts hidden and the alert icon invisible; updateSimChangeStatus and
        // setTimerText decide what to show on resume.
        infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
        infoMsg = (TextView)findViewById(R.id.textInfo);
        infoLayout.setVisibility(View.GONE);
        imgAlert.setVisibility(View.INVISIBLE);
        ((ImageButton) findViewById(R.id.btnClose)).setOnClickListener(onClickListener);


        // Followers cannot open the phone editor, and updateSimChangeStatus makes it clickable
        // again only for hosts.
        if(!isHost){
            editMobile.setClickable(false);
            editMobile.setTextColor(Color.parseColor("#A2A2A2"));
        }

        mobileLayout = (RelativeLayout)findViewById(R.id.mobileLayout);
    }

    /**
     * Builds each dialog once per activity. The listeners used here are field initialisers, so
     * they already exist when onCreate reaches this call.
     */
    private void setDialog(){



        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener);
        if(isHost)
            builder.setMessage(getString(R.string.circo_delete_msg));
        else
            builder.setMessage(getString(R.string.circo_unfollow_msg));
        deleteDialog = builder.create();
        deleteDialog.setCancelable(false);

        // Builds the capture target before the avatar dialog, which receives it.
        imagePickUri = Uri.fromFile(FileUtil.getOutputMediaFile(
                getApplicationContext(), circoId+"_avatar_src"));
        avatarDialog = ImageUtil.avatarDialog(CircoProfilePage.this, imagePickUri);

        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.circo_time_title))
                .setPositiveButton(getString(R.string.ok), dialogClickListener2)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener2)
                .setView(timepickerView);
        timeDialog = builder.create();

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.circo_track_confirm));
        builder.setPositiveButton(getString(R.string.yes), smsDialogOnClickListener);
        builder.setNegativeButton(getString(R.string.no), smsDialogOnClickListener);
        smsDialog = builder.create();
        smsDialog.setCancelable(false);

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.CircoProfilePage_SMS_txt));
        builder.setPositiveButton(getString(R.string.yes), powerDialogOnClickListener);
        builder.setNegativeButton(getString(R.string.no), powerDialogOnClickListener);
        powerDialog = builder.create();
        powerDialog.setCancelable(false);

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.CircoProfilePage_error_msg));
        builder.setNegativeButton(getString(R.string.ok), errorDialogOnClickListener);
        errorDialog = builder.create();
        errorDialog.setCancelable(false);

        // setSos;
        sosWarningDialog = new AlertDialog.Builder(this).create();
        // The custom layout supplies its own yes and no views, which carry
        // sosDialogOnClickListener in place of dialog buttons.
        LayoutInflater inflater2 = LayoutInflater.from(this);
        View layout2 = inflater2.inflate(R.layout.circo_power_off, null);
        TextView txt = (TextView) layout2.findViewById(R.id.textView_power_txt);
        TextView t1 = (TextView) layout2.findViewById(R.id.textView_no);
        TextView t2 = (TextView) layout2.findViewById(R.id.textView_yes);
        t1.setOnClickListener(sosDialogOnClickListener);
        t2.setOnClickListener(sosDialogOnClickListener);
         // The warning text is fixed when the dialog is built, so a name read later from the
         // database in setTimerText does not change it.
         txt.setText(circoName + " " + getString(R.string.CircoProfilePage_sos_warning));
        sosWarningDialog.setView(layout2);
        sosWarningDialog.setCancelable(false);


        //dissos
        builder = new AlertDialog.Builder(this);
        // Confirmation for dismissing the alarm, opened from the SOS row when SOSStatus is 1.
        builder.setMessage(getString(R.string.CircoProfilePage_dissos_Dialog_txt));
        builder.setPositiveButton(getString(R.string.yes), dissosDialogOnClickListener);
        builder.setNegativeButton(getString(R.string.no), dissosDialogOnClickListener);
        dissosDialog = builder.create();
        dissosDialog.setCancelable(false);
    }

    /**
     * When the BLE status column is 1, it first stores false under the device's initId preference
     * and disconnects MainPage's shared BLE service. It then deletes the device on the server and,
     * only on success, removes the local images, rows, map marker, LastSyncId entry and cached
     * bitmaps. Either way it returns to MainPage.
     */
    private void actionDeleteCirco(){

        getBLEstatus = CircoData.getBLEstatus(db, circoId);

        if ( getBLEstatus.equals("1")){
            Log.e("hemlys", "刪除 斷現成功" );
            info.edit().putBoolean(initId, false).commit();
            if (MainPage.mBluetoothLeService !=null) {
                MainPage.mBluetoothLeService.disconnect();
            }
        }


        final APIClient client = UserInfo.getAPIClient(this);

        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        client.deleteCheetah(circoId, new APICallback(this, true){
            @Override
            public void frontend(){

                try
                {
                    dialog.cancel();
                }
                catch (Exception e)
                {
                    Log.e("Bird", "exception = " + e);
                }

                Log();
                if(getSucceeded()){
                    // A local database handle taken from the callback's context shadows the field
                    // for the cleanup calls.
                    final SQLiteDatabase db = Database.getDatabase(context);
                    FileUtil.deleteCircoImage(context, db, circoId);
                    DBUtil.deleteCircoAllData(db, circoId);
                    MainPage.map.removeMarker(circoId);
                    // The sync marker key is removed only if it is present.
                    SharedPreferences info = context.getSharedPreferences(context.getString(R.string.app_preference), MODE_PRIVATE);
                    if(info.contains("LastSyncId"+circoId)){
                        info.edit().remove("LastSyncId"+circoId).commit();
                    }
                    UI.clearAllBitmapPools();
                }else{
                    showErrorMsg(context);
                }

                // Runs after both success and failure, so the page always leaves once the server
                // answers.
                actionBackToMainPage();
            }
        });
    }
    /**
     * Static helper that disconnects MainPage's BLE service when one exists; it uses none of this
     * page's state.
     */
    public static void setBLEConnection(){
        if (MainPage.mBluetoothLeService !=null) {
            MainPage.mBluetoothLeService.disconnect();
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing MainPage forward and removes the
     * activities above it, and then this page finishes.
     */
    private void actionBackToMainPage(){
        Intent intent = new Intent(this, MainPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Returns the id, the init id and the current name text as the result; the name is put in as a
     * CharSequence taken from the TextView.
     */
    private void actionFinish(){
        Intent resultData = new Intent();
        resultData.putExtra("CircoId", circoId);
        resultData.putExtra("InitId", initId);
        resultData.putExtra("CircoName", editName.getText());
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Builds dates on the current day from the picked hours and minutes, with seconds set to zero,
     * and asks the server for the timer SMS text. Example: from 22:30 and to 06:00 give today at
     * 22:30:00 and today at 06:00:00, so to can fall before from, and the dates are sent as they
     * are.
     */
    private void actionSetSleep(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, sleepFrom[0]);
        cal.set(Calendar.MINUTE, sleepFrom[1]);
        cal.set(Calendar.SECOND, 0);
        Date from = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, sleepTo[0]);
        cal.set(Calendar.MINUTE, sleepTo[1]);
        Date to = cal.getTime();
        Log.d(CircoProfilePageLOG, "from "+from.toString()+" to "+to.toString());

        // The server gets 1 to switch the timer on and 0 to switch it off.
        int onOff = sleepEnabled?1:0;
        final APIClient client = UserInfo.getAPIClient(this);

        // Same test as the Done button, repeated so that nothing is sent when nothing changed.
        if((switchSleepEnable && sleepEnabled != oldSleepEnabled) ||
                (sleepEnabled && setSleepTime)){
            Log.d("SleepTimer", "set timer");
            // This sent-status intent shares its action and request code with the shutdown flow,
            // so whichever receiver is registered at the time gets the result.
            final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_SENT_SMS"), 0);

            final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
            dialog.setCancelable(false);
            dialog.show();
            client.setCheetahTimerBySMS(circoId, onOff, from, to, new APICallback(this, true){
                @Override
                public void frontend(){
                    try
                    {
                        dialog.cancel();
                    }
                    catch (Exception e)
                    {
                        Log.e("hemly", "exception = " + e);
                    }
                    Log();
                    if(getSucceeded()){
                        Log.d("SMS", "setCheetahTimerBySMS "+content.trim());
                        // The trimmed server response body is itself the SMS text, sent to
                        // originMobile.
                        SMS.sendMessage(originMobile, content.trim(), sentPI);
                        // sentReceiver is registered after the send call and unregisters itself on
                        // its first broadcast, so each timer change registers it again.
                        registerReceiver(sentReceiver, new IntentFilter("ACTION_SENT_SMS"));
                    }else{
                        showErrorMsg(context);
                    }
                }
            });
        }
    }

    /**
     * Opens the editor without waiting for a result. Changed values come back through onResume,
     * where setTimerText rereads the name and the sim_ preference.
     */
    private void actionEdit(String type){
        Intent intent = new Intent(this, CircoEditPage.class);
        intent.putExtra("type", type);
        intent.putExtra("circoId", circoId);
        intent.putExtra("circoName", circoName);
        intent.putExtra("initId", initId);
        intent.putExtra("originMobile", originMobile);
        startActivity(intent);
    }

    /**
     * Starts the upload of the square image, then, without waiting, stores the circular avatar, a
     * marker-sized copy of the square and regenerated marker icons. On upload success, the avatar
     * bitmap pools of three adapters are cleared so they reload.
     */
    private void actionChangeAvatar(){
        if(isAvatarChanged && newAvatar!=null && newSquare!=null){
            APIClient client = UserInfo.getAPIClient(this);

            final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
            dialog.setCancelable(false);
            dialog.show();
            client.uploadCheetahAvatar(circoId, newSquare, new APICallback(this, true){
                @Override
                public void frontend(){
                    try
                    {
                        dialog.cancel();
                    }
                    catch (Exception e)
                    {
                        Log.e("hemly", "exception = " + e);
                    }
                    Log();
                    if(getSucceeded()){
                        Log.i(CircoProfilePageLOG,
                                "upload avatar of "+circoId+" succeeded");
                        MainCircoAdapter.clearBitmapPool();
                        ChatAdapter.clearBitmapPool();
                        AvatarListView.clearBitmapPool();
                    }else{
                        showErrorMsg(context);
                    }
                }
            });

            // Writes under the same name that bindComponent reads, so the new circle shows next
            // time even if the upload fails.
            FileUtil.storeImage(this, newAvatar, circoId+"_avatar_circle");

            // Stretches the square to the full screen width and one fifth of the screen height,
            // dividing the height as an integer first. Example: a 1080 by 1920 screen with a 1080
            // square gives scales of 1.0 and 384/1080, about 0.356, so the result is 1080 by 384.
            float scaleWidth = ((float) vWidth) / newSquare.getWidth();
            float scaleHeight = ((float) (vHeight/5) / newSquare.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizeBmp = Bitmap.createBitmap( newSquare , 0, 0, newSquare.getWidth(), newSquare.getHeight(), matrix, true);
            FileUtil.storeImage(this, resizeBmp, circoId+"_avatar_square");
            Map.genAllMarkerIcons(getBaseContext(), circoId);
        }
    }

    private boolean switchSleepEnable = false;
    /**
     * Changes only the switch state and its images; hosts also get black or grey time labels.
     * Nothing is sent until Done.
     */
    private void setTimerEnable(boolean enable){
        sleepEnabled = enable;

        if(isHost){
            if(sleepEnabled){
                imgSwitch.setImageResource(R.drawable.switch_vibration_on);
                textFrom.setTextColor(Color.parseColor("#000000"));
                textTo.setTextColor(Color.parseColor("#000000"));
            }else{
                imgSwitch.setImageResource(R.drawable.switch_vibration_off);
                textFrom.setTextColor(Color.parseColor("#A2A2A2"));
                textTo.setTextColor(Color.parseColor("#A2A2A2"));
            }
        }else{
            if(sleepEnabled)
                imgSwitch.setImageResource(R.drawable.switch_sleep_disable_on);
            else
                imgSwitch.setImageResource(R.drawable.switch_sleep_disable_off);
        }
    }

    private String infoText;

    /**
     * null hides the banner and clears its text, and any other string shows it.
     */
    public void setInfo(String text){
        infoText = text;
        if(text!=null){
            infoMsg.setText(text);
            infoLayout.setVisibility(View.VISIBLE);
        }else{
            infoMsg.setText("");
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both pickers share this listener and are told apart by id, so each change updates the
     * matching pair straight away.
     */
    TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener(){
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            if(view.getId()==R.id.timeFrom){
                sleepFrom[0] = hourOfDay;
                sleepFrom[1] = minute;
            }else if(view.getId()==R.id.timeTo){
                sleepTo[0] = hourOfDay;
                sleepTo[1] = minute;
            }
        }
    };

    /**
     * Reconciles the server's timer in the circo row with a pending change in preferences, then
     * redraws the switch, time labels, pickers, mobile number and name. A pending entry is either
     * disable or two UTC times joined by a vertical bar, and it is dropped when stale or once the
     * server reports the same state. The sleep row's click handler is removed first and given back
     * only to hosts who get past the null check.
     */
    private void setTimerText(){
        ((RelativeLayout)findViewById(R.id.sleepLayout)).setOnClickListener(null);
        String from = "",to = "",timerStatus = "";
        String timerSettingFrom = "", timerSettingTo = "";

        // When no row exists for the device, only the isPower banner step further down runs.
        Cursor c = db.rawQuery("SELECT * FROM circo WHERE CircoId=?", new String[]{String.valueOf(circoId)});
        if(c.moveToFirst()){
            from = c.getString(c.getColumnIndex("SleepFrom"));
            to = c.getString(c.getColumnIndex("SleepTo"));
            timerStatus = c.getString(c.getColumnIndex("TimerStatus"));
            timerSettingFrom = from;
            timerSettingTo = to;
            boolean timerSettingDisable = false;
            boolean timerSettingEnable = false;

            // A pending timer setting expires after 15 minutes
            if(info.contains("timer_"+circoId) &&
                    info.contains("timer_"+circoId+"_set_time")){
                // Removes both the timer entry and its set time when the difference between the
                // stored set time and now is more than 900000.
                String set_time = info.getString("timer_"+circoId+"_set_time", "");
                Log.d("Timeout", TimeUtil.timeDiff(set_time, TimeUtil.getNowTimeString())+"");
                if(!set_time.equals("") && TimeUtil.timeDiff(set_time, TimeUtil.getNowTimeString())>900000L){
                    info.edit().remove("timer_"+circoId).commit();
                    info.edit().remove("timer_"+circoId+"_set_time").commit();
                }
            }

            // An entry that survived expiry means a change is still pending.
            if(info.contains("timer_"+circoId)){
                String tmp = info.getString("timer_"+circoId, "");
                Log.i("Time", tmp);
                if(tmp.equals("disable")){
                    timerSettingDisable = true;
                }else{
                    timerSettingEnable = true;
                    // The bar is escaped because split takes a regular expression. An entry such
                    // as 'd1 22:30:00|d2 06:00:00' yields the two halves, but a non-empty entry
                    // without a bar would leave one element and fail on the second index.
                    String[] tmps = tmp.split("\\|");
                    if(!tmp.equals("")){
                        timerSettingFrom = tmps[0];
                        timerSettingTo = tmps[1];
                    }
                }
                Log.i("Time", from+" "+to+", "+timerSettingFrom+" "+timerSettingTo);
                // An enable counts as applied when the server reports status 1 and the same times
                // of day, and a disable counts once the server reports 0. Either way the entry is
                // removed and its flag cleared.
                if(timerSettingEnable
                        && timerSame(timerSettingFrom, timerSettingTo, from, to)
                        && timerStatus.equals("1")){
                    info.edit().remove("timer_"+circoId).commit();
                    timerSettingEnable = false;
                } else if(timerSettingDisable
                        && (timerStatus.equals("0"))){
                    info.edit().remove("timer_"+circoId).commit();
                    timerSettingDisable = false;
                }

                // A change that is still pending shows the timer banner, unless a SIM change has
                // the banner.
                if(!simChanging && (timerSettingEnable || timerSettingDisable)){
                    setInfo(getString(R.string.timer_setting));
                }
            }else if(!simChanging){
                setInfo(null);
            }

            // While an enable is pending, its times replace the server's on screen.
            if(timerSettingEnable){
                from = timerSettingFrom;
                to = timerSettingTo;
            }

            // The switch is reset to off first and only turned on below. A stored time equal to
            // the text null stops here, which leaves the sleep row without a handler and skips the
            // mobile, name and power-banner updates.
            setTimerEnable(false);
            if(from.equals("null") || to.equals("null")) { c.close(); return; }
            // The switch is on when the server says 1 and no disable is pending, or when an enable
            // is pending. Example: server 1 with a pending disable leaves it off.
            if((timerStatus.equals("1") && !timerSettingDisable)||timerSettingEnable){
                setTimerEnable(true);
            }

            if(isHost){
                ((RelativeLayout)findViewById(R.id.sleepLayout)).setOnClickListener(onClickListener);
            }
            // Baseline for the Done comparison, taken from the server's status, not from the
            // pending entry.
            oldSleepEnabled = timerStatus.equals("1");

            try {
                // Converts both stored UTC times to local time, then keeps the hour and minute
                // from the part after the space. Example: a local value ending in 22:30:00 gives
                // the label 22:30 and sets the picker to hour 22, minute 30. A parse failure is
                // printed, and the labels keep their empty placeholder.
                TimeUtil tu = new TimeUtil("yyyy-MM-dd HH:mm:ss");
                from = tu.utcToLocalTime(from);
                to = tu.utcToLocalTime(to);
                String[] fromText = from.split(" ")[1].split(":");
                String[] toText = to.split(" ")[1].split(":");
                textFrom.setText(getString(R.string.circo_profile_from)
                        .replace("{{time}}", fromText[0]+":"+fromText[1]));
                textTo.setText(getString(R.string.circo_profile_to)
                        .replace("{{time}}", toText[0]+":"+toText[1]));
                fromPicker.setCurrentHour(Integer.valueOf(fromText[0]));
                fromPicker.setCurrentMinute(Integer.valueOf(fromText[1]));
                toPicker.setCurrentHour(Integer.valueOf(toText[0]));
                toPicker.setCurrentMinute(Integer.valueOf(toText[1]));
            }catch (Exception e){
                e.printStackTrace();
            }

            // A pending sim_ entry overrides the database number. Its expiry check runs after this
            // read, so a number that has just expired still shows on this pass.
            originMobile = c.getString(c.getColumnIndex("MobileNo"));
            originMobile = info.getString("sim_"+circoId, originMobile);
            editMobile.setText(originMobile);

            if(info.contains("sim_"+circoId+"_set_time")){
                String set_time = info.getString("sim_"+circoId+"_set_time", "");
                if(!set_time.equals("") && TimeUtil.timeDiff(set_time, TimeUtil.getNowTimeString())>900000L){
                    info.edit().remove("sim_"+circoId).commit();
                    info.edit().remove("sim_"+circoId+"_set_time").commit();
                }
            }

            // Refreshes, from the database row, the name shown on the page and the name passed on
            // to other pages.
            circoName = c.getString(c.getColumnIndex("Name"));
            editName.setText(circoName);
        }

        // Shows the powering-off banner again, because the steps above may have hidden it through
        // setInfo.
        if (isPower == 1) {
            infoMsg.setText(getString(R.string.CircoProfilePage_poweroffing));
            infoLayout.setVisibility(View.VISIBLE);
        }


        c.close();

    }

    /**
     * Compares only the time-of-day token after the first space, so 'd1 22:30:00' and 'd2
     * 22:30:00' match. A value without a space becomes the empty string, so two such values count
     * as equal.
     */
    private boolean timerSame(String from1, String to1, String from2, String to2){
        String f1 = "";
        String f2 = "";
        String t1 = "";
        String t2 = "";

        String[] tmp = from1.split(" ");
        if(tmp.length>1)
            f1 = tmp[1];
        tmp = from2.split(" ");
        if(tmp.length>1)
            f2 = tmp[1];
        tmp = to1.split(" ");
        if(tmp.length>1)
            t1 = tmp[1];
        tmp = to2.split(" ");
        if(tmp.length>1)
            t2 = tmp[1];

        if(!f1.equals(f2) || !t1.equals(t2)) return false;
        return true;
    }

    @Override
    public void onResume(){
        Log.d("POIPAGE", "on resume");

        if(db == null){
            db = Database.getDatabase(this);
        }

        APIClient client = UserInfo.getAPIClient(this);

        // Asynchronous refresh. When it succeeds, the new data is written to the database and the
        // page is redrawn a second time.
        client.getCheetahInfo(circoId, new APICallback(this){
            @Override
            public void frontend(){

                if(getSucceeded()) {
                    DBUtil.updateCircoToDB(context, db, content);
                    updateSimChangeStatus();
                    setTimerText();
                }
            }
        });
        // Draws at once from what the database already holds. updateSimChangeStatus goes first
        // because setTimerText checks simChanging before touching the banner.
        updateSimChangeStatus();
        setTimerText();
         Log.d("CircoProfilePage", "on resume");

        super.onResume();
    }

    private boolean simChanging = false;
    /**
     * An empty status leaves simChanging, the alert icon and the banner as they were. For hosts,
     * the mobile row becomes clickable here, and the first branch below takes that away again.
     */
    private void updateSimChangeStatus(){

        simStatus = CircoData.getSimStatus(db, circoId);
        if(!simStatus.equals("")){
            if(isHost)
                editMobile.setClickable(true);
            // Values ending in 2, plus 3 and 5, mean an update is in progress: the banner shows
            // and the mobile row is locked. Example: 5 shows the updating notice and blocks the
            // editor.
            if(simStatus.endsWith("2") || simStatus.equals("3") || simStatus.equals("5") ){
                simChanging = true;
                imgAlert.setVisibility(View.INVISIBLE);
                setInfo(getString(R.string.notif_sim_updating));
                editMobile.setClickable(false);

            }else if(simStatus.equals("1") || simStatus.equals("4")){
                // 1 and 4 also count as changing, but they show the warning icon and leave the
                // mobile row as it was set above.
                simChanging = true;
                imgAlert.setVisibility(View.VISIBLE);
                setInfo(getString(R.string.notif_sim_warning));
            }else{
                // Any other non-empty value ends the SIM state and hides the banner.
                simChanging = false;
                imgAlert.setVisibility(View.INVISIBLE);
                setInfo(null);
            }
        }
    }

    /**
     * Avatar flow in three steps: a gallery pick or camera capture goes to the cropper, which
     * writes to circoId plus _avatar_square_tmp, and the crop result comes back here. Results
     * other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ImageUtil.PICK_FROM_FILE:
                    // Gallery results carry the URI of the picked image in the data intent.
                    ImageUtil.cropImage(CircoProfilePage.this, circoId+"_avatar_square_tmp", data.getData(), false);
                    break;

                case ImageUtil.PICK_FROM_CAMERA:
                    // Camera results are read from imagePickUri, which setDialog gave to the
                    // avatar dialog as the capture target.
                    ImageUtil.cropImage(CircoProfilePage.this, circoId+"_avatar_square_tmp", imagePickUri, false);
                    break;

                case ImageUtil.CROP_FROM_CAMERA:
                    newSquare = FileUtil.getImage(this, circoId+"_avatar_square_tmp");
                    if(newSquare == null) break;
                    // Normalises the square to 1080 pixels wide and recycles the source bitmap
                    // once the scaled copy exists.
                    if(newSquare.getWidth()!=1080){
                        Bitmap old = newSquare;
                        newSquare = ImageUtil.scaleBitmap(newSquare, 1080);
                        old.recycle();
                    }
                    // The circular avatar is sized at 0.17 of the screen height, so a 1920-pixel
                    // screen gives 326. The intermediate bitmap is recycled after the circle is
                    // cut.
                    Bitmap scaleBitmap = ImageUtil.scaleBitmap(newSquare, (int)(0.17*screenHeight));
                    newAvatar = ImageUtil.getCircularCroppedBitmap(scaleBitmap);
                    scaleBitmap.recycle();
                    imgAvatar.setImageBitmap(newAvatar);
                    isAvatarChanged = true;
                    break;
            }
        }
    }

    /**
     * One-shot receiver for the timer SMS. On RESULT_OK it rebuilds the same dates from sleepFrom
     * and sleepTo, stores them in UTC as a pending entry along with the current time, and finishes
     * the page. Any other result shows a failure toast and leaves the page open.
     */
    private BroadcastReceiver sentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("CircoProfile", "sms sent receiver");
            Log.e("CircoProfile", "sms sent receiver");
            switch(getResultCode()) {
                case Activity.RESULT_OK:
                    int timerStatus = sleepEnabled?1:0;

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, sleepFrom[0]);
                    cal.set(Calendar.MINUTE, sleepFrom[1]);
                    cal.set(Calendar.SECOND, 0);
                    Date from = cal.getTime();
                    cal.set(Calendar.HOUR_OF_DAY, sleepTo[0]);
                    cal.set(Calendar.MINUTE, sleepTo[1]);
                    Date to = cal.getTime();
                    Log.d(CircoProfilePageLOG, "from "+from.toString()+" to "+to.toString());

                    Log.d(CircoProfilePageLOG, "set sleep from"+sleepFrom[0]+":"+sleepFrom[1]+
                            " to "+sleepTo[0]+":"+sleepTo[1]+" successful");

                    String format = "yyyy-MM-dd HH:mm:ss";
                    String f = TimeUtil.localToUtcTime(from, format);
                    String t = TimeUtil.localToUtcTime(to, format);
                    Log.d("SleepTimer", "pref "+f+"|"+t);
                    // This format, or the word disable, is what setTimerText parses and compares
                    // with the server.
                    if(timerStatus==1)
                        info.edit().putString("timer_"+circoId, f+"|"+t).commit();
                    else
                        info.edit().putString("timer_"+circoId, "disable").commit();
                    // The set time lets setTimerText drop the entry once it is stale.
                    info.edit().putString("timer_"+circoId+"_set_time", TimeUtil.getNowTimeString()).commit();
                    actionFinish();
                    break;
                default:
                    Toast.makeText(CircoProfilePage.this, context.getString(R.string.sms_fail), Toast.LENGTH_LONG).show();

            }
            // Unregisters on every result, so only one broadcast is handled per registration.
            unregisterReceiver(this);
        }
    };

    /**
     * The server supplies the shutdown SMS text and a callback_id. The SMS goes to circoMobile
     * from the launching intent. shutdownSentReceiver later reports the send result back using
     * that id.
     */
    private void sendShutdownSMS(){


        // Same sent-status action as the timer SMS; shutdownSentReceiver is registered for it just
        // before the send.
        final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_SENT_SMS"), 0);
        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();

        client.setShutdownCheetahBySMS(circoId, new APICallback(this){
            @Override
            public void frontend(){

                try
                {
                    dialog.cancel();
                }
                catch (Exception e)
                {
                    Log.e("Bird", "exception = " + e);
                }

                Log();
                if(getSucceeded()){
                    try{
                        // The response must contain callback_id and SMS. A parse failure is only
                        // printed, which leaves isPower at 1 and sends nothing.
                        JSONObject jobj = new JSONObject(content);
                        callback_id = jobj.getInt("callback_id");
                        String SMStxt = jobj.getString("SMS");
                        registerReceiver(shutdownSentReceiver, new IntentFilter("ACTION_SENT_SMS"));
                        SMS.sendMessage(circoMobile, SMStxt.trim(), sentPI);

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }else{

                    // A server failure resets the flags and the icon, but the banner shown by the
                    // power listener stays visible.
                    showErrorMsg(context);
                    isremind = 0;
                    isPower = 0;
                    power.setImageResource(R.drawable.icn_power_off_active);

                }
            }
        });
    }

    /**
     * Asks the server for shutdown SMS data just as sendShutdownSMS does, but sends nothing; it
     * only takes the returned callback_id and confirms it as false.
     */
    private void declineShutdown(){

        final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_SENT_SMS"), 0);
        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();

        client.setShutdownCheetahBySMS(circoId, new APICallback(this){
            @Override
            public void frontend(){

                try
                {
                    dialog.cancel();
                }
                catch (Exception e)
                {
                    Log.e("hemly", "exception = " + e);
                }

                Log();
                if(getSucceeded()){
                    try{
                        JSONObject jobj = new JSONObject(content);
                        // Overwrites the static callback_id that shutdownSentReceiver reads.
                        callback_id = jobj.getInt("callback_id");
                        String SMStxt = jobj.getString("SMS");

                        confirmShutdown(callback_id,false);

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }else{

                    showErrorMsg(context);
                }
            }
        });
    }

    /**
     * Maps the shutdown SMS send result to a server confirmation. Success resets isPower, confirms
     * true and closes the page. Every failure resets isPower and isremind, hides the banner and
     * confirms false.
     */
    private BroadcastReceiver shutdownSentReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            Log.i("CircoProfile", "sms sent receiver");
            Log.e("CircoProfile", "sms sent receiver");
            switch(getResultCode()) {

                // Success leaves the banner and isremind untouched and closes the page straight
                // after reporting.
                case Activity.RESULT_OK:
                    isPower = 0;
                    confirmShutdown(callback_id,true);
                    actionFinish();
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.e("CircoProfile", "RESULT_ERROR_NO_SERVICE ");
                    infoLayout.setVisibility(View.GONE);
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("RESULT_ERROR_NO_SERVICE"));
                    isremind = 0;
                    isPower = 0;
                    power.setImageResource(R.drawable.icn_power_off_active);
                    Toast.makeText(getApplication(), getApplication().getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
                    confirmShutdown(callback_id,false);

                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.e("CircoProfile", "RESULT_ERROR_RADIO_OFF" );
                    infoLayout.setVisibility(View.GONE);
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("RESULT_ERROR_NO_SERVICE"));
                    isremind = 0;
                    isPower = 0;
                    power.setImageResource(R.drawable.icn_power_off_active);
                    Toast.makeText(getApplication(), getApplication().getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
                    confirmShutdown(callback_id,false);

                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.e("CircoProfile", "RESULT_ERROR_GENERIC_FAILURE " );
                    infoLayout.setVisibility(View.GONE);
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("RESULT_ERROR_GENERIC_FAILURE"));
                    isremind = 0;
                    isPower = 0;
                    power.setImageResource(R.drawable.icn_power_off_active);
                    Toast.makeText(getApplication(), getApplication().getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
                    confirmShutdown(callback_id,false);

                    break;

                // This case resets the flags and hides the banner, but it leaves the power icon as
                // it was.
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.e("CircoProfile", "RESULT_ERROR_RADIO_OFF" );
                    infoLayout.setVisibility(View.GONE);
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("RESULT_ERROR_NULL_PDU"));
                    isremind = 0;
                    isPower = 0;
                    Toast.makeText(getApplication(), getApplication().getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
                    confirmShutdown(callback_id,false);

                    break;

                // An unrecognised result also starts a new declined request through declineShutdown,
                // before confirming false for the current id.
                default:
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("RESULT_ERROR_NO_SERVICE"));
                    infoLayout.setVisibility(View.GONE);
                    isremind = 0;
                    isPower = 0;
                    power.setImageResource(R.drawable.icn_power_off_active);
                    Toast.makeText(getApplication(), getApplication().getString(R.string.sms_fail), Toast.LENGTH_LONG).show();
                    Log.e("CircoProfile", "sms sent receiver  fail" );
                    // declineShutdown runs asynchronously and replaces callback_id only when its
                    // response arrives, so the confirmation just below still uses the current id.
                    declineShutdown();
                    confirmShutdown(callback_id,false);
                    break;
            }
            // One-shot, like sentReceiver.
            unregisterReceiver(this);
        }
    };


    /**
     * Reports to the server whether the shutdown SMS was sent for this callback id. A failed
     * report resets isremind, isPower and the icon.
     */
    private void confirmShutdown(Integer callbackID, boolean confirms){

        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();

        client.setConfirmShutdownCheetah(callbackID, confirms,new APICallback(this){
            @Override
            public void frontend(){

                try
                {
                    dialog.cancel();
                }
                catch (Exception e)
                {
                    Log.e("hemly", "exception = " + e);
                }

                Log();
                if(getSucceeded()){
                    try{
                        JSONObject jobj = new JSONObject(content);

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    showErrorMsg(context);
                    isremind = 0;
                    isPower = 0;

                    power.setImageResource(R.drawable.icn_power_off_active);

                }
            }
        });
    }


    /**
     * When offline, greys out the name, and for hosts the mobile number, and makes them
     * unfocusable; otherwise it restores the dark_blue colour and focus.
     */
    public void setOfflineMode(boolean isOffline){
        Log.d(CircoProfilePageLOG, "circo profile page set offline mode "+isOffline);
        int color;
        if(isOffline)
            color = Color.parseColor("#A2A2A2");
        else
            color = getResources().getColor(R.color.dark_blue);

        editName.setFocusable(!isOffline);
        editName.setFocusableInTouchMode(!isOffline);
        editName.setTextColor(color);

        if(isHost){
            editMobile.setFocusable(!isOffline);
            editMobile.setFocusableInTouchMode(!isOffline);
            editMobile.setTextColor(color);
        }
    }

    /**
     * Finishes the page on screen only if it is a CircoProfilePage showing the given device. The
     * comparison uses the static circoId of the most recently created instance.
     */
    public static void simChangeConfirm(String circoId){
        Activity activity = CircoApp.getCurrentActivity();
        if(activity != null && activity instanceof CircoProfilePage){
            if(CircoProfilePage.circoId.equals(circoId)){
                activity.finish();
            }
        }
    }

    /**
     * No receiver is unregistered here; each one unregisters itself when its broadcast arrives.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    public static void openBluetooth() {

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }


}
