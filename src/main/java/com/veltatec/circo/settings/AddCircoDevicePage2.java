/*
 * Registers a device with the server by its init id and then opens the next setup screen that fits
 * the server's reply. The id is typed in or filled from a QR scan, which SimpleCaptureActivity
 * hands over through its static QRcodename field; onResume picks that value up. Tapping next
 * disables the button and calls addCirco, which shows a blocking dialog and sends the id with the
 * hardware type from the launching intent. The callback then picks a screen from the returned
 * cheetahHWType and isHost values, or acts on the error code.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AddCircoDevicePage2 extends Activity
{
	private ImageButton btnBack;
	private EditText editId, editName;
	private LinearLayout next;
	private String name = "";
	private boolean canAdd;
	private Intent intent;
	/**
	 * Public and static, so it outlives this activity; it is set to a hardware type string just
	 * before AddCircoDeviceChoose is started.
	 */
	public static String ischeck = "";
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static copy of the launching intent's "Device" extra, shared by all instances; server
	 * replies are matched against it.
	 */
	private static String Device;
	private static String circoId;
	private static String deviceInfo;

	private CircoApp application;
	private Tracker mTracker;

	private static final int REQUEST_QR_CODE = 1;
	private final int SCAN_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Answers must be registered with Fabric here, before Answers.getInstance() logs the event
        // below.
        Fabric.with(this, new Answers());
        setContentView(R.layout.add_circo_page2);

		Answers.getInstance().logLevelStart(new LevelStartEvent()
				.putLevelName("AddCircoDevicePage2"));


		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDevicePage2");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("AddCircoDevicePage2").setAction("enter").setLabel("welcome").build());

		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string
				.home_empty_list_add));

		// Must run after setCustomActionBar, because the back button is looked up inside the
		// action bar's custom view.
		bindComponent();
    }

	private void bindComponent()
	{
		intent = getIntent();
		Device = intent.getStringExtra("Device");
		deviceInfo = intent.getStringExtra("deviceInfo");
		editId = (EditText) findViewById(R.id.circoInitId);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R
				.id.btnBack);
		next = (LinearLayout) findViewById(R.id.nextLLOut);

		btnBack.setOnClickListener(onClickListener);
		((Button)findViewById(R.id.btnScan)).setOnClickListener(onClickListener);
		next.setOnClickListener(onClickListener);
		Log.e("AddCircoDevicePage2","Device =  " +Device);

	}

	/**
	 * A scanned code does not arrive through data; onResume reads it from
	 * SimpleCaptureActivity.QRcodename instead.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int
			resultCode,
						 final Intent data) {
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// canAdd is cleared while a request is in flight and set again once the response has been
		// handled.
		canAdd = true;
		// the scanned QR code is handed over through a static field of the scan activity, and
		// taken once, so a later resume keeps what was typed since
		name = SimpleCaptureActivity.QRcodename;
		// Only a non-empty scan replaces the field, so returning without scanning keeps the typed
		// id.
		if (!name.equals("")) editId.setText(name);
		SimpleCaptureActivity.QRcodename = "";
	}

	private void hideKeyboard()
	{
		UI.hideKeyboard(this);
	}

	private void gotoScan()
	{
		final Intent i = new Intent(this, SimpleCaptureActivity.class);
		startActivityForResult(i, REQUEST_QR_CODE);
	}

	private void addCirco()
	{
		final String id = editId.getText().toString();
		// The click handler has already disabled next, so the empty case must re-enable it or the
		// button stays dead.
		if (id.equals("")) {
			Log.e("hemly","addCirco null");
			next.setEnabled(true);
		} else {
			name = id;
			canAdd = false;
			final AVLoadingIndicatorDialog dialog = new
					AVLoadingIndicatorDialog(this);
			// The dialog can't be dismissed by the user, so the screen stays blocked until
			// frontend closes it.
			dialog.setCancelable(false);
			dialog.show();

			final APIClient client = UserInfo.getAPIClient(this);
			// frontend runs once the call ends; getSucceeded, content and context come from
			// APICallback.
			client.addCheetah(id, Device, new APICallback
					(this, true)
			{

				@Override
				public void frontend()
				{
					Log();

					try {
						// A failure to close the dialog is only logged, so the routing below still
						// runs.
						dialog.cancel();
					} catch (Exception e) {
						Log.e("hemly", "exception = " + e);
					}
					if (getSucceeded())
					{
						Log.i("ADD CIRCO", "add " + id + " successful");

						try {
							final JSONObject jobj = new JSONObject(content);
							// There are three cases: the returned type equals Device, the server
							// says "502p" for a "502" request, or anything else.
							if (jobj.getString("cheetahHWType").equals(Device)) {
								// isHost "Y" leads to phone setup, with the server's cheetahID as
								// circoId and the typed id as initId.
								if (jobj.getString("isHost").equals("Y"))
								{

									next.setEnabled(true);
									final Intent intent = new Intent(getApplication(),
											AddCircoSetPhonePage.class);
									intent.putExtra("isHost", true);
									intent.putExtra("circoId", jobj.getString("cheetahID"));
									intent.putExtra("initId", id);
									intent.putExtra("type", jobj.getString("cheetahHWType"));
									startActivity(intent);
									finish();
								} else
								{
									next.setEnabled(true);
									final Intent intent = new Intent(getApplication(),
											AddCircoSettingPage.class);
									intent.putExtra("isHost", false);
									intent.putExtra("circoId", jobj.getString("cheetahID"));
									intent.putExtra("initId", id);
									startActivity(intent);
									finish();



								}
							}else if(jobj.getString("cheetahHWType").equals("502p") && Device.equals("502") && jobj.getString("cheetahHWType") != null)
							{
								if (jobj.getString("isHost").equals("Y"))
								{

									next.setEnabled(true);
									final Intent intent4 = new Intent(getApplication(),AddCircoDevicePage3.class);
									// This screen gets isHost as the string "true" and the keys
									// "cheetahID" and "InitId", unlike the other branches.
									intent4.putExtra("isHost", "true");
									intent4.putExtra("type",jobj.getString("cheetahHWType"));
									intent4.putExtra("cheetahID", jobj.getString("cheetahID"));
									intent4.putExtra("InitId", id);
									intent4.putExtra("Device", Device);
									startActivity(intent4);
									finish();
								}else
								{
									next.setEnabled(true);
									final Intent intent = new Intent(getApplication(),
											AddCircoSettingPage.class);
									intent.putExtra("isHost", false);
									intent.putExtra("circoId", jobj.getString("cheetahID"));
									intent.putExtra("initId", id);
									startActivity(intent);
									finish();



								}
							}
							else {
								next.setEnabled(true);
								// A non-host reply goes to AddCircoSettingPage whatever type came
								// back, as in the matched cases.
								if (!jobj.getString("isHost").equals("Y")) {
									final Intent intent = new Intent(getApplication(),
											AddCircoSettingPage.class);
									intent.putExtra("isHost", false);
									intent.putExtra("circoId", jobj.getString("cheetahID"));
									intent.putExtra("initId", id);
									startActivity(intent);
									finish();
								} else {
									// A host of another type stores that type in ischeck and opens
									// the chooser with the cheetahID; finish only schedules
									// closing, so the lines after it still run.
									next.setEnabled(true);
									Log.e("AddCircoDevicePage2", "選擇錯誤    " + jobj.getString("cheetahHWType"));
									finish();
									ischeck = jobj.getString("cheetahHWType");
									final Intent intent = new Intent(getApplication(),
											AddCircoDeviceChoose.class);
									intent.putExtra("cheetahID", jobj.getString("cheetahID"));
									startActivity(intent);
								}
							}

						} catch (final JSONException ex)
						{
							// On a parse error the dialog is already closed and canAdd is reset,
							// but next is left disabled.
							Log.e("AddCircoPage", ex + "");
						}
					}
					else
					{
							// On failure the field is cleared so the next attempt starts from an
							// empty id.
							editId.setText("");
						Answers.getInstance().logLevelStart(new LevelStartEvent()
								.putLevelName("AddCirco error"));
						mTracker.setScreenName("AddCircoDevicePage2");
						mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("AddCircoDevicePage2").setAction("API").setLabel("AddCirco error").build());
						next.setEnabled(true);
						// showErrorMsg shows the server error and returns its code; only 135 and
						// 204 lead to another screen.
						int errormun = showErrorMsg(context);
						Log.e("hemly","" +errormun);
						if(errormun == 135)
						{
							finish();
							final Intent intent = new Intent(getApplication(),
									AddCircoDeviceissue.class);
							startActivity(intent);

						}
						if(errormun == 204)
						{

							finish();
							// Code 204 flips the type for the chooser: Device "501" sets ischeck
							// to "502" and the reverse; any other Device leaves ischeck as it was.
							if(Device.equals("501")) {
								ischeck = "502";
							}else if(Device.equals("502")) {
								ischeck = "501";
							}
							final Intent intent = new Intent(getApplication(),
									AddCircoDeviceChoose.class);
							startActivity(intent);
							finish();

						}
					}

					// Runs after every response, whether it succeeded, failed or could not be
					// parsed.
					canAdd = true;
				}
			});
		}
	}
	/**
	 * One listener serves the next, scan and back views and tells them apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			switch (v.getId())
			{

				case R.id.nextLLOut:
					Log.e("AddCircoDevicePage2","OK");
					// Disabled first to block repeat taps while the request runs; addCirco's
					// outcome paths turn it back on.
					next.setEnabled(false);
					Answers.getInstance().logLevelStart(new LevelStartEvent()
							.putLevelName("Next"));
					mTracker.setScreenName("AddCircoDevicePage2");
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("AddCircoDevicePage2").setAction("Click").setLabel("AddCircoDevicePage2 Next").build());
					addCirco();

					break;
				case R.id.btnScan:
					Answers.getInstance().logLevelStart(new LevelStartEvent()
							.putLevelName("Scan QR code"));
					Answers.getInstance().logLevelStart(new LevelStartEvent()
							.putLevelName("Back"));
					mTracker.setScreenName("AddCircoDevicePage2");
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("AddCircoDevicePage2").setAction("Click").setLabel("Scan QR code").build());
					gotoScan();
					break;

					case R.id.btnBack:
					Answers.getInstance().logLevelStart(new LevelStartEvent()
							.putLevelName("Back"));
					mTracker.setScreenName("AddCircoDevicePage2");
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("AddCircoDevicePage2").setAction("Click").setLabel("AddCircoDevicePage2 Back").build());
					next.setEnabled(true);
					finish();
					break;

			}
		}
	};
	/**
	 * Static helper: it only turns Bluetooth on when an adapter is set and currently off, and does
	 * nothing if the adapter is null.
	 */
	public static void openBluetooth()
	{
		if (mBluetoothAdapter != null)
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				mBluetoothAdapter.enable();
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Clearing the shared scan result stops a stale code from filling the field of a later
		// instance.
		SimpleCaptureActivity.QRcodename = "";
		super.onDestroy();
	}

}
