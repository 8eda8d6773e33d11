/*
 * Shows an animated intro screen as the first step of adding a device, and records analytics on
 * entry and on each button tap. onCreate logs the entry to Answers and to the app's shared Tracker
 * and sets up the back action bar. bindComponent then wires both buttons to one listener and
 * starts the animation. Next opens AddCircoPage and closes this screen; Back only closes it.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

public class AddCircoCheckon extends Activity{
	private ImageButton btnBack;
	private LinearLayout next;
	private Tracker mTracker;
	private CircoApp application;
	private AnimationDrawable anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Answers must be registered with Fabric before Answers.getInstance() is used two lines
		// later.
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_checkon);
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoCheckon"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		// The screen name stays set on the shared Tracker, so it applies to this screen view hit
		// and to any later hits sent through that Tracker.
		mTracker.setScreenName("AddCircoCheckon");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("AddCircoCheckon")
				.setAction("enter")
				.setLabel("welcome")
				.build());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.home_btn_add));
		bindComponent();
	}

	private void bindComponent() {
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		next.setOnClickListener(onClickListener);
		// The back button lives in the custom action-bar view inflated by UI.setCustomActionBar,
		// so bindComponent must run after that call.
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);
		// The cast requires the img_head drawable in this layout to be an AnimationDrawable; any
		// other drawable throws ClassCastException here.
		anim = ((AnimationDrawable)((ImageView) findViewById(R.id.img_head)).getDrawable());
		anim.start();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {			
			if (view.getId() == R.id.nextLLOut) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Next"));
				// Click hits are filed under "SmartSafeZoneLocation", which also replaces
				// "AddCircoCheckon" as the shared Tracker's screen name for later hits.
				mTracker.setScreenName("SmartSafeZoneLocation");
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("SmartSafeZoneLocation")
						.setAction("Click")
						.setLabel("SmartSafeZoneLocation Next")
						.build());
				goToAdd();
				// Finishing after starting AddCircoPage takes this screen off the back stack, so
				// Back on the next page does not return here.
				finish();

			} else if (view.getId() == R.id.btnBack) {
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("SmartSafeZoneLocation");
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("SmartSafeZoneLocation")
						.setAction("Click")
						.setLabel("SmartSafeZoneLocation Back")
						.build());
				AddCircoCheckon.this.finish();
			}
		}
	};
	private void goToAdd(){
		Intent intent = new Intent(AddCircoCheckon.this, AddCircoPage.class);
		startActivity(intent);
	}

}
