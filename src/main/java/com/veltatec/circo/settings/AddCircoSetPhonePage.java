/*
 * Collects the phone number for a host device during setup, sends it through the API client and
 * then opens AddCircoConnectingPage. onCreate reads circoId, initId and type from the launching
 * intent, plus the country code array, before bindComponent runs. bindComponent picks a default
 * country from the SIM and builds the back confirmation and the country picker. Next runs
 * setPhoneAction, which parses the number against the static hemlycountriesCode, asks for
 * confirmation when the number matches UserInfo.getUserMobileNo, and then calls _setPhoneAction.
 * Confirming back sets isUnpaired and finishes, and onDestroy then asks the server to unpair
 * initId.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoSetPhonePage extends Activity{

    public static String AddCircoLOG = "AddCircoLOG";
    private AlertDialog.Builder builderSingle;
    private TextView textCountry;
    private SharedPreferences info;
    private EditText editPhone;
    private LinearLayout next;
    private ImageButton btnBack;
    private AlertDialog backDialog;
    /**
     * Country code used to parse the typed number. It starts as the upper-cased SIM country and is
     * then replaced by the picker choice, or by an empty string for picker indexes of 56 and
     * above. Because it is static, it keeps its last value across instances of this page.
     */
    private static String hemlycountriesCode;
    private String[] countriesCode;
    private boolean canSet = true;
    private TextView textErrMsg;
    /**
     * Set only by the yes button of the back dialog. onDestroy reads it to decide whether to
     * unpair.
     */
    private boolean isUnpaired = false;
    private String initId = null, circoId = null,type = null;

    private Tracker mTracker;
    private CircoApp application;

    public static SQLiteDatabase db = null;

    /**
     * Must run after onCreate has loaded countriesCode and type, because setDefaultCountry loops
     * over countriesCode and the header image check calls type.equals. setDefaultCountry also
     * writes to textCountry and editPhone, so it comes after those lookups.
     */
    private void bindComponent(){
        next = (LinearLayout)findViewById(R.id.nextLLOut);
        next.setOnClickListener(onClickListener);

        btnBack = (ImageButton)getActionBar().getCustomView().findViewById(R.id.btnBack);
        btnBack.setOnClickListener(onClickListener);
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
        layout.setOnClickListener(onClickListener);

        textCountry = (TextView)findViewById(R.id.textCountry);
        textCountry.setOnClickListener(onClickListener);

        editPhone = (EditText)findViewById(R.id.editPhone);
        setDefaultCountry();

        textErrMsg = (TextView)findViewById(R.id.textErrMsg);

        // Shared by both buttons of the back dialog. Yes marks the device for unpairing and
        // finishes, no matches no case, and either way the dialog is dismissed.
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        isUnpaired = true;

                        finish();
                        break;
                    }
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getString(R.string.yes),onclick);
        dialogBuilder.setNegativeButton(getString(R.string.no),onclick);
        dialogBuilder.setMessage(getResources().getString(R.string.circo_cancel_adding));
        backDialog = dialogBuilder.create();

        setCountryDialog();

        if(type.equals("502")){
            ((ImageView)findViewById(R.id.img_head)).setImageResource(R.drawable.icn_simcard_at502);
        }else{
            ((ImageView)findViewById(R.id.img_head)).setImageResource(R.drawable.imgsim_502a);
        }




    }

    /**
     * The action bar is set before bindComponent reads its back button, and the extras and country
     * array are loaded before bindComponent uses them. The extras come from the host branch of
     * AddCircoPage, which puts circoId, initId and type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_circo_setphone_page);
        Fabric.with(this, new Answers());
        UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.home_btn_add));
        Answers.getInstance().logLevelStart(new LevelStartEvent()
                .putLevelName("AddCircoSetPhonePage"));
        application = (CircoApp)getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddCircoSetPhonePage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddCircoSetPhonePage")
                .setAction("enter")
                .setLabel("welcome")
                .build());


        info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        db = Database.getHelper(this).getReadableDatabase();


        countriesCode = getApplicationContext().getResources().getStringArray(R.array.Countries);

        circoId = getIntent().getExtras().getString("circoId");
        initId = getIntent().getExtras().getString("initId");
        type = getIntent().getExtras().getString("type");

        bindComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unpairing is sent from here, after the confirmed finish, through a plain callback that only
     * logs. A successful phone setup finishes the page with isUnpaired still false, so no unpair
     * is sent then.
     */
    @Override
    public void onDestroy() {
        if (isUnpaired)
            actionUnpair();
        super.onDestroy();
    }

    /**
     * The system back key shows the same confirmation as the action bar back button instead of
     * leaving at once.
     */
    @Override
    public void onBackPressed(){
        backDialog.show();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId()==R.id.nextLLOut && canSet){
                setPhoneAction();
            }

            else if (view.getId() == R.id.btnBack) {
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Back"));
                mTracker.setScreenName("AddCircoSetPhonePage");
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AddCircoSetPhonePage")
                                .setAction("Click")
                                .setLabel("AddCircoSetPhonePage Back")
                                .build()
                );
                backDialog.show();

            }
            else if(view.getId() == R.id.layout){
                hideKeyboard();
            }

            else if (view.getId() == R.id.textCountry){
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Setting Country"));
                mTracker.setScreenName("AddCircoSetPhonePage");
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AddCircoSetPhonePage")
                                .setAction("Click")
                                .setLabel("Setting Country")
                                .build()
                );
                builderSingle.show();
            }
        }
    };

    private void actionUnpair() {
        APIClient client = UserInfo.getAPIClient(this);
        client.unpairCheetah(initId, new APICallback() {
            @Override
            public void frontend() {
                Log();
            }
        });
    }

    /**
     * Builds the picker once. Its adapter lists the names from UI.getCountries and then one final
     * other entry. Example: choosing a label of the form "Name (X)" splits it into "Name " and
     * "X)", and removing the ")" leaves "X" in textCountry, while a label without "(" leaves
     * textCountry empty. Each choice also clears the typed number.
     */
    private void setCountryDialog(){
        builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.signup_country));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for(String c : UI.getCountries(countriesCode))
            arrayAdapter.add(c);
        arrayAdapter.add(getString(R.string.other));

        builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);


                if(which>=56) //other
                    hemlycountriesCode="";
                else
                    hemlycountriesCode= countriesCode[which];

                String[] tmp = strName.split("\\(");
                String str = "";

                if(tmp.length>=2)
                    str = tmp[1].replace(")","");

                Log.i(AddCircoLOG,str);
                textCountry.setText(str);

                editPhone.setText("");
                editPhone.setHint(R.string.signup1hint);

                // The sample-number hint is set only for rows inside countriesCode. For the final
                // entry, the plain signup hint set just above stays.
                if(which<countriesCode.length)
                    editPhone.setHint(UI.getPhoneNumberExample(countriesCode[which]));
            }
        });
    }

    private void hideKeyboard(){
        UI.hideKeyboard(this);
    }

    /**
     * Looks for the SIM country in countriesCode. On a match, textCountry shows the part inside
     * the parentheses of that country's label, as the picker does, and the hint shows a sample
     * number. With no match, textCountry reads Other and the number field is prefilled with
     * UI.getCountryCode of the SIM country. In both cases hemlycountriesCode holds the SIM country
     * until the picker changes it.
     */
    private void setDefaultCountry(){
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getSimCountryIso().toUpperCase();
        hemlycountriesCode = country;
        for(String c : countriesCode){
            if(c.equals(country)){
                textCountry.setText(UI.getCountries(new String[]{c})[0].split("\\(")[1].replace(")",""));
                editPhone.setHint(UI.getPhoneNumberExample(c));
                return;
            }
        }

        textCountry.setText("Other");
        editPhone.setText(UI.getCountryCode(country));
    }

    /**
     * Sends initId, the full number, a true flag and the device time zone while a non-cancelable
     * loading dialog shows. On success it passes the ids, type and number on to
     * AddCircoConnectingPage and finishes this page. On failure it logs the HTTP and API codes and
     * shows an error, and canSet is reset at the end so the user can retry.
     */
    private void _setPhoneAction(final String cheetahMobileNo){
        Log.d("SetPhone","initId = "+initId);
        Log.d("SetPhone","circoId = "+circoId);

        Log.d("SetPhone", "mobieNo = " + cheetahMobileNo);

        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        APIClient client = UserInfo.getAPIClient(this);
        client.setCheetahPhone(initId,cheetahMobileNo,true, TimeUtil.getTimeZone(), new APICallback(this, true) {
            @Override
            public void frontend() {

                Log();

                try {
                    dialog.cancel();
                }catch(Exception e){
                    Log.e("circodev","exception = "+e);
                }

                if (getSucceeded()) {


                    Log.i("SetPhone", "set " + initId + " phone to " + cheetahMobileNo);

                    Intent intent = new Intent(getApplication(), AddCircoConnectingPage.class);

                    intent.putExtra("isHost",true);
                    intent.putExtra("circoId",circoId);
                    intent.putExtra("initId",initId);
                    intent.putExtra("type",type);
                    intent.putExtra("cheetahMobileNo",cheetahMobileNo);

                    startActivity(intent);
                    finish();
                }
                else {
                    Log.d("SetPhone","http "+getStatusCode());
                    Log.d("SetPhone","api"+errorCode);

                    Log();

                    showErrorMsg(context);
                }

                canSet = true;

            }
        });


    }

    /**
     * UI.parsePhoneNumber returns null for input it cannot parse, and that case shows setPhoneErr.
     * Otherwise the result has two parts separated by ';'. Example: a result "R;N" gives region
     * "+R" and the full number "+RN".
     */
    private void setPhoneAction(){
        // Blocks further taps. Every exit path (invalid input, the no answer or a cancelled
        // dialog, or the callback) sets it back to true.
        canSet = false;
        textErrMsg.setText("");
        textCountry.getText().toString().trim();
        final String parsedResult = UI.parsePhoneNumber(editPhone.getText().toString(),hemlycountriesCode);
        if(parsedResult==null){
            textErrMsg.setText(R.string.setPhoneErr);
            canSet = true;
            return;
        }
        final String region = "+"+parsedResult.split(";")[0];
        final String cheetahMobileNo = region+parsedResult.split(";")[1];


        // A number equal to UserInfo.getUserMobileNo needs confirmation before it is sent. Yes
        // continues to _setPhoneAction with canSet still false, so the callback is what re-enables
        // next.
        if(cheetahMobileNo.equals(UserInfo.getUserMobileNo(this))){
            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            _setPhoneAction(cheetahMobileNo);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            canSet = true;
                            break;
                    }
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setPositiveButton(getString(R.string.yes),onclick);
            dialogBuilder.setNegativeButton(getString(R.string.no),onclick);
            // Back or a tap outside answers no.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canSet = true;
                }
            });
            dialogBuilder.setMessage(getString(R.string.add_circo_same));
            dialogBuilder.create().show();
        }
        else{
            _setPhoneAction(cheetahMobileNo);
        }

    }

}
