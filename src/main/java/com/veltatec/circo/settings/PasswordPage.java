/*
 * Lets the signed-in user change their password. Tapping the save area runs local checks on the
 * three fields. Only if they pass are the old and new passwords sent to the server, behind a
 * loading dialog the user cannot cancel. The lock flag stops a second tap from starting another
 * attempt: it is set on entry and cleared on each failed check and at the end of the server
 * callback. Success returns RESULT_OK to the caller; the back button and the system back both
 * return RESULT_CANCELED.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class PasswordPage extends Activity {
	private EditText editOldPwd;
	private EditText editNewPwd;
	private EditText editRePwd;
	private TextView textErr;
	private ImageButton btnBack;
	private CircoApp application;
	
	private View toastView;
	private LinearLayout saveLL;
	/**
	 * True while a save attempt is in progress; taps on the save area are ignored until it is
	 * cleared.
	 */
	private boolean lock;
	private Tracker mTracker;


	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.saveLLOut:
				if (!lock) {
					lock = true;
					Answers.getInstance().logLevelStart(
							new LevelStartEvent().putLevelName("Save new Password"));
					mTracker.setScreenName("PasswordPage");
					mTracker.enableAutoActivityTracking(false);
					mTracker.enableAdvertisingIdCollection(true);
					mTracker.enableExceptionReporting(true);
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("PasswordPage").setAction("Click")
							.setLabel("Save new Password").build());

					actionChangePwd();
				}
				break;
			case R.id.btnBack:
				Answers.getInstance().logLevelStart(
						new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("PasswordPage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("PasswordPage").setAction("Click")
						.setLabel("PasswordPage Back").build());

				// Goes through onBackPressed so this button and the system back give the same
				// RESULT_CANCELED.
				onBackPressed();
				break;
			}
		}
	};

	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Clears the error text as soon as the new or repeated password changes; the old password
	 * field has no watcher.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (textErr != null) {
				textErr.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private void bindComponent() {
		textErr = (TextView) findViewById(R.id.textErrMsg);
		editOldPwd = (EditText) findViewById(R.id.editOldPwd);
		editNewPwd = (EditText) findViewById(R.id.editNewPwd);
		editRePwd = (EditText) findViewById(R.id.editRePwd);
		editRePwd.addTextChangedListener(textWatcher);
		editNewPwd.addTextChangedListener(textWatcher);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);
		saveLL = (LinearLayout) findViewById(R.id.saveLLOut);
		saveLL.setOnClickListener(onClickListener);

		// Inflated once and reused by every error-110 toast in the change callback.
		toastView = getLayoutInflater().inflate(R.layout.password_toast, null);
		lock = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		setContentView(R.layout.password_page);
		Answers.getInstance().logLevelStart(
				new LevelStartEvent().putLevelName("PasswordPage"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("PasswordPage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("PasswordPage").setAction("enter").setLabel("welcome").build());
		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.profile_chpwd));
		 
		bindComponent();
	}

	/**
	 * The checks run in a fixed order and the first failure wins: new and repeated fields differ,
	 * then empty, then length outside 6 to 20 inclusive, then a disallowed character. For example,
	 * "abc12" typed twice fails the length check, while "abcdef" and "abcdeg" fail the mismatch
	 * check first.
	 */
	private void actionChangePwd() {
		String oldPwd = editOldPwd.getText().toString();
		String newPwd = editNewPwd.getText().toString();
		String rePwd = editRePwd.getText().toString();
		if (!newPwd.equals(rePwd)) {
			textErr.setText(getString(R.string.profile_pw_err));
			lock = false;
			return;
		}
		if(newPwd.equals("")){
			textErr.setText(R.string.setPasswordErr);
			lock = false;
			return;
		}  
		if(newPwd.equals("")||newPwd.length()<6||newPwd.length()>20){
			textErr.setText(getString(R.string.setPasswordErr));
			lock = false;
			return;
		}
		
		// A return of 0 means every character is allowed; any other value is the offending
		// character, which replaces {{invalid_char}} in the message.
		char invalidChar = UI.checkValidPassword( newPwd );
		
		if(invalidChar != 0){
			textErr.setText(getString(R.string.setPasswordInvalid).replace("{{invalid_char}}", String.valueOf(invalidChar)));
			lock = false;
			return;
		}
		
		APIClient client = UserInfo.getAPIClient(PasswordPage.this);
		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog( this );
		// Not cancelable, so the dialog stays up until the callback dismisses it.
		dialog.setCancelable( false );
		dialog.show();
		
		client.setNewPwd(oldPwd, newPwd, new APICallback(this,true) {
			public void frontend() {
				try {
					// Any exception while dismissing is only logged, so the result handling below
					// still runs.
					dialog.cancel();
				} catch (Exception ex) {
					Log.e("devtag","exception = "+ex);
				}
				Log();
				if (getSucceeded()) {
					setResult( RESULT_OK );
					finish();
				} else if (errorCode == 110) {
					((TextView) toastView.findViewById(R.id.text))
							.setText(getString(R.string.err_110));
					((ImageView) toastView.findViewById(R.id.img))
							.setImageResource(R.drawable.icn_toast_wrong);
					// Error code 110 gets a custom toast built from the shared toastView, placed
					// near the bottom for the long duration; all other failures use the callback's
					// own error message.
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.BOTTOM, 0, 50);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(toastView);
					toast.show();
				} else {
					showErrorMsg(context);	
				}
				// Cleared after every outcome, including success, where the page is already
				// finishing.
				lock = false;
			}
		});
	}
}
