/*
 * Shows a suggested safe zone on a map and lets the user set its radius with a seek bar. From
 * there the user can go on to a place-editing page or delete the safe zone on the server and in
 * the local table. onCreate reads the intent extras, binds the views and map wrapper, then starts
 * the seek bar and a 40 ms repeating timer. The timer and the seek bar listener share range, max,
 * scale and zoomRatio. The timer resizes a translucent red circle overlay so it keeps matching the
 * chosen radius in ground meters as the map zooms.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.map.SafeZoneMapWrapper;
import com.veltatec.circo.settings.AddPOIPage;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

public class SmartSafeZoneLocation extends Activity {

	private CircoApp application;
	private Tracker mTracker;
	
	private SQLiteDatabase db = null;

	private String circoId;
	private String circoName;
	
	// SafeZone ID
	private String safezoneId;

	/**
	 * Passed to the map wrapper at construction and never changed here, so it stays 0.
	 */
	private int iconIndex = 0;

	private TextView btnNext;
	private TextView btnCancel;
	private TextView textMessage;
	private TextView range_txt;
	private TextView title_txt;

	private ImageButton btnBack;

	private double lat;
	private double lng;
	/**
	 * Radius in meters, kept in step with the seek bar as progress + 50, so the default 150
	 * corresponds to progress 100.
	 */
	private int range = 150;
	private String from;

	private GoogleMap map;
	private SafeZoneMapWrapper mapWrapper;
	
	private ImageView markerView;
	
	private SeekBar seekBar;
	/**
	 * Radius in meters that the timer divides by the measured ground distance to size the overlay.
	 * It is static, so every instance of this screen shares it.
	 */
	public static int max;

	// Earth's equatorial radius for WGS-84, in meters
	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * Haversine great-circle distance in meters on a sphere of EARTH_RADIUS. For example, two
	 * points on the equator one degree of longitude apart give b ≈ 0.0174533 rad, s =
	 * 2·asin(sin(b/2)) ≈ b, and b × 6378137 ≈ 111319.49 m.
	 */
	public static double DistanceOfTwoPoints(double lat1, double lng1,
			double lat2, double lng2) {
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round returns a long, so dividing by 10000.0 keeps four decimal places (a tenth of
		// a millimetre).
		s = Math.round(s * 10000) / 10000.0;

		return s;
	}

	private static double toRadians(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Created during construction on the main thread, so timerRun runs on the UI thread and may
	 * touch views and the map.
	 */
	private Handler mHandlerTime = new Handler();

	/**
	 * The order matters: the extras must be read before bindComponent, because the map wrapper is
	 * built from circoId, lat and lng. bindComponent must run before setSeekBar, because the timer
	 * started there uses map.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Fabric.with(this, new Answers());
        
		setContentView(R.layout.smart_poi_view);
		
		Answers.getInstance().logLevelStart(new LevelStartEvent()
        .putLevelName("SmartSafeZoneLocation"));
		
		application = (CircoApp) getApplication();

		mTracker = application.getDefaultTracker();

        mTracker.setScreenName("SmartSafeZoneLocation");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SmartSafeZoneLocation")
                .setAction("enter")
                .setLabel("welcome"
                )
                .build());
		

		Bundle extras = getIntent().getExtras();
		// The extras must carry CircoId, SafeZoneId, Latitude, Longitude and From, because
		// getExtras reads them without checks.
		getExtras(extras);

		UI.setCustomActionBar(this, R.layout.action_back_bar,
				getResources().getString(R.string.smart_title));
		
		bindComponent();
		
		setSeekBar();
	}

	@Override
	public void onDestroy() {
		// Removing timerRun stops the timer, which would otherwise keep rescheduling itself every
		// 40 ms. Recycling bg frees the overlay bitmap.
		map.clear();
		mHandlerTime.removeCallbacks(timerRun);
		mapWrapper.stopHandler();
		bg.recycle();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Cleared when Cancel starts a delete request and set back in the request's callback, so Next
	 * is ignored while a delete is in flight.
	 */
	private boolean canClick = true;
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (v.getId() == R.id.btnBack) {
				
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));

	        	mTracker.setScreenName("SmartSafeZoneLocation");
	            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	            mTracker.enableAutoActivityTracking(false);
	            mTracker.enableAdvertisingIdCollection(true);
	            mTracker.enableExceptionReporting(true);
	            mTracker.send(new HitBuilders.EventBuilder()
	                    .setCategory("SmartSafeZoneLocation")
	                    .setAction("Click")
	                    .setLabel("SmartSafeZoneLocation Back"
	                    )
	                    .build());

				finish();
			}

			else if (v.getId() == R.id.btnNext) {

				if (canClick) {
					
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));

		        	mTracker.setScreenName("SmartSafeZoneLocation");
		            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		            mTracker.enableAutoActivityTracking(false);
		            mTracker.enableAdvertisingIdCollection(true);
		            mTracker.enableExceptionReporting(true);
		            mTracker.send(new HitBuilders.EventBuilder()
		                    .setCategory("SmartSafeZoneLocation")
		                    .setAction("Click")
		                    .setLabel("SmartSafeZoneLocation Next"
		                    )
		                    .build());

					actionNext();
				}
			}
			
			else if (v.getId() == R.id.btnCancel) {
				
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Cancel"));

	        	mTracker.setScreenName("SmartSafeZoneLocation");
	            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	            mTracker.enableAutoActivityTracking(false);
	            mTracker.enableAdvertisingIdCollection(true);
	            mTracker.enableExceptionReporting(true);
	            mTracker.send(new HitBuilders.EventBuilder()
	                    .setCategory("SmartSafeZoneLocation")
	                    .setAction("Click")
	                    .setLabel("SmartSafeZoneLocation Cancel"
	                    )
	                    .build());
	            
				canClick = false;
				actionDeleteSafeZone();
			}
		}
	};
	
	/**
	 * Handles only the negative button, which dismisses the dialog; any other button does nothing.
	 */
	DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};
	
	DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	private void bindComponent() {
		
		db = Database.getDatabase(this);
		
		markerView = (ImageView) findViewById(R.id.poiMarker);
		 
		// The back button lives in the custom action bar view, so this lookup only works after
		// UI.setCustomActionBar has run in onCreate.
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.btnBack);
		
		btnBack.setOnClickListener(onClickListener);
		
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();
		
		// The wrapper starts from the extras' position and the default range. The final position
		// is read back from it in updatePosition.
		mapWrapper = new SafeZoneMapWrapper(this, map, circoId, iconIndex, markerView, lat, lng, range, true);
		
		textMessage = (TextView) findViewById(R.id.message);
		
		btnNext = (TextView) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onClickListener);
		
		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(onClickListener);
		
		

		setUI();
	}

	private double initialDistance;
	private int x = 0;
	private int centerX;
	private int centerY;
	private Paint paint;
	private Bitmap bg;
	private Canvas canvas;
	private int vHeight, vWidth;
	private LinearLayout rectLayout;
	private double zoomRatio;
	private double scale;

	/*** seek bar **/

	private void setSeekBar() {

		max = 50;

		rectLayout = (LinearLayout) findViewById(R.id.rect);
		// The first tick comes 40 ms later on the same thread, so by then this method has already
		// set vWidth, vHeight and rectLayout.
		mHandlerTime.postDelayed(timerRun, 40);
		max = range;

		range_txt = (TextView) findViewById(R.id.textRange);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// With the +50 offset used throughout, progress 0–250 maps to a radius of 50–300 m.
		seekBar.setMax(250);

		seekBar.setProgress(range - 50);
		range_txt.setText(String.valueOf(range) + " m");

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The bitmap and every size calculation use this fixed 1440 × 2560 frame, not the measured
		// display metrics.
		vWidth = 1440;
		vHeight = 2560;

		// The timer has not run yet, so scale and zoomRatio are still 0.0 and the overlay starts
		// at 0 × 0 until the first ticks size it.
		rectLayout.getLayoutParams().width = (int) (vWidth * scale * 14.25 * zoomRatio);
		rectLayout.getLayoutParams().height = (int) (vHeight * scale * 14.25 * zoomRatio);

		centerX = vWidth / 2;
		centerY = vHeight / 2;

		paint = new Paint();
		paint.setColor(Color.parseColor("#FF0000"));
		paint.setAlpha(20);

		// The circle is drawn once with radius 100 at the bitmap centre. Its size on screen
		// changes only because the layout stretches this bitmap.
		bg = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.ARGB_4444);

		canvas = new Canvas(bg);
		paint.setAntiAlias(true);
		canvas.drawCircle(centerX, centerY, 100, paint);
		rectLayout.setBackgroundDrawable(new BitmapDrawable(bg));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				seekBar.setProgress(progress);
				// The new max takes effect when the timer next recomputes scale. The sizes set
				// just below still use the previous scale, so the visible resize lags by up to one
				// 40 ms tick.
				max = (progress + 50);

				ViewGroup.LayoutParams params = rectLayout.getLayoutParams();
				Log.d("POI", "before " + params.width + " " + params.height);

				params.width = (int) (vWidth * scale * 14.25 * zoomRatio);
				params.height = (int) (vHeight * scale * 14.25 * zoomRatio);
				Log.d("POI", "after " + params.width + " " + params.height);

				rectLayout.setLayoutParams(params);

				range = progress + 50;
				range_txt.setText(range + " m");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.e("MainActivity", "start");
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.e("MainActivity", "Stop");
			}
		});

	}

	private void setUI() {
		textMessage.setText(getString(R.string.smart_confirm));
		btnNext.setText(getString(R.string.next_step));
		btnCancel.setText(getString(R.string.profile_delete_yes));
	}

	private void getExtras(Bundle extras) {
		circoId = extras.getString("CircoId");
		safezoneId = extras.getString("SafeZoneId");
		lat = extras.getDouble("Latitude");
		lng = extras.getDouble("Longitude");
		from = extras.getString("From");
	}

	/**
	 * The marker position is refreshed from the map first, so the next page gets where the user
	 * moved the map, not the original extras. Coordinates and range are passed as strings.
	 */
	private void actionNext() {
		updatePosition();

		Intent intent = new Intent(this, AddPOIPage.class);
		intent.putExtra("Type", "addRecommend");
		intent.putExtra("CircoId", circoId);
		intent.putExtra("SafeZoneId", safezoneId);
		intent.putExtra("Latitude", String.valueOf(lat));
		intent.putExtra("Longitude", String.valueOf(lng));
		intent.putExtra("Range", String.valueOf(range));
		intent.putExtra("Icon", 0);
		// canEdit is true only when the signed-in user's mobile number equals the circle's stored
		// Host value.
		intent.putExtra("canEdit", UserInfo.getUserMobileNo(this).equals(CircoData.getData(db, circoId, "Host")));
        intent.putExtra("isEdit", true);
		intent.putExtra("From", from);
		startActivity(intent);
	}

	private void updatePosition() {
		LatLng pos = mapWrapper.getLatLng();

		lat = pos.latitude;
		lng = pos.longitude;
	}

	private void actionDeleteSafeZone() {

		// Communicate with server and WebAPI
		APIClient client = UserInfo.getAPIClient(this);

		// The server delete comes first. The local row is removed and the screen closed only if
		// the callback reports success; otherwise an error is shown and the screen stays. canClick
		// is restored in both cases.
		client.deleteSafeZone(circoId, safezoneId, new APICallback(this, true) {

			@Override
			public void frontend() {
				Log();
				canClick = true;

				if (getSucceeded()) {
					UserSafeZoneData.delete(db, circoId, safezoneId);
					finish();
				} else {
					showErrorMsg(context);
				}
			} // frontend end
		});
	}
	
	/**
	 * Each tick measures how many ground meters span screen x 0–1440 along the top edge, then
	 * sizes the overlay to the current radius. scale × zoomRatio reduces to max / hemly, so width
	 * = 1440 × 14.25 × max / hemly. For example, max 150 and hemly 3000 m give 1440 × 14.25 × 0.05
	 * = 1026 px wide and 1824 px high. Zooming in so hemly becomes 1500 m doubles both.
	 */
	private final Runnable timerRun = new Runnable() {
		@Override
		public void run() {

			Projection proj = map.getProjection();

			Point p = new Point(0,0);

			LatLng center = proj.fromScreenLocation(p);

			Point p2 = new Point(1440, 0);

			LatLng translatedPos = proj.fromScreenLocation(p2);

			double hemly = DistanceOfTwoPoints(center.latitude,
					center.longitude, translatedPos.latitude,
					translatedPos.longitude);

			// Only the second tick fixes initialDistance, so later zooms show up through zoomRatio
			// rather than resetting the baseline.
			x++;
			if (x == 2)
				initialDistance = hemly;

			scale = max / initialDistance;

			ViewGroup.LayoutParams params = rectLayout.getLayoutParams();

			zoomRatio = initialDistance / hemly;

			params.width = (int) (vWidth * scale * 14.25 * zoomRatio);
			params.height = (int) (vHeight * scale * 14.25 * zoomRatio);

			rectLayout.setLayoutParams(params);

			// Reschedules itself every 40 ms until onDestroy removes it.
			mHandlerTime.postDelayed(this, 40);
		}
	};
}
