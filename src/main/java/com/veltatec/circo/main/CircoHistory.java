/*
 * Shows the path of one circo for one chosen day. onCreate reads the CircoId and CircoName extras,
 * drops stale cache rows, then builds the seven day starts and their labels before it selects
 * today. selectDay clears the map and then either draws a cached path or asks the server for the
 * day's route, caching the answer and drawing it only if that day is still selected. showPath
 * parses the JSON into points, draws a dot for each one and a single location marker, and zooms to
 * fit them. goToIndex then steps that marker through the points with the prev and next buttons.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.HistoryCache;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.map.SafeZoneMapWrapper;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Path of one circo on one of the last seven days (textDay7 is today). A finished day is kept in
 * HistoryCache; today is always asked again.
 */
public class CircoHistory extends Activity {

	private static final String TAG = "CircoHistory";
	/**
	 * Each index here is the same index used for days[] and textDays[]. The click handler finds a
	 * tapped day view by searching this array.
	 */
	private static final int[] dayIds = { R.id.textDay1, R.id.textDay2, R.id.textDay3,
			R.id.textDay4, R.id.textDay5, R.id.textDay6, R.id.textDay7 };

	private CircoApp application;
	private Tracker mTracker;
	private SQLiteDatabase db;

	private String circoId, circoName;
	private GoogleMap googleMap;
	private Marker marker;
	/**
	 * One dot marker per entry of points, in the same order. Used for zoom-to-fit and for the last
	 * position.
	 */
	private ArrayList<Marker> pathMarkers = new ArrayList<Marker>();
	// lat, lng, local time of each point
	private ArrayList<String[]> points = new ArrayList<String[]>();
	/**
	 * Index in points that the location marker shows. It is set to -1 before each new path so the
	 * first goToIndex call is not skipped.
	 */
	private int playIndex;

	private TextView[] textDays = new TextView[7];
	private Date[] days = new Date[7];
	/**
	 * The selected day. Late server answers compare against it, so a day the user has left is
	 * cached but not drawn.
	 */
	private int dayIndex = 6;
	private TextView textMonth, textInfo, playTime;
	private View playTimeBack;
	private ImageButton btnPrev, btnNext;

