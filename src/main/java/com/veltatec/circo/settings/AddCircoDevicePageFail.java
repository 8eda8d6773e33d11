/*
 * Failure screen with two choices: cancel closes it and opens MainPage, and retry closes it and
 * opens AddCircoDevicePage2 with the Device extra this screen was started with.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;

import io.fabric.sdk.android.Fabric;

public class AddCircoDevicePageFail extends Activity {

	private Intent intent;
	private static BluetoothAdapter mBluetoothAdapter;
	TextView btncancel;
	TextView btnagain;

	/**
	 * Static, so one value is shared by every instance; each onCreate overwrites it with its own
	 * intent extra before the retry click reads it.
	 */
	private static String Device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_page_fail);
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("AddCircoDevicePageFail"));
		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.Add_Circo_scan_title));
		intent = getIntent();
		Device = intent.getStringExtra("Device");
		btncancel = (TextView) findViewById(R.id.textView_btn_cancel);
		btnagain = (TextView) findViewById(R.id.textView_btn_again);
		btncancel.setOnClickListener(onClickListener);
		btnagain.setOnClickListener(onClickListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.textView_btn_cancel:
				finish();
				Intent intent = new Intent(getApplication(), MainPage.class);
				startActivity(intent);
				break;
			case R.id.textView_btn_again:
				// finish runs before AddCircoDevicePage2 is started, so back from that page does
				// not lead to this screen again.
				finish();
				Intent intent2 = new Intent(getApplication(), AddCircoDevicePage2.class);
				intent2.putExtra("Device", Device);
				startActivity(intent2);
				break;
			}
		}
	};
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
