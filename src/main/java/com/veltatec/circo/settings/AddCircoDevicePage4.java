/*
 * Runs one step of adding a device: the user picks a category from a horizontal list, and the
 * first three categories also reveal a birthday row and a gender row. The list and dialog
 * listeners write their choices into the shared fields types, birthday and sex. Pressing Next
 * reads them: with a category chosen, cheetahtarget sends them to the server, otherwise the
 * activity goes straight to AddCircoDevicePage5. Every path that leaves through Next forwards the
 * same four intent extras read in bindComponent and finishes this activity.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCircoDevicePage4 extends Activity {
	/**
	 * Icons handed to the list adapter, index-aligned with titles, so list position N shows ids[N]
	 * with titles[N].
	 */
	private static final int[] ids = { R.drawable.img_user_child_active, R.drawable.img_user_elder_active, R.drawable.img_user_pet_active, R.drawable.img_user_car_active, R.drawable.img_user_bike_active, R.drawable.img_user_other_active };
	private static final int[] resSmartIds = { R.drawable.img_user_child, R.drawable.img_user_elder, R.drawable.img_user_pet, R.drawable.img_user_car, R.drawable.img_user_bike, R.drawable.img_user_other };
	/**
	 * Six labels for the category list; a tapped position (0 to 5) is stored in types and sent to
	 * the server as "type".
	 */
	public static final int[] titles = { R.string.AddcircoPage_txt1, R.string.AddcircoPage_txt2, R.string.AddcircoPage_txt3, R.string.AddcircoPage_txt4, R.string.AddcircoPage_txt5, R.string.AddcircoPage_txt6 };
	private LayoutInflater mInflater;
	private ImageView img;
	private int iconIndex = 0;
	private View olderSelectView = null;
	private ImageButton btnBack, btnDone;
	private LinearLayout next, LinearLayout_choose;
	private LayoutInflater inflater;

	private String Device, region, deviceInfo, verfCode, mobileNo;
	private Intent intent;
	private String InitId;

	private String cheetahID;
	private String circoId;
	private String phone;
	private String isHost;
	private String circoName;
	private String type;
	/**
	 * -1 means no category has been picked; Next checks this to decide whether to call the server
	 * at all.
	 */
	private int types = -1;
	/**
	 * An empty string means no birthday was picked; cheetahtarget then leaves the key out of the
	 * request.
	 */
	private String birthday = "";
	/**
	 * -1 means no gender was picked; the gender dialog sets 0, 1 or 2.
	 */
	private int sex = -1;
	private TextView txtTitle1, txtTitle2;
	private AlertDialog chooseDialog, timeDialog;
	private AlertDialog genderDialog;
	private TextView txtgender;
	private CircoApp application;
	private Tracker mTracker;
	private HorizontalListView hListView;
	private HorizontalListViewAdapter hListViewAdapter;
	private LinearLayout L1, L2;
	private JSONObject jsonObject;
	private TextView txtdate;
	/**
	 * Today's date, captured each time the date row is tapped; mMonth is 1-based because one is
	 * added to Calendar.MONTH.
	 */
	private int mYear, mMonth, mday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.add_circo_page4);
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoDevicePage4"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDevicePage4");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDevicePage4").setAction("enter").setLabel("welcome").build());
		UI.setCustomActionBar(this, R.layout.action_back_bar, this.getString(R.string.chat_menu_profile));
		bindComponent();
	}

	/**
	 * Stores the extras that are passed on to page 5, wires the click listeners and starts with
	 * the birthday and gender rows hidden until a category that uses them is tapped.
	 */
	private void bindComponent() {
		intent = getIntent();
		InitId = intent.getStringExtra("InitId");
		cheetahID = intent.getStringExtra("cheetahID");
		type = intent.getStringExtra("type");
		isHost = intent.getStringExtra("isHost");
		circoName = intent.getStringExtra("CircoName");
		// The back button lives in the custom action bar view installed by UI.setCustomActionBar
		// in onCreate; it is hidden right away, so its listener only fires if something makes it
		// visible.
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setVisibility(View.GONE);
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
		// One dialog instance is reused every time the gender row is tapped, and genderClickListener
		// cancels it after each choice.
		genderDialog = new AlertDialog.Builder(this).create();
		inflater = LayoutInflater.from(this);
		// The list is built before the rows are hidden, so nothing is shown until the first item
		// click.
		initUI();
		L1.setVisibility(View.GONE);
		L2.setVisibility(View.GONE);
		txtTitle1.setVisibility(View.GONE);
		txtTitle2.setVisibility(View.GONE);
	}

	public void initUI() {
		hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
		hListViewAdapter = new HorizontalListViewAdapter(getApplicationContext(), titles, ids);
		hListView.setAdapter(hListViewAdapter);
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each selection clears any gender and birthday picked before, so they never carry
				// over to another category; e.g. picking gender 1 for position 0 and then tapping
				// position 3 leaves sex at -1 and the request holds only type 3.
				types = position;
				sex = -1;
				birthday = "";
				// Only positions 0, 1 and 2 show the birthday and gender rows, and their labels
				// are reset to the prompt text to match the cleared values; for the other
				// positions the rows are hidden and nothing extra is sent.
				if (position == 0 || position == 1 || position == 2) {
					L1.setVisibility(View.VISIBLE);
					L2.setVisibility(View.VISIBLE);
					txtTitle1.setVisibility(View.VISIBLE);
					txtTitle2.setVisibility(View.VISIBLE);
					txtdate.setText(R.string.AddcircoPage_choose_date);
					txtgender.setText(R.string.AddcircoPage_choose);
				} else {
					L1.setVisibility(View.GONE);
					L2.setVisibility(View.GONE);
					txtTitle1.setVisibility(View.GONE);
					txtTitle2.setVisibility(View.GONE);
				}
				// The adapter is told which index is selected and redrawn so the chosen item is
				// highlighted.
				hListViewAdapter.setSelectIndex(position);
				hListViewAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Handles the back button, Next, the birthday row and the gender row, told apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
					next.setEnabled(true);
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
					mTracker.setScreenName("AddCircoDevicePage3");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDevicePage3").setAction("Click").setLabel("AddCircoDevicePage4 Back").build());
					finish();
					Intent intent = new Intent(getApplication(), AddCircoDeviceChoose.class);
					startActivity(intent);
					break;
				case R.id.nextLLOut:
					// Next is disabled before any work so a second tap cannot start a second
					// request or activity; both branches below end by finishing this activity.
					next.setEnabled(false);
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));
					mTracker.setScreenName("AddCircoDevicePage3");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDevicePage4").setAction("Click").setLabel("AddCircoDevicePage4 Next").build());
					// With a category the server call runs first and page 5 opens from its
					// callback; without one page 5 opens at once with the same extras.
					if (types != -1) {
						cheetahtarget();
					} else {
						Intent intent2 = new Intent(getApplication(), AddCircoDevicePage5.class);
						intent2.putExtra("isHost", isHost);
						intent2.putExtra("type", type);
						intent2.putExtra("cheetahID", cheetahID);
						intent2.putExtra("InitId", InitId);
						startActivity(intent2);
						finish();
					}
					break;
				case R.id.LinearLayout_1:
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose date"));
					mTracker.setScreenName("CircoProfileDetailedPage");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoProfileDetailedPage").setAction("Click").setLabel("Choose date").build());
					Calendar mCalendar = new GregorianCalendar();
					mYear = mCalendar.get(Calendar.YEAR);
					mMonth = mCalendar.get(Calendar.MONTH) + 1;
					mday = mCalendar.get(Calendar.DAY_OF_MONTH);
					// The dialog is shown first and its window content is then replaced by the
					// picker, which fills the width.
					final AlertDialog dialog = new AlertDialog.Builder(AddCircoDevicePage4.this).create();
					dialog.show();
					final DatePicker picker = new DatePicker(AddCircoDevicePage4.this);
					// The picker opens on the current year and month.
					picker.setDate(mYear, mMonth);
					picker.setMode(DPMode.SINGLE);
					picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
						@Override
						public void onDatePicked(String date) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							// Today's date is built without zero padding, e.g. month 3 gives
							// "-3-"; SimpleDateFormat still parses it the same as "-03-", so it
							// can be compared with the picked date string.
							String dateString_01 = mYear + "-" + mMonth + "-" + mday;
							Log.e("hemly", "dateString_01= " + dateString_01 + "  date= " + date);
							try {
								Date date_01 = sdf.parse(dateString_01);
								Date date_02 = sdf.parse(date);
								// A date later than today is refused with a toast and birthday
								// keeps its earlier value; today itself is accepted because
								// after() is strict.
								if (date_02.after(date_01)) {
									Toast.makeText(AddCircoDevicePage4.this, getResources().getString(R.string.CircoProfileDetailedPage_error), Toast.LENGTH_LONG).show();
								} else {
									birthday = date;
									txtdate.setText(date);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								Log.e("hemly", "error= " + e1);
							}
							dialog.dismiss();
						}
					});
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setContentView(picker, params);
					dialog.getWindow().setGravity(Gravity.CENTER);
					break;
				case R.id.LinearLayout_2:
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose gender"));
					mTracker.setScreenName("CircoProfileDetailedPage");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoProfileDetailedPage").setAction("Click").setLabel("Choose gender").build());
					// A fresh option layout is inflated on every tap and set into the one reused
					// dialog.
					View layout = inflater.inflate(R.layout.choose_category, null);

					TextView t1 = (TextView) layout.findViewById(R.id.textView_man);
					TextView t2 = (TextView) layout.findViewById(R.id.textView_girl);
					TextView t3 = (TextView) layout.findViewById(R.id.textView_other);
					t1.setOnClickListener(genderClickListener);
					t2.setOnClickListener(genderClickListener);
					t3.setOnClickListener(genderClickListener);
					genderDialog.setView(layout);
					// The dialog cannot be dismissed by back or outside taps, so it closes only
					// when one of the three options is chosen.
					genderDialog.setCancelable(false);
					genderDialog.show();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Each option closes the dialog, shows its label in the gender row and stores its code: 0, 1
	 * or 2.
	 */
	private View.OnClickListener genderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textView_man:
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose man"));
					mTracker.setScreenName("CircoProfileDetailedPage");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoProfileDetailedPage").setAction("Click").setLabel("Choose man").build());
					genderDialog.cancel();
					txtgender.setText(R.string.AddcircoPage_choose_man);
					sex = 0;
					break;
				case R.id.textView_girl:
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose girl"));
					mTracker.setScreenName("CircoProfileDetailedPage");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoProfileDetailedPage").setAction("Click").setLabel("Choose girl").build());
					genderDialog.cancel();
					txtgender.setText(R.string.AddcircoPage_choose_girl);
					sex = 1;
					break;
				case R.id.textView_other:
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose other"));
					mTracker.setScreenName("CircoProfileDetailedPage");
					mTracker.send(new HitBuilders.EventBuilder().setCategory("CircoProfileDetailedPage").setAction("Click").setLabel("Choose other").build());
					genderDialog.cancel();
					txtgender.setText(R.string.AddcircoPage_txt6);
					sex = 2;
					break;
			}
		}
	};

	/**
	 * Builds the request body with "type" always set and "birthday" and "sex" only when chosen,
	 * e.g. types 0 and sex 1 with no date gives {"type":0,"sex":1}. It shows a blocking loader,
	 * then sends the body with cheetahID and circoName; the callback moves on to page 5 whatever
	 * the outcome.
	 */
	private void cheetahtarget() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", types);
			if (!birthday.equals("")) {
				json.put("birthday", birthday);
			}
			if (sex != -1) {
				json.put("sex", sex);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Database.getDatabase(this);
		APIClient client = UserInfo.getAPIClient(this);
		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
		// The loader cannot be cancelled by the user, so the screen stays blocked until the
		// callback runs.
		dialog.setCancelable(false);
		dialog.show();
		client.cheetahTarget(cheetahID, circoName, json, new APICallback(this, true) {
			@Override
			public void frontend() {
				// A failure while closing the loader is only logged, so the navigation below still
				// runs.
				try {
					dialog.cancel();
				} catch (Exception e) {
					Log.e("hemly", "exception = " + e);
				}
				Log();
				// Success and failure both open page 5 with the same extras and finish; the
				// failure branch only adds logs of the HTTP status and the API error code.
				if (getSucceeded()) {
					Intent intent = new Intent(getApplication(), AddCircoDevicePage5.class);
					intent.putExtra("isHost", isHost);
					intent.putExtra("type", type);
					intent.putExtra("cheetahID", cheetahID);
					intent.putExtra("InitId", InitId);
					startActivity(intent);
					finish();
				} else {
					Log.e("SetPhone", "http2   " + getStatusCode());
					Log.e("SetPhone", "api2   " + errorCode);
					Log();
					Intent intent = new Intent(getApplication(), AddCircoDevicePage5.class);
					intent.putExtra("isHost", isHost);
					intent.putExtra("type", type);
					intent.putExtra("cheetahID", cheetahID);
					intent.putExtra("InitId", InitId);
					startActivity(intent);
					finish();
				}
			}
		});
	}
}