	/**
	 * Created on first use and then reused for every day drawn.
	 */
	private BitmapDescriptor trackPoint = null;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btnBack) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				finish();
			} else if (v.getId() == R.id.btnNext) {
				goToIndex(playIndex + 1);
			} else if (v.getId() == R.id.btnPrev) {
				goToIndex(playIndex - 1);
			} else {
				// Any view not matched above is looked up among the days. Tapping textDay3 gives i
				// = 2, which is logged as "Day 3" and selects days[2].
				for (int i = 0; i < dayIds.length; i++) {
					if (v.getId() == dayIds[i]) {
						mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("CircoHistory")
								.setAction("Click")
								.setLabel("Day " + (i + 1))
								.build());
						selectDay(i);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.circo_history);
		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.circo_path));

		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("CircoHistory"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoHistory");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		Bundle extras = getIntent().getExtras();
		circoId = extras.getString("CircoId");
		circoName = extras.getString("CircoName");

		db = Database.getDatabase(this);
		// Old rows are removed before the first selectDay reads the cache.
		HistoryCache.RemoveOldHistory(db);

		bindComponent();
		// Must follow bindComponent, because selectDay uses textDays, days and googleMap.
		selectDay(6);
	}

	private void bindComponent() {
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		// Until a path is drawn the camera shows the circo's last position.
		try {
			// If the stored coordinates are missing or not numbers, Double.valueOf throws and the
			// camera keeps its default view.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.valueOf(CircoData.getData(db, circoId, "Latitude")),
					Double.valueOf(CircoData.getData(db, circoId, "Longitude"))), 14.0f));
		} catch (Exception e) {
		}

		((ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack)).setOnClickListener(onClickListener);
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(onClickListener);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onClickListener);
		textMonth = (TextView) findViewById(R.id.textMonth);
		textInfo = (TextView) findViewById(R.id.textInfo);
		playTime = (TextView) findViewById(R.id.playTime);
		playTimeBack = findViewById(R.id.playTimeBack);

		// days[6] is today 00:00:00, days[0] six days before.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Calendar carries across month ends. On 3 March in a non-leap year, days[0] is 25
		// February with the label "25", and days[6] is 3 March.
		cal.add(Calendar.DATE, -6);
		for (int i = 0; i < 7; i++) {
			days[i] = cal.getTime();
			textDays[i] = (TextView) findViewById(dayIds[i]);
			textDays[i].setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			textDays[i].setOnClickListener(onClickListener);
			cal.add(Calendar.DATE, 1);
		}
	}

	private void selectDay(int index) {
		dayIndex = index;
		for (int i = 0; i < 7; i++) {
			// The selected day gets white text on a blue dot. The others get grey text, and
			// resource 0 removes their background.
			textDays[i].setTextColor(i == index ? 0xffffffff : 0xff666666);
			textDays[i].setBackgroundResource(i == index ? R.drawable.dot_blue : 0);
		}
		textMonth.setText(new SimpleDateFormat("yyyy / MM").format(days[index]));

		// Clearing the map removes the old markers, so the lists and marker are reset to match.
		// loadPOI then redraws the safe zones that the clear removed.
		googleMap.clear();
		pathMarkers.clear();
		points.clear();
		marker = null;
		SafeZoneMapWrapper.loadPOI(this, googleMap, circoId, null, null, null);
		playTimeBack.setVisibility(View.INVISIBLE);
		textInfo.setText(getString(R.string.path_load));
		textInfo.setVisibility(View.VISIBLE);

		// Cache rows are keyed by the day's start, in the form HistoryCache.RemoveOldHistory compares.
		final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(days[index]);
		// On a cache hit the stored JSON is drawn and no server call is made.
		if (!HistoryCache.NeedUpdate(db, circoId, date)) {
			showPath(HistoryCache.GetCache(db, circoId, date));
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(days[index]);
		cal.add(Calendar.DATE, 1);
		// The request covers the whole day: a start of 00:00:00 gives an end of 23:59:59 on the
		// same date.
		cal.add(Calendar.SECOND, -1);
		// Captured as final because dayIndex can change while the request runs.
		final int day = index;
		APIClient client = UserInfo.getAPIClient(this);
		client.getCheetahRoute(circoId, days[index], cal.getTime(), new APICallback(this, true) {
			@Override
			public void frontend() {
				Log();
				if (getSucceeded()) {
					// A day before today is complete, so its row is final (Old = 1).
					HistoryCache.DeleteCache(db, circoId, date);
					HistoryCache.PutToCache(db, circoId, date, content, day < 6);
					if (day == dayIndex)
						showPath(content);
				} else if (day == dayIndex) {
					// On failure the older cache is shown if there is one. A null cache throws in
					// showPath, the exception is caught, and the no-path text appears before the
					// error message.
					String cache = HistoryCache.GetCache(db, circoId, date);
					showPath(cache);
					if (cache == null)
						showErrorMsg(context);
				}
			}
		});
	}

	// content: [{y, x, checkinTime (UTC)}], as getCheetahSOSPath answers
	private void showPath(String content) {
		// Each entry becomes latitude from y, longitude from x, and the check-in time in local
		// form. If parsing fails partway, the points read before the failure are kept.
		try {
			JSONArray jarr = new JSONArray(content);
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				points.add(new String[] { jobj.getString("y"), jobj.getString("x"),
						TimeUtil.parseTime(jobj.getString("checkinTime"), "yyyy-MM-dd HH:mm:ss") });
			}
		} catch (Exception e) {
			Log.d(TAG, "no path " + e);
		}
		// With no points the loading text becomes the no-path text, and the playback bar stays
		// hidden.
		if (points.size() == 0) {
			textInfo.setText(getString(R.string.history_nopath));
			return;
		}
		textInfo.setVisibility(View.GONE);
		playTimeBack.setVisibility(View.VISIBLE);

		if (trackPoint == null)
			trackPoint = BitmapDescriptorFactory.fromResource(R.drawable.icn_path_dot_small);
		for (String[] p : points) {
			pathMarkers.add(googleMap.addMarker(new MarkerOptions().icon(trackPoint)
					.position(new LatLng(Double.valueOf(p[0]), Double.valueOf(p[1])))
					.title(TimeUtil.timeFormat(this, p[2], false, false, false))
					.anchor(0.5f, 0.5f)));
		}
		// The location marker starts on the last point of the day.
		marker = googleMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_path_history_location))
				.position(pathMarkers.get(pathMarkers.size() - 1).getPosition())
				.title(circoName));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Fits the dots into the full width and half the screen height.
		Map.zoomToFitMarkers(this, googleMap, pathMarkers, dm.widthPixels, dm.heightPixels / 2, false);

		// Resetting to -1 lets goToIndex move to the last point without the equality check
		// stopping it, and without animating away from the fitted zoom.
		playIndex = -1;
		goToIndex(points.size() - 1);
	}

	private void goToIndex(int index) {
		// Calls that are out of range or repeat the current index are ignored, so prev at the
		// first point does nothing.
		if (playIndex == index || index < 0 || index >= points.size())
			return;
		String[] p = points.get(index);
		LatLng latlng = new LatLng(Double.valueOf(p[0]), Double.valueOf(p[1]));
		String time = TimeUtil.timeFormat(this, p[2], false, false, false);
		marker.setPosition(latlng);
		marker.setSnippet(time);
		// The camera animates only when stepping from a point already shown.
		if (playIndex >= 0)
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 500, null);
		playTime.setText(time);
		playIndex = index;
		// Grey marks an end of the path, as in MapPage.
		btnPrev.setColorFilter(playIndex - 1 < 0 ? 0xff999999 : 0xffffffff, PorterDuff.Mode.MULTIPLY);
		btnNext.setColorFilter(playIndex + 1 >= points.size() ? 0xff999999 : 0xffffffff, PorterDuff.Mode.MULTIPLY);
	}
}
