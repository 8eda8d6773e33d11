/*
 * Info screen that logs its entry to Answers and to the Analytics tracker and offers two buttons.
 * Back only closes the screen, and next closes it and opens MainPage. Each click sends an Answers
 * level event and a tracker click event before leaving.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoDeviceissue extends Activity {
    private ImageButton btnBack;
    private LinearLayout next;
	private static BluetoothAdapter mBluetoothAdapter;
	private Tracker mTracker;
	private CircoApp application;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_page_issue);
		
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoDeviceissue"));
		
		// Get tracker.
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDeviceissue");

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Disable automatic screen view reporting. Disables automatic screen
		// view hit building.
		mTracker.enableAutoActivityTracking(false);

		mTracker.enableAdvertisingIdCollection(true);

		mTracker.enableExceptionReporting(true);

		mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDeviceissue").setAction("enter").setLabel("welcome").build());
		// btnBack is looked up inside the custom view that this call installs, so this call has to
		// come first.
		UI.setCustomActionBar(this, R.layout.action_back_bar,getString(R.string.Add_Circo_scan_title));
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		btnBack.setOnClickListener(onClickListener);
		// Looks up the same view again as above; the listener is attached once, below.
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		next.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("AddCircoDeviceissue");
				mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDeviceissue").setAction("Click").setLabel("AddCircoDeviceissue Back").build());
				
				// Back only closes this screen, so the user returns to the activity beneath it.
				finish();
				break;
			case R.id.nextLLOut:
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));
				mTracker.setScreenName("AddCircoDeviceissue");
				mTracker.send(new HitBuilders.EventBuilder().setCategory("AddCircoDeviceissue").setAction("Click").setLabel("AddCircoDeviceissue Next").build());
				// finish only marks this activity for closing, so MainPage still starts, and this
				// screen is not left behind it on the back stack.
				finish();
				Intent intent = new Intent(getApplication(), MainPage.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Turns Bluetooth on only when an adapter is held and it is currently off; otherwise it does
	 * nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}


}
