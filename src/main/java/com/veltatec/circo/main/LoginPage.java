/*
 * Drives the login screen: the user enters a phone number and password, and the activity checks
 * the number against a region code, then checks the network and the GCM push token, then calls
 * APIClient.login. On success it stores the returned token and hands off to SyncUtil to load data
 * and open MainPage. A saved auto-login flag skips the form and opens MainPage with the stored
 * phone and token. The loginLock flag is shared by the click handlers and the API callbacks so one
 * login or password-reset flow runs at a time; it is cleared on each failure branch or in the API
 * callback. Tapping the logo picks one of two servers, stored as is_dev in the shared preferences.
 * A receiver registered in onResume closes the page when a login action is broadcast.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.http.Http;
import com.veltatec.circo.utils.GCM;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

/**
 * Login Pages. Basic handle by view listener.
 */
public class LoginPage extends Activity {

    public static String LOGINPAGELOG = "LoginPageLOG";
    private EditText editPhone;
    private EditText editPassword;
    private ImageView logoView;
    private TextView textForgot;
    private Button btnLogin;
    private Button btnSignup;
    private AlertDialog dialog;
    private AlertDialog switchModeDialog;
    private SharedPreferences info;
    /**
     * True while a login or forgot-password flow is in progress; the click handler ignores taps on
     * login, signup, forgot and the logo while it is set.
     */
    private boolean loginLock = false;
    /**
     * Read in onResume and sent with the login request.
     */
    private String imei;
    private String gcmTok;
    /**
     * Language number sent with the forgot-password request; set from the device locale in
     * actionForgot.
     */
    private int Language;
    /**
     * Registered in onResume for the ACTION_LOGIN action. On receipt it unregisters itself first,
     * so the later unregister calls in onDestroy and onBackPressed raise the
     * IllegalArgumentException they swallow, and then it closes this page.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "user log in");

            unregisterReceiver(this);
            finish();
        }
    };
    /**
     * Handles the forgot-password confirmation dialog built in bindComponent. The forgot tap has
     * already set loginLock, so Cancel must clear it, while Yes leaves it set for actionForgot to
     * clear when its request ends.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("actionForgot"));
                    // Set the Tracker's screen name

                    mTracker.setScreenName("LoginPage");

                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                    mTracker.enableAdvertisingIdCollection(true);

                    // Start automatically send the uncaught exceptions.
                    mTracker.enableExceptionReporting(true);
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("LoginPage")
                            .setAction("Click")
                            .setLabel("actionForgot")
                            .build());
                    actionForgot();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    loginLock = false;
                    break;
            }
        }

    };
    /**
     * Stores the server choice and applies it at once. Sample writes is_dev false and passes true
     * to APIClient.setMode, and Development does the reverse, which matches the !is_dev argument
     * that actionLogin passes later.
     */
    DialogInterface.OnClickListener switchModeClickListenser = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // There is only two buttons have been attached to dialog
            // Positive button selects the Sample server.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // Turn off the dev mode.
                info.edit().putBoolean("is_dev", false).commit();
                APIClient.setMode(true);
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                // Turn on the dev mode.
                info.edit().putBoolean("is_dev", true).commit();
                APIClient.setMode(false);
            }
        }
    };
    /**
     * Routes taps from the login and signup buttons, the forgot text and the logo. Every branch
     * requires loginLock to be clear, so taps made while a request is running are dropped.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnLogin && !loginLock) {
                // Set before the call so a second tap cannot start another request; actionLogin
                // clears it on each exit.
                loginLock = true;
                actionLogin();

            } else if (v.getId() == R.id.btnSignup && !loginLock) {
                Answers.getInstance().logSignUp(new SignUpEvent()
                        .putMethod("Signup")
                        .putSuccess(true));
                // Set the Tracker's screen name

                mTracker.setScreenName("LoginPage");

                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                mTracker.enableAdvertisingIdCollection(true);

                // Start automatically send the uncaught exceptions.
                mTracker.enableExceptionReporting(true);
                // Build and send an Event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LoginPage")
                        .setAction("Click")
                        .setLabel("Signup")
                        .build());
                Intent intent = new Intent(getApplication(), SignupPage.class);
                startActivity(intent);
            } else if (v.getId() == R.id.textForgot && !loginLock) {
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Forgot Password"));
                // Set the Tracker's screen name

                mTracker.setScreenName("LoginPage");

                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                mTracker.enableAdvertisingIdCollection(true);

                // Start automatically send the uncaught exceptions.
                mTracker.enableExceptionReporting(true);
                // Build and send an Event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LoginPage")
                        .setAction("Click")
                        .setLabel("Forgot Password")
                        .build());
                loginLock = true;
                // Check the phone number is valid or not.
                String countryCode = info.getString("default_region_code", "");
                if (countryCode.equals("")) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    countryCode = UI.getCountryCode(tm.getSimCountryIso().toUpperCase());
                }

                String phone = UI.parsePhoneNumberForLogin(countryCode, editPhone.getText().toString());
                // A null result means the number could not be parsed for that region; the lock is
                // released since no request will follow.
                if (phone == null) {
                    // Validate error.
                    loginLock = false;
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(LoginPage.this);
                    builderSingle.setPositiveButton(getString(R.string.gotit), dialogClickListener).setMessage(getString(R.string.forgot_pw_invalid_phone));
                    builderSingle.create().show();
                } else {
                    // Ask and forgot password.
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } else if (v.getId() == R.id.img_head && !loginLock) {
                // The message is rebuilt on each tap to show the current mode; is_dev defaults to
                // true here, and bindComponent also writes true when the key is missing.
                switchModeDialog.setMessage("Which server you want to use?\n(Now : " + (info.getBoolean("is_dev", true) ? "Development" : "Sample") + ")");
                switchModeDialog.show();
            }
        }
    };
    private CircoApp application;
    private Tracker mTracker;

    /**
     * Must run after setContentView, since it looks up views in the login layout, and before
     * autoLogin, which reads the preferences loaded here. Besides wiring listeners, it builds both
     * dialogs once so later taps only show them.
     */
    private void bindComponent() {
        info = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);

        editPhone = (EditText) findViewById(R.id.editPhone);
        editPassword = (EditText) findViewById(R.id.editPassword);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(buttonOnClickListener);

        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(buttonOnClickListener);

        textForgot = (TextView) findViewById(R.id.textForgot);
        textForgot.setOnClickListener(buttonOnClickListener);

        logoView = (ImageView) findViewById(R.id.img_head);
        logoView.setOnClickListener(buttonOnClickListener);
        // Default load & login with the Development server.
        if (!info.contains("is_dev")) {
            info.edit().putBoolean("is_dev", true).commit();
        }


        // Yes and Cancel both go to dialogClickListener, which tells them apart by the button
        // constant.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                .setMessage(getString(R.string.forgot_pw_msg));

        dialog = builderSingle.create();

        AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(this);
        builderSingle2.setPositiveButton("Sample", switchModeClickListenser)
                .setNegativeButton("Development", switchModeClickListenser)
                .setMessage("Which server you want to use?");

        switchModeDialog = builderSingle2.create();
        // Hide the key board for the other views.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });


    }

    /**
     * Order matters: Fabric is started before any Answers call, the layout is set before
     * bindComponent finds views, and the tracker is fetched before any event uses it. When
     * auto-login is on, autoLogin starts MainPage and calls finish, yet the rest of onCreate still
     * runs, so logUser and the welcome events are sent in that case too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Crashlytics with the Activity.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Initialize the UI.
        UI.hideActionBar(this);
        setContentView(UI.getWaringView(this, R.layout.login_page));

        // Obtain the shared Tracker instance.
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();

        bindComponent();

        // If user is logged in before, we just take the authentication info.
        if (info.getBoolean(getString(R.string.app_auto_login), false)) {

            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("AutoLogin")
                    .putSuccess(true));
            // Set the Tracker's screen name

            mTracker.setScreenName("LoginPage");

            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
            mTracker.enableAdvertisingIdCollection(true);

            // Start automatically send the uncaught exceptions.
            mTracker.enableExceptionReporting(true);
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("LoginPage")
                    .setAction("auto")
                    .setLabel("AutoLogin")
                    .build());
            autoLogin();
        }
        logUser();

        Answers.getInstance().logLevelStart(new LevelStartEvent()
                .putLevelName("LoginPage"));
        // Set the Tracker's screen name

        mTracker.setScreenName("LoginPage");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
        mTracker.enableAdvertisingIdCollection(true);

        // Start automatically send the uncaught exceptions.
        mTracker.enableExceptionReporting(true);
        // Build and send an Event.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("LoginPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());
    }

    /**
     * Hide the soft keyboard.
     */
    private void hideKeyboard() {
        UI.hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume. The IMEI is read here for the next login request. If no GCM
        // token is stored yet while Play services are available, a registration is started so a
        // token can be stored before the user logs in.
        imei = UserInfo.getIMEI(this);
        gcmTok = info.getString(getString(R.string.app_gcm_token), "");
        if (gcmTok.equals("") && GCM.checkPlayServices(this))
            GCM.register(getBaseContext());

        /* Finish this activity once the login broadcast arrives.
		 */
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.veltatec.circo.main.ACTION_LOGIN");
            registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception error) {
            Log.e("login", "error= " + error);
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* Remove the receiver that onResume registered, unless onReceive or a back press already did.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException error) {

        }
        super.onDestroy();
    }

    /* Shut down and remove the receiver if registered.
     */
    @Override
    public void onBackPressed() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException error) {

        }
        finish();
    }

    /**
     * Runs the login checks in a fixed order, and each failure clears loginLock and stops: empty
     * phone field, unparseable number, no network, then missing GCM token. Only when all pass is
     * the request sent, and the lock is then cleared in the callback after the reply.
     */
    private void actionLogin() {
        // Hide the key board for other actions.
        UI.hideKeyboard(this);
        // Local variable that hides the field of the same name; it is filled from the preferences
        // below, so a token stored since onResume is used.
        String gcmTok;
        // An empty field ends the attempt with only a log entry and no message to the user.
        if (editPhone.getText().toString().equals("")) {
            loginLock = false;
            Log.e("tester", "phome null");

        } else {
            // Check the phone number is valid or not.
            String countryCode = info.getString("default_region_code", "");
            if (countryCode.equals("")) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = UI.getCountryCode(tm.getSimCountryIso().toUpperCase());
            }

            String phone = UI.parsePhoneNumberForLogin(countryCode, editPhone.getText().toString());
            String pw = editPassword.getText().toString();

            gcmTok = info.getString(getString(R.string.app_gcm_token), "");



	    /* check mobile format and gcm token */
            if (phone == null) {
                loginLock = false;

                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Invalid Phone number")
                        .putSuccess(false));
                // Set the Tracker's screen name

                mTracker.setScreenName("LoginPage");

                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                mTracker.enableAdvertisingIdCollection(true);

                // Start automatically send the uncaught exceptions.
                mTracker.enableExceptionReporting(true);
                // Build and send an Event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LoginPage")
                        .setAction("auto")
                        .setLabel("Invalid Phone number")
                        .build());
                Toast.makeText(getApplicationContext(), getString(R.string.bad_phone_number), Toast.LENGTH_SHORT).show();
            } else {
                // Don't allow login without network.
                boolean ischekc = NetworkStateReceiver.isNetworkAvailable(this);
                Log.e("ischekc", "ischekc= " + ischekc);

                if (ischekc == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_offline_mode), Toast.LENGTH_SHORT).show();
                    loginLock = false;
                } else if (gcmTok.equals("") && GCM.checkPlayServices(this)) {
                    GCM.register(getBaseContext());
                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("There is no Google service on your phone.")
                            .putSuccess(false));
                    // Set the Tracker's screen name

                    mTracker.setScreenName("LoginPage");

                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                    mTracker.enableAdvertisingIdCollection(true);

                    // Start automatically send the uncaught exceptions.
                    mTracker.enableExceptionReporting(true);
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("LoginPage")
                            .setAction("auto")
                            .setLabel("There is no Google service on your phone.")
                            .build());
                    Toast.makeText(getApplicationContext(), getString(R.string.fail_to_register_gcm), Toast.LENGTH_SHORT).show();
                    loginLock = false;
                } else {
                    //put user info to local disk.
                    UserInfo.setMobileNo(this, phone);
                    UserInfo.setGCMToken(this, gcmTok);
                    UserInfo.setUserToken(this, "");
                    UserInfo.Log(this);
                    Log.i(LOGINPAGELOG, "login: " + phone);
                    APIClient client = UserInfo.getNewAPIClient(this);
                    // Select the server by the dev mode flag.
                    APIClient.setMode(!info.getBoolean("is_dev", true));


                    // Local dialog that hides the field of the same name; it blocks the screen
                    // until the callback cancels it.
                    final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
                    dialog.setCancelable(false);
                    dialog.show();

                    // frontend runs once the reply is handled; headers, context and getSucceeded
                    // used inside it are members of APICallback.
                    client.login(pw, imei, new APICallback(this, true) {

                        @Override
                        public void frontend() {
                            Log();
                            try {
                                // Cancelling is wrapped so an exception from closing the dialog is
                                // only logged and the result is still processed.
                                dialog.cancel();
                            } catch (Exception e) {
                                Log.e("tester", "exception = " + e);
                            }


                            if (getSucceeded()) {
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putMethod("Login OK")
                                        .putSuccess(true));
                                // Set the Tracker's screen name

                                mTracker.setScreenName("LoginPage");

                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
                                mTracker.enableAdvertisingIdCollection(true);

                                // Start automatically send the uncaught exceptions.
                                mTracker.enableExceptionReporting(true);
                                // Build and send an Event.
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("LoginPage")
                                        .setAction("API")
                                        .setLabel("Login OK")
                                        .build());
                                // A black overlay fragment covers the form while user data loads.
                                LoadingFragment f = new LoadingFragment(R.layout.black_overlay);
                                FragmentManager fm = getFragmentManager();
                                fm.beginTransaction().
                                        add(R.id.fragment_container, f)
                                        .commit();

                                Log.i(LOGINPAGELOG, "user mobile " + UserInfo.getUserMobileNo(context));
                                // The session token is read from the Token response header and
                                // saved with the phone and the auto-login flag. That flag is what
                                // lets onCreate skip the form next time through autoLogin.
                                String token = Http.findHeader(headers, "Token").getValue();

                                info.edit().putString(getString(R.string.app_phone), phone).commit();
                                info.edit().putString(getString(R.string.app_token), token).commit();
                                info.edit().putBoolean(getString(R.string.app_auto_login), true).commit();

                                // Reset the last update time key.
                                info.edit().putLong("last_update", 0).commit();
                                // The token is handed to UserInfo and a fresh client is built
                                // after it is set. SyncUtil.loadUserData is then called with
                                // MainPage as its target class.
                                UserInfo.setUserToken(context, token);
                                UserInfo.getNewAPIClient(context);

                                SyncUtil.loadUserData(context, MainPage.class);
                            } else {
                                showErrorMsg(context);
                            }

                            // Runs for success and failure alike, so the buttons respond again.
                            loginLock = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from dialogClickListener's positive branch, with loginLock already set. Parses the
     * phone again, maps the device locale to a language number and asks the server for a new
     * password in that language.
     */
    private void actionForgot() {
        // Check the phone number is valid or not.
        String countryCode = info.getString("default_region_code", "");
        if (countryCode.equals("")) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = UI.getCountryCode(tm.getSimCountryIso().toUpperCase());
        }

        String phone = UI.parsePhoneNumberForLogin(countryCode, editPhone.getText().toString());
        // fetch system's setting.
        String languageToLoad = Locale.getDefault().getLanguage();
        String countryCodeToLoad = Locale.getDefault().getCountry();

        // Checks run in order and the first match wins, so es with country ES gives 4 before the
        // broader es test. es with MX gives 6, ca gives 6 and zh with TW gives 8, while zh with
        // HK, like English, falls through to 0.
        if (languageToLoad.equals("nl")) {
            Language = 1;
        } else if (languageToLoad.equals("it")) {
            Language = 2;
        } else if (languageToLoad.equals("de")) {
            Language = 3;
        } else if (languageToLoad.equals("es") && countryCodeToLoad.equals("ES")) {
            Language = 4;
        } else if (languageToLoad.equals("fr")) {
            Language = 5;
        } else if (languageToLoad.equals("es") || languageToLoad.equals("ca")) {
            Language = 6;
        } else if (languageToLoad.equals("zh") && countryCodeToLoad.equals("CN")) {
            Language = 7;
        } else if (languageToLoad.equals("zh") && countryCodeToLoad.equals("TW")) {
            Language = 8;
        } else {
            Language = 0;
        }

        // An invalid number only records failure events; no message is shown here, and the lock is
        // released.
        if (phone == null) {
            loginLock = false;
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Invalid Phone number")
                    .putSuccess(false));
            // Set the Tracker's screen name

            mTracker.setScreenName("LoginPage");

            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.enableAutoActivityTracking(false);
// Enable Advertising Features.
            mTracker.enableAdvertisingIdCollection(true);

            // Start automatically send the uncaught exceptions.
            mTracker.enableExceptionReporting(true);
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("LoginPage")
                    .setAction("API")
                    .setLabel("Invalid Phone number")
                    .build());
        } else {
            // The lock is released when frontend runs, whether or not the request succeeded; a
            // failure shows the error message.
            APIClient.getNewPassword(this, phone, Language, new APICallback(this, true) {

                @Override
                public void frontend() {
                    Log();
                    if (!getSucceeded())
                        showErrorMsg(context);

                    loginLock = false;
                }

            });
        }
    }

    /**
     * Attaches fixed identifier, email and user name values to Crashlytics reports; runs on every
     * onCreate.
     */
    private void logUser() {
        // TODO:Use the current user's information
        // You can call any combination of these three methods
        Crashlytics.setUserIdentifier("123456");
        Crashlytics.setUserEmail("tester@mail.example");
        Crashlytics.setUserName("tester");
    }

    /**
     * Restores the session from the phone and token saved by a successful login, each defaulting
     * to empty, and puts them into UserInfo. It then opens MainPage and finishes this page, so
     * going back does not return to it.
     */
    private void autoLogin() {

        String phone = info.getString(getString(R.string.app_phone), "");
        String token = info.getString(getString(R.string.app_token), "");

        UserInfo.setMobileNo(this, phone);
        UserInfo.setUserToken(this, token);
        UserInfo.Log(this);

        Intent intent = new Intent(getApplication(), MainPage.class);
        startActivity(intent);

        finish();
    }

}
