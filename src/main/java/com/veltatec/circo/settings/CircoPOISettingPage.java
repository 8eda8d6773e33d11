/*
 * Lists the safe zones of one circo and opens pages to add or view them. onCreate reads the circo
 * id, name and host flag from the intent and binds the views. Each onResume redraws the list from
 * the local database at once and also starts a server fetch. When that fetch succeeds, a
 * background task stores the result and posts UPDATE_LIST to the handler, which redraws the list
 * on the main thread. Hosts are shown SafeZoneData.getSafeZones and can add zones, while other
 * members get getConfirmedSafeZones and open POILocation instead of AddPOIPage.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SafeZoneData;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.POILocation;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class CircoPOISettingPage extends Activity {
	public static String CircoSettingPageLOG = "CircoSettingPageLOG";
	private CircoApp application;
	private static final int PICK_POI_LOCATION = 1;
	private TextView empty_message, safezone_title;
	private Handler handler;
	/**
	 * The only message code the handler acts on.
	 */
	private static final int UPDATE_LIST = 1;
	/**
	 * Created on the first test-button tap and reused after that.
	 */
	AlertDialog testDialog;
	private ListView poiListView;
	private String circoId, initId, circoName;
	/**
	 * Static so that the static goToEditPOI can read it; it holds the value from the page instance
	 * that last ran onCreate.
	 */
	private static boolean isHost;
	private Tracker mTracker;
	/**
	 * Replaced by a new adapter on every list refresh.
	 */
	CircoSafeZoneAdapter adapter = null;

	private void hideKeyboard() {
		UI.hideKeyboard(CircoPOISettingPage.this);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back logs the click to Answers and the tracker, then closes the page.
			if (v.getId() == R.id.btnBack) {
				Answers.getInstance().logLevelStart(
						new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("CircoPOISettingPage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("CircoPOISettingPage")
						.setAction("Click").setLabel("CircoPOISettingPage Back")
						.build());
				finish();
			} else if (v.getId() == R.id.btnAdd) {
				Answers.getInstance().logLevelStart(
						new LevelStartEvent()
								.putLevelName("Add safe zone"));
				mTracker.setScreenName("CircoPOISettingPage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("CircoPOISettingPage")
						.setAction("Click").setLabel("Add safe zone")
						.build());
				// For non-hosts the add button is also hidden in bindComponent; this check ignores
				// the click as well.
				if(isHost) {
					goToAddPOI(getApplicationContext(), circoId);
				}
			}
		}
	};

	/**
	 * Must run after UI.setCustomActionBar, because the back and add buttons are looked up in the
	 * action bar's custom view.
	 */
	private void bindComponent() {
		safezone_title = (TextView) findViewById(R.id.safezone_divider2);
		safezone_title.setText(getString(R.string.circo_poi));
		poiListView = (ListView) findViewById(R.id.poiListView1);
		((ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.btnBack)).setOnClickListener(onClickListener);
		((ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.btnAdd)).setOnClickListener(onClickListener);
		((RelativeLayout) findViewById(R.id.layout2))
				.setOnClickListener(onClickListener);
		((Button) findViewById(R.id.testButton))
				.setOnClickListener(testOnClickListener);
		empty_message = (TextView) findViewById(R.id.safezone_empty);
		// Non-hosts get the empty message and the add button hidden.
		if (!isHost) {
			empty_message.setVisibility(View.INVISIBLE);
			((ImageButton) getActionBar().getCustomView()
					.findViewById(R.id.btnAdd)).setVisibility(View.INVISIBLE);
		}
		// Created here on the main thread, so its messages are handled on that thread and
		// updatePOIList can touch views even when posted from the background task.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_LIST:
					updatePOIList();
					break;
				}
			}
		};
	}

	private View.OnClickListener testOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is built only once, on first use.
			if (testDialog == null) {
				setTestDialog();
			}
			testDialog.show();
		}
	};

	/**
	 * Loads the zones from the local database and sets a fresh adapter. For hosts the empty
	 * message follows the list size and the title is hidden. For non-hosts the empty message is
	 * hidden whatever the size, so the size check only has an effect for hosts.
	 */
	private void updatePOIList() {
		ArrayList<SafeZoneData> zones;
		
		if (isHost) {
			zones = SafeZoneData.getSafeZones(Database.getDatabase(this), circoId);
		} else {
			zones = SafeZoneData.getConfirmedSafeZones(Database.getDatabase(this), circoId);
		}
		adapter = new CircoSafeZoneAdapter(this, zones, circoName, isHost);
		poiListView.setAdapter(adapter);
		if (zones.size() > 0) {
			empty_message.setVisibility(View.GONE);
		} else {
			empty_message.setVisibility(View.VISIBLE);
		}
		if (!isHost) {
			empty_message.setVisibility(View.GONE);
		} else {
			safezone_title.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the circo's zones from the server. On success, DBUtil.updatePOIToDB writes the
	 * response content off the main thread, and UPDATE_LIST then asks the handler to redraw. On
	 * failure only the error message is shown, and the list keeps its local data.
	 */
	private void updatePOIs() {
		APIClient client = UserInfo.getAPIClient(this);
		client.getSafeZone(circoId, new APICallback(this) {
			@Override
			public void frontend() {
				Log();
				if (getSucceeded()) {
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							DBUtil.updatePOIToDB(getApplicationContext(), Database.getDatabase(CircoPOISettingPage.this), circoId,
									content);
							Message msg = new Message();
							msg.what = UPDATE_LIST;
							handler.sendMessage(msg);
							return null;
						}
					};
					// From Honeycomb on, execute() runs tasks one at a time, so the thread pool
					// executor is chosen to let this task run alongside other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
				} else {
					showErrorMsg(context);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(UI.getWaringView(this, R.layout.circo_safezones_page));
		Answers.getInstance().logLevelStart(new LevelStartEvent()
		.putLevelName("CircoPOISettingPage"));
		UI.setCustomActionBar(this, R.layout.action_addback_bar,
				getString(R.string.circo_poi));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("CircoPOISettingPage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("CircoPOISettingPage")
				.setAction("enter")
				.setLabel("welcome")
				.build());
		// These extras use capitalised keys ("CircoId", "InitId", "CircoName"), and isHost is
		// false when its extra is absent.
		Bundle b = getIntent().getExtras();
		circoId = b.getString("CircoId");
		initId = b.getString("InitId");
		circoName = b.getString("CircoName");
		isHost = b.getBoolean("isHost");
		// Runs after setCustomActionBar above, which provides the views that bindComponent looks
		// up.
		bindComponent();
	}

	/**
	 * Starts the server fetch and then redraws from local data, so stored zones appear at once and
	 * are drawn again after a successful fetch.
	 */
	public void onResume() {
		Log.d("POIPAGE", "on resume");
		super.onResume();
		updatePOIs();
		updatePOIList();

	}

	/**
	 * Starts AddPOIPage in add mode. FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a
	 * context that is not an activity, such as the application context used by the add button.
	 */
	public static void goToAddPOI(Context context, String id) {
	      Intent i = new Intent(context, AddPOIPage.class);
	      i.putExtra("CircoId", id);
	      i.putExtra("isEdit", false);
	      i.putExtra("canEdit", true);
	      i.putExtra("From", "setting");
	      i.putExtra("Type", "userAdd");
	      i.putExtra("show", "1");
	      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      context.startActivity(i);
      
	}

	/**
	 * Opens one zone. Hosts go to AddPOIPage with all the zone fields, and with isEdit and canEdit
	 * both taken from canEdit. Others go to POILocation with type "noEdit". The branch uses the
	 * static isHost, so it follows the page instance that last ran onCreate.
	 */
	public static void goToEditPOI(Context context, String circoId,
			String cname, String poiId, String poiName, String poiLat,
			String poiLong, String poiAddress, String poiRadius,
			String poiIcon, String type, boolean canEdit) {
		if (isHost) {
            Intent i = new Intent(context, AddPOIPage.class);
            i.putExtra("CircoId", circoId);
            i.putExtra("CircoName", cname);
            i.putExtra("Type", type);
            i.putExtra("isEdit", canEdit);
            i.putExtra("canEdit", canEdit);
            i.putExtra("SafeZoneId", poiId);
            i.putExtra("Name", poiName);
            i.putExtra("Latitude", poiLat);
            i.putExtra("Longitude", poiLong);
            i.putExtra("Address", poiAddress);
            i.putExtra("Range",  poiRadius);
            i.putExtra("Icon", poiIcon);
            i.putExtra("From", "setting");
            i.putExtra("show", "0");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
		} else {
			Intent Mypoi = new Intent(context, POILocation.class);
			Mypoi.putExtra("CircoId", circoId);
			Mypoi.putExtra("isEdit", canEdit);
			// Coordinates are converted to Double here, so poiLat and poiLong must be numeric
			// strings; otherwise Double.valueOf throws NumberFormatException.
			Mypoi.putExtra("Latitude", Double.valueOf(poiLat));
			Mypoi.putExtra("Longitude", Double.valueOf(poiLong));
			Mypoi.putExtra("Icon", poiIcon);
			Mypoi.putExtra("Name", poiName);
			Mypoi.putExtra("Range", poiRadius);
			Mypoi.putExtra("Type", "noEdit");
			Mypoi.putExtra("show", "0");
			Mypoi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(Mypoi);
		}
	}

	/**
	 * Builds the test dialog with two actions, "incremental" and "batch". The chosen label is sent
	 * as the action to smartSafeZoneTest; when the callback runs, the list is redrawn and the
	 * label is shown in a toast.
	 */
	private void setTestDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("Smart");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_item);
		arrayAdapter.add("incremental");
		arrayAdapter.add("batch");
		builderSingle.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						APIClient client = UserInfo
								.getAPIClient(CircoPOISettingPage.this);
						final String action = arrayAdapter.getItem(which);
						client.smartSafeZoneTest(circoId, action,
								new APICallback() {
									@Override
									public void frontend() {
										// Redraws from the local database only; no new server
										// fetch is made.
										updatePOIList();
										Toast.makeText(CircoPOISettingPage.this,
												action, Toast.LENGTH_SHORT).show();
									}
								});
					}
				});
		testDialog = builderSingle.create();
	}
}
