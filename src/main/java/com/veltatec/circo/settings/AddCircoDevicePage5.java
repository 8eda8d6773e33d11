/*
 * Final step of adding a device, where the user may set a profile picture before continuing.
 * onCreate reads preferences and the intent extras, sets up analytics, then bindComponent wires
 * the click handlers and resets the safe-zone flags for the init id. Tapping the avatar opens a
 * picker dialog. onActivityResult routes a camera or gallery result into a crop, then scales and
 * circle-crops the square result for display. Tapping next stores both bitmaps, regenerates map
 * marker icons and uploads the square image; the callback reloads user data and closes the screen.
 * With no picked image, next only calls the user-data reload.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoDevicePage5 extends Activity {
    /**
     * Used as the analytics screen name and as the event category and label prefix.
     */
    private String TAG = AddCircoDevicePage5.class.getSimpleName();

    private String cheetahMobileNo = null;

    /**
     * Device id set from the "cheetahID" extra in onCreate; it prefixes every avatar file name
     * built here.
     */
    private static String circoId;

    private ImageButton btnBack;

    private CheckBox checkBox;

    private LinearLayout next;

    private LinearLayout done;

    /**
     * Assigned a readable database in onCreate and passed to CircoData when the safe-zone flag is
     * reset.
     */
    public static SQLiteDatabase db = null;

    private String isHost;

    /**
     * Display height in pixels, filled in bindComponent; the displayed avatar is scaled to 17% of
     * it.
     */
    private int screenHeight;

    private ImageView DeviceImg;

    private ImageView imgAvatar;

    private static String Device;

    private Intent intent;

    private EditText editName;

    private static BluetoothAdapter mBluetoothAdapter;

    private TextView txtPhone;

    private static String Myphone;

    private boolean lock = false;

    private SharedPreferences info;

    private String initId;

    private static String cheetahID;

    private String deviceInfo;

    private CircoApp application;

    private Tracker mTracker;

    /**
     * File URI handed to the picker dialog as the camera target; the PICK_FROM_CAMERA branch crops
     * from this same URI.
     */
    private Uri imagePickUri;

    private AlertDialog avatarDialog;

    /**
     * Set to true once a cropped avatar is shown.
     */
    private boolean isAvatarChanged = false;

    private boolean isModified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both Fabric kits are initialised before Answers logs the level-start event below.
        Fabric.with(this, new Answers());
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.add_circo_page5);
        Answers.getInstance().logLevelStart(
                new LevelStartEvent()
                        .putLevelName("AddCircoDevicePage5"));

        // Get tracker.
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Tracker options are applied after the first screen hit has been sent.
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("enter")
                .setLabel("welcome")
                .build());

        // Private preferences file whose name comes from a string resource; the same name also
        // builds a per-device key in bindComponent.
        info = this.getSharedPreferences(
                this.getString(R.string.app_preference), MODE_PRIVATE);
        db = Database.getHelper(this).getReadableDatabase();
        // Falls back to an empty string when no phone number is stored.
        Myphone = info.getString(this.getString(R.string.app_phone), "");
        intent = getIntent();
        isHost = intent.getStringExtra("isHost");
        cheetahID = intent.getStringExtra("cheetahID");
        initId = intent.getStringExtra("InitId");

        UI.setCustomActionBar(this, R.layout.action_back_bar,
                getString(R.string.Add_Circo_portrait_title));
        // Runs after setCustomActionBar, because it looks up the back button inside that custom
        // action bar view.
        bindComponent();
    }

    private void bindComponent() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
        next = (LinearLayout) findViewById(R.id.nextLLOut);
        // The back button is hidden, so its click case only runs if it is made visible again.
        btnBack.setVisibility(View.GONE);
        btnBack.setOnClickListener(onClickListener);
        next.setOnClickListener(onClickListener);

        imgAvatar.setOnClickListener(onClickListener);

        // Built before the dialog is created because the dialog needs this URI.
        imagePickUri = Uri.fromFile(FileUtil.getOutputMediaFile(getApplicationContext(), cheetahID + "_avatar_src"));
        avatarDialog = ImageUtil.avatarDialog(this, imagePickUri);

        // Stores "1" under the preference name plus initId, then clears the safe-zone state in the
        // database and in two boolean preferences. commit writes each change synchronously.
        info.edit().putString(getString(R.string.app_preference) + initId, "1").commit();
        CircoData.setBLEisSafeZone(db, this.initId, "0");
        info.edit().putBoolean(this.initId, false).commit();
        info.edit().putBoolean("isSafezone" + this.initId, false).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static void openBluetooth() {
        // Nested checks enable the adapter only when it exists and is currently off.
        if (mBluetoothAdapter != null)
            if (!mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Bitmap scaleBmp;
        // Results that are not RESULT_OK, such as a cancelled picker, leave the current avatar
        // unchanged.
        if(resultCode== RESULT_OK){
            switch (requestCode){
                // photo taken with the camera
                case ImageUtil.PICK_FROM_CAMERA:
                    // The camera photo is cropped into the temp file; the crop result comes back
                    // as CROP_FROM_CAMERA.
                    ImageUtil.cropImage(this, cheetahID+"_avatar_square_tmp", imagePickUri, false);
                    break;
                // cropped image is ready
                case ImageUtil.CROP_FROM_CAMERA:
                    newSquare = FileUtil.getImage(this, cheetahID+"_avatar_square_tmp");
                    // If the crop file can't be read, the previous avatar and bitmaps stay as they
                    // are.
                    if(newSquare == null) break;
                    // Example: screenHeight 1920 gives 0.17 × 1920 = 326.4, which is cast to a
                    // 326-pixel target.
                    scaleBmp = ImageUtil.scaleBitmap(newSquare, (int)(0.17*screenHeight));
                    newAvatar = ImageUtil.getCircularCroppedBitmap(scaleBmp);
                    // Only the scaled copy is recycled; newSquare is kept for storing and
                    // uploading.
                    scaleBmp.recycle();
                    imgAvatar.setImageBitmap(newAvatar);
                    isAvatarChanged = true;
                    break;
                // picture picked from the gallery
                case ImageUtil.PICK_FROM_FILE:
                    // A gallery pick is cropped into the same temp name, so both sources end in
                    // the CROP_FROM_CAMERA branch.
                    ImageUtil.cropImage(this ,cheetahID+"_avatar_square_tmp", data.getData(), false);
                    break;
            }
        }
    }

    /**
     * Holds the last circular and square crops; an upload happens only when both are set.
     */
    private Bitmap newAvatar = null;
    private Bitmap newSquare = null;
    private void actionUploadAvatar(){
        if(newAvatar != null && newSquare != null){
            // Both images are saved under names based on cheetahID before the marker icons for
            // that id are regenerated.
            FileUtil.storeImage(this, newAvatar, cheetahID+"_avatar_circle");
            FileUtil.storeImage(this, newSquare, cheetahID+"_avatar_square");
            Map.genAllMarkerIcons(getBaseContext(), cheetahID);
            APIClient apiClient = UserInfo.getAPIClient(this);

            // A dialog the user can't cancel blocks input until the upload callback runs.
            final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
            dialog.setCancelable(false);
            dialog.show();
            // Only the square image is uploaded; the circular one stays local.
            apiClient.uploadCheetahAvatar(cheetahID, newSquare, new APICallback(this, true){

                @Override
                public void frontend() {
                    // Any exception from dismissing the dialog is only logged, so the rest of the
                    // callback still runs.
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                        Log.e("hemly", "exception = "+e);
                    }
                    Log();
                    // Both outcomes reload user data, finish and re-enable next; a failure also
                    // shows an error message.
                    if (this.getSucceeded()) {
                        SyncUtil.loadUserData(context, MainPage.class);
                        AddCircoDevicePage5.this.finish();
                        AddCircoDevicePage5.this.next.setEnabled(true);
                    } else {
                        Log();
                        showErrorMsg(context);
                        SyncUtil.loadUserData(context, MainPage.class);
                        AddCircoDevicePage5.this.finish();
                        AddCircoDevicePage5.this.next.setEnabled(true);
                    }
                }
            });
        }else {
            // next stays disabled here, since the click handler disabled it and only the upload
            // callback enables it again.
            SyncUtil.loadUserData(this, MainPage.class);
        }
    }

    /**
     * One listener serves the back button, next and the avatar, and picks the action by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
                    mTracker.setScreenName(TAG);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG).setAction("Click").setLabel(TAG + " Back").build());
                    next.setEnabled(true);
                    finish();
                    break;
                case R.id.nextLLOut:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent()
                                    .putLevelName("Next"));
                    mTracker.setScreenName(TAG);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG).setAction("Click").setLabel(TAG + " Next").build());

                    // Disabled before the upload so repeated taps can't start a second upload.
                    next.setEnabled(false);
                    actionUploadAvatar();
                    break;
                case R.id.imgAvatar:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent()
                                    .putLevelName("NEW Edit device profile picture"));
                    mTracker.setScreenName(TAG);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG).setAction("Click").setLabel("NEW Edit device profile picture").build());
                    // The chosen source reports back through onActivityResult.
                    avatarDialog.show();
                    break;

            }
        }
    };


}
