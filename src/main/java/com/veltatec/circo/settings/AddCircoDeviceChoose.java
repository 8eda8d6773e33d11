/*
 * Lets the user pick one of two device models, 501 or 502, before the SIM-card step. choose holds
 * the picked model (0 until one is tapped or preselected) and deviceInfo holds its code. Tapping
 * an image updates both and swaps the two images between select and normal states. Next logs the
 * choice, passes Device, deviceInfo and CircoId as strings to AddCircoDevicePage1, and finishes.
 * When AddCircoDevicePage2.ischeck holds a value, bindComponent shows an error toast and
 * preselects that model.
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
import android.widget.Toast;

import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class AddCircoDeviceChoose extends Activity {
	private ImageButton btnBack;
	private LinearLayout next;
	private ImageView img501, img502;
	/**
	 * Static, so it is shared by all instances; openBluetooth acts only when it is non-null.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	private Tracker mTracker;
	private CircoApp application;
	private Intent intent;
	/**
	 * choose stores the model number itself (501 or 502), while deviceInfo stores the code sent on
	 * as the "deviceInfo" extra.
	 */
	private int choose = 0, deviceInfo = 0; // 502 == 0; 501 == 1
	private String circoId;
	private String Devices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_choose_page);
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoDeviceChoose"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDeviceChoose");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());		
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);

		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("AddCircoDeviceChoose")
		.setAction("enter")
		.setLabel("welcome")
		.build());

		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.Add_Circo_choose_title));
		bindComponent();

	}
	private void bindComponent() {
		img501 = (ImageView) findViewById(R.id.imageView_501);
		img502 = (ImageView) findViewById(R.id.imageView_502);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		btnBack.setOnClickListener(onClickListener);
		next.setOnClickListener(onClickListener);
		img501.setOnClickListener(onClickListener);
		img502.setOnClickListener(onClickListener);
		// ischeck is a static field of AddCircoDevicePage2, so its value outlives that screen; an
		// empty value leaves nothing selected.
		if (AddCircoDevicePage2.ischeck.equals("") || AddCircoDevicePage2.ischeck.equals(null)){
			//DO nothing
		}else{
			Toast.makeText(AddCircoDeviceChoose.this, getResources().getString(R.string.Add_Circo_error_msg), Toast.LENGTH_LONG).show();
			// Only "501" selects 501; any other non-empty value selects 502.
			if (AddCircoDevicePage2.ischeck.equals("501")){
				choose = 501;
				img501.setImageResource(R.drawable.at501_select);
				img502.setImageResource(R.drawable.at502_normal);
				deviceInfo = 1;
			}else{
				choose = 502;
				img501.setImageResource(R.drawable.at501_normal);
				img502.setImageResource(R.drawable.at502_select);
				deviceInfo = 0;
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				AddCircoDeviceChoose.this.finish();
				break;
			case R.id.nextLLOut:
				// With nothing chosen, Next defaults to 502 and sends the same extras as an
				// explicit 502 choice, logged with action "auto" rather than "Click".
				if(choose==0){
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Auto Choose 502"));
					mTracker.setScreenName("AddCircoDeviceChoose");
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("AddCircoDeviceChoose")
					.setAction("auto")
					.setLabel("Auto Choose 502")
					.build());
					choose = 502;
					deviceInfo = 0;
					intent = new Intent(getApplication(), AddCircoDevicePage1.class);
					intent.putExtra("Device", "502");
					intent.putExtra("deviceInfo", "0");
					intent.putExtra("CircoId", circoId);
					startActivity(intent);
					AddCircoDeviceChoose.this.finish();
				}
				else if (choose == 502) {
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose 502"));
					mTracker.setScreenName("AddCircoDeviceChoose");
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("AddCircoDeviceChoose")
					.setAction("Click")
					.setLabel("Choose 502")
					.build());
					intent = new Intent(getApplication(), AddCircoDevicePage1.class);
					intent.putExtra("Device", "502");
					intent.putExtra("deviceInfo", "0");
					intent.putExtra("CircoId", circoId);
					startActivity(intent);
					AddCircoDeviceChoose.this.finish();
				} 
				else {
					// Reached only when choose is 501, since 0 and 502 are handled above.
					Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Choose 501"));
					mTracker.setScreenName("AddCircoDeviceChoose");
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("AddCircoDeviceChoose")
					.setAction("Click")
					.setLabel("Choose 501")
					.build());
					intent = new Intent(getApplication(), AddCircoDevicePage1.class);
					// Extras are strings: "501" with deviceInfo "1", matching the values set when
					// the 501 image is tapped.
					intent.putExtra("Device", "501");
					intent.putExtra("deviceInfo", "1");
					intent.putExtra("CircoId", circoId);
					startActivity(intent);
					AddCircoDeviceChoose.this.finish();
				}
				break;
			case R.id.imageView_502:
				// Tapping an image only records the choice and updates both images; moving on
				// still needs Next.
				choose = 502;
				img501.setImageResource(R.drawable.at501_normal);
				img502.setImageResource(R.drawable.at502_select);
				deviceInfo = 0;

				break;
			case R.id.imageView_501:
				choose = 501;
				img501.setImageResource(R.drawable.at501_select);
				img502.setImageResource(R.drawable.at502_normal);
				deviceInfo = 1;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Turns Bluetooth on only when an adapter is held and it is currently off; otherwise it does
	 * nothing.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

}
