/*
 * Shows one device's location on a Google map and, when opened for an SOS, its SOS path with
 * step-through playback. onCreate reads the intent extras and the device name, then bindComponent
 * builds the map, marker and range circle. For an SOS it then fetches the alarm and tracking state
 * and the path from the API; otherwise it looks up a street address in the background. Path points
 * are kept in sosList in arrival order, playIndex marks the one the main marker sits on, and
 * goToIndex moves both and refreshes the Next/Prev buttons. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy appends live tracking points and clears the alarm on
 * dismissal notices.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SOSData;
import com.veltatec.circo.map.LocationUpdatingAnimation;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.map.SafeZoneMapWrapper;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPage extends Activity {
	/**
	 * sosId stays "-1" when the page is not showing an SOS; every SOS-only branch tests for that
	 * value.
	 */
	private String circoId, circoName, time, sosId = null;
	private double lat,lng;
	/**
	 * playIndex is -1 until the first goToIndex call, so the first jump is never skipped as
	 * "already there".
	 */
	private int status, power, range, playIndex = -1;
	private RelativeLayout timeLayout, playLayout;
	private ImageButton btnDisAlarm, btnNext, btnPrev;
	/**
	 * canClick blocks a second dismiss request while one is still waiting for its API response.
	 */
	private boolean isAlarm, isSafe, canClick = true;
	private GoogleMap googleMap;
	private Marker marker;
	/**
	 * Path points in the order they were added: first the fetched path, then live tracking points
	 * from the receiver.
	 */
	private ArrayList<SOSData> sosList = new ArrayList<SOSData>();
	/**
	 * One readable database shared by the name lookup in onCreate and the read-flag update in
	 * setAlarm.
	 */
	SQLiteDatabase db = Database.getHelper(this).getReadableDatabase();
	private LocationUpdatingAnimation animation;
	private boolean isTracking = false;
	private Handler handler;
	private CircoApp application;
	private Tracker mTracker;

	/**
	 * One listener shared by the Back, Disarm, Next and Prev buttons, which picks its branch by
	 * view id; each branch logs the click to Answers and the analytics tracker before acting.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btnBack){
				Answers.getInstance().logLevelStart(new LevelStartEvent()
		        .putLevelName("Back"));
				mTracker.setScreenName("MapPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("MapPage")
				    .setAction("Click")
				    .setLabel("MapPage Back")
				    .build());
				finish();
			} else if (v.getId() == R.id.btnDisAlarm) {
				// Only acts while the SOS is still dismissable and no earlier dismiss request is
				// pending.
				if (isAlarm && canClick) {
					canClick = false;
					Answers.getInstance().logLevelStart(new LevelStartEvent()
			        .putLevelName("Disarm SOS"));
				mTracker.setScreenName("MapPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("MapPage")
				    .setAction("Click")
				    .setLabel("Disarm SOS")
				    .build());
					APIClient client = UserInfo.getAPIClient(MapPage.this);
					client.dismissCheetahSOS(circoId, sosId, new APICallback(MapPage.this) {
						@Override
						public void frontend() {
							if (getSucceeded()) {
								setAlarm(false);
							}
							// Reapplies the current state so the button image is redrawn after
							// either outcome; canClick is then released so the user can try again.
							setAlarm(isAlarm);
							canClick = true;
						}
					});
				}
			} else if (v.getId() == R.id.btnNext) {
				Answers.getInstance().logLevelStart(new LevelStartEvent()
		        .putLevelName("Next")
		       );
				mTracker.setScreenName("MapPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("MapPage")
				    .setAction("Click")
				    .setLabel("MapPage Next")
				    .build());
				// The info window is hidden before the marker moves so it does not keep showing
				// the previous point's snippet.
				marker.hideInfoWindow();
				// Moves only if a later point exists; for example, with 3 points and playIndex 2,
				// index 3 fails the check and only the button tint is refreshed.
				if(playIndex + 1 >= 0 && playIndex + 1 < sosList.size() ) {
					goToIndex(playIndex+1);
					clickEffect(btnNext);
				}
				updateNextPrevButton();
			} else if (v.getId() == R.id.btnPrev) {
				Answers.getInstance().logLevelStart(new LevelStartEvent()
		        .putLevelName("Prev")
		       );
				mTracker.setScreenName("MapPage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("MapPage")
				    .setAction("Click")
				    .setLabel("MapPage Prev")
				    .build());
				marker.hideInfoWindow();
				// Same bounds check going backwards: at playIndex 0 the target -1 is rejected.
				if(playIndex - 1 >= 0 && playIndex - 1 < sosList.size() ) {
					goToIndex(playIndex-1);
					clickEffect(btnPrev);
				}
				updateNextPrevButton();
			}

		}
	};
	
	/**
	 * Must run after onCreate has set circoId, lat, lng, status, power, isSafe, time, range and
	 * sosId, since it reads all of them. It also creates the handler and animation that
	 * clickEffect and the API callbacks use later.
	 */
	private void bindComponent() {
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		btnDisAlarm = (ImageButton)findViewById(R.id.btnDisAlarm);
		btnDisAlarm.setOnClickListener(onClickListener);
		btnNext = (ImageButton)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onClickListener);
		btnPrev = (ImageButton)findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(onClickListener);

		((ImageButton)findViewById(R.id.btnBack)).setOnClickListener(onClickListener);
		timeLayout = (RelativeLayout)findViewById(R.id.timeLayout);
		playLayout = (RelativeLayout)findViewById(R.id.playLayout);

		// 取得位置資料，加到地圖上
        if(!sosId.equals("-1")) {
        	isSafe = false;
        }
        SafeZoneMapWrapper.loadPOI(this, googleMap, circoId, null, null, null);
        // The main marker starts at the position from the extras, with the device name as title
        // and the raw time as snippet; goToIndex and the address task later replace the snippet.
        marker = googleMap.addMarker(Map.makeCircoMarkerOptions(
				getApplicationContext(), circoId, lat, lng, status, power, isSafe).title(circoName).snippet(time));

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14.0f));

		TextView textTime = (TextView)findViewById(R.id.textTime);
		textTime.setText(getTimeStr(time));

		// Circle around the starting position, sized by the "Range" extra.
		googleMap.addCircle(Map.makeCircleOptions(String.valueOf(lat),
				String.valueOf(lng), String.valueOf(range)));
       handler = new Handler();
       // The handler is kept in a field because clickEffect also posts its delayed reset on it.
       animation = new LocationUpdatingAnimation(handler,
       			(RelativeLayout)findViewById(R.id.refreshLayout), null
    		   , new int[]{R.drawable.btn_track_play_disable, R.drawable.btn_track_play}
       		   , new int[]{R.drawable.icn_tracking_01, R.drawable.icn_tracking_02
       			   , R.drawable.icn_tracking_03, R.drawable.icn_tracking_04, R.drawable.icn_tracking_05});

	}

	/**
	 * Stores the alarm state and swaps the disarm button image. Turning the alarm on also marks
	 * this device's SOS as read in the local database through CircoData.setSoSread.
	 */
	private void setAlarm(boolean alarm) {
		isAlarm = alarm;
		if(isAlarm) {
			btnDisAlarm.setImageResource(R.drawable.icn_sos_cancel_normal);
			CircoData.setSoSread(db, circoId, "0");
			Log.e("robinsetAlarm", "\u5df2\u770b\u904esos " + circoId);
		} else {
			btnDisAlarm.setImageResource(R.drawable.icn_sos_cancel_disable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.circo_map);
		UI.setCustomActionBar(this, R.layout.action_back_bar,
				getString(R.string.poi_location));

		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		Bundle extras = getIntent().getExtras();
		circoId = extras.getString("CircoId");
		time = extras.getString("Time");
		status = extras.getInt("Status");
		power = extras.getInt("Power");
		lat = extras.getDouble("Latitude");
		lng = extras.getDouble("Longitude");
		isSafe = extras.getBoolean("Safe");
		range = extras.getInt("Range");
		// The "-1" default makes a missing SOSId extra select the plain location view below.
		sosId = extras.getString("SOSId", "-1");
		Cursor c = db.rawQuery("SELECT * FROM `circo` where CircoId=?",
				new String[] { circoId });
		// If no row matches, circoName stays null and the marker has no title.
		if (c.moveToFirst()) {
			circoName = c.getString(c.getColumnIndex("Name"));
		}
		c.close();

		bindComponent();
		if(!sosId.equals("-1")) {
			// SOS mode: red action bar with the SOS title, and the single-time label hidden in
			// favour of the playback controls.
			getActionBar().getCustomView().setBackgroundColor(0xffff0000);
			((TextView)getActionBar().getCustomView().findViewById(R.id.barText)).setText(getString(R.string.sos));
			timeLayout.setVisibility(View.GONE);
			Log.e("MapPage" , "ssod = -1 ok");
			APIClient client = UserInfo.getAPIClient(this);
			client.getCheetahInfo(circoId, new APICallback(this, true) {
				@Override
				public void frontend() {
					Log();
					if (getSucceeded()) {
						try {
							JSONObject jobj = new JSONObject(content);
							// The SOS can be dismissed only while sos_status is 1.
							boolean dismissable = (Integer.valueOf(jobj.getString("sos_status")) == 1);
							// Tracking counts as active only when the server reports it and the
							// SOS is still dismissable.
							isTracking = (jobj.getString("trackingStatus").equals("1") && dismissable);
							setAlarm(dismissable);

							// The tracking animation runs only if the active tracking belongs to
							// this SOS; otherwise the play controls are shown so the user can step
							// through the stored path.
							if (isTracking && sosId.equals(jobj.getString("tracking_callbackID"))) {
								playLayout.setVisibility(View.INVISIBLE);
								animation.start();
							} else {
								playLayout.setVisibility(View.VISIBLE);
								animation.end();
							}							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			});
			
			SOSData.getSOSPath(db, circoId, sosId);

			client.getCheetahSOSPath(circoId, sosId, new APICallback(MapPage.this, true) {
				@Override
				public void frontend() {
					Log();
					if (getSucceeded()) {
						
						try {
							// Each entry gives latitude in "y", longitude in "x" and a checkinTime
							// string, which TimeUtil.parseTime reads with the yyyy-MM-dd HH:mm:ss
							// pattern.
							JSONArray jarr= new JSONArray(content);
							ArrayList<SOSData> tmpList = new ArrayList<SOSData>();
							for(int i = 0; i < jarr.length(); i++) {
								JSONObject jobj = jarr.getJSONObject(i);
								SOSData sos = new SOSData(circoId, sosId, jobj.getString("y"), 
										jobj.getString("x"), 
										TimeUtil.parseTime(jobj.getString("checkinTime"), "yyyy-MM-dd HH:mm:ss"));
								tmpList.add(sos);
							}
							// addPoints draws a dot for each point and appends it to sosList
							// without clearing it, so points already added by the receiver are
							// kept.
							addPoints(tmpList);
							// Jumps to the newest point. playIndex starts at -1, so even a path with
							// a single point moves the marker there.
							goToIndex(sosList.size() - 1);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// On failure the map keeps only the starting marker and circle.
						showErrorMsg(context);

					}
				}
			});
			

			Answers.getInstance().logLevelStart(new LevelStartEvent()
	        .putLevelName("Enter SOS tracking page")
	       );
			mTracker.setScreenName("MapPage");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			mTracker.enableAutoActivityTracking(false);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableExceptionReporting(true);
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("MapPage")
			    .setAction("enter")
			    .setLabel("Enter SOS tracking page")
			    .build());
		} else {
			// Plain location mode: no disarm button or playback, just an address lookup for the
			// marker snippet.
			btnDisAlarm.setVisibility(View.GONE);
			playLayout.setVisibility(View.INVISIBLE);
			// From Honeycomb on, executeOnExecutor with the thread pool runs the task in parallel
			// instead of in the serial AsyncTask queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getAddressTask.execute();
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.veltatec.circo.main.SNS_RECEIVE");
		// From Android 13 on, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
		// inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, intentFilter);

	}

	// 得到位址
	AsyncTask<Void, Void, String> getAddressTask = new AsyncTask<Void, Void, String>() {
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread, so the address lookup does not block the UI; onPostExecute
			// then runs on the main thread and replaces the marker's time snippet with the
			// address.
			String address = LocationUtil.getAddress(MapPage.this, String.valueOf(lat), 
					String.valueOf(lng), true, false);
			return address;
		}

		@Override
		protected void onPostExecute(String address) {
			marker.setSnippet(address);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Renders white text at 60 × display density pixels into a bitmap sized from the text's
	 * measured bounds. Drawing at (-left, -top) puts the top-left of those bounds at the bitmap's
	 * origin.
	 */
	private Bitmap getText(String text) {
		// Change text to Bitmap
		Rect boundsText = new Rect();
		Paint paintText = new Paint();

		paintText.setTextSize(60 * getResources().getDisplayMetrics().density);
		paintText.getTextBounds(text, 0, text.length(), boundsText);
		paintText.setColor(0xffffffff);
		
		Bitmap.Config conf = Bitmap.Config.ARGB_4444;
		Bitmap bmpText = Bitmap.createBitmap(boundsText.width()+boundsText.left, boundsText.height(), conf);
		Canvas canvasText = new Canvas(bmpText);
		canvasText.drawText(text, -boundsText.left, -boundsText.top, paintText);
		return bmpText;
	}
	
	/**
	 * Created on the first addPoint call and then shared by every path dot marker.
	 */
	private BitmapDescriptor trackPoint = null;

	private void addPoint(String lat, String lng, String time) {
		LatLng latlng = new LatLng(Double.valueOf(lat),Double.valueOf(lng));
		if(trackPoint == null) {
			trackPoint = BitmapDescriptorFactory.fromResource(R.drawable.icn_path_dot_small);
		}
		// Anchor (0.5, 0.5) centres the dot on its position, and its title is the point's time.
		googleMap.addMarker(new MarkerOptions().icon(trackPoint)
				.position(latlng).title(time).anchor(0.5f, .5f));
	}
	private void addPoints(ArrayList<SOSData> arr) {
		for(SOSData data: arr) {
			addPoint(data.lat, data.lng, data.time);
			sosList.add(data);
		}
	}

	/**
	 * Drops the year from a "yyyy-MM-dd HH:mm:ss" string, giving "MM-dd HH:mm:ss". Any string that
	 * does not split that way throws inside the try, and "" is returned.
	 */
	private String getTimeStr(String time) {
		String s = "";
		try {
			String[] date_and_time = time.split(" ");
			String[] date = date_and_time[0].split("-");
			String[] time_ = date_and_time[1].split(":");
			s = date[1]+"-"+date[2]+" "+time_[0]+":"+time_[1]+":"+time_[2];
		} catch(Exception e) {
			
		}
		return s;
	}

	private void goToIndex(int index) {
		// Does nothing for the current index or one outside sosList, so an empty list never moves
		// the marker.
		if(playIndex == index || index < 0 || index >= sosList.size())
			return;
		SOSData sos_data = sosList.get(index);
		LatLng latlng = new LatLng(Double.valueOf(sos_data.lat),Double.valueOf(sos_data.lng));
		marker.setSnippet(sos_data.time);
		marker.setPosition(latlng);
		// Pans over 500 ms without changing the zoom.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 500, null);
		Log.d("SOS", sos_data.time);
		((TextView)findViewById(R.id.playTime)).setText(getTimeStr(sos_data.time));
		// playIndex must be updated before updateNextPrevButton, which reads it.
		playIndex = index;
		updateNextPrevButton();
	}

	/**
	 * A grey multiply filter dims a button when no point lies in its direction, and white restores
	 * it. For example, with 3 points at playIndex 0, Prev is dimmed and Next is normal.
	 */
	private void updateNextPrevButton() {
		if( playIndex - 1 < 0){
			btnPrev.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
		} else {
			btnPrev.setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
		}
		if( playIndex + 1 >= sosList.size()){
			btnNext.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
		} else {
			btnNext.setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
		}
	}

	private void clickEffect(final ImageButton button) {
		// Flashes only when the new index is strictly inside the list. At either end the delayed
		// reset to white would otherwise overwrite the grey that updateNextPrevButton has just
		// applied.
		if(playIndex > 0 && playIndex < sosList.size() - 1) {
			button.setColorFilter(0xff198cb4, PorterDuff.Mode.MULTIPLY);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					button.setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
				}
			} , 150);
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			CircoNotification notif = new CircoNotification(b);
			// Only tracking notices for the device shown here are used; others fall through to the
			// CircoInfo check.
			if (notif.type == CircoNotification.NotificationType.CircoTracking && notif.to.equals(circoId)) {
				String time = TimeUtil.parseTime(notif.checkinTime,
						"yyyy-MM-dd HH:mm:ss");
				// The toast is shown only while this page is the app's current activity.
				if(CircoApp.getCurrentActivity() == MapPage.this) {
					Toast.makeText(context, time, Toast.LENGTH_LONG).show();
				}
				// Each live point is drawn, appended and jumped to, so the marker always follows
				// the newest position.
				addPoint(notif.latitude, notif.longitude, time);
				sosList.add(new SOSData(circoId, notif.sosId, notif.latitude, notif.longitude, time));
				goToIndex(sosList.size()-1);
				
				// When tracking stops, the play controls come back; otherwise the animation is
				// started once and left running.
				if (notif.stopTracking) {
					playLayout.setVisibility(View.VISIBLE);
					animation.end();
				} else {
					if (!animation.running()) {
						playLayout.setVisibility(View.INVISIBLE);
						animation.start();
					}
				}
			} else if(notif.type == CircoNotification.NotificationType.CircoInfo && notif.message != null) {
				// A dismissal notice turns off the alarm state and the disarm button image.
				if(notif.message.contains("notif_sos_dismiss")) {
					setAlarm(false);
				}
			}
		}
	};		

}
