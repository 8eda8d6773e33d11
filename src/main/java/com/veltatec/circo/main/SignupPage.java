/*
 * Runs a three-step phone sign-up screen. The user enters a phone number, confirms it with an SMS
 * code, then sets a password, after which the login screen opens. The step field selects which
 * layout initView inflates and which controls bindComponents wires, and nextView sends the "next"
 * tap to that step's action. Each action validates input, shows a non-cancelable loading dialog
 * and calls APIClient; the callback's frontend closes the dialog and, on success, advances step
 * and rebuilds the view. The lock flag blocks a second "next" request until a validation failure
 * or the callback releases it, and mobileNo carries the registered number into the verify and
 * password requests.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SignupPage extends Activity {
    // UI
    private Tracker mTracker;
    /**
     * Preferences file named by R.string.app_preference. It is read for the stored GCM token at
     * creation and written with the bare phone after a successful registration.
     */
    private SharedPreferences info;
    /**
     * Codes from R.array.Countries. They are matched against the upper-cased SIM country ISO in
     * setDefaultCountry and indexed by dialog position in setCountryDialog.
     */
    private String[] countriesCode;
    /**
     * Rebuilt on every INPUT_PHONE view by setCountryDialog and shown when the country text is
     * tapped.
     */
    private AlertDialog.Builder builderSingle;
    public static String SIGNUPPAGELOG = "CreatePageLOG";

    // Components
    private ImageButton btnBack;
    private LinearLayout next;
    private TextView textCountry, textErrMsg ,txtTime, txtTime2 ,txt, textResend;
    private EditText editPhone, editVerify, editPassword, editPassword2;
    private Button resend;
    /**
     * Kept as a field so that binding the VERIFY_PHONE step again can cancel the countdown still
     * running from an earlier visit.
     */
    private CountDownTimer countDownTimer;
    // Parameters
    private String region, phone, mobileNo, verfCode;
    /**
     * Numeric language code sent with each register request. It is recomputed from the default
     * Locale before every send.
     */
    private int Language ;
    private CircoApp application;
    /**
     * Static, so every instance of this activity shares it. It holds the region code given to
     * UI.parsePhoneNumber and is set from the SIM country or from the dialog choice.
     */
    private static String hemlycountriesCode;

    /**
     * UTC timestamp string of the last resend that checkLastSend let through; null until the first
     * resend tap.
     */
    private String lastSend = null;
    /**
     * Set true when "next" starts a step action. It is cleared on each validation failure, in each
     * callback and by the action-bar back button, so one step request runs at a time.
     */
    private boolean lock = false;

    // Steps
    private SignupStep step;
    /**
     * Order of the sign-up flow. nextView moves forward only through a successful callback;
     * prevView moves back one constant at a time.
     */
    enum SignupStep {
        INPUT_PHONE,
        VERIFY_PHONE,
        SET_PASSWORD
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Answers has to be registered with Fabric before Answers.getInstance() is used for the
        // level-start event below.
        Fabric.with(this, new Answers());
        // Custom actionbar
        UI.setCustomActionBar(this, R.layout.signup_page_bar);

        Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("SignupPage"));

        application = (CircoApp)getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("SignupPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SignupPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());

        countriesCode = getApplicationContext().getResources().getStringArray(R.array.Countries);

        info = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        // An empty string marks a missing token and is handed to UserInfo unchanged.
        String gcmTok = info.getString(getString(R.string.app_gcm_token), "");
        UserInfo.setGCMToken(this, gcmTok);

        // Every creation starts at the phone step; the current step is not kept in
        // savedInstanceState.
        step = SignupStep.INPUT_PHONE;
        lock = false;
        initView(step);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The system back key walks back one step instead of closing the screen, except on
     * INPUT_PHONE, where prevView finishes the activity.
     */
    @Override
    public void onBackPressed() { prevView(); }

    // Run the action of the current step
    private void nextView() {
        // The caller sets lock before this runs. Each action below clears it when it rejects input
        // or in its callback; otherwise the next button stays dead.
        if (step == SignupStep.INPUT_PHONE) {
            signupActionRegister();
        }
        else if (step == SignupStep.VERIFY_PHONE) {
            signupActionVerify();
        }
        else if (step == SignupStep.SET_PASSWORD) {
            signupActionSetPassword();
        }
    }

    private void prevView() {
        if (step == SignupStep.INPUT_PHONE) {
            finish();
        }
        else if (step == SignupStep.VERIFY_PHONE) {
            step = SignupStep.INPUT_PHONE;
            initView(step);
        }
        else if (step == SignupStep.SET_PASSWORD) {
            step = SignupStep.VERIFY_PHONE;
            initView(step);
        }
    }

    /**
     * initView inflates the layout for s, but bindComponents reads the step field, so callers set
     * step first, as every caller here does. The new content view replaces the previous step's
     * views, which is why all components are looked up again.
     */
    private void initView(SignupStep s) {
        switch(s) {
            case INPUT_PHONE:
                setContentView(UI.getWaringView(this, R.layout.signup_page1));

                bindComponents();
                // The country dialog is built only on the phone step, the one layout whose
                // textCountry opens it.
                setCountryDialog();
                break;
            case VERIFY_PHONE:
                setContentView(UI.getWaringView(this, R.layout.signup_page2));
                bindComponents();

                break;
            case SET_PASSWORD:
                setContentView(UI.getWaringView(this, R.layout.signup_page3));
                bindComponents();
                break;
        }
    }

    private void bindComponents() {
        final LinearLayout layout;

        switch (step) {
            case INPUT_PHONE:
                textCountry = (TextView) findViewById(R.id.textCountry);
                textCountry.setOnClickListener(buttonOnClickListener);
                editPhone = (EditText) findViewById(R.id.editPhone);

                setDefaultCountry();
                break;
            case VERIFY_PHONE:
                editVerify = (EditText) findViewById(R.id.editVerify);
                textResend = (TextView) findViewById(R.id.textResend);
                textResend.setOnClickListener(buttonOnClickListener);

                txtTime = (TextView) findViewById(R.id.textView_time);
                txtTime2 = (TextView) findViewById(R.id.textView_time2);
                resend = (Button)findViewById(R.id.button_resend);
                txt = (TextView) findViewById(R.id.textView_txt);
                resend.setOnClickListener(buttonOnClickListener);
                resend.setVisibility(View.GONE);
                textResend.setVisibility(View.GONE);
                // A 60 s countdown ticking every second. The resend button appears only when it
                // finishes. The text shows "0:" plus whole seconds left, so for example 59000 ms
                // displays "0:59". Single digits have no leading zero. A countdown left from an
                // earlier visit to this step is stopped first.
                if (countDownTimer != null)
                    countDownTimer.cancel();
                countDownTimer = new CountDownTimer(60000 , 1000) {

                    @Override
                    public void onFinish() {
                        txtTime.setText("沒有收到簡訊碼?");
                        txtTime2.setVisibility(View.GONE);
                        resend.setVisibility(View.VISIBLE);
                        txt.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        txtTime2.setText("0:"+millisUntilFinished/1000);
                    }
                }.start();

                break;
            case SET_PASSWORD:
                editPassword = (EditText) findViewById(R.id.editPassword);
                editPassword2 = (EditText) findViewById(R.id.editPassword2);

                // The action-bar back button is hidden on the password step, so the hardware back
                // key is the only way back to verification; the earlier steps show it again.
                btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
                btnBack.setVisibility(View.GONE);

                // Clear textErrMsg when text is changed
                editPassword.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (textErrMsg != null) {
                            textErrMsg.setText("");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });

                break;
        }

        // Same component
        textErrMsg = (TextView) findViewById(R.id.textErrMsg);
        btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
        if (step != SignupStep.SET_PASSWORD)
            btnBack.setVisibility(View.VISIBLE);

        // These ids are looked up on every step, so each of the three layouts needs nextLLOut,
        // textErrMsg and layout, or the calls below fail on null.
        next = (LinearLayout) findViewById(R.id.nextLLOut);
        next.setOnClickListener(buttonOnClickListener);
        btnBack.setOnClickListener(buttonOnClickListener);

        layout = (LinearLayout)findViewById(R.id.layout);
        // Tapping the background of any step dismisses the soft keyboard.
        layout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                hideKeyboard();
            }
        });

    }

    private void hideKeyboard() {
        UI.hideKeyboard(this);
    }

    private void setDefaultCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso returns a lowercase ISO country code. It is upper-cased to compare with
        // the entries of countriesCode.
        String countryCodeValue = tm.getSimCountryIso().toUpperCase();
        // The SIM code becomes the parse region even when it is not in the list.
        hemlycountriesCode = countryCodeValue;
        Log.e(SIGNUPPAGELOG,"rrrrv  "+countryCodeValue);
        for( String item : countriesCode ) {
            // On a match the label shows the part of the display string after the first "(" with
            // ")" removed; for example, "Name (X)" gives "X". The hint shows an example number for
            // that code. The display string must contain "(" or index 1 of the split is out of
            // range.
            if (item.equals(countryCodeValue)) {
                String country = UI.getCountries(new String[] {item})[0];
                textCountry.setText(country.split("\\(")[1].replace(")", ""));
                editPhone.setHint(UI.getPhoneNumberExample(item));
                return;
            }
        }
        // With no match the label reads "Other" and the phone field is prefilled with whatever
        // UI.getCountryCode returns for the SIM code.
        textCountry.setText("Other");
        editPhone.setText(UI.getCountryCode(countryCodeValue));
    }


    private void signupActionRegister() {
        textErrMsg.setText("");

        // An empty number only releases the lock; no error message or request follows.
        if (editPhone.getText().toString().equals("")) {
            Log.e("hemly", "editPhone null");
            lock = false;
        }
        else {

            String getLanguage;
            String getCountry;

            region = textCountry.getText().toString().trim();
            Log.e("hemlys", region + "  " + editPhone.getText().toString());
            // A null result means the number was rejected for the current region code. Any other
            // result is read as two fields split on ";".
            String parsedResult = UI.parsePhoneNumber(editPhone.getText().toString(),hemlycountriesCode);
            Log.e("hemlys", "parsedResult = " + parsedResult);
            if (parsedResult == null) {
                textErrMsg.setText(R.string.setPhoneErr);
                Toast.makeText(getApplicationContext(),  getString(R.string.setPhoneErr), Toast.LENGTH_SHORT).show();
                lock = false;
            } else {
                // For example, a result "81;9012345678" gives region "+81" and phone "9012345678";
                // mobileNo below then becomes "+819012345678".
                region = "+" + parsedResult.split(";")[0];
                phone = parsedResult.split(";")[1];

                getLanguage = Locale.getDefault().getLanguage();
                getCountry = Locale.getDefault().getCountry();

                // Order matters. "es" with country ES gives 4 before the general "es"/"ca" branch,
                // so "es" in MX gives 6 and "ca" gives 6. "zh" with a country other than CN or TW
                // falls to 0, as does any unlisted language. actionGetSMS repeats this mapping, so
                // both must change together.
                if(getLanguage.equals("nl")){
                    Language = 1;
                }else if(getLanguage.equals("it")){
                    Language = 2;
                }else if(getLanguage.equals("de")){
                    Language = 3;
                }else if(getLanguage.equals("es") && getCountry.equals("ES")){
                    Language = 4;
                }else if(getLanguage.equals("fr")){
                    Language = 5;
                }else if(getLanguage.equals("es") || getLanguage.equals("ca")){
                    Language = 6;
                }else if(getLanguage.equals("zh") && getCountry.equals("CN")){
                    Language = 7;
                }else if(getLanguage.equals("zh") && getCountry.equals("TW")){
                    Language = 8;
                }else{
                    Language = 0;
                }



                Log.e("hemlys","xx=  "+getLanguage+"  Language=   "+ Language+"   getCountry=  "+getCountry);
                // The dialog cannot be cancelled by the user, so it stays until frontend cancels
                // it. That cancel is wrapped in try so a failure there is only logged and the rest
                // of frontend still runs.
                AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
                dialog.setCancelable(false);
                dialog.show();


                APICallback c = new APICallback(this, true) {
                    @Override
                    public void frontend() {
                        lock = false;
                        Log();
                        try{
                            dialog.cancel();
                        }catch(Exception e){
                            Log.e("hemly", "exception = " + e);
                        }
                        // On success the bare phone is saved to preferences and UserInfo, the user
                        // token is cleared, and the view moves to VERIFY_PHONE, which also starts
                        // the resend countdown.
                        if (getSucceeded()) {
                            info.edit()
                                    .putString(getString(R.string.app_phone), phone)
                                    .commit();
                            UserInfo.setMobileNo(SignupPage.this, phone);
                            UserInfo.setUserToken(SignupPage.this, "");

                            step = SignupStep.VERIFY_PHONE;
                            initView(step);
                        } else {
                            // A 200 status with a failed result goes through showErrorMsg; any
                            // other status gives the generic HTTP error toast.
                            if (getStatusCode()==200){
                                showErrorMsg(context);
                            }else {
                                Toast.makeText(context, context.getString(R.string.err_http), Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                };
                Log.i(SIGNUPPAGELOG, "regionCode: " + region + " phone: " + phone);
                Log.e(SIGNUPPAGELOG,"regionCode: " + region + " phone: " + phone);
                APIClient.register(this, region, phone,Language, c);
                // mobileNo is set right after the request is issued, not in the callback. It is
                // the number later sent to checkRegisterSMS and setPwd.
                mobileNo = region+phone;
                UserInfo.setMobileNo(this, mobileNo);
            }
        }
    }

    /**
     * Limits resends. It returns false and records the time when a resend may go ahead, and true
     * when the last allowed one was under 60000 units of TimeUtil.timeDiff ago (one minute by the
     * inline note). The first call always passes. A blocked tap leaves lastSend alone. Example: a
     * send at 10:00:00 blocks a tap at 10:00:40, while a tap at 10:01:05 passes and becomes the
     * new lastSend.
     */
    private boolean checkLastSend() {
        if (lastSend == null) {
            lastSend = TimeUtil.getUTC("yyyy-MM-dd HH:mm:ss");
            return false;
        }
        else {
            String thisSend = TimeUtil.getUTC("yyyy-MM-dd HH:mm:ss");
            long timeDiff = TimeUtil.timeDiff(lastSend, thisSend);

            Log.d("Signup", lastSend + " " + thisSend);

            if (timeDiff < 1 * 60 * 1000) {  // minute * sec * mini sec
                return true;
            }
            else {
                lastSend = thisSend;
                return false;
            }
        }
    }

    /**
     * Resends the code by repeating the register request with the region and phone kept from the
     * phone step. A call blocked by checkLastSend does nothing visible, and this path never
     * touches lock.
     */
    private void actionGetSMS() {
        if (!checkLastSend()) {
            String getLanguage;
            String getCountry;

            getLanguage = Locale.getDefault().getLanguage();
            getCountry = Locale.getDefault().getCountry();

            if(getLanguage.equals("nl")){
                Language = 1;
            }else if(getLanguage.equals("it")){
                Language = 2;
            }else if(getLanguage.equals("de")){
                Language = 3;
            }else if(getLanguage.equals("es") && getCountry.equals("ES")){
                Language = 4;
            }else if(getLanguage.equals("fr")){
                Language = 5;
            }else if(getLanguage.equals("es") || getLanguage.equals("ca")){
                Language = 6;
            }else if(getLanguage.equals("zh") && getCountry.equals("CN")){
                Language = 7;
            }else if(getLanguage.equals("zh") && getCountry.equals("TW")){
                Language = 8;
            }else{
                Language = 0;
            }

            Log.e("hemlys", "xx=  " + getLanguage + "  Language=   " + Language + "   getCountry=  " + getCountry);
            AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
            dialog.setCancelable(false);
            dialog.show();

            APICallback callback = new APICallback(this) {
                @Override
                public void frontend() {
                    Log();
                    try{
                        dialog.cancel();
                    }catch(Exception e){
                        Log.e("hemly", "exception = " + e);
                    }

                    // Whether or not the request succeeded, the countdown views are reset and a
                    // new 60-second countdown starts; a failure is then also reported through
                    // showErrorMsg.
                    resend.setVisibility(View.GONE);
                    txt.setVisibility(View.VISIBLE);
                    txtTime2.setVisibility(View.VISIBLE);
                    txtTime.setText("剩餘時間: ");
                    CountDownTimer countDownTimer = new CountDownTimer(60000 , 1000) {

                        @Override
                        public void onFinish() {
                            txtTime.setText("沒有收到簡訊碼?");
                            resend.setVisibility(View.VISIBLE);
                            txt.setVisibility(View.GONE);
                            txtTime2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            txtTime2.setText("0:" + millisUntilFinished/1000);
                        }
                    }.start();
                    if (!getSucceeded()) {
                        showErrorMsg(context);
                    }
                }
            } ;
            Log.d("Signup", region + " " + phone);
            APIClient.register(this, region, phone, Language, callback);
        }
    }

    /**
     * Sends mobileNo with the typed code. An empty code shows verificationErr and makes no
     * request.
     */
    private void signupActionVerify() {
        verfCode = editVerify.getText().toString();
        if (verfCode.equals("")) {
            textErrMsg.setText(R.string.verificationErr);
            lock = false;
        }
        else {
            Log.i(SIGNUPPAGELOG, "verification code entered");
            AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
            dialog.setCancelable(false);
            dialog.show();

            APICallback c = new APICallback(this, true) {
                @Override
                public void frontend() {
                    lock = false;
                    Log();

                    try{
                        dialog.cancel();
                    }catch(Exception e){
                        Log.e("hemly", "exception = " + e);
                    }

                    // On success verfCode stays in its field because setPwd sends it again with
                    // the password. A failure with a status other than 200 only closes the dialog.
                    if (getSucceeded()) {
                        step = SignupStep.SET_PASSWORD;
                        initView(step);
                    }
                    else {
                        if (getStatusCode()==200){
                            showErrorMsg(context);
                        }
                    }
                }
            };
            APIClient.checkRegisterSMS(this, mobileNo, verfCode, c);
        }
    }

    /**
     * Checks run in order. Either field empty releases the lock silently, a mismatch shows
     * SignupPage3_error, and a length outside 6 to 20 shows setPasswordErr. A character rejected
     * by UI.checkValidPassword is named in textErrMsg. For example, "abc12" typed twice fails the
     * length check.
     */
    private void signupActionSetPassword() {
        String password = editPassword.getText().toString();
        String password2 = editPassword2.getText().toString();
        if (password.equals("") || password2.equals("")){
            Log.e("hemly","password null");
            lock = false;
        }
        else{
            if(! password.equals(password2)){
                Toast.makeText(getApplicationContext(), getString(R.string.SignupPage3_error), Toast.LENGTH_SHORT).show();
                lock = false;
            }else if( password.equals("") || password.length() < 6 || password.length() > 20 ) {
                Toast.makeText(getApplicationContext(), getString(R.string.setPasswordErr), Toast.LENGTH_SHORT).show();
                lock = false;
            } else {
                // A return of 0 means no bad character. Otherwise the character replaces
                // "{{invalid_char}}", so '#' gives a message naming "#".
                char wrongchar = UI.checkValidPassword(password);

                if( wrongchar != 0) {
                    textErrMsg.setText(getString(R.string.setPasswordInvalid).replace("{{invalid_char}}", String.valueOf(wrongchar)));
                    lock = false;
                } else {
                    Log.i(SIGNUPPAGELOG, "set password");
                    AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
                    dialog.setCancelable(false);
                    dialog.show();

                    APICallback setPwdCallback = new APICallback(this , true) {
                        @Override
                        public void frontend() {
                            lock = false;
                            Log();

                            try{
                                dialog.cancel();
                            }catch(Exception e){
                                Log.e("hemly", "exception = " + e);
                            }
                            // Success shows signup_finish, opens LoginPage and finishes this
                            // activity, so back from the login screen does not return here.
                            if (getSucceeded()) {
                                Toast.makeText(SignupPage.this, getString(R.string.signup_finish), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(getApplication(), LoginPage.class);
                                startActivity(intent);
                                finish();
                            } else {
                                if (getStatusCode()==200){
                                    showErrorMsg(context);
                                }
                            }
                        }
                    };

                    APIClient.setPwd(this, mobileNo, verfCode, password, setPwdCallback);
                }
            }
        }
    }

    /**
     * Lists UI.getCountries(countriesCode) followed by one "other" entry. The chosen position
     * drives both the label and the parse region.
     */
    private void setCountryDialog() {
        builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.signup_country));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for( String str : UI.getCountries(countriesCode) )
            arrayAdapter.add(str);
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
                String[] tmp;
                Log.e("hemlys", "which = " + which);
                // Positions of 56 and above clear the parse region code. Lower positions take the
                // code at the same index of countriesCode, so the list and countriesCode must
                // share their order.
                if(which >= 56){
                    hemlycountriesCode = "";
                }else {
                    hemlycountriesCode = countriesCode[which];
                }

                // The label keeps the part after the first "(" with ")" removed, or becomes empty
                // when the entry has no "(".
                tmp = strName.split("\\(");
                if (tmp.length >= 2)
                    strName = tmp[1].replace(")", "");
                else
                    strName = "";

                Log.i(SIGNUPPAGELOG, strName);

                Log.e(SIGNUPPAGELOG,hemlycountriesCode);
                textCountry.setText(strName);
                // Changing country clears the typed number. The generic hint is replaced by an
                // example number only for positions inside countriesCode.
                editPhone.setText("");
                editPhone.setHint(R.string.signup1hint);

                if (which < countriesCode.length) {
                    editPhone.setHint(UI.getPhoneNumberExample(countriesCode[which]));
                }


            }
        });
    }



    /**
     * One listener serves every step, and ids absent from the current layout never arrive. The
     * action-bar back button clears lock, so a step can be left while its request is still
     * running.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.textCountry) {
                builderSingle.show();
            } else if (v.getId() == R.id.nextLLOut) {
                // A tap while lock is set is ignored, so a quick double tap sends only one
                // request.
                if(!lock) {
                    lock = true;
                    nextView();
                }
            } else if (v.getId() == R.id.btnBack) {
                lock = false;
                prevView();
            }else if(v.getId() == R.id.textResend) {
                actionGetSMS();
            }else if(v.getId() == R.id.button_resend){
                actionGetSMS();
            }
        }
    };

}
