/*
 * Provides the screen for creating, editing or deleting a circo's point of interest, which the
 * server and the local database store as a safe zone. onCreate reads the intent extras to pick a
 * mode, fills the name, icon, coordinates and range, and hides controls the mode does not allow.
 * Tapping the location opens POILocation for a result. The returned coordinates and range replace
 * the current ones, and a background address lookup starts. Done checks the name and location,
 * then sends an add or modify request through APIClient. Delete asks for confirmation first. The
 * canClick flag stops Done from sending twice while a request is pending.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SafeZoneData;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.POILocation;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddPOIPage extends Activity {

    /**
     * Log tag for the add, edit and address messages.
     */
    public static String AddPOILog = "AddPOILog";

    private SQLiteDatabase db;

    private ImageButton btnBack;
    /**
     * Request code for POILocation. onActivityResult checks only the result code, not this value.
     */
    private static final int PICK_POI_LOCATION = 1;

    /**
     * Set false when Done is accepted. Every validation failure, every API callback and a "no" on
     * the delete dialog set it true again.
     */
    private boolean canClick = true;
    private String circoId;
    private String circoName;
    /**
     * isEdit sends Done to editPOI instead of addPOI and shows the delete row. canEdit false makes
     * the screen read-only.
     */
    private boolean isEdit, canEdit;
    /**
     * Mode string from the extras. The values checked are "userAdd" and "addRecommend", and
     * "noEdit" is forced when editing is off. It is passed on to POILocation.
     */
    private String type;
    /**
     * Where the screen was opened from. After a successful edit, "chat" returns to ChatPage and
     * any other value returns to CircoPOISettingPage.
     */
    private String from;
    /**
     * Coordinates kept as decimal strings. An empty string means no location is set yet, which
     * addPOI and editPOI reject. They are parsed with Double.valueOf before any request.
     */
    private String lat, lng;
    /**
     * Radius sent with the safe zone. bindComponent sets the default of 150, and extras or the
     * POILocation result overwrite it.
     */
    private int range;
    private ImageView circleImage;
    private EditText editName;
    private TextView textLocation;
    private String show;
    /**
     * Message id used by setAddress and the handler, so the looked-up address reaches the main
     * thread.
     */
    private static final int SHOW_ADDRESS = 1;
    private String addr;
    private Handler handler;
    private String[] safezones;
    private String safezoneText;
    /**
     * Id of the safe zone being edited or deleted. It stays null in userAdd mode and is passed to
     * the duplicate-name check.
     */
    private String safezoneId = null;
    private AlertDialog warningDialog, warningDialog2, deleteDialog;

    /**
     * When set and its name equals the entered name, a name clash is not reported as a duplicate.
     */
    private SafeZoneData mergeVictim = null;

    private LinearLayout deleteLayout;

    /**
     * One listener serves every clickable view and branches on the view id. Most branches log an
     * Answers event and a Google Analytics event before acting.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnDone) {
                // Ignores repeated taps on Done until canClick is restored.
                if (canClick == true) {
                    canClick = false;

                    // Answers log
                    Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Done"));

                    // Google Analytics
                    mTracker.setScreenName("AddPOIPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("AddPOIPage")
                            .setAction("Click")
                            .setLabel("AddPOIPage Done")
                            .build());

                    if (isEdit == true)
                        editPOI();
                    else
                        addPOI();
                }
            } else if (v.getId() == R.id.textLocation) {
                // Answers log
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Location"));

                // Google Analytics
                mTracker.setScreenName("AddPOIPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddPOIPage")
                        .setAction("Click")
                        .setLabel("Location")
                        .build());

                goToPOILocation();
            } else if (v.getId() == R.id.btnBack) {
                // Answers log
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));

                // Google Analytics
                mTracker.setScreenName("AddPOIPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddPOIPage")
                        .setAction("Click")
                        .setLabel("AddPOIPage Back")
                        .build());

                finish();
            } else if (v.getId() == R.id.layout) {
                // Tapping the empty background closes the soft keyboard.
                hideKeyboard();
            } else if (v.getId() == R.id.btnDelete) {
                // Answers log
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Delete"));

                // Google Analytics
                mTracker.setScreenName("AddPOIPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddPOIPage")
                        .setAction("Click")
                        .setLabel("AddPOIPage Delete")
                        .build());

                // Shows the dialog built in setDialog. Its "yes" button starts the delete.
                deleteDialog.show();
            } else if (v.getId() == R.id.imgCircle) {
                // Answers log
                Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("choose image"));

                // Google Analytics
                mTracker.setScreenName("AddPOIPage");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AddPOIPage")
                        .setAction("Click")
                        .setLabel("choose image")
                        .build());

                hideKeyboard();

                // Opens the icon chooser over fragment_container, starting from the current icon
                // index.
                IconChooserFragment f = new IconChooserFragment();
                f.setIcon(iconIndex);
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().add(R.id.fragment_container, f).commit();

            }
        }
    };

    /**
     * Must run after UI.setCustomActionBar, because btnBack and btnDone are looked up in the
     * action bar's custom view. onCreate keeps that order.
     */
    private void bindComponent() {

        db = Database.getDatabase(getApplicationContext());

        // init button
        btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
        btnBack.setOnClickListener(onClickListener);
        ImageButton btnDone = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnDone);
        btnDone.setOnClickListener(onClickListener);

        // init icon image
        circleImage = (ImageView) findViewById(R.id.imgCircle);
        circleImage.setOnClickListener(onClickListener);


        // init textview
        editName = (EditText) findViewById(R.id.editName);
        textLocation = (TextView) findViewById(R.id.textLocation);

        deleteLayout = (LinearLayout) findViewById(R.id.btnDelete);
        deleteLayout.setOnClickListener(onClickListener);

        textLocation.setOnClickListener(onClickListener);
        LinearLayout btnDelete = (LinearLayout) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(onClickListener);

        safezoneText = getString(R.string.poi_safezone);
        safezones  =  getApplicationContext().getResources().getStringArray(R.array.SafeZone);
        range = 150;

        // Created here during onCreate, so handleMessage runs on the main thread. It only stores
        // the address string that the background task sends.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_ADDRESS:
                        addr = (String) msg.obj;
                        break;
                }
            }
        };

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        layout.setOnClickListener(onClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fabric analytics
        Fabric.with(this, new Answers());

        setContentView(R.layout.add_poi_page);

        // Answers log
        Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddPOIPage"));

        // Google Analytics
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddPOIPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddPOIPage")
                .setAction("enter")
                .setLabel("welcome")
                .build());

        // The extras are required. type must also be non-null, because it is compared with equals
        // later in this method.
        Bundle bundle = getIntent().getExtras();
        circoId = bundle.getString("CircoId");
        canEdit = bundle.getBoolean("canEdit");
        isEdit = bundle.getBoolean("isEdit");
        type = bundle.getString("Type");
        from = bundle.getString("From");
        show = bundle.getString("show");

        lat = "";
        lng = "";


        // The title shows the POI name when editing, except for a recommendation, which gets the
        // generic add title.
        UI.setCustomActionBar(AddPOIPage.this, R.layout.action_doneback_bar, (isEdit && !type.equals("addRecommend")) ? bundle.getString("Name") : getString(R.string.circo_add_poi));
        bindComponent();

        // setDialog reads editName, so it must come after bindComponent. It also runs before the
        // name is filled in below.
        setDialog();
        circoName = CircoData.getData(db, circoId, "Name");

        editName.setText(bundle.getString("Name"));

        // Edit mode loads the stored values and shows delete. userAdd starts at the circo's own
        // coordinates from the local database. Any other type, such as a recommendation, loads the
        // values from the extras but hides delete. Range arrives as a string and is parsed with
        // Integer.valueOf.
        if (isEdit) {
            addr = bundle.getString("Address");
            lat = bundle.getString("Latitude");
            lng = bundle.getString("Longitude");
            safezoneId = bundle.getString("SafeZoneId", "");
            range = Integer.valueOf(bundle.getString("Range"));

            deleteLayout.setVisibility(View.VISIBLE);
        } else if (type.equals("userAdd")) {
            lat = CircoData.getData(Database.getDatabase(this), circoId, "Latitude");
            lng = CircoData.getData(Database.getDatabase(this), circoId, "Longitude");

            deleteLayout.setVisibility(View.INVISIBLE);
        } else {
            addr = bundle.getString("Address");
            lat = bundle.getString("Latitude");
            lng = bundle.getString("Longitude");
            safezoneId = bundle.getString("SafeZoneId", "");
            range = Integer.valueOf(bundle.getString("Range"));

            deleteLayout.setVisibility(View.INVISIBLE);
        }
        Log.d("Edit", "" + canEdit);
        // Read-only mode: name entry, icon choice, delete and Done are disabled, and type becomes
        // "noEdit" for POILocation.
        if (!canEdit) {
            type = "noEdit";
            editName.setFocusableInTouchMode(false);
            circleImage.setOnClickListener(null);
            deleteLayout.setVisibility(View.INVISIBLE);
            ImageButton btnDone = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnDone);
            btnDone.setVisibility(View.INVISIBLE);
        }
        // Icon 0 is set first, so a missing or non-numeric Icon extra leaves the default, because
        // the parse exception is swallowed.
        this.setIcon(0);
        try {
            this.setIcon(Integer.valueOf(bundle.getString("Icon")));
        } catch (Exception e) { }

        // Recommendations hide the location row, so they cannot change the coordinates here.
        if (type.equals("addRecommend")) {
            deleteLayout.setVisibility(View.INVISIBLE);
            this.findViewById(R.id.locationLayout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Cancelling POILocation keeps the current coordinates and
        // range. The doubles are stored back as strings, so 25.03 becomes "25.03".
        switch (resultCode) {
            case RESULT_OK:
                Bundle extra = data.getExtras();
                lat = String.valueOf(extra.getDouble("Latitude"));
                lng = String.valueOf(extra.getDouble("Longitude"));
                range = extra.getInt("Range");
                Log.d("POI", "range " + range);
                setAddress(Double.valueOf(lat), Double.valueOf(lng));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private CircoApp application;
    private Tracker mTracker;

    /**
     * Looks up the address off the main thread with LocationUtil.getAddress. The result goes to
     * the handler, which stores it in addr.
     */
    private void setAddress(final double lat, final double lng) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {

                String address = LocationUtil.getAddress(AddPOIPage.this, Double.toString(lat), Double.toString(lng), false, false);
                Message msg = new Message();
                msg.what = SHOW_ADDRESS;
                msg.obj = address;
                handler.sendMessage(msg);

                return null;
            }

        };

        // On Honeycomb and later, executeOnExecutor runs the task on the thread pool instead of
        // the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

        Log.i(AddPOILog, "lat " + lat + " lng " + lng);
    }

    /**
     * Current icon index. addSafeZone receives it as a string, modifySafeZone as an int, and
     * POILocation as an extra.
     */
    private int iconIndex = 0;
    /**
     * A negative index is clamped to 0, so -1 becomes 0. The null check lets this run before
     * bindComponent has found the image view.
     */
    public void setIcon(int iconIndex) {
        if (iconIndex < 0) iconIndex = 0;
        this.iconIndex = iconIndex;
        if (circleImage != null)
            circleImage.setImageResource(IconChooserFragment.getIcon(iconIndex, false));
    }

    /**
     * Refreshes the map's marker data, shows a loading dialog that cannot be cancelled, and sends
     * the new safe zone. Longitude is passed before latitude. On success it shows a toast and
     * closes. Otherwise it shows the callback's error message and stays open.
     */
    private void addUserSafeZone(APIClient client, String name) {

        MainPage.map.updateMarkerData(circoId);

        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();

        client.addSafeZone(circoId, name, Double.valueOf(lng), Double.valueOf(lat), -99999.0, range, String.valueOf(iconIndex), new APICallback(this, true) {

            @Override
            public void frontend() {

            // An exception from cancel is logged and swallowed, so canClick is still restored and
            // the result is still handled.
            try {
                dialog.cancel();
            } catch (Exception e) {
                Log.e("poidebug", "exception = " + e);
            }

                Log();
                canClick = true;
                if (getSucceeded()) {
                    Log.i(AddPOILog, "add POI successful");

                    Toast.makeText(getApplicationContext(), getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else
                    showErrorMsg(context);

            }
        });

    }

    /**
     * Checks run in order, and each failure re-enables Done: missing name or location shows
     * warningDialog; UI.checkNameValid must pass; a name already used in this circo shows a dialog
     * built here with the current name. Only then is the request sent.
     */
    private void addPOI() {
        String name = editName.getText().toString();

        // lat and lng are still empty in modes that did not preset them, until a location is
        // picked.
        if (name.equals("") || lat.equals("") || lng.equals("")) {
            warningDialog.show();
            canClick = true;
        }
        else if (!UI.checkNameValid(name, this)) { canClick = true; }
        else if (!SafeZoneData.isUniqueName(db, circoId, name, safezoneId) && !(null!=mergeVictim && mergeVictim.name.equals(name))){
            // same name
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getResources().getString(R.string.smart_error) + " "
                    +editName.getText().toString()+ " " + getResources().getString(R.string.smart_error2));
            dialogBuilder.setPositiveButton(getString(R.string.gotit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });

            dialogBuilder.show();
            canClick = true;
        } else {
            APIClient client = UserInfo.getAPIClient(this);
            addUserSafeZone(client, name);
        }
    }

    /**
     * key and value are parallel arrays, so entry i of key names entry i of value. Latitude goes
     * under "y", longitude under "x", and userConfirm is sent as 1.
     */
    private void editUserSafeZone(APIClient client, String name) {

        MainPage.map.updateMarkerData(circoId);

        String[] key = {"safeZoneName", "y", "x", "z", "r", "userConfirm", "safeZoneIcon"};
        Object[] value = {name, Double.valueOf(lat), Double.valueOf(lng), -99999, range, 1, iconIndex};

        client.modifySafeZone(circoId, safezoneId, key, value, new APICallback(this, true) {

            @Override
            public void frontend() {
                Log();
                // As in addUserSafeZone, Done works again whether the edit succeeded or failed.
                canClick = true;
                if (getSucceeded()) {
                    Log.i(AddPOILog, "edit SafeZone successful");

                    Toast.makeText(getApplicationContext(), getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    Intent intent;
                    // from must be non-null here. CLEAR_TOP with SINGLE_TOP brings back an
                    // existing instance of the target screen and removes the screens above it.
                    if (from.equals("chat")) {
                        intent = new Intent(context, ChatPage.class);
                        intent.putExtra("CircoId", circoId);
                        intent.putExtra("CircoName", circoName);
                        intent.putExtra("InitId", CircoData.getData(db, circoId, "InitId"));
                        intent.putExtra("NeedUpdate", CircoData.needUpdate(db, circoId));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        intent = new Intent(getApplication(), CircoPOISettingPage.class);
                        intent.putExtra("CircoId", circoId);
                        intent.putExtra("CircoName", circoName);
                        intent.putExtra("isHost", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    // Closes this screen after starting the next one.
                    finish();
                } else
                    showErrorMsg(context);
            }
        });

    }


    /**
     * Runs the same checks as addPOI, but a duplicate name uses the prebuilt warningDialog2. The
     * name is URL-encoded as UTF-8 before sending, so "Home Base" becomes "Home+Base".
     */
    private void editPOI() {
        String name = editName.getText().toString();

        if (name.equals("") || lat.equals("") || lng.equals("")) {
            warningDialog.show();
            canClick = true;
        }
        else if (!UI.checkNameValid(name, this)) {
            canClick = true;
        }
        else if (!SafeZoneData.isUniqueName(db, circoId, name, safezoneId) && !(null!=mergeVictim && mergeVictim.name.equals(name))) {
            // the dialog was built before the name was filled in, so refresh its text
            warningDialog2.setMessage(getResources().getString(R.string.smart_error) + name + getResources().getString(R.string.smart_error2));
            warningDialog2.show();
            canClick = true;
        }
        else {
            APIClient client = UserInfo.getAPIClient(this);

            String encoded_name = null;
            try {
                encoded_name = URLEncoder.encode(editName.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            editUserSafeZone(client, encoded_name);
        }
    }

    /**
     * On success, removes the matching user_safezone row from the local database. The screen
     * closes whether the request succeeded or failed.
     */
    private void deleteUserSafeZone(APIClient client) {

        MainPage.map.updateMarkerData(circoId);

        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
        dialog.setCancelable(false);
        dialog.show();

        client.deleteSafeZone(circoId, safezoneId, new APICallback(this, true) {

            @Override
            public void frontend() {

            try {
                dialog.cancel();
            } catch (Exception e) {
                Log.e("poidebug", "exception = " + e);
            }

                Log();
                canClick = true;
                if (getSucceeded()) {
                    Log.i("Delete POI", "delete poi of circo " + circoId + "poi " + safezoneId);
                    // Matches both circo id and safe zone id, so only this circo's entry is
                    // removed.
                    db.delete("user_safezone", "CircoId=? AND SafeZoneId=?", new String[]{circoId, safezoneId});
                } else
                    showErrorMsg(context);
                finish();
            }
        });

    }

    private void deletePOI() {
        APIClient client = UserInfo.getAPIClient(this);

        deleteUserSafeZone(client);
    }

    private void hideKeyboard() {
        UI.hideKeyboard(this);
    }

    /**
     * Handles the delete confirmation. "Yes" sends the delete request, and "no" re-enables Done.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    deletePOI();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    canClick = true;
                    break;
            }
        }
    };

    /**
     * Builds the three dialogs once. The same builder creates warningDialog and then, after its
     * message changes, warningDialog2, so both share the "got it" button that only dismisses.
     */
    private void setDialog() {
        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
        deleteDialogBuilder.setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        deleteDialogBuilder.setMessage(getString(R.string.delete_msg));
        deleteDialog = deleteDialogBuilder.create();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getString(R.string.gotit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
        dialogBuilder.setMessage(getString(R.string.circo_poi_warning));
        warningDialog = dialogBuilder.create();

        // editName is still empty at this point, so this text is replaced before the dialog is
        // shown.
        dialogBuilder.setMessage(getResources().getString(R.string.smart_error) + editName.getText().toString() + getResources().getString(R.string.smart_error2));
        warningDialog2 = dialogBuilder.create();
    }


    /**
     * Passes the current name, icon, range, type and coordinates to POILocation, which returns its
     * answer in onActivityResult.
     */
    private void goToPOILocation() {
        Intent intent = new Intent(this, POILocation.class);
        intent.putExtra("CircoId", circoId);
        intent.putExtra("isEdit", isEdit);
        // An empty or null coordinate string makes Double.valueOf throw. Both values then fall
        // back to 0.0.
        try {
            intent.putExtra("Latitude", Double.valueOf(lat));
            intent.putExtra("Longitude", Double.valueOf(lng));
        } catch (Exception e) {
            Log.e("poidebug", "exception = " + e);
            intent.putExtra("Latitude", Double.valueOf(0.0));
            intent.putExtra("Longitude", Double.valueOf(0.0));
        }
        intent.putExtra("Icon", iconIndex);
        intent.putExtra("Name", editName.getText().toString());
        intent.putExtra("Range", range);
        intent.putExtra("Type", type);
        intent.putExtra("show", show);
        startActivityForResult(intent, PICK_POI_LOCATION);
    }

}
