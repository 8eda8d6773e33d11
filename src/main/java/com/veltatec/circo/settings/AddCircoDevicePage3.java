/*
 * Runs one step of adding a device: the user enters a name and a phone number, then the device is
 * paired and renamed through the API, and the next page opens. onCreate calls bindComponent, which
 * reads the intent extras and picks a default country from the SIM. A Next click runs
 * checkNameAndPhone, which sets the static isCheck and cheetahMobileNo. When isCheck is true,
 * actionPairCheetah runs, and its success callback chains into actionRenameCheetah. Back, by
 * button or key, returns to AddCircoDeviceChoose.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AddCircoDevicePage3 extends Activity {

	/**
	 * Region codes loaded from R.array.Countries; positions in the country dialog are matched
	 * against indices into this array.
	 */
	private String[] countriesCode;
	private String TAG = "AddCircoDevicePage3";
	private EditText editName, editPassword, editVerify, editPhone, editId;
	private TextView textCountry, textErrMsg, textResend;
	private String region, phone, verfCode, mobileNo, InitId;
	private CircoApp application;
	private Tracker mTracker;
	private APIClient client;
	private ImageButton btnBack;
	private LinearLayout next;
	/**
	 * cheetahMobileNo is written by checkNameAndPhone and sent by actionPairCheetah, so it must be
	 * set before pairing starts.
	 */
	public static String cheetahMobileNo, parsedResult;
	public static String ischeck = "";
	/**
	 * These are static, so they outlive an instance; bindComponent resets them for each new page.
	 */
	private static boolean isOK =false, isCheck = false;
	private Intent intent;
	private SharedPreferences info;
	private String type, isHost, deviceInfo, Device, cheetahID;
	private boolean canAdd;
	private final int SCAN_REQUEST = 1;
	private static BluetoothAdapter mBluetoothAdapter;
	private String circoId;
	private AlertDialog.Builder builderSingle;
	/**
	 * Region code handed to UI.parsePhoneNumber. It is set from the SIM at startup and from the
	 * dialog choice, and is emptied for dialog positions at or above 56.
	 */
	private static String hemlycountriesCode;
	private String name = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.add_circo_page3);
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("AddCircoDevicePage3");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("AddCircoDevicePage3").setAction("enter")
				.setLabel("welcome").build());

		UI.setCustomActionBar(this, R.layout.action_back_bar,
				getString(R.string.chat_menu_profile));

		bindComponent();

	}

	/**
	 * Loads countriesCode before setDefaultCountry, which loops over it. It also stores the extras
	 * InitId, cheetahID, type and isHost, which are forwarded later.
	 */
	private void bindComponent() {
		countriesCode = getApplicationContext().getResources().getStringArray(
				R.array.Countries);
		intent = getIntent();
		InitId = intent.getStringExtra("InitId");
		cheetahID = intent.getStringExtra("cheetahID");
		type = intent.getStringExtra("type");
		isHost = intent.getStringExtra("isHost");
		textErrMsg = (TextView) findViewById(R.id.textView_ErrMsg);
		editName = (EditText) findViewById(R.id.editName);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.btnBack);
		next = (LinearLayout) findViewById(R.id.nextLLOut);
		btnBack.setOnClickListener(onClickListener);
		next.setOnClickListener(onClickListener);
		textCountry = (TextView) findViewById(R.id.textCountry);
		textCountry.setOnClickListener(onClickListener);
		editPhone = (EditText) findViewById(R.id.editPhone);
		setDefaultCountry();
		lock = false;
		isOK=false;
		isCheck=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void hideKeyboard() {
		UI.hideKeyboard(this);
	}

	/**
	 * Turns the adapter on only when one exists and is currently disabled.
	 */
	public static void openBluetooth() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

	/**
	 * One listener serves the back button, Next and the country label, and branches on the view
	 * id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				next.setEnabled(true);
				Answers.getInstance().logLevelStart(
						new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("AddCircoDevicePage3");
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("AddCircoDevicePage3").setAction("Click")
						.setLabel("AddCircoDevicePage3 Back").build());
				// Finishes this page and starts the chooser explicitly, so the flow goes back to
				// it whatever the back stack holds.
				finish();
				Intent intent = new Intent(getApplication(),
						AddCircoDeviceChoose.class);
				startActivity(intent);
				break;
			case R.id.nextLLOut:
				// Next is disabled before checking so that repeated taps cannot send a second
				// request; each later failure enables it again.
				next.setEnabled(false);
				Answers.getInstance().logLevelStart(
						new LevelStartEvent().putLevelName("Next"));
				mTracker.setScreenName("AddCircoDevicePage3");
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("AddCircoDevicePage3").setAction("Click")
						.setLabel("AddCircoDevicePage3 Next").build());

				checkNameAndPhone();
				// checkNameAndPhone runs synchronously, so isCheck already holds this click's
				// result here.
				if (isCheck)
					actionPairCheetah();
				break;

			case R.id.textCountry:
				Answers.getInstance().logLevelStart(
						new LevelStartEvent().putLevelName("Setting Country"));
				mTracker.setScreenName("AddCircoDevicePage3");
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("AddCircoDevicePage3").setAction("Click")
						.setLabel("Setting Country").build());
				setCountryDialog();
				// setCountryDialog builds a fresh builder each time, and show() needs that builder
				// to exist first.
				builderSingle.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Upper-cases the SIM ISO code, for example "tw" to "TW", and matches it against
	 * countriesCode. On a match, the label shows the text after "(" of the UI.getCountries entry
	 * with ")" removed, and the phone hint shows an example number. With no match, the label reads
	 * "Other" and the phone field is filled with UI.getCountryCode for the SIM code.
	 */
	private void setDefaultCountry() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String SimCountryIso = tm.getSimCountryIso().toUpperCase();
		hemlycountriesCode = SimCountryIso;
		for (String s : countriesCode) {
			if (s.equals(SimCountryIso)) {
				textCountry.setText(UI.getCountries(new String[] { s })[0]
						.split("\\(")[1].replace(")", ""));
				editPhone.setHint(UI.getPhoneNumberExample(s));
				return;
			}
		}
		textCountry.setText("Other");
		editPhone.setText(UI.getCountryCode(SimCountryIso));
	}

	/**
	 * The adapter lists each entry from UI.getCountries(countriesCode) in order and ends with
	 * "Other", so "Other" sits at position countriesCode.length.
	 */
	private void setCountryDialog() {
		builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(getString(R.string.signup_country));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_singlechoice);
		for (String s : UI.getCountries(countriesCode)) {
			arrayAdapter.add(s);
		}
		arrayAdapter.add(getString(R.string.other));

		builderSingle.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strCountry = arrayAdapter.getItem(which);
						if (which >= 56) {
							hemlycountriesCode = "";
						} else {
							hemlycountriesCode = countriesCode[which];
						}
						// Keeps only the part after the first "(" as the label; an item without
						// "(" gives an empty label.
						String[] tmp = strCountry.split("\\(");
						if (tmp.length >= 2) {
							strCountry = tmp[1].replace(")", "");
						} else {
							strCountry = "";
						}
						Log.i(TAG, strCountry);
						textCountry.setText(strCountry);
						// Clears the typed number, because it was parsed against the old region.
						// The generic hint stays only for positions beyond countriesCode, which
						// means "Other".
						editPhone.setText("");
						editPhone.setHint(R.string.signup1hint);
						if (which < countriesCode.length)
							editPhone.setHint(UI
									.getPhoneNumberExample(countriesCode[which]));
					}
				});
	}

	/**
	 * Both fields must be non-empty after trimming, and the name must pass UI.checkNameValid. The
	 * parse result is read as "code;number": for "886;912345678" the stored number becomes
	 * "+886912345678". Only a parse failure shows textErrMsg; the other failures just enable Next
	 * again.
	 */
	private void checkNameAndPhone() {
		name = editName.getText().toString().trim();
		String isphone = editPhone.getText().toString().trim();
		if (!name.equals("") && !isphone.equals("")) {
			if (!UI.checkNameValid(name, this)) {
				isCheck = false;
				next.setEnabled(true);
			} else {
				String country = textCountry.getText().toString().trim();
				String phone = editPhone.getText().toString();
				String parsedResult = UI.parsePhoneNumber(phone, hemlycountriesCode);

				if (parsedResult == null) {
					textErrMsg.setText(R.string.setPhoneErr);
					isCheck = false;
					next.setEnabled(true);
				} else {
					String region = "+" + parsedResult.split(";")[0];
					cheetahMobileNo = region + parsedResult.split(";")[1];
					isCheck = true;
				}
			}
		} else {
			Log.e("hemly", "name & phone null");
			isCheck = false;
			next.setEnabled(true);
		}
	}

	/**
	 * Shows a loading dialog that cannot be cancelled, then sends InitId, the parsed number,
	 * TimeUtil's time zone and cheetahID. The callback closes the dialog before it branches.
	 */
	private void actionPairCheetah() {
		lock = true;
		client = UserInfo.getAPIClient(this);
		Log.e("hemlys", "TimeUtil.getTimeZone()=  " + TimeUtil.getTimeZone());
		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(
				this);
		dialog.setCancelable(false);
		dialog.show();
		client.setPairCheetah(InitId, cheetahMobileNo, TimeUtil.getTimeZone(),
				cheetahID, new APICallback(this, true) {

					@Override
					public void frontend() {
						Log();

						try {
							// If cancelling the dialog throws, the exception is only logged, so
							// the result is still handled.
							dialog.cancel();
						} catch (Exception e) {
							Log.e("hemly", "exception = " + e);
						}
						if (getSucceeded()) {
							isOK = true;
							isCheck = true;
							// actionRenameCheetah reuses the client set above, so it can only
							// follow a successful pairing.
							actionRenameCheetah();
						} else {
							next.setEnabled(true);
							Log.e("SetPhone", "api =   " + errorCode);
							Log();
							showErrorMsg(context);
						}

					}
				});
	}

	/**
	 * Set when pairing starts and cleared when the rename callback returns; bindComponent also
	 * clears it.
	 */
	private boolean lock = false;

	private void actionRenameCheetah() {
		Log.e(TAG, "actionRenameCheetah OK   " + name + "   " + cheetahID);
		// The device is renamed only after pairing succeeded, and it reuses the client from
		// actionPairCheetah, so it must not be called on its own. On success the next page gets
		// the host flag, type, device id, chosen name and InitId; every failure path re-enables
		// Next so the user can retry.
		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(
				this);
		dialog.setCancelable(false);
		dialog.show();
		client.modifyCheetah(cheetahID, name, new APICallback(this, true) {

			@Override
			public void frontend() {
				try {
					dialog.cancel();
				} catch (Exception e) {
					Log.e("hemly", "exception = " + e);
				}
				Log();
				// Cleared on both success and failure of the rename.
				lock = false;
				if (getSucceeded()) {
					next.setEnabled(true);
					Log.e(TAG, "註冊成功2   " + cheetahID);
					// Finishing before startActivity keeps this page out of the back stack under
					// AddCircoDevicePage4.
					finish();
					Intent intent = new Intent(getApplication(),
							AddCircoDevicePage4.class);
					intent.putExtra("isHost", isHost);
					intent.putExtra("type", type);
					intent.putExtra("cheetahID", cheetahID);
					intent.putExtra("CircoName", name);
					intent.putExtra("InitId", InitId);
					startActivity(intent);
				} else {
					next.setEnabled(true);
					Log.e("SetPhone", "http2   " + getStatusCode());
					Log.e("SetPhone", "api2   " + errorCode);
					Log();
					showErrorMsg(context);
				}
			}
		});

	}

	/**
	 * Formats the current instant with the pattern "Z". SimpleDateFormat uses the device's default
	 * zone, not the calendar's GMT zone, and gives something like "+0800". That string is cut into
	 * "+08:" and "00", giving "+08:00"; "-0530" becomes "-05:30".
	 */
	public static String getTimeZone() {

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
				Locale.getDefault());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
		String localTime = simpleDateFormat.format(cal.getTime());
		return localTime.substring(0, 3) + ":" + localTime.substring(3, 5);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button: it logs the same events, finishes, and opens the chooser.
		// super.onKeyDown still runs afterwards for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Answers.getInstance().logLevelStart(
					new LevelStartEvent().putLevelName("Back"));
			mTracker.setScreenName("AddCircoDevicePage3");
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("AddCircoDevicePage3").setAction("Click")
					.setLabel("AddCircoDevicePage3 Back").build());
			finish();
			Intent intent = new Intent(getApplication(),
					AddCircoDeviceChoose.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
