/*
 * Lets the user type or scan a device id, registers it through the API client and then opens the
 * next setup screen. Taps on next, back, scan and the background all go through one click
 * listener. Next calls addCirco, which uses canAdd to block repeat taps while the request runs
 * and, in the callback, reads the JSON reply to pick the phone-setup page or the settings page.
 * Scan starts SimpleCaptureActivity, whose static QRcodename field carries the scanned id back;
 * onResume reads it and onDestroy clears it. Each screen action is also reported to Answers and
 * the analytics tracker.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCircoPage extends Activity {

    private static final int REQUEST_QR_CODE = 1;
    public static String AddCircoLOG = "AddCircoLOG";
    private CircoApp application;
    private Tracker mTracker;
    private EditText editName;
    private EditText editId;
    private LinearLayout next;
    private ImageButton btnBack;
    /**
     * Gate for the next button. It is false while an add request is in flight and is set true
     * again in onResume and at the end of every callback, so a second tap during a request does
     * nothing.
     */
    private boolean canAdd;

    private String name = "";
    private final int SCAN_REQUEST = 1;

    /**
     * Finds the views and routes all four clickable ones to the same listener, which tells them
     * apart by id. The back button is looked up in the custom action bar view, so
     * UI.setCustomActionBar must have run first, as onCreate ensures.
     */
    private void bindComponent(){
        editId = (EditText)findViewById(R.id.circoInitId);

        next = (LinearLayout)findViewById(R.id.nextLLOut);
        next.setOnClickListener(onClickListener);

        btnBack = (ImageButton)getActionBar().getCustomView().findViewById(R.id.btnBack);
        btnBack.setOnClickListener(onClickListener);

        Button btnScan = (Button)findViewById(R.id.btnScan);
        btnScan.setOnClickListener(onClickListener);
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
        layout.setOnClickListener(onClickListener);
    }

    /**
     * Logs the screen view and an enter event, then installs the back action bar before
     * bindComponent, because bindComponent reads views from both the layout and the action bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_circo_page);
        Fabric.with(this, new Answers());

        Answers.getInstance().logLevelStart(new LevelStartEvent()
                .putLevelName("AddCircoPage"));
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddCircoPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddCircoPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());
        UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.home_btn_add));

        bindComponent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        canAdd = true;
        // onActivityResult does nothing, so a scanned id reaches this screen only through this
        // static field. A new scan replaces anything typed; it is taken once, so a later resume
        // keeps what was typed since.
        name = SimpleCaptureActivity.QRcodename;
        if (!name.equals("")) editId.setText(name);
        SimpleCaptureActivity.QRcodename = "";
    }

    /**
     * Only the next branch is gated by canAdd; back, scan and the background act on every tap, and
     * the background tap only hides the keyboard without logging.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.nextLLOut && canAdd){
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("addCirco"));
                mTracker.setScreenName("AddCircoDeviceissue");
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AddCircoDeviceissue")
                                .setAction("Click")
                                .setLabel("addCirco")
                                .build()
                );
                addCirco();
            } else if (view.getId() == R.id.btnBack) {
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Back"));
                mTracker.setScreenName("AddCircoDeviceissue");
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AddCircoDeviceissue")
                                .setAction("Click")
                                .setLabel("AddCircoDeviceissue Back")
                                .build()
                );
                finish();
            } else if(view.getId()==R.id.btnScan) {
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Scan QR Code"));
                mTracker.setScreenName("AddCircoDeviceissue");
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AddCircoDeviceissue")
                                .setAction("Click")
                                .setLabel("Scan QR Code")
                                .build()
                );
                gotoScan();
            } else if (view.getId() == R.id.layout){
                hideKeyboard();
            }
        }

    };

    private void hideKeyboard(){
        UI.hideKeyboard(this);
    }

    private void gotoScan(){
        Intent i = new Intent(this,SimpleCaptureActivity.class);
        startActivityForResult(i,SCAN_REQUEST);
    }

    /**
     * Sends the current text with the fixed second argument "501" and shows a non-cancelable
     * loading dialog. Example: when the reply succeeds and its isHost is "Y", AddCircoSetPhonePage
     * opens with the reply's cheetahID, the typed id as initId and cheetahHWType as type. Any
     * other isHost value opens AddCircoSettingPage without a type. This screen stays open in both
     * cases.
     */
    private void addCirco() {
        final String id = editId.getText().toString();
        name = id;
        canAdd =false;
        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        APIClient client = UserInfo.getAPIClient(this);

        client.addCheetah(id, "501", new APICallback(this, true){

            @Override
            public void frontend() {
                Log();

                try {
                    // A failure while closing the dialog is only logged, so the navigation and the
                    // canAdd reset below still run.
                    dialog.cancel();
                }catch(Exception e){
                    Log.e("circodev","exception = "+e);
                }

                if (getSucceeded()){
                    Log.i("ADD CIRCO", "add "+id+" successful");
                    try {
                        JSONObject jobj = new JSONObject(content);
                        // A missing cheetahHWType, cheetahID or isHost throws JSONException, which
                        // skips the navigation but still reaches the canAdd reset.
                        String type = jobj.getString("cheetahHWType");
                        Toast.makeText(getApplicationContext(), jobj.getString("cheetahID"), Toast.LENGTH_SHORT).show();
                        if (jobj.getString("isHost").equals("Y")){
                            Intent intent = new Intent(getApplication(), AddCircoSetPhonePage.class);
                            intent.putExtra("isHost",true);
                            intent.putExtra("circoId",jobj.getString("cheetahID"));
                            intent.putExtra("initId",id);
                            intent.putExtra("type",type);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(getApplication(), AddCircoSettingPage.class);
                            intent.putExtra("isHost", false);
                            intent.putExtra("circoId", jobj.getString("cheetahID"));
                            intent.putExtra("initId", id);
                            startActivity(intent);
                        }
                    }catch (JSONException e){
                    }
                }else{
                    // On failure the typed id stays in the field, so the user can tap next again
                    // once canAdd is reset.
                    showErrorMsg(context);
                }
                canAdd = true;
            }
        });
    }

    /**
     * Clears the static scan field so that an unread scan does not fill the id box the next time
     * this screen resumes.
     */
    @Override
    protected void onDestroy() {
        SimpleCaptureActivity.QRcodename ="";
        super.onDestroy();
    }
}
