/*
 * Waits for a newly added device to report in while showing a staged animation. onCreate reads the
 * circoId, initId, type and cheetahMobileNo extras and schedules three Runnables on one
 * main-thread Handler: a server poll from 2 s, a timeout at 180 s and the animation from 5 s. A
 * successful poll opens AddCircoSettingPage. The timeout or a confirmed cancel sets isUnpaired
 * instead, so onDestroy, after removing all callbacks, asks the server to unpair the device.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.UI;

public class AddCircoConnectingPage extends Activity {
	public static String AddCircoLOG = "AddCircoLOG";
	private String circoId, initId, type;
	private ImageButton btnBack;
	private ProgressBar progress;
	private ImageView image;
	private TextView text;
	private String cheetahMobileNo = null;
	private AlertDialog backDialog;

	private AnimationDrawable anim;
	/**
	 * Set true on timeout or confirmed cancel and cleared by gotoSettingPage; onDestroy reads it
	 * to decide whether to unpair.
	 */
	private boolean isUnpaired = false;

	private Handler handler = new Handler();
	private int aniStep = 0;
	/**
	 * Flat table of stages, three entries each: drawable, text resource, and how long the stage
	 * stays on screen in ms.
	 */
	private int[] aniRes = new int[] {
			R.drawable.circo_connecting_b,
			R.string.add_circo_connecting_b,
			4500,
			
			R.drawable.circo_connecting_c,
			R.string.add_circo_connecting_c,
			14000,
			
			R.drawable.circo_connecting_d1,
			R.string.add_circo_connecting_d,
			13000,
			
			R.drawable.circo_connecting_d2,
			R.string.add_circo_connecting_d,
			10500
	};
	
	private final Runnable back = new Runnable() {
		
		@Override
		public void run() {
			// Runs once, 180000 ms (three minutes) after onCreate, unless the cancel dialog or
			// onDestroy removes it first.
			Toast.makeText(getApplicationContext(), getApplication().getString(R.string.add_circo_paring_warning), Toast.LENGTH_LONG).show();
			isUnpaired = true;
			finish();
		}
	};

	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			APIClient client = UserInfo.getAPIClient(AddCircoConnectingPage.this);
			// On success the setting page opens; error code 75 is ignored, so polling simply goes
			// on, and any other error shows a message without stopping the poll.
			client.getCheetahPushed(circoId, new APICallback(getApplicationContext()) {
				
				@Override
				public void frontend() {
					Log();
					if (getSucceeded()) {
						gotoSettingPage();
					} else if (errorCode != 75) {
						showErrorMsg(context);
					}
				}
			});
			// Rescheduled at once, without waiting for the reply, so a request goes out every
			// second until the callback is removed.
			handler.postDelayed(this, 1000);
		}
	};

	private final Runnable aniRunnable = new Runnable() {
		@Override
		public void run() {
			// Show the current stage: image, text and how long it stays
			progress.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			anim.stop();
			image.setImageResource(aniRes[aniStep]);
			text.setText(aniRes[aniStep+1]);
			// Read again after setImageResource because the ImageView now holds a new drawable, so
			// each stage drawable must itself be an AnimationDrawable.
			anim = ((AnimationDrawable)((ImageView) findViewById(R.id.img_head)).getDrawable());
			anim.start();
			// The delay belongs to the stage just shown. With 12 entries the step goes 0, 3, 6, 9:
			// b for 4500 ms, c for 14000 ms, d1 for 13000 ms, then d2 every 10500 ms, since 9 < 9
			// fails.
			handler.postDelayed(this, aniRes[aniStep+2]);
			// Advance to the next stage; the last one repeats
			aniStep += aniStep < (aniRes.length-3) ? 3 : 0 ;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btnBack) {
				backDialog.show();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The Back key and the action-bar button both go through the same confirmation dialog
		// instead of leaving at once.
		backDialog.show();
	}
	// Whether the setting page has already been opened
	private boolean hadGone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_circo_connecting_page);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.add_circo_connecting));
		bindComponent();
		// getExtras() must be non-null and "type" must be present, since type.equals is called
		// without a null check.
		circoId = getIntent().getExtras().getString("circoId");
		initId = getIntent().getExtras().getString("initId");
		type = getIntent().getExtras().getString("type");
		cheetahMobileNo = getIntent().getExtras().getString("cheetahMobileNo");
		if (type.equals("502")){
			// For type "502" only the first two stages change image; indices 0 and 3 are their
			// drawable slots.
			aniRes[0] = R.drawable.circo_connecting_502_b;
			aniRes[3] = R.drawable.circo_connecting_502_c;
		}

		handler.postDelayed(runnable, 2000);
		handler.postDelayed(back, 180000);
		// Start the connecting animation after a delay
		handler.postDelayed(aniRunnable, 5000);
	}

	@Override
	public void onDestroy() {
		// All three Runnables are removed so none fires on a destroyed Activity; the poll would
		// otherwise keep rescheduling itself.
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(back);
		handler.removeCallbacks(aniRunnable);
		if (isUnpaired) {
			actionUnpair();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	private void actionUnpair() {
		APIClient client = UserInfo.getAPIClient(this);
		client.unpairCheetah(circoId, new APICallback() {
			
			@Override
			public void frontend() {
				Log();
			}
		});
	}

	private void bindComponent() {
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);
		progress = (ProgressBar) findViewById(R.id.progress);
		image = (ImageView) findViewById(R.id.img_head);
		text = (TextView) findViewById(R.id.barText_name);
		anim = (((AnimationDrawable)((ImageView) findViewById(R.id.img_head)).getDrawable()));

		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes stops the poll and the timeout and flags the device for unpairing in
					// onDestroy; No only dismisses the dialog.
					handler.removeCallbacks(back);
					handler.removeCallbacks(runnable);
					isUnpaired = true;
					finish();
					break;
				}
				dialog.dismiss();
			}
		};

		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
		dialogBuilder.setPositiveButton(getString(R.string.yes), onclick);
		dialogBuilder.setNegativeButton(getString(R.string.no), onclick);
		dialogBuilder.setMessage(getResources().getString(R.string.circo_cancel_adding));
		backDialog = dialogBuilder.create();
	}

	private void gotoSettingPage() {
		// The poll keeps firing until onDestroy, so a second success can arrive after the first;
		// hadGone makes that one only finish instead of opening the page again.
		if (hadGone) {
			finish();
		} else {
			hadGone = true;
			// Cleared so that onDestroy does not unpair a device that did connect.
			isUnpaired = false;
			Intent intent = new Intent(getApplication(), AddCircoSettingPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("isHost", true);
			intent.putExtra("circoId", circoId);
			intent.putExtra("initId", initId);
			intent.putExtra("cheetahMobileNo", cheetahMobileNo);
			startActivity(intent);
			finish();
		}
	}
}
