/*
 * Shows and edits a stored target for one circo. The target is a category picked from a horizontal
 * icon list, plus a birthday and a sex that apply only to the first three categories. onCreate
 * sends analytics, then bindComponent reads the intent extras and wires the views, initUI fills
 * the list, and loaddata copies the JSON stored in the local database into both the current fields
 * and the "first_" fields. Only a host can change anything; other users see greyed labels and taps
 * do nothing. Done saves the current choice locally, sends it through the API client and closes
 * the screen.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CircoProfileDetailedPage extends Activity {


	private String circoId;
	private String circoName;
	private CircoApp application;
	private Tracker mTracker;

	private ImageButton btnDone;
	private LinearLayout L1,L2,LinearLayout_choose;
	private AlertDialog genderDialog;
	private LayoutInflater inflater;
	private TextView txtdate,txtgender,txtTitle1,txtTitle2,textView1;
	private JSONObject jsonObject;
	private boolean isHost;

	/**
	 * Today's date, read each time the date row is opened. The month is 1-based here so it matches
	 * the picker and the date string built for the future-date check.
	 */
	private int mYear,mMonth,mday;
	/**
	 * The list labels and the list icons (ids) are parallel arrays. A list position is the
	 * category code saved as "type", and positions 0 to 2 are the categories that show the
	 * birthday and sex rows.
	 */
	public static final int[] titles = {R.string.AddcircoPage_txt1,R.string.AddcircoPage_txt2,R.string.AddcircoPage_txt3,R.string.AddcircoPage_txt4,R.string.AddcircoPage_txt5,R.string.AddcircoPage_txt6};
	private static final int[] ids = { R.drawable.img_user_child_active, R.drawable.img_user_elder_active,
		 R.drawable.img_user_pet_active, R.drawable.img_user_car_active,R.drawable.img_user_bike_active,R.drawable.img_user_other_active};
	private static final int[] resSmartIds = { R.drawable.img_user_child, R.drawable.img_user_elder,
		 R.drawable.img_user_pet, R.drawable.img_user_car,R.drawable.img_user_bike,R.drawable.img_user_other};
	private HorizontalListView hListView;
	private HorizontalListViewAdapter  hListViewAdapter;
	private LayoutInflater mInflater;
	private LinearLayout mGallery;
	private ImageView img;
	private int iconIndex = 0;
	private View olderSelectView = null;
	/**
	 * Values read from storage by loaddata, kept so they can be restored if the stored category is
	 * picked again. -1 and "" mean nothing was stored.
	 */
	private int first_type = -1;
	private String first_birthday = "";
	private int first_sex  = -1;
	/**
	 * The current choice that Done saves. A type of -1 means no category was loaded or picked, so
	 * Done only closes the screen.
	 */
	private int type = -1;
	private String birthday = "";
	/**
	 * Parts of the stored birthday, with a 1-based month, used only to open the picker on that
	 * month. A birthday picked on this screen does not update them.
	 */
	private int birthdaymYear = -1;
	private int birthdaymMonth = -1;
	private int birthdaymday = -1;
	private int sex = -1;
	private int DFbirthday = -1;
	private AlertDialog chooseDialog;
	private AlertDialog timeDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(UI.getWaringView(this, R.layout.circo_profile_detailed_page));
		application = (CircoApp) getApplication();   
		mTracker = application.getDefaultTracker();  

		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfileDetailedPage"));

		mTracker.setScreenName("CircoProfileDetailedPage");

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The screen view is already sent by hand above, so automatic activity tracking is
		// switched off.
		mTracker.enableAutoActivityTracking(false); 
		mTracker.enableAdvertisingIdCollection(true);  
		mTracker.enableExceptionReporting(true);   

		mTracker.send(new HitBuilders.EventBuilder().
				setCategory("CircoProfileDetailedPage").
				setAction("enter").
				setLabel("welcome").
				build()
				);


		UI.setCustomActionBar(this, R.layout.action_done_bar, getString(R.string.CircoProfilePage_from_txt));

		// This order is required: loaddata uses the views and the list adapter that bindComponent
		// and initUI create.
		bindComponent();
		loaddata();
	}


	private void bindComponent(){
		// The starting intent must carry extras, or this line throws. circoId is the key for both
		// the local database and the API call.
		Bundle b = getIntent().getExtras();	
		circoId = b.getString("CircoId");
		circoName = b.getString("CircoName");
		isHost = b.getBoolean("isHost");
		btnDone = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnDone);
		btnDone.setOnClickListener(onClickListener);

		L1 = (LinearLayout) findViewById(R.id.LinearLayout_1);
		L2 = (LinearLayout) findViewById(R.id.LinearLayout_2);

		txtdate = (TextView) findViewById(R.id.txtdate);
		txtgender = (TextView) findViewById(R.id.txtgender);
		txtTitle1 = (TextView) findViewById(R.id.textView_title1);
		txtTitle2 = (TextView) findViewById(R.id.textView_title2);
		textView1 = (TextView) findViewById(R.id.textView1);

		// Only hosts get click listeners on the two rows. The category list is gated separately,
		// inside its own item listener.
		if(isHost){
			L1.setOnClickListener(onClickListener);
			L2.setOnClickListener(onClickListener);
		}else{
			txtTitle1.setTextColor(Color.parseColor("#A2A2A2"));
			txtTitle2.setTextColor(Color.parseColor("#A2A2A2"));
			txtdate.setTextColor(Color.parseColor("#A2A2A2"));
			txtgender.setTextColor(Color.parseColor("#A2A2A2"));
			textView1.setTextColor(Color.parseColor("#A2A2A2"));
		}

		genderDialog = new AlertDialog.Builder(this).create();
		inflater = LayoutInflater.from(this);


		initUI();

		// The rows start hidden. loaddata or a list pick shows them again for categories 0 to 2.
		L1.setVisibility(View.GONE);
		L2.setVisibility(View.GONE);
		txtTitle1.setVisibility(View.GONE);
		txtTitle2.setVisibility(View.GONE);

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btnDone:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoProfileDetailedPage Done"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("CircoProfileDetailedPage Done")
				.build());


				// type is -1 only when nothing was loaded and nothing was picked, so there is no
				// target to save.
				if(type != -1){
					cheetahtarget();
				}else{
					finish();
				}
				break;
			case R.id.LinearLayout_1:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose date"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("Choose date")
				.build());


				// Calendar.MONTH counts from 0, so for example March gives 2, and the +1 makes it
				// 3.
				Calendar mCalendar = new GregorianCalendar();
				mYear = mCalendar.get(Calendar.YEAR); // 
				mMonth = mCalendar.get(Calendar.MONTH) +1; // 
				mday = mCalendar.get(Calendar.DAY_OF_MONTH); // 获取当天日期

				// The dialog is shown first and its window content is replaced afterwards.
				// AlertDialog installs its own layout when it is first shown, and that layout
				// would otherwise replace the picker.
				final AlertDialog dialog = new AlertDialog.Builder(CircoProfileDetailedPage.this).create();
				dialog.show();

				final DatePicker picker = new DatePicker(CircoProfileDetailedPage.this);
				Log.e("dbgischeck", "birthdaymYear= " + birthdaymYear + " birthdaymMonth= " + birthdaymMonth);
				// The picker opens on the month of the birthday read by loaddata if there is one,
				// otherwise on the current month. The month is 1-based in both cases.
				if(birthdaymYear != -1){
					picker.setDate(birthdaymYear, birthdaymMonth);
				}else {
					picker.setDate(mYear, mMonth);
				}
				picker.setMode(DPMode.SINGLE);
				picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
					@Override
					public void onDatePicked(String date) {

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						// The fields are not zero-padded, so day 7 of month 3 gives a string
						// ending in "-3-7". SimpleDateFormat still parses this with the
						// "yyyy-MM-dd" pattern, because parsing accepts single-digit fields.
						String dateString_01 = mYear + "-" + mMonth + "-" + mday;

						Log.e("dbg", "dateString_01= " + dateString_01 + "  date= " + date);
						// 格式化日期
						Date date_01;
						try {
							date_01 = sdf.parse(dateString_01);
							Date date_02 = sdf.parse(date);
							// after() is strict, so picking today is accepted. A later date only
							// shows the error toast and leaves birthday and the label unchanged.
							if(date_02.after(date_01)) {
								Toast.makeText(CircoProfileDetailedPage.this, CircoProfileDetailedPage.this.getResources().getString(R.string.CircoProfileDetailedPage_error), Toast.LENGTH_LONG).show();
							}else {
								birthday = date;
								txtdate.setText(date);

							}
						} catch (Exception e) {
							e.printStackTrace();
							// If either string fails to parse, the pick is dropped. The dialog
							// below is dismissed in every case.
							Log.e("dbg", "error= " + e);
						}

						dialog.dismiss();
					}
				});
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setContentView(picker,params);
				dialog.getWindow().setGravity(Gravity.CENTER);
				break;
			case R.id.LinearLayout_2:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose gender"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("Choose gender")
				.build());



				// A fresh layout is inflated on each open and set into the one reused dialog. The
				// dialog cannot be cancelled, so it closes only through one of the three options.
				View layout = inflater.inflate(R.layout.choose_category, null);
				TextView t1 = (TextView) layout.findViewById(R.id.textView_man);
				TextView t2 = (TextView) layout.findViewById(R.id.textView_girl);
				TextView t3 = (TextView) layout.findViewById(R.id.textView_other);
				t1.setOnClickListener(genderClickListener);
				t2.setOnClickListener(genderClickListener);
				t3.setOnClickListener(genderClickListener);
				genderDialog.setView(layout);
				genderDialog.setCancelable(false);
				genderDialog.show();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener genderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){

			// Sex codes are 0, 1 and 2 for these three options. initUI and loaddata map the same
			// codes back to the same labels.
			case R.id.textView_man:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose man"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("Choose man")
				.build());

				genderDialog.cancel();
				txtgender.setText(R.string.AddcircoPage_choose_man);
				sex = 0;
				break;
			case R.id.textView_girl:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose girl"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("Choose girl")
				.build());

				genderDialog.cancel();
				txtgender.setText(R.string.AddcircoPage_choose_girl);
				sex = 1;
				break;
			case R.id.textView_other:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose other"));

				mTracker.setScreenName("CircoProfileDetailedPage");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoProfileDetailedPage")
				.setAction("Click")
				.setLabel("Choose other")
				.build());

				genderDialog.cancel();
				txtgender.setText(R.string.AddcircoPage_txt6);
				sex = 2;
				break;
			default:
				break;

			}

		}
	};

	public void initUI() {  
		hListView = (HorizontalListView) findViewById(R.id.horizon_listview);  
		hListViewAdapter = new HorizontalListViewAdapter(getApplicationContext(), titles, ids);
		hListView.setAdapter(hListViewAdapter);
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For non-hosts a tap changes nothing: neither the values nor the highlighted
				// item.
				if(isHost){
					type = position;
					// Picking the stored category again restores the stored birthday and sex, in
					// the labels and in the values that Done saves.
					if(first_type == position){
						//顯示之前的值
						birthday = first_birthday;
						sex = first_sex;
						// Only categories 0 to 2 show the birthday and sex rows. For other
						// categories the restored values are still kept and saved, even though
						// they are hidden.
						if(position == 0 || position == 1 || position == 2){
							L1.setVisibility(View.VISIBLE);
							L2.setVisibility(View.VISIBLE);
							txtTitle1.setVisibility(View.VISIBLE);
							txtTitle2.setVisibility(View.VISIBLE);
							
							//日期
							if(!first_birthday.equals("")){
								txtdate.setText(first_birthday);
							}else {
								txtdate.setText(R.string.AddcircoPage_choose_date);
							}

							//性別
							if(first_sex == 0){
								txtgender.setText(R.string.AddcircoPage_choose_man);
							}else if(first_sex == 1){
								txtgender.setText(R.string.AddcircoPage_choose_girl);
							}else if(first_sex == 2){
								txtgender.setText(R.string.AddcircoPage_txt6);
							}else{
								txtgender.setText(R.string.AddcircoPage_choose);
							}


						}else{
							L1.setVisibility(View.GONE);
							L2.setVisibility(View.GONE);
							txtTitle1.setVisibility(View.GONE);
							txtTitle2.setVisibility(View.GONE);
						}
					}else{
						//顯示預設值
						sex = -1;
						birthday = "";
						if(position == 0 || position == 1 || position == 2){
							L1.setVisibility(View.VISIBLE);
							L2.setVisibility(View.VISIBLE);
							txtTitle1.setVisibility(View.VISIBLE);
							txtTitle2.setVisibility(View.VISIBLE);

							txtdate.setText(R.string.AddcircoPage_choose_date);
							txtgender.setText(R.string.AddcircoPage_choose);
						}else{
							L1.setVisibility(View.GONE);
							L2.setVisibility(View.GONE);
							txtTitle1.setVisibility(View.GONE);
							txtTitle2.setVisibility(View.GONE);
						}
					}

					// Moves the highlight to the picked item. notifyDataSetChanged redraws the
					// list so the change shows.
					hListViewAdapter.setSelectIndex(position);
					hListViewAdapter.notifyDataSetChanged();
				}
			}
		});  

	}

	private void cheetahtarget() {

		JSONObject json = new JSONObject();
		try {
			// type is stored as a JSON number. loaddata reads it back through getString and
			// parseInt.
			json.put("type",type);
			// birthday and sex start as the values loaded in loaddata(), follow any pick on this
			// screen and are cleared by a change of category. A key is left out entirely when it
			// has no value.
			if(!birthday.equals("")){
				json.put("birthday",birthday);
			}
			if(sex != -1){
				json.put("sex",sex);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// DB
		SQLiteDatabase db = Database.getDatabase(this);
		CircoData.setCheetahTarget(db, circoId, json.toString());

		APIClient client = UserInfo.getAPIClient(this);   

		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(this);
		dialog.setCancelable(false);
		// The loading dialog cannot be cancelled by the user. It stays up until the callback's
		// frontend cancels it.
		dialog.show();

		client.cheetahTarget(circoId, circoName, json,new APICallback(this,true) {
			@Override
			public void frontend()  {
				try {
					dialog.cancel();
				} catch (Exception e) {
					Log.e("dbg", "exception = " + e);
				}
				Log();
				// The screen closes whether or not the call succeeded. A failure is only logged,
				// and the local database already holds the new target.
				if (getSucceeded()){
					CircoProfileDetailedPage.this.finish();
				}else {
					Log.e("SetPhone", "http2   "+getStatusCode());    
					Log.e("SetPhone", "api2   "+errorCode);
					Log();
					CircoProfileDetailedPage.this.finish();
				}
			}
		});
	}

	private void loaddata(){
		
		SQLiteDatabase db = Database.getDatabase(this);
		// This is the JSON string written by cheetahtarget, looked up by circoId.
		String storedTarget = CircoData.getCheetahTarget(db,circoId);
		Log.e("dbg", "storedTarget = " + storedTarget);
		
		
		try {
			jsonObject = new JSONObject(storedTarget);

			// The org.json getString call returns a numeric value as its text, so a type stored as
			// a number parses back with parseInt.
			int choose = Integer.parseInt(jsonObject.getString("type"));
			type = choose;
			first_type = choose;
			// The adapter must already exist here, which is why initUI runs before loaddata.
			hListViewAdapter.setSelectIndex(choose);
			hListViewAdapter.notifyDataSetChanged();
			
			if(choose == 0 || choose == 1 || choose == 2){
				L1.setVisibility(View.VISIBLE);
				L2.setVisibility(View.VISIBLE);
				txtTitle1.setVisibility(View.VISIBLE);
				txtTitle2.setVisibility(View.VISIBLE);
			}else{
				L1.setVisibility(View.GONE);
				L2.setVisibility(View.GONE);
				txtTitle1.setVisibility(View.GONE);
				txtTitle2.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			// If the string cannot be parsed, jsonObject stays null and the method returns below.
			// If only "type" is missing, jsonObject is set, type stays -1, and birthday and sex
			// are still read.
			e.printStackTrace();
			Log.e("dbg", "error = " + e);
		}

		// nothing stored or unreadable data: keep the defaults
		if(jsonObject == null){
			return;
		}

		try {
			// A missing "birthday" key jumps to the outer catch. birthday and first_birthday stay
			// "", and the label keeps its layout text.
			String birthdays = jsonObject.getString("birthday");
			birthday = birthdays;
			first_birthday = birthdays;
			txtdate.setText(birthdays);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// 格式化日期
			Date date_01;
			try {
				// A birthday that cannot be parsed is still shown and saved, but the picker's year
				// and month stay -1, so the picker opens on the current month.
				date_01 = sdf.parse(birthdays);
				Calendar cal = Calendar.getInstance();  
				cal.setTime(date_01);  
				int year = cal.get(Calendar.YEAR);  
				//因为月份是从0开始的,所以获取时间的时候需要+1;  
				int month = cal.get(Calendar.MONTH) + 1;  
				int day = cal.get(Calendar.DAY_OF_MONTH);  
				birthdaymYear = year;
				birthdaymMonth = month;
				birthdaymday = day;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("dbg", "error= " + e);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DFbirthday = -1;
			Log.e("dbg", "error = " + e);
		}

		try {
			// A missing "sex" key leaves sex at -1. A value other than "0", "1" or "2" is stored
			// but does not change the label.
			String sexs = jsonObject.getString("sex");
			int sexsa = Integer.parseInt(jsonObject.getString("sex"));
			sex = sexsa;
			first_sex = sexsa;
			
			if(sexs.equals("0")){
				txtgender.setText(R.string.AddcircoPage_choose_man);
			}else if(sexs.equals("1")){
				txtgender.setText(R.string.AddcircoPage_choose_girl);
			}else if(sexs.equals("2")){
				txtgender.setText(R.string.AddcircoPage_txt6);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("dbg", "error = " + e);
		}
	}


	@Override
	protected void onDestroy() {
		// System.gc() is only a hint to the VM and may not run a collection. The normal teardown
		// follows.
		System.gc();
		super.onDestroy();
	}

	
}
