/*
 * Lets the user pick a category for a tracked target from a horizontal list of six entries and,
 * for positions 0 to 2 only, an optional birthday and gender. It then sends these to the server
 * through APIClient.cheetahTarget, along with the cheetahID and CircoName intent extras. The
 * choices live in three fields, types, birthday and sex: a list pick resets them, the date and
 * gender dialogs fill them, and cheetahtarget reads them when Next is tapped. Each tap is also
 * reported to Answers and to the Analytics tracker. A successful reply leads to
 * SyncUtil.loadUserData with MainPage, and a failed one closes the activity.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.SyncUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCircoDevicePage5_old extends Activity {
    private LinearLayout mGallery;
    /**
     * Six drawables passed to HorizontalListViewAdapter together with titles, listed in the same
     * order as the titles, one per list entry.
     */
    private static final int[] ids = { R.drawable.img_user_child_active,
            R.drawable.img_user_elder_active, R.drawable.img_user_pet_active,
            R.drawable.img_user_car_active, R.drawable.img_user_bike_active,
            R.drawable.img_user_other_active };
    private static final int[] resSmartIds={ R.drawable.img_user_child,
            R.drawable.img_user_elder, R.drawable.img_user_pet,
            R.drawable.img_user_car, R.drawable.img_user_bike,
            R.drawable.img_user_other };
    /**
     * Label strings passed to the list adapter in the same order as ids; the sixth one is also
     * reused as the third gender label.
     */
    public static final int[] titles = { R.string.AddcircoPage_txt1,
            R.string.AddcircoPage_txt2, R.string.AddcircoPage_txt3,
            R.string.AddcircoPage_txt4, R.string.AddcircoPage_txt5,
            R.string.AddcircoPage_txt6};
    private HorizontalListView hListView;
    private HorizontalListViewAdapter hListViewAdapter;
    private String circoId;
    private String mobileNo;
    private String verfCode;
    private String region;
    private String isHost;
    private String Device;
    private String InitId;
    private LayoutInflater mInflater;
    private String type;
    private ImageView img;
    private int iconIndex = 0;
    private View olderSelectView = null;
    private Intent intent;
    private LinearLayout LinearLayout_choose;
    private JSONObject jsonObject;
    private String phone;
    private String deviceInfo;
    private String cheetahID;
    private LinearLayout L1, L2;
    private LayoutInflater inflater;
    private TextView txtTitle1, txtTitle2;
    private ImageButton btnBack, btnDone;
    private AlertDialog chooseDialog;
    private LinearLayout next;

    private Tracker mTracker;
    private CircoApp application;
    /**
     * -1 means no category is picked, and Next then closes the screen without calling the server;
     * otherwise this holds the list position 0 to 5, which is sent as the type value.
     */
    private int types = -1;
    /**
     * An empty string means no date was chosen, and cheetahtarget then leaves the birthday key
     * out; it is reset to empty on every list pick.
     */
    private String birthday = "";
    /**
     * -1 means unset and is left out of the request; 0, 1 and 2 come from the three choices in the
     * gender dialog.
     */
    private int sex = -1;
    private String circoName;
    private TextView txtdate, txtgender;
    /**
     * Today's year and one-based month, used only to open the date picker on the current month.
     */
    private int mYear, mMonth;
    private AlertDialog timeDialog;
    private AlertDialog genderDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Answers and Crashlytics are registered with Fabric before any Answers event below is
        // logged through Answers.getInstance().
        Fabric.with(this, new Answers());
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.add_circo_page4);

        Answers.getInstance().logLevelStart(
                new LevelStartEvent().putLevelName("AddCircoDevicePage5_old"));

        // Get tracker.
        application = (CircoApp) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddCircoDevicePage5_old");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Disable automatic screen view reporting. Disables automatic screen
        // view hit building.
        mTracker.enableAutoActivityTracking(false);

        mTracker.enableAdvertisingIdCollection(true);

        mTracker.enableExceptionReporting(true);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddCircoDevicePage5_old").setAction("enter")
                .setLabel("welcome").build());

        // The custom action bar has to exist before bindComponent runs, because that method looks
        // up btnBack inside getActionBar().getCustomView().
        UI.setCustomActionBar(this, R.layout.action_back_bar,
                getString(R.string.chat_menu_profile));
        bindComponent();

    }

    /**
     * Reads the two intent extras that the request needs and attaches one listener to back, next
     * and both option rows. It then builds the list and hides the date and gender rows and their
     * titles until a position from 0 to 2 is picked.
     */
    private void bindComponent() {
        intent = getIntent();
        // cheetahID and CircoName are passed unchanged to cheetahTarget; nothing here checks them
        // for null.
        cheetahID = intent.getStringExtra("cheetahID");
        circoName = intent.getStringExtra("CircoName");
        btnBack = (ImageButton) getActionBar().getCustomView().findViewById(
                R.id.btnBack);
        next = (LinearLayout) findViewById(R.id.nextLLOut);

        btnBack.setOnClickListener(onClickListener);

        next.setOnClickListener(onClickListener);
        L1 = (LinearLayout) findViewById(R.id.LinearLayout_1);
        L2 = (LinearLayout) findViewById(R.id.LinearLayout_2);
        txtdate = (TextView) findViewById(R.id.txtdate);
        txtgender = (TextView) findViewById(R.id.txtgender);
        txtTitle1 = (TextView) findViewById(R.id.textView_title1);
        txtTitle2 = (TextView) findViewById(R.id.textView_title2);

        L1.setOnClickListener(onClickListener);
        L2.setOnClickListener(onClickListener);
        // One dialog instance is shared by every gender pick; each opening replaces its view and
        // genderClickListener cancels it.
        genderDialog = new AlertDialog.Builder(this).create();
        inflater = LayoutInflater.from(this);
        initUI();
        // The rows and titles are hidden in code after initUI, so they start hidden whatever the
        // layout sets, and only the list click shows them.
        L1.setVisibility(View.GONE);
        L2.setVisibility(View.GONE);
        txtTitle1.setVisibility(View.GONE);
        txtTitle2.setVisibility(View.GONE);
    }

    /**
     * One listener serves four views, told apart by id: back, next, the date row (LinearLayout_1)
     * and the gender row (LinearLayout_2).
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    // Turns Next back on after the disable that the Next case applies; this is the
                    // only place that does so.
                    next.setEnabled(true);
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Back"));
                    mTracker.setScreenName("AddCircoDevicePage3");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("AddCircoDevicePage5_old")
                            .setAction("Click")
                            .setLabel("AddCircoDevicePage5_old Back").build());
                    // finish only marks this activity for closing, so starting
                    // AddCircoDeviceChoose right after still works, and back leads to that screen
                    // instead of returning here.
                    finish();
                    Intent intent = new Intent(getApplication(),
                            AddCircoDeviceChoose.class);
                    startActivity(intent);
                    break;
                case R.id.nextLLOut:
                    // Next is disabled at once so a second tap cannot send a second request while
                    // the first one runs.
                    next.setEnabled(false);
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Next"));
                    mTracker.setScreenName("MainPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("MainPage").setAction("Click")
                            .setLabel("AddCircoDevicePage5_old Next").build());
                    // With no category picked, types is still -1 and the screen just closes. For
                    // example, tapping Next before touching the list sends nothing.
                    if (types != -1) {
                        cheetahtarget();
                    } else {
                        finish();
                    }
                    break;
                case R.id.LinearLayout_1:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Choose date"));
                    mTracker.setScreenName("CircoProfileDetailedPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("CircoProfileDetailedPage")
                            .setAction("Click").setLabel("Choose date")
                            .build());

                    // Calendar.MONTH is zero-based, so one is added before it goes to the picker.
                    // In March it returns 2 and the picker gets 3.
                    Calendar mCalendar = new GregorianCalendar();
                    mYear = mCalendar.get(Calendar.YEAR);
                    mMonth = mCalendar.get(Calendar.MONTH) + 1;
                    // A new dialog is made on each tap; it is shown first, and then the picker
                    // becomes its window content.
                    final AlertDialog dialog = new AlertDialog.Builder(
                            AddCircoDevicePage5_old.this).create();
                    dialog.show();
                    DatePicker picker = new DatePicker(
                            AddCircoDevicePage5_old.this);
                    picker.setDate(mYear, mMonth);
                    picker.setMode(DPMode.SINGLE);
                    // The picked date string is stored as-is in birthday and shown in txtdate.
                    // cheetahtarget sends it unchanged, in whatever format DatePicker returns.
                    picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
                        @Override
                        public void onDatePicked(String date) {
                            birthday = date;

                            txtdate.setText(date);
                            dialog.dismiss();
                        }
                    });
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setContentView(picker, params);
                    dialog.getWindow().setGravity(Gravity.CENTER);

                    break;
                case R.id.LinearLayout_2:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Choose gender"));
                    mTracker.setScreenName("CircoProfileDetailedPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("CircoProfileDetailedPage")
                            .setAction("Click").setLabel("Choose gender")
                            .build());
                    // A fresh layout is inflated on every tap, so each opening has three new views
                    // wired to genderClickListener.
                    View layout = inflater.inflate(R.layout.choose_category, null);
                    TextView t1 = (TextView) layout
                            .findViewById(R.id.textView_man);
                    TextView t2 = (TextView) layout
                            .findViewById(R.id.textView_girl);
                    TextView t3 = (TextView) layout
                            .findViewById(R.id.textView_other);
                    t1.setOnClickListener(genderClickListener);
                    t2.setOnClickListener(genderClickListener);
                    t3.setOnClickListener(genderClickListener);
                    genderDialog.setView(layout);
                    // Not cancelable, so the dialog can only be closed by picking one of the three
                    // choices, and each choice also sets sex.
                    genderDialog.setCancelable(false);
                    genderDialog.show();
                    break;
            }
        }
    };

    /**
     * Maps the three choices to sex values 0, 1 and 2, shows the matching label in txtgender, and
     * cancels the shared dialog.
     */
    private View.OnClickListener genderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textView_man:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Choose man"));
                    mTracker.setScreenName("CircoProfileDetailedPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("CircoProfileDetailedPage")
                            .setAction("Click").setLabel("Choose man").build());
                    genderDialog.cancel();
                    txtgender.setText(R.string.AddcircoPage_choose_man);
                    sex = 0;
                    break;
                case R.id.textView_girl:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Choose girl"));
                    mTracker.setScreenName("CircoProfileDetailedPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("CircoProfileDetailedPage")
                            .setAction("Click").setLabel("Choose girl").build());
                    genderDialog.cancel();
                    txtgender.setText(R.string.AddcircoPage_choose_girl);
                    sex = 1;
                    break;
                case R.id.textView_other:
                    Answers.getInstance().logLevelStart(
                            new LevelStartEvent().putLevelName("Choose other"));
                    mTracker.setScreenName("CircoProfileDetailedPage");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("CircoProfileDetailedPage")
                            .setAction("Click").setLabel("Choose other")
                            .build());
                    genderDialog.cancel();
                    // The third choice shows the same string as the sixth list title.
                    txtgender.setText(R.string.AddcircoPage_txt6);
                    sex = 2;
                    break;
            }
        }
    };

    /**
     * Builds the category list from titles and ids. Each pick clears the optional fields, so a
     * date or gender set under one category is never sent with another.
     */
    public void initUI() {

        hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
        hListViewAdapter = new HorizontalListViewAdapter(getApplicationContext(),
                titles, ids);
        hListView.setAdapter(hListViewAdapter);
        /** 设置点击点击选中效果 */
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any pick clears sex and birthday, even picking the same entry again. For
                // example, choosing position 1, setting a date and then choosing position 4 sends
                // only type 4.
                types = position;
                sex = -1;
                birthday = "";
                // The position is compared as text, so the rows appear only for 0, 1 and 2. Their
                // labels go back to the prompt strings because the values were just cleared.
                if ("0".equals("" + position) || "1".equals("" + position)
                        || "2".equals("" + position)) {
                    L1.setVisibility(View.VISIBLE);
                    L2.setVisibility(View.VISIBLE);
                    txtTitle1.setVisibility(View.VISIBLE);
                    txtTitle2.setVisibility(View.VISIBLE);
                    txtdate.setText(R.string.AddcircoPage_choose_date);
                    txtgender.setText(R.string.AddcircoPage_choose);
                } else {
                    // For positions 3 to 5 the rows are hidden, and since the values were cleared
                    // above, only type is sent.
                    L1.setVisibility(View.GONE);
                    L2.setVisibility(View.GONE);
                    txtTitle1.setVisibility(View.GONE);
                    txtTitle2.setVisibility(View.GONE);
                }
                // The adapter is given the picked index and redrawn so the picked entry shows as
                // selected.
                hListViewAdapter.setSelectIndex(position);
                hListViewAdapter.notifyDataSetChanged();


            }
        });
    }

    /**
     * Builds the JSON body from the current choices, shows a loading dialog and calls
     * cheetahTarget. The callback closes the dialog, then either loads user data or closes this
     * screen.
     */
    private void cheetahtarget() {

        JSONObject jsonObject = new JSONObject();
        try {
            // type is always present, while birthday and sex are added only when set. For example,
            // types 2, a picked date and sex -1 give a body with type and birthday but no sex.
            jsonObject.put("type", types);
            if(!birthday.equals("")){
                jsonObject.put("birthday", birthday);
            }
            if(sex!=-1){
                jsonObject.put("sex", sex);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever keys
            // were put before it.
            e.printStackTrace();
        }
        final Context context = this;
        Database.getDatabase(context);
        APIClient apiClient = UserInfo.getAPIClient(context);
        final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(
                context);
        // Not cancelable, so the user cannot dismiss it while the request runs; only the callback
        // closes it.
        dialog.setCancelable(false);
        dialog.show();
        apiClient.cheetahTarget(cheetahID, circoName, jsonObject,
                new APICallback(this, true) {
                    @Override
                    public void frontend() {
                        try {
                            // The cancel is wrapped in a try, so an exception while closing the
                            // dialog is logged and the result is still handled below.
                            dialog.cancel();
                        } catch (Exception e) {
                            Log.e("hemly", "exception = " + e);
                        }
                        Log();
                        if (getSucceeded()) {
                            // On success SyncUtil.loadUserData is given MainPage.class, and this
                            // activity does not call finish on that path.
                            SyncUtil.loadUserData(context, MainPage.class);

                        } else {
                            Log.e("SetPhone", "http2   " + getStatusCode());
                            Log.e("SetPhone", "api2   " + errorCode);
                            Log();
                            // On failure the screen closes, and the chosen category, date and
                            // gender are not kept.
                            AddCircoDevicePage5_old.this.finish();
                        }
                    }
                });
    }

}
