/*
 * Lets the user view or place one safe zone on a map. onCreate reads the extras into fields,
 * titles the action bar with the zone name or a default, and builds a SafeZoneMapWrapper from the
 * starting position and range. In edit mode a 40 ms loop keeps the wrapper's circle centred on the
 * wrapper's current position, and the seek bar resizes that circle. In read-only mode Done and the
 * seek bar are hidden, and the wrapper's own check runnable is posted instead. onDestroy stops
 * both loops before clearing the map.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltatec.circo.map.SafeZoneMapWrapper;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

/**
 * Map of one safe zone. The pin stays at the screen centre: dragging the map moves the zone and
 * the seek bar sets its range; Done hands Latitude, Longitude and Range back. Type "noEdit" only
 * shows the zone.
 */
public class POILocation extends Activity {

	private CircoApp application;
	private Tracker mTracker;

	private String circoId;
	private String name;
	private String type;
	private String show;
	private boolean readOnly;

	private int iconIndex = 0;
	private double lat;
	private double lng;
	/**
	 * Default range in metres, kept when the Range extra is missing or not a number.
	 */
	private int range = 150;

	private GoogleMap map;
	private SafeZoneMapWrapper mapWrapper;
	private ImageView markerView;
	private SeekBar seekBar;
	private TextView range_txt;

	/**
	 * Runs timerRun on the main thread until onDestroy removes it.
	 */
	private Handler mHandlerTime = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Answers());

		setContentView(R.layout.add_poi_location);

		Answers.getInstance().logLevelStart(new LevelStartEvent()
		.putLevelName("POILocation"));

		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("POILocation");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		getExtras(getIntent().getExtras());

		UI.setCustomActionBar(this, R.layout.action_doneback_bar,
				(name == null || name.equals("")) ? getString(R.string.poi_location) : name);

		bindComponent();

		// Must follow bindComponent, which creates seekBar, range_txt and mapWrapper.
		setSeekBar();
	}

	@Override
	public void onDestroy() {
		// The loops stop before map.clear so no later run touches a removed circle.
		mHandlerTime.removeCallbacks(timerRun);
		mapWrapper.stopHandler();
		map.clear();
		super.onDestroy();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.btnBack) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				finish();
			} else if (v.getId() == R.id.btnDone) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Done"));
				actionDone();
			}
		}
	};

	private void getExtras(Bundle extras) {
		circoId = extras.getString("CircoId");
		lat = extras.getDouble("Latitude");
		lng = extras.getDouble("Longitude");
		name = extras.getString("Name");
		type = extras.getString("Type");
		show = extras.getString("show");
		// Icon and Range come as String from CircoPOISettingPage and as int from AddPOIPage.
		try {
			// A missing extra becomes the string "null", which Integer.valueOf rejects, so the
			// default stays.
			iconIndex = Integer.valueOf(String.valueOf(extras.get("Icon")));
		} catch (Exception e) { }
		try {
			range = Integer.valueOf(String.valueOf(extras.get("Range")));
		} catch (Exception e) { }
		// Only the exact type "noEdit" is read-only; a null type is editable.
		readOnly = "noEdit".equals(type);
		Log.d("POI", "POILocation " + circoId + " type " + type + " range " + range);
	}

	private void bindComponent() {

		ImageButton btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);
		ImageButton btnDone = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnDone);
		btnDone.setOnClickListener(onClickListener);

		markerView = (ImageView) findViewById(R.id.poiMarker);

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();

		mapWrapper = new SafeZoneMapWrapper(this, map, circoId, iconIndex, markerView, lat, lng, range, false);

		// A new zone ("show" 1) tells how to place it.
		TextView textMessage = (TextView) findViewById(R.id.message);
		// The hint shows only for show "1" and only in edit mode.
		textMessage.setVisibility("1".equals(show) && !readOnly ? View.VISIBLE : View.GONE);

		range_txt = (TextView) findViewById(R.id.textRange);
		seekBar = (SeekBar) findViewById(R.id.seekBar);

		if (readOnly) {
			btnDone.setVisibility(View.INVISIBLE);
			seekBar.setVisibility(View.GONE);
			// The wrapper keeps the camera inside the zone.
			SafeZoneMapWrapper.handler.postDelayed(mapWrapper.checkRunable, 100);
		} else {
			// The zone's circle follows the pin at the screen centre.
			mHandlerTime.postDelayed(timerRun, 40);
		}
	}

	/*** seek bar **/

	private void setSeekBar() {
		// Progress 0..250 is a range of 50..300 m, as in SmartSafeZoneLocation.
		seekBar.setMax(250);
		// A range of 150 m gives progress 100.
		seekBar.setProgress(range - 50);
		range_txt.setText(String.valueOf(range) + " m");

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 gives 50 m and progress 250 gives 300 m.
				range = progress + 50;
				range_txt.setText(range + " m");
				// The circle radius, in metres, follows the bar at once.
				mapWrapper.circle.setRadius(range);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void actionDone() {
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("POILocation")
				.setAction("Click")
				.setLabel("POILocation Done")
				.build());

		// The result takes the wrapper's position at the moment Done is tapped, replacing the
		// starting coordinates. Range is returned as an int.
		LatLng pos = mapWrapper.getLatLng();
		lat = pos.latitude;
		lng = pos.longitude;

		Intent intent = new Intent();
		intent.putExtra("Latitude", lat);
		intent.putExtra("Longitude", lng);
		intent.putExtra("Range", range);
		setResult(RESULT_OK, intent);
		finish();
	}

	private final Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			// Re-centres every 40 ms, so the circle follows the map as it is dragged.
			mapWrapper.circle.setCenter(mapWrapper.getLatLng());
			mHandlerTime.postDelayed(this, 40);
		}
	};
}
