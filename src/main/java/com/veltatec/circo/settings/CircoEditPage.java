/*
 * Edits either the display name or the SIM phone number of one circo, chosen by the "type" extra
 * of the launching intent. onCreate hands the extras to setComponents, which shows only the fields
 * for that type and, for "phone", fills in a default country and builds the country picker. A Save
 * click goes to actionSaveName or actionSetPhone. Each of these calls the server through APIClient
 * and, on success, writes the new value to the local SQLite database or SharedPreferences before
 * closing the page. The canSet flag is cleared when Save starts and set again when a request
 * callback runs or the input is rejected, so Save taps during a pending request are ignored.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.veltatec.circo.db.CircoData;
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

public class CircoEditPage extends Activity {
    /**
     * Country codes read from the Countries string array; the picker handler treats position i of
     * its list as countriesCode[i], so the two must stay in the same order.
     */
    String countriesCode[];
    /**
     * Built only by setCountryDialog, which setComponents calls only for the "phone" type; a tap
     * on the country text shows it.
     */
    AlertDialog.Builder builderSingle;
    /**
     * Static, so every instance shares it; it is the country code that actionSetPhone passes to
     * UI.parsePhoneNumber. setDefaultCountry fills it from the SIM country, and the picker
     * overwrites it with the chosen code, or with the empty string for positions 56 and above.
     */
    private static String hemlycountriesCode;
    private Tracker mTracker;
    SQLiteDatabase db;
    SharedPreferences info;
    TextView textCountry;
    EditText editName, editPhone;
    ImageButton btnBack;
    Button btnSave;
    /**
     * Copied from the intent extras in setComponents; type selects the edit mode ("name" or
     * "phone"), and originMobile is compared with the typed number to detect a change.
     */
    String type, circoName, circoId, initId, originMobile;
    /**
     * Guards Save: it is cleared when a save begins and set again when the request callback runs
     * or the input is rejected.
     */
    boolean canSet = true;
    private CircoApp application;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Back logs the click to Answers and the tracker, then closes without saving anything.
            if (v.getId() == R.id.btnBack) {              
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Back"));
                mTracker.setScreenName("CircoEditPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoEditPage")
                        .setAction("Click")
                        .setLabel("CircoEditPage Back")
                        .build());
                finish();
            } else if (v.getId() == R.id.btnSave && canSet) {
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Save"));
                mTracker.setScreenName("CircoEditPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoEditPage")
                        .setAction("Click")
                        .setLabel("CircoEditPage Save")
                        .build());
                canSet = false;
                // For a type other than "name" or "phone", canSet is never set back, so later Save
                // taps are ignored.
                if (type.equals("name")) {
                    actionSaveName();
                } else if (type.equals("phone")) {
                    actionSetPhone();
                }
            } else if(v.getId() == R.id.textCountry) {              
                Answers.getInstance().logLevelStart(new LevelStartEvent()
                        .putLevelName("Setting Country"));
                mTracker.setScreenName("CircoEditPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CircoEditPage")
                        .setAction("Click")
                        .setLabel("Setting Country")
                        .build());
                // builderSingle is only built in "phone" mode, through setCountryDialog in
                // setComponents.
                builderSingle.show();
            }
        }
    };

    /**
     * Reads the intent extras and binds the views, so it must run after setContentView. For "name"
     * it hides the phone layout and prefills the current name. For "phone" it hides the name field
     * and prepares the default country and the picker. The bundle and its "type" extra must be
     * non-null, since type is compared with equals directly.
     */
    private void setComponents(Bundle bundle) {

        db = Database.getDatabase(this);
        info = getSharedPreferences(getString(R.string.app_preference),
                Context.MODE_PRIVATE);
        type = bundle.getString("type");
        circoName = bundle.getString("circoName");
        circoId = bundle.getString("circoId");
        initId = bundle.getString("initId");
        originMobile = bundle.getString("originMobile");
        countriesCode = getResources().getStringArray(R.array.Countries);
        editName = (EditText) findViewById(R.id.editName);
        textCountry = (TextView) findViewById(R.id.textCountry);
        textCountry.setOnClickListener(onClickListener);
        editPhone = (EditText) findViewById(R.id.editPhone);

        if (type.equals("name")) {
        	((LinearLayout) findViewById(R.id.phoneLayout)).setVisibility(View.GONE);
            editName.setText(circoName);
            UI.setCustomActionBar(this, R.layout.action_back_bar,
                    getString(R.string.circo_name));

        } else if (type.equals("phone")) {
        	editName.setVisibility(View.GONE);
            UI.setCustomActionBar(this, R.layout.action_back_bar,
                    getString(R.string.circo_phone));
            // Runs before setCountryDialog and needs countriesCode, textCountry and editPhone, all
            // assigned above.
            setDefaultCountry();
            setCountryDialog();

        }

        btnSave = (Button) findViewById(R.id.btnSave);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnSave.setOnClickListener(onClickListener);
        btnBack.setOnClickListener(onClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric is started with Answers before Answers.getInstance() is used below.
        Fabric.with(this, new Answers());
        setContentView(UI.getWaringView(this, R.layout.circo_edit_page));
        Answers.getInstance().logLevelStart(new LevelStartEvent()
        .putLevelName("CircoEditPage"));
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("CircoEditPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("CircoEditPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());
        // The extras go to setComponents only after setContentView, so its findViewById calls find
        // the layout's views.
        final Bundle b = getIntent().getExtras();
        setComponents(b);
    }

    /**
     * Trims the input and checks it with UI.checkNameValid. An invalid name re-enables Save, and
     * an unchanged name just closes the page. A new name is sent with modifyCheetah behind a
     * loading dialog. The local circo row is renamed only after the server reports success, so a
     * failed call leaves the stored name as it was.
     */
    private void actionSaveName() {
        final String newName = editName.getText().toString().trim();
        if (!UI.checkNameValid(newName, this)) {
            canSet = true;
        } else if (!newName.equals(circoName)) {
            /* Set loading Dialog */
            final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(
                    this);
            // Non-cancelable, so the page stays blocked until the callback dismisses the dialog.
            dialog.setCancelable(false);
            dialog.show();
            /* Start Rename */
            APIClient client = UserInfo.getAPIClient(this);
            client.modifyCheetah(circoId, newName, new APICallback(this, true) {
                public void frontend() {
                    try {
                        // Dismissal is wrapped so that an exception here is only logged under
                        // "hemly" and the rest of the callback still runs.
                        dialog.cancel();
                    } catch (Exception e) {
                        Log.e("hemly", "exception = " + e);
                    }
                    canSet = true;
                    Log();
                    if (getSucceeded()) {
                        Log.d("EDITLOG", "circo's name change to " + newName);
                        // Mirrors the server rename into the circo table by CircoId; for example,
                        // circoId "12" with name "Home" updates only the row whose CircoId is
                        // "12".
                        SQLiteDatabase db = Database.getDatabase(context);
                        String sqlCircoRename = " UPDATE `circo` SET Name=? WHERE CircoId=?";
                        db.execSQL(sqlCircoRename, new Object[] { newName, circoId });
                        finish();
                    } else {
                        showErrorMsg(context);
                    }
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Sends the number when the stored SIM status for this circo is "1" or the trimmed input
     * differs from originMobile; otherwise it just closes the page. The text is parsed with
     * UI.parsePhoneNumber using hemlycountriesCode. A null result shows setPhoneErr and re-enables
     * Save so the user can correct it.
     */
    private void actionSetPhone() {
        final String phone = editPhone.getText().toString().trim();
        String simStatus = CircoData.getSimStatus(db, circoId);
        if (simStatus.equals("1") || !phone.equals(originMobile)) {
            String strCountry = textCountry.getText().toString().trim();
            String outputPhone = UI.parsePhoneNumber(editPhone.getText()
                    .toString(), hemlycountriesCode);
            if (outputPhone != null) {
                // The parser output holds the calling code and the national number separated by
                // ";", and they are joined behind a "+"; for example "44;7700900123" becomes
                // "+447700900123".
                String countryCode = "+" + outputPhone.split(";")[0];
                final String cheetahMobileNo = countryCode
                        + outputPhone.split(";")[1];
                /* Set loading Dialog */
                final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(
                        this);
                dialog.setCancelable(false);
                dialog.show();
                /* Start Set Phone */
                APIClient client = UserInfo.getAPIClient(this);
                // The request is keyed by initId rather than circoId, and it carries the device
                // time zone from TimeUtil.
                client.setCheetahPhone(initId, cheetahMobileNo, false,
                        TimeUtil.getTimeZone(),
                        new APICallback(this, true) {
                            public void frontend() {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    Log.e("hemly", "exception = " + e);
                                }
                                canSet = true;
                                Log();
                                if (getSucceeded()) {
                                    Log.d("EDIPAGE", "set " + initId
                                            + " phone to " + phone);
                                    // Status "2" no longer forces a resend on its own; only "1"
                                    // makes Save resend an unchanged number.
                                    CircoData
                                            .setSimStatus(db, circoId, "2");
                                    // The full "+" number and its set time are stored in two
                                    // commits, under keys built from circoId, e.g. "sim_12" and
                                    // "sim_12_set_time".
                                    info.edit()
                                            .putString("sim_" + circoId,
                                                    cheetahMobileNo).commit();
                                    info.edit()
                                            .putString(
                                                    "sim_" + circoId
                                                            + "_set_time",
                                                    TimeUtil.getNowTimeString())
                                            .commit();
                                    finish();
                                } else {
                                    showErrorMsg(context);
                                }
                            }
                        });
            } else {
                Toast.makeText(this, getString(R.string.setPhoneErr),
                        Toast.LENGTH_SHORT).show();
                canSet = true;
            }
        } else {
            finish();
        }
    }

    /**
     * Preselects the country from the SIM's ISO code, upper-cased to match the entries of
     * countriesCode. On a match it shows the text inside the parentheses of that country's label
     * and sets an example number as the hint; for a label "Name (X)" the split and replace leave
     * "X". With no match it shows "Other" and puts UI.getCountryCode(code) into the phone field as
     * text. Either way hemlycountriesCode keeps the SIM code.
     */
    private void setDefaultCountry() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimCountryIso().toUpperCase();
        hemlycountriesCode = code;
        for (String c : countriesCode) {
            if (c.equals(code)) {
                textCountry.setText(UI.getCountries(new String[] { c })[0]
                        .split("\\(")[1].replace(")", ""));
                editPhone.setHint(UI.getPhoneNumberExample(c));
                return;
            }
        }
        textCountry.setText("Other");
        editPhone.setText(UI.getCountryCode(code));
    }

    /**
     * Builds the country picker without showing it: one single-choice row per label from
     * UI.getCountries(countriesCode), then one "other" row at the end. Choosing a row stores its
     * code, shows the part of the label inside the parentheses, clears the phone field and resets
     * its hint.
     */
    private void setCountryDialog() {
        builderSingle = new AlertDialog.Builder(CircoEditPage.this);
        builderSingle.setTitle(getString(R.string.signup_country));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                CircoEditPage.this, android.R.layout.select_dialog_singlechoice);
        for (String l : UI.getCountries(countriesCode)) {
            arrayAdapter.add(l);
        }
        arrayAdapter.add(getString(R.string.other));
        builderSingle.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        // Positions 56 and above clear the country code instead of reading
                        // countriesCode.
                        if (which >= 56) {
                            hemlycountriesCode = "";
                        } else {
                            hemlycountriesCode = countriesCode[which];
                        }
                        String[] parts = strName.split("\\(");
                        // A label with no "(" leaves the country text empty.
                        if (parts.length >= 2) {
                            strName = parts[1].replace(")", "");
                        } else {
                            strName = "";
                        }
                        textCountry.setText(strName);
                        editPhone.setText("");
                        // The generic hint is set first and replaced by a country example only
                        // when the position lies inside countriesCode, so the appended last row
                        // keeps the generic hint.
                        editPhone.setHint(R.string.signup1hint);
                        if (which < countriesCode.length) {
                            editPhone.setHint(UI
                                    .getPhoneNumberExample(countriesCode[which]));
                        }
                    }
                });
    }
}
