/*
 * A screen in a device-adding flow that names a device and, for a host, lets the user pick and
 * crop a new avatar. onCreate reads the intent extras and wires the views. Next, back or destroy
 * all lead to actionModifyName, which sends the name through modifyCheetah. On success it either
 * uploads the avatar through actionUploadAvatar, or writes preference flags, marks the device out
 * of its safe zone in the database and moves on. Hosts go to AddCircoDevicePage5_old, others
 * reload user data toward MainPage. The flags isModified, lock and isAvatarChanged carry state
 * between the UI handlers and the asynchronous callbacks.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoSettingPage extends Activity {
    private String circoId;
    private String initId;
    private EditText editName;
    private String name;
    private LinearLayout done;
    private ImageView imgAvatar;
    private int screenHeight;
    private String cheetahMobileNo = null;
    /**
     * Set only after a crop result has been read back; it decides whether a successful name save
     * goes on to upload the avatar.
     */
    private boolean isAvatarChanged = false;
    private CircoApp application;
    private Tracker mTracker;

    /**
     * Becomes true once a save request passes name validation; onDestroy checks it so the fallback
     * "No Name" save runs only when no request was sent.
     */
    private boolean isModified = false;

    /**
     * Static, assigned in onCreate, and used inside the API callbacks to reset the device's
     * safe-zone state.
     */
    public static SQLiteDatabase db = null;
    public static String AddCircoLog = "AddCircoLog";

    private boolean isHost;
    private Uri imagePickUri;

    private ImageButton btnBack;

    private AlertDialog avatarDialog;
    /**
     * newSquare is the cropped square image, which is the one uploaded; newAvatar is its scaled
     * circular copy shown on screen. Both must be set for actionUploadAvatar to upload.
     */
    private Bitmap newAvatar = null;
    private Bitmap newSquare = null;

    private CheckBox checkBox;
    private SharedPreferences info;
    private TextView txtPhone;

    /**
     * True from sending a save until its callback runs; while set, the Next button is ignored so a
     * second request is not sent.
     */
    private boolean lock;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Answers());
        setContentView(R.layout.add_circo_setting_page);
        Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoSettingPage"));
        // Obtain the shared Tracker instance.
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddCircoSettingPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddCircoSettingPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());

        db = Database.getHelper(this).getReadableDatabase();
        info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);

        // 取得上一頁傳過來的參數 (circoid, 是不是 host, mobileNumber(cheetah 上有顯示那個))
        Bundle bundle = getIntent().getExtras();
        // isHost defaults to false when the extra is absent, which hides the host-only controls in
        // bindComponent.
        isHost = bundle.getBoolean("isHost", false);
        circoId = bundle.getString("circoId");
        initId = bundle.getString("initId");
        cheetahMobileNo = bundle.getString("cheetahMobileNo");

        // 設定 Action bar (Back)
        UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.add_circo_setting));

        // Must run after setCustomActionBar, because bindComponent looks up btnBack inside the
        // action bar's custom view.
        bindComponent();
    }

    @Override
    public void onDestroy() {
        // If the page goes away before any save was sent, it saves the name "No Name" so the
        // device still gets a name.
        if (!isModified)
            actionModifyName(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the page directly: it saves the typed name, and the callback
        // decides where to go. If the name is invalid, nothing is sent and the page stays.
        actionModifyName(false);
    }

    /**
     * A single listener dispatches on the clicked view id; the back button is routed through
     * onBackPressed so both paths save the same way.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBack) {
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
                mTracker.setScreenName("AddCircoSettingPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddCircoSettingPage")
                        .setAction("Click")
                        .setLabel("AddCircoSettingPage Back")
                        .build());
                AddCircoSettingPage.this.onBackPressed();
            }

            if (v.getId() == R.id.nextLLOut) {
                if (!lock) {
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));
                    mTracker.setScreenName("AddCircoSettingPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("AddCircoSettingPage")
                            .setAction("Click")
                            .setLabel("AddCircoSettingPage Next")
                            .build());
                    actionModifyName(false);
                }
            }

            if (v.getId() == R.id.imgAvatar) {
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Srtting Avatar"));
                mTracker.setScreenName("AddCircoSettingPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddCircoSettingPage")
                        .setAction("Click")
                        .setLabel("Srtting Avatar")
                        .build());
                avatarDialog.show();
            }

            // Tapping the background layout dismisses the soft keyboard.
            if (v.getId() == R.id.layout)
                hideKeyboard();
        }
    };

    /**
     * Avatar flow: a camera photo (written to imagePickUri) or a picked file (data's Uri) is
     * handed to cropImage. cropImage writes to circoId + "_avatar_square_tmp", and the
     * CROP_FROM_CAMERA result then reads that file back. Any result other than RESULT_OK is
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ImageUtil.CROP_FROM_CAMERA:
                    //裁切 + 更新 UI
                    newSquare = FileUtil.getImage(AddCircoSettingPage.this, circoId + "_avatar_square_tmp");
                    // If the cropped file cannot be read, the previous avatar and isAvatarChanged
                    // are left as they were.
                    if (newSquare == null) break;
                    // The avatar is sized to 17% of screen height; for example, a 1920 px tall
                    // screen gives (int) 326.4 = 326 px. The intermediate bitmap is recycled once
                    // its circular copy exists, while newSquare is kept for upload.
                    Bitmap bitmap_avatar = ImageUtil.scaleBitmap(newSquare, (int) (screenHeight * 0.17));
                    newAvatar = ImageUtil.getCircularCroppedBitmap(bitmap_avatar);
                    bitmap_avatar.recycle();
                    imgAvatar.setImageBitmap(newAvatar);
                    isAvatarChanged = true;
                    break;
                case ImageUtil.PICK_FROM_CAMERA:
                    // 實際裁切
                    ImageUtil.cropImage(this, circoId + "_avatar_square_tmp", this.imagePickUri, false);
                    break;
                case ImageUtil.PICK_FROM_FILE:
                    // 實際裁切
                    ImageUtil.cropImage(this, circoId + "_avatar_square_tmp", data.getData(), false);
                    break;
            }
        }
    }

    private void hideKeyboard() {
        UI.hideKeyboard(AddCircoSettingPage.this);
    }

    /**
     * Screen height is captured first because the avatar scaling in onActivityResult depends on
     * it.
     */
    private void bindComponent() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        //預設進來這需要把返回按鈕隱藏掉
        btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        txtPhone = (TextView) findViewById(R.id.txtPhone);
        txtPhone.setText(initId);

        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);

        ImageView imgCorner = (ImageView) findViewById(R.id.imgCamera);

        checkBox = (CheckBox) findViewById(R.id.checkBox);

        // For non-hosts the checkbox is hidden and unchecked and the camera icon is hidden. No
        // click listener is set on the avatar, so the avatar dialog can never open.
        if (!isHost) {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);

            //頭像不可更改
            imgCorner.setVisibility(View.INVISIBLE);
            //右上角 icon 消失
            ((ImageView) findViewById(R.id.img_head2)).setImageResource(R.drawable.img_step_3_3);
        } else {
            //是否為設定定位設備
            checkBox.setChecked(true);

            // 只有 host 可以更改頭像
            imgAvatar.setOnClickListener(onClickListener);
        }

        done = (LinearLayout) findViewById(R.id.nextLLOut);
        done.setOnClickListener(onClickListener);

        editName = (EditText) findViewById(R.id.editName);

        // File system.
        imagePickUri = Uri.fromFile(FileUtil.getOutputMediaFile(getApplicationContext(), circoId + "_avatar_src"));

        avatarDialog = ImageUtil.avatarDialog(this, imagePickUri);

        ((LinearLayout) findViewById(R.id.layout)).setOnClickListener(onClickListener);
    }

    /**
     * isDestroy replaces whatever was typed with "No Name".
     */
    private void actionModifyName(boolean isDestroy) {
        name = editName.getText().toString().trim();

        if (isDestroy)
            name = "No Name";

        // On an invalid name it returns before isModified and lock are set, so a later onDestroy
        // still sends the fallback save.
        if (!UI.checkNameValid(name, this))
            return;

        // Flags are set and a non-cancelable loading dialog is shown before the request, so the
        // user cannot act until the callback runs.
        isModified = true;
        lock = true;
        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(AddCircoSettingPage.this);
        dialog.setCancelable(false);
        dialog.show();

        APIClient client = UserInfo.getAPIClient(this);

        client.modifyCheetah(circoId, name,
                new APICallback(AddCircoSettingPage.this, true) {
                    @Override
                    public void frontend() {
                        Log();
                        // Any exception from cancelling the dialog is only logged, so lock is
                        // still released and the result is still handled.
                        try {
                            dialog.cancel();
                        } catch(Exception e){
                            Log.e("tavish", "exception = " + e);
                        }
                        lock = false;

                        if (getSucceeded()) {

                            // When the avatar changed, the preference writes and navigation are
                            // deferred to the upload callback.
                            if (isAvatarChanged)
                                actionUploadAvatar();
                            else {
                                // Marks the device as set up under the key app_preference string +
                                // initId. Its safe-zone state is cleared in the database and in
                                // two boolean preferences keyed by initId and "isSafezone" +
                                // initId. The upload callback repeats the same writes.
                                info.edit().putString(AddCircoSettingPage.this.getString(R.string.app_preference) + initId, "1").commit();
                                CircoData.setBLEisSafeZone(db, initId, "0");
                                info.edit().putBoolean(initId, false).commit();
                                info.edit().putBoolean("isSafezone" + initId, false).commit();
                                // Hosts continue to AddCircoDevicePage5_old with the device id and
                                // name, and this page finishes; others reload user data and go to
                                // MainPage.
                                if (isHost) {
                                    Intent intent = new Intent(getApplication(), com.veltatec.circo.settings.AddCircoDevicePage5_old.class);
                                    intent.putExtra("cheetahID", circoId);
                                    intent.putExtra("CircoName", name);
                                    startActivity(intent);
                                    AddCircoSettingPage.this.finish();
                                } else {
                                    SyncUtil.loadUserData(context, MainPage.class);
                                }
                            }
                        } else {
                            // On failure the error is shown, and hosts still open the next page
                            // but leave this one open underneath, while non-hosts simply close
                            // this page.
                            showErrorMsg(context);
                            if (isHost) {
                                Intent intent = new Intent(getApplication(), com.veltatec.circo.settings.AddCircoDevicePage5_old.class);
                                intent.putExtra("cheetahID", circoId);
                                intent.putExtra("CircoName", name);
                                startActivity(intent);
                            } else {
                                AddCircoSettingPage.this.finish();
                            }
                        }
                    }
                });

    }

    private void actionUploadAvatar() {
        // avatar 有修改過才打 API 打上去
        if (newAvatar != null && newSquare != null) {
            // Both circular and square copies are stored locally under circoId-based names before
            // the map marker icons for that device are regenerated.
            FileUtil.storeImage(AddCircoSettingPage.this, newAvatar, circoId + "_avatar_circle");
            FileUtil.storeImage(AddCircoSettingPage.this, newSquare, circoId + "_avatar_square");

            Map.genAllMarkerIcons(getBaseContext(), circoId);

            APIClient client = UserInfo.getAPIClient(AddCircoSettingPage.this);

            // Only the square image is sent to the server.
            client.uploadCheetahAvatar(circoId, newSquare,
                    new APICallback(AddCircoSettingPage.this, true) {
                        @Override
                        public void frontend() {
                            Log();
                            if (getSucceeded()) {
                                Log.i(AddCircoLog, "upload avatar of " + circoId + " succeeded");
                                info.edit().putString(AddCircoSettingPage.this.getString(R.string.app_preference) + initId, "1").commit();
                                CircoData.setBLEisSafeZone(db, initId, "0");
                                info.edit().putBoolean(initId, false).commit();
                                info.edit().putBoolean("isSafezone" + initId, false).commit();
                                if (isHost) {
                                    Intent intent = new Intent(getApplication(), com.veltatec.circo.settings.AddCircoDevicePage5_old.class);
                                    intent.putExtra("cheetahID", circoId);
                                    intent.putExtra("CircoName", name);
                                    startActivity(intent);
                                    AddCircoSettingPage.this.finish();
                                } else {
                                    SyncUtil.loadUserData(context, MainPage.class);
                                }
                            } else {
                                // On upload failure only the error is shown; no flags are written
                                // and the page stays open.
                                showErrorMsg(context);
                            }
                        }
                    });


        } else {
            // Without both bitmaps it skips the upload and the flag writes, and reloads user data
            // toward MainPage for hosts too.
            SyncUtil.loadUserData(this, MainPage.class);
        }
    }
}
