/*
 * Shows the SIM-card step for the model chosen earlier and passes that choice on. bindComponent
 * reads the Device and deviceInfo extras, picks the illustration from Device, and wires Back and
 * Next to one listener. Back logs the tap and closes the screen. Next logs the tap, forwards
 * Device, deviceInfo and CircoId to AddCircoDevicePage2, and closes this screen.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoDevicePage1 extends Activity {
	private ImageView DeviceImg;
	private ImageButton btnBack;
	private LinearLayout next;
	private Tracker mTracker;
	private CircoApp application;
	private static BluetoothAdapter mBluetoothAdapter;
	private Intent intent;
	private static String circoId;
	/**
	 * Device and circoId are static, so they are shared across instances and keep their last value
	 * for the life of the process; each onCreate overwrites Device.
	 */
	private static String Device;
	private String deviceInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_page1);
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoDevic"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDevicePage1");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());		
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("AddCircoDevicePage1")
		.setAction("enter")
		.setLabel("welcome")
		.build());
		UI.setCustomActionBar(this, R.layout.action_back_bar,
				getString(R.string.Add_Circo_Saimcard_title));
		bindComponent();
	}

	private void bindComponent() {
		intent = getIntent();
		// The "Device" extra must be set; it is dereferenced below.
		Device = intent.getStringExtra("Device");
		deviceInfo = intent.getStringExtra("deviceInfo");
		// This single ImageView uses the imageView_502 id but shows whichever model was picked.
		DeviceImg = (ImageView) findViewById(R.id.imageView_502);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.btnBack);
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		btnBack.setOnClickListener(onClickListener);
		next.setOnClickListener(onClickListener);
		// Only the exact string "502" shows imgsim_502p; any other value, such as "501", shows
		// imgsim_502a.
		if (Device.equals("502")) {
			DeviceImg.setImageResource(R.drawable.imgsim_502p);
		} else {
			DeviceImg.setImageResource(R.drawable.imgsim_502a);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("AddCircoDevicePage1");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("AddCircoDevicePage1")
				.setAction("Click")
				.setLabel("AddCircoDevicePage1 Back")
				.build());
				AddCircoDevicePage1.this.finish();
				break;
			case R.id.nextLLOut:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));
				mTracker.setScreenName("AddCircoDevicePage1");
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("AddCircoDevicePage1")
				.setAction("Click")
				.setLabel("AddCircoDevicePage1 Next")
				.build());
				intent = new Intent(getApplication(), AddCircoDevicePage2.class);
				intent.putExtra("Device", Device);
				// deviceInfo is forwarded exactly as received; this screen does not read it
				// otherwise.
				intent.putExtra("deviceInfo", deviceInfo);
				
				intent.putExtra("CircoId", circoId);
				startActivity(intent);
				// Finishing here means Back on AddCircoDevicePage2 does not return to this screen.
				AddCircoDevicePage1.this.finish();

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Turns Bluetooth on only when an adapter is held and it is currently off; with no adapter it
	 * does nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

}
