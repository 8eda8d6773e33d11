/*
 * Runs the signed-in user's profile and settings screen: avatar editing, a vibration switch,
 * notification tone choice, password change, a terms link, the version display, logout and account
 * deletion. onCreate sends analytics events and calls bindComponent, which reads the shared
 * preferences, derives per-user avatar file names from the mobile number, attaches the clickable
 * controls to one shared listener and builds the dialogs. An avatar edit moves through
 * onActivityResult (pick, then crop, then scale and circle-crop) into newSquare and newAvatar, and
 * actionChangeAvatar stores and uploads them when the action-bar back button is pressed. Logout
 * and a confirmed deletion both remove per-circle preference keys, recreate the local tables,
 * delete files and open LoginPage.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.AvatarListView;
import com.veltatec.circo.chat.ChatAdapter;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.FollowerData;
import com.veltatec.circo.db.HistoryCache;
import com.veltatec.circo.db.RESNSData;
import com.veltatec.circo.db.RequestData;
import com.veltatec.circo.db.SNSData;
import com.veltatec.circo.db.SOSData;
import com.veltatec.circo.db.TrackCache;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.db.WifiData;
import com.veltatec.circo.main.AVLoadingIndicatorDialog;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.LoginPage;
import com.veltatec.circo.main.MainCircoAdapter;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ImageUtil;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ProfilePage extends Activity{
	/**
	 * Log tag used for the tone list size and for a successful avatar upload.
	 */
	public static String ProfilePageLOG="ProfilePageLOG";
		
	/**
	 * Request code for PasswordPage. onActivityResult switches on it together with ImageUtil's
	 * PICK_FROM_CAMERA, PICK_FROM_FILE and CROP_FROM_CAMERA, so it must differ from each of them,
	 * since a duplicate value would not compile as a case label.
	 */
	private static final int CHANGE_PASSWORD = 4;

	/**
	 * These three names come from the mobile number with '+' replaced by '_', so "+1234" gives
	 * "_1234_avatar_src". The TMP file receives the camera capture, the square name holds the crop
	 * output (with "_tmp") and the stored square, and the circle name holds the round avatar and
	 * its "_host" and "_follower" variants.
	 */
	private String fileImgTMP;
	private String fileImgSquare;
	private String fileImgCircle;

	/**
	 * Opened in bindComponent and shared by the vibration switch, the tone dialog, goToLogin and
	 * removePrefs.
	 */
	private SharedPreferences info;
	private boolean vibrationEnabled;
	private int screenWidth;
	private int screenHeight;
	private Uri imageCropUri;
	/**
	 * File URI given to the avatar dialog as the camera output. For PICK_FROM_CAMERA it is reused
	 * as the crop source.
	 */
	private Uri imagePickUri;
	private ImageButton btnBack;

	private ImageView imgAvatar;
	private ImageView imgSwitch;
	private RelativeLayout vibrationLayout;
	private RelativeLayout toneLayout;
	private TextView txtPhone;
	private TextView txtChpwd;
	private TextView txtTerms;
	private TextView txtReport;
	private TextView txtLogout;
	private TextView txtDelete;
	private TextView txtTone;
	/**
	 * Inflated once in bindComponent and reused for each password-change success toast.
	 */
	private View toastView;
	private AlertDialog avatarDialog;
	private AlertDialog confirmDialog;
	private AlertDialog deleteDialog;
	private AlertDialog logoutDialog;
	private AlertDialog tonesDialog;

	/**
	 * Set only after a crop is loaded and scaled in onActivityResult. actionChangeAvatar needs it
	 * together with both bitmaps before it saves anything.
	 */
	private boolean isAvatarChanged;
	/**
	 * newSquare is the crop scaled to width 1080 and is what gets uploaded. newAvatar is the
	 * circular copy sized to 17% of the screen height.
	 */
	private Bitmap newSquare;
	private Bitmap newAvatar;

	/**
	 * The cursor lists notification tones. Its row order defines the positions that the tone
	 * dialog maps back to, so it stays open until onDestroy.
	 */
	private RingtoneManager toneManager;
	private Cursor toneCursor;
	private Tracker mTracker;
	private CircoApp application;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Answers());
		// The action bar is set up before bindComponent because bindComponent looks up btnBack
		// inside getActionBar().getCustomView().
		setContentView(UI.getWaringView(this, R.layout.profile_page));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();        
		// [Google analytics]
		Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("ProfilePage"));
		mTracker.setScreenName("ProfilePage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("ProfilePage")
		.setAction("enter")
		.setLabel("welcome")
		.build());
		UI.setCustomActionBar(this, R.layout.action_back_bar, getString(R.string.app_profile_menu));
		bindComponent();
	}

	/**
	 * One listener handles every clickable control by view id. Each branch first logs an Answers
	 * event and a Tracker event with a matching label, then performs its action.
	 */
	private View.OnClickListener onClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {					
			if (v.getId() == R.id.imgAvatar){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Edit user profile picture"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("Edit user profile picture")
				.build());
				
				avatarDialog.show();
			}else if (v.getId() == R.id.vibrationLayout){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Enable/Disable vibration"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("Enable/Disable vibration")
				.build());
				
				// The flipped value is committed at once, so later reads of the app_vibration key
				// see it. The switch image is then updated to match.
				vibrationEnabled = !vibrationEnabled;
				info.edit().putBoolean(getString(R.string.app_vibration), vibrationEnabled).commit();
				if (vibrationEnabled){
					imgSwitch.setImageResource(R.drawable.switch_vibration_on);
				} else {
					imgSwitch.setImageResource(R.drawable.switch_vibration_off);
				}				
			}else if (v.getId() == R.id.toneLayout){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Change ring"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("Change ring")
				.build());
				
				tonesDialog.show();				
			}else if (v.getId() == R.id.txtChpwd){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Change user password"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("Change user password")
				.build());
				
				actionChangePassword();
			}else if (v.getId() == R.id.txtLogout){
				// [Google analytics]
				Answers.getInstance().logLogin(new LoginEvent().putMethod("LogOut").putSuccess(true));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("LogOut")
				.build());
				
				logoutDialog.show();
			}else if (v.getId() == R.id.txtDelete){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Delete account"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("Delete account")
				.build());
				
				confirmDialog.show();
			}else if (v.getId() == R.id.txtTerms){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("getText terms"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("getText terms")
				.build());
				
				String url = "http://www.vendor.example/support/termsofservice";
				// Opens the terms page in whichever app handles ACTION_VIEW for that address.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}else if (v.getId() == R.id.txtReport){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("getBuildVersion"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("getBuildVersion")
				.build());
				
				// getBuildVersion returns an empty string if the package lookup fails, so the
				// toast can be blank.
				Toast.makeText(getApplicationContext(), getBuildVersion(), Toast.LENGTH_LONG).show();
			}else if (v.getId() == R.id.btnBack){
				// [Google analytics]
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName("Back"));
				mTracker.setScreenName("ProfilePage");
				mTracker.enableAutoActivityTracking(false);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ProfilePage")
				.setAction("Click")
				.setLabel("ProfilePage Back")
				.build());
				
				// Pending avatar edits are stored and uploaded here, before the page is finished.
				actionChangeAvatar();
				ProfilePage.this.finish();
			}		
		}
	};
	


	private void bindComponent() {
		info = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
		// Vibration defaults to enabled when the key has never been written.
		vibrationEnabled = info.getBoolean(getString(R.string.app_vibration), true);
		// The avatar file names are per user, so each signed-in number reads and writes its own
		// images.
		String m = UserInfo.getUserMobileNo(ProfilePage.this).replace("+", "_");
		fileImgTMP = m + "_avatar_src";
		fileImgSquare = m + "_avatar_square";
		fileImgCircle = m + "_avatar_circle";

		// The screen height is kept for sizing the circular avatar in onActivityResult.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		imgAvatar.setOnClickListener(onClickListener);
		// Shows the stored circular avatar when one exists. Otherwise the image from the layout
		// stays.
		Bitmap tmp = FileUtil.getImage(ProfilePage.this, fileImgCircle);
		if (tmp != null) {
			imgAvatar.setImageBitmap(tmp);			
		}

		imgSwitch = (ImageView) findViewById(R.id.imgSwitch);
		if (vibrationEnabled){
			imgSwitch.setImageResource(R.drawable.switch_vibration_on);
		} else {
			imgSwitch.setImageResource(R.drawable.switch_vibration_off);
		}
		vibrationLayout = (RelativeLayout)findViewById(R.id.vibrationLayout);
		vibrationLayout.setOnClickListener(onClickListener);
		toneLayout = (RelativeLayout)findViewById(R.id.toneLayout);
		toneLayout.setOnClickListener(onClickListener);
		txtPhone = (TextView)findViewById(R.id.txtPhone);
		txtPhone.setText(UI.getContactName(ProfilePage.this, UserInfo.getUserMobileNo(ProfilePage.this)));
		txtChpwd = (TextView)findViewById(R.id.txtChpwd);
		txtChpwd.setOnClickListener(onClickListener);
		txtTerms = (TextView)findViewById(R.id.txtTerms);
		txtTerms.setOnClickListener(onClickListener);
		txtReport = (TextView)findViewById(R.id.txtReport);
		txtReport.setOnClickListener(onClickListener);
		txtLogout = (TextView)findViewById(R.id.txtLogout);
		txtLogout.setOnClickListener(onClickListener);
		txtDelete = (TextView)findViewById(R.id.txtDelete);
		txtDelete.setOnClickListener(onClickListener);
		btnBack = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onClickListener);

		toastView = getLayoutInflater().inflate(R.layout.password_toast, null);

		toneManager = new RingtoneManager(ProfilePage.this);
		toneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		// Any exception from getCursor is swallowed and toneCursor stays null. setTonesDialog then
		// offers only "None".
		try {
			toneCursor = toneManager.getCursor();
		} catch (Exception e) {}
		txtTone = (TextView)findViewById(R.id.txtTone);
		// "Sound" holds the chosen tone's title. An empty value means no choice has been saved, so
		// the system default notification tone's title is shown. "None" is displayed as stored.
		String sound = info.getString("Sound", "");
        if (sound.equals("")) {	        
        	txtTone.setText(RingtoneManager.getRingtone(ProfilePage.this, 
        			RingtoneManager.getActualDefaultRingtoneUri(ProfilePage.this, RingtoneManager.TYPE_NOTIFICATION)).getTitle(this));
        } else {
        	txtTone.setText(sound);
        }

		// setDialog must run after the file names are set, because it builds imagePickUri from
		// fileImgTMP. setTonesDialog must run after toneCursor is obtained.
		setDialog();
		setTonesDialog();

		// Starts with no pending avatar edit, so a back press without a crop uploads nothing.
		isAvatarChanged = false;
		newSquare = null;
		newAvatar = null;
	}

	/**
	 * Builds a single-choice list with "None" first, then column 1 (the title column of
	 * RingtoneManager's cursor) of each cursor row. List positions are therefore one higher than
	 * cursor positions.
	 */
	private void setTonesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.profile_tone));

	    final ArrayAdapter<String> arrayAdapter =
	            new ArrayAdapter<String>(ProfilePage.this, android.R.layout.select_dialog_singlechoice);
	    arrayAdapter.add("None");
	    if (toneCursor!=null) {
	        if (toneCursor.moveToFirst()) {
	            do {
	                arrayAdapter.add(toneCursor.getString(1));
	            } while (toneCursor.moveToNext());
	        }	        
	    }
	    Log.i(ProfilePageLOG, "arrayAdapter count " + arrayAdapter.getCount());
	    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    });
	    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// Choosing "None" stores "None" under both SoundUri and Sound and shows it.
	        	if (arrayAdapter.getItem(which).equals("None")) {
	        		info.edit().putString("SoundUri", "None").commit();
					info.edit().putString("Sound", "None").commit();
				    txtTone.setText("None");
	        	} else {
	        		// the first list entry is "None", so shift to the ringtone index
	        		int posi = which - 1;
	        		// Tapping list item 3 gives posi 2, which is the third tone in the cursor. Its
	        		// URI and title are saved under SoundUri and Sound.
	        		Uri uri = toneManager.getRingtoneUri(posi);	        		
					info.edit().putString("SoundUri", uri.toString()).commit();
					info.edit().putString("Sound", toneManager.getRingtone(posi).getTitle(getApplicationContext())).commit();
					// Plays the chosen tone once as a preview. getRingtone can return null, so
					// playback is skipped in that case.
					Ringtone ringtone = RingtoneManager.getRingtone(ProfilePage.this, uri);
					if (ringtone != null) 
					{
					    ringtone.play();
					}
			        txtTone.setText(toneManager.getRingtone(posi).getTitle(getApplicationContext()));
	        	}
	        }
	    });
	    tonesDialog = builder.create();
	}
	
	/**
	 * Creates the camera target URI and avatar dialog, then the three-step confirmation dialogs
	 * for deleting the account and the logout confirmation.
	 */
	private void setDialog() {
		imagePickUri = Uri.fromFile(FileUtil.getOutputMediaFile(getApplicationContext(), fileImgTMP));
		avatarDialog = ImageUtil.avatarDialog(ProfilePage.this, imagePickUri);

		// One masked password field is shared by every showing of the delete dialog. It is emptied
		// after each button press so a typed password is not shown again.
		final EditText pwdInput = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				);
		pwdInput.setLayoutParams(lp);
		pwdInput.setSingleLine(true);
		pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// Deletion takes two steps: confirmDialog's positive button opens deleteDialog, and
		// deleteDialog's positive button sends the typed password to actionDeleteAccount.
		DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					actionDeleteAccount(pwdInput.getText().toString());
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
				deleteDialog.dismiss();
				pwdInput.setText("");
			}
		};

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					deleteDialog.show();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};

		DialogInterface.OnClickListener logoutDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Before logging out, the Bluetooth LE service held statically by MainPage is
					// disconnected, but only when it is registered and not null.
					if ( MainPage.isBLERegister == true && (MainPage.mBluetoothLeService!=null) ) {
						MainPage.mBluetoothLeService.disconnect();
					}
					actionLogout();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(getString(R.string.profile_delete_msg)).
		setPositiveButton(getString(R.string.profile_delete_yes), dialogClickListener).
		setNegativeButton(getString(R.string.profile_delete_no), dialogClickListener);
		confirmDialog = confirmDialogBuilder.create();

		AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
		deleteDialogBuilder.setMessage(getString(R.string.profile_delete_pwd)).
		setPositiveButton(getString(R.string.ok), deleteDialogClickListener).
		setNegativeButton(getString(R.string.profile_delete_no), deleteDialogClickListener)
		.setView(pwdInput);
		deleteDialog = deleteDialogBuilder.create();

		AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(this);
		logoutDialogBuilder.setMessage(getString(R.string.profile_logout_msg)).
		setPositiveButton(getString(R.string.yes), logoutDialogClickListener).
		setNegativeButton(getString(R.string.no), logoutDialogClickListener);
		logoutDialog = logoutDialogBuilder.create();
	}

	@Override
	public void onDestroy() {
	    // The cursor was kept open after setTonesDialog because the dialog's positions still index
	    // into toneManager's tones.
	    if (toneCursor!=null) {
            toneCursor.close();
        }
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the pending avatar state stays as it was.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap scaleBitmap;
			switch (requestCode){
			case ImageUtil.PICK_FROM_CAMERA:
				// Both capture paths crop into fileImgSquare + "_tmp". The camera path crops from
				// imagePickUri and the gallery path from the returned data URI. The crop then
				// returns as CROP_FROM_CAMERA in either case.
				ImageUtil.cropImage(ProfilePage.this, fileImgSquare + "_tmp", imagePickUri, true);
				break;
			case ImageUtil.PICK_FROM_FILE:
				ImageUtil.cropImage(ProfilePage.this, fileImgSquare + "_tmp", data.getData(), true);
				break;
			case ImageUtil.CROP_FROM_CAMERA:					
				newSquare = FileUtil.getImage(ProfilePage.this, fileImgSquare + "_tmp");
				// If the crop file cannot be loaded, the avatar is left unchanged and
				// isAvatarChanged stays as it was.
				if (newSquare == null) break;
				// Normalizes the square to width 1080. A 720-wide crop is scaled up to 1080, and
				// the old bitmap is recycled after newSquare is replaced.
				if (newSquare.getWidth() != 1080) {
					scaleBitmap = ImageUtil.scaleBitmap(newSquare, 1080);
					newSquare.recycle();
					newSquare = scaleBitmap;
				}
				// On a 1920-pixel-tall screen the circle source is (int)(1920 * 0.17) = 326
				// pixels. The intermediate scaled bitmap is recycled after the circular copy is
				// made, and newSquare is kept for upload.
				scaleBitmap = ImageUtil.scaleBitmap(newSquare, (int)(screenHeight * 0.17));
				newAvatar = ImageUtil.getCircularCroppedBitmap(scaleBitmap);
				scaleBitmap.recycle();
				imgAvatar.setImageBitmap(newAvatar);
				isAvatarChanged = true;						
				break;
			// PasswordPage returned OK, so the reused toast view shows the success text and icon
			// at the bottom, 30 pixels up.
			case CHANGE_PASSWORD:
				((TextView)toastView.findViewById(R.id.text)).
				setText(getString(R.string.profile_pw_success));
				((ImageView)toastView.findViewById(R.id.img)).setImageResource(R.drawable.icn_toast_pw);
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.BOTTOM, 0, 30);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
				break;
			}
		}			
	}


	@Override
	public void onBackPressed() {
	    // Finishes directly without running the action-bar back branch, so actionChangeAvatar is
	    // not called on this path.
	    finish();
	}

	private void goToLogin() {
		// Auto-login, phone and token are committed as cleared before the ACTION_LOGOUT broadcast
		// is sent, so receivers that read them afterwards see the signed-out state.
		SharedPreferences.Editor editor = info.edit();
		editor.putBoolean(getString(R.string.app_auto_login), false);
		editor.putString(getString(R.string.app_phone), "");
		editor.putString(getString(R.string.app_token), "");
		editor.commit();

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veltatec.circo.main.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);

		Intent intent = new Intent(getApplicationContext(), LoginPage.class);
		startActivity(intent);
		finish();
	}

	private void actionLogout() {		
		// Shows a non-cancelable loading dialog and sends the logout request. The local cleanup
		// and navigation below run right after the request is issued, without waiting for the
		// callback, so local data is cleared whatever the server answers.
		APIClient client = UserInfo.getAPIClient(ProfilePage.this);
		final AVLoadingIndicatorDialog dialog = new AVLoadingIndicatorDialog(ProfilePage.this);
		dialog.setCancelable(false);
		dialog.show();
		client.logout(new APICallback(ProfilePage.this, true) {
			@Override
			public void frontend() {
				// By the time the callback runs the page may already be finished by goToLogin, so
				// dismissing the dialog is guarded and any failure is only logged.
				try {
					dialog.cancel();
				}
				catch (Exception e) {
					Log.e("devlog", "exception = " + e);
				}
				Log();
				if (!this.getSucceeded()) {
					showErrorMsg(ProfilePage.this.getApplicationContext());
				}
			}
		});
		// removePrefs must run before clear_all_data, because it reads the CircoId values from the
		// circo table that clear_all_data drops.
		removePrefs(MainPage.db);
		clear_all_data(this, MainPage.db);
		goToLogin();
	}	

	private void actionChangePassword() {
		// Launched for a result under CHANGE_PASSWORD so that onActivityResult can show the
		// success toast.
		Intent intent = new Intent(ProfilePage.this, PasswordPage.class);
		startActivityForResult(intent, CHANGE_PASSWORD);
	}

	private void actionDeleteAccount(final String pwd) {
		// Sends the typed password with the delete request. Unlike logout, no loading dialog is
		// shown.
		APIClient client = UserInfo.getAPIClient(ProfilePage.this);
		client.deleteAccount(pwd, new APICallback(ProfilePage.this, true) {
			@Override
			public void frontend() {
				Log();
				if (this.getSucceeded()) {
					// The local session and data are cleared, as on logout, only when the server
					// confirms the deletion. On failure the user stays signed in.
					removePrefs(MainPage.db);
					clear_all_data(ProfilePage.this, MainPage.db);
					goToLogin();
				} else {
					showErrorMsg(ProfilePage.this.getApplicationContext());
				}
			}
		});
	}

	private void actionChangeAvatar() {
		// Does nothing unless a crop was completed and both bitmaps exist. Files are written
		// before the upload starts, so the local images change even if the upload fails.
		if (isAvatarChanged && newAvatar != null && newSquare != null) {
			FileUtil.storeImage(ProfilePage.this, newAvatar, fileImgCircle);
			FileUtil.storeImage(ProfilePage.this, newSquare, fileImgSquare);

			Bitmap outline;
			// Two outlined copies of the circular avatar are stored beside it, with "_host" and
			// "_follower" suffixes on the circle file name.
			outline = ImageUtil.getOutlineAvater(ProfilePage.this, newAvatar, R.drawable.icn_avatar_host_outline);
			FileUtil.storeImage(ProfilePage.this, outline, fileImgCircle + "_host");
			outline = ImageUtil.getOutlineAvater(ProfilePage.this, newAvatar, R.drawable.icn_avatar_follower_outline);
			FileUtil.storeImage(ProfilePage.this, outline, fileImgCircle + "_follower");

			APIClient client = UserInfo.getAPIClient(ProfilePage.this);
			// Uploads the 1080-wide square. On success the bitmap pools of three list views are
			// cleared so they reload the new avatar instead of a cached bitmap.
			client.uploadAccountAvatar(newSquare,new APICallback(ProfilePage.this,true){
				@Override
				public void frontend() {
					Log();
					if(this.getSucceeded()){
						Log.i(ProfilePageLOG, "upload avatar of self succeeded");
						MainCircoAdapter.clearBitmapPool();
						ChatAdapter.clearBitmapPool();
						AvatarListView.clearBitmapPool();							
					} else {
						showErrorMsg(ProfilePage.this.getApplicationContext());
					}				
				}
			});	
		}
	}
	private String getBuildVersion() {
		// Returns the package versionName followed by a space. Any exception during the lookups
		// returns the empty string instead.
		String s = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            new SimpleDateFormat("yyyyMMdd HHmmss").format(new java.util.Date(time));
            zf.close();
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String mVersionName = pInfo.versionName;
            String mDebugMode = " ";
            if (!APIClient.isProduction()) {
            	mDebugMode = " ";
            }
            s = mVersionName + mDebugMode; 
        } catch(Exception e) {
            
        }
        return s;
	}

	/**
	 * Drops ten tables and recreates each from its column definition through
	 * Database.genCreateSQL, so the schema stays in place with no rows. App files, including the
	 * stored avatars, are then deleted through FileUtil.deleteAllFiles. It is static and takes the
	 * context and database as arguments.
	 */
	public static void clear_all_data(Context context,SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS `circo`;");
		db.execSQL("DROP TABLE IF EXISTS `sns`;");
		db.execSQL("DROP TABLE IF EXISTS `follower`;");
		db.execSQL("DROP TABLE IF EXISTS `user_safezone`;");
		db.execSQL("DROP TABLE IF EXISTS `request`;");
		db.execSQL("DROP TABLE IF EXISTS `wifi`;");
		db.execSQL("DROP TABLE IF EXISTS `history_cache`;");
		db.execSQL("DROP TABLE IF EXISTS `track_cache`;");
		db.execSQL("DROP TABLE IF EXISTS `sos_path`;");
		db.execSQL("DROP TABLE IF EXISTS `redata`;");

		db.execSQL(Database.genCreateSQL("circo", CircoData.columns));
		db.execSQL(Database.genCreateSQL("sns", SNSData.columns));
		db.execSQL(Database.genCreateSQL("follower", FollowerData.columns));
		db.execSQL(Database.genCreateSQL("user_safezone",UserSafeZoneData.columns));
		db.execSQL(Database.genCreateSQL("request",RequestData.columns));
		db.execSQL(Database.genCreateSQL("wifi",WifiData.columns));
		db.execSQL(Database.genCreateSQL("history_cache",HistoryCache.columns));
		db.execSQL(Database.genCreateSQL("track_cache",TrackCache.columns));
		db.execSQL(Database.genCreateSQL("sos_path",SOSData.columns));
		db.execSQL(Database.genCreateSQL("redata",RESNSData.columns));

		FileUtil.deleteAllFiles(context);
	}
	/**
	 * Visits each row of the circo table and removes that circle's preference keys. With an empty
	 * table moveToFirst returns false and nothing is removed. The cursor is closed afterwards.
	 */
	public void removePrefs(SQLiteDatabase db)
	{
		String circoId;
		Cursor c = db.rawQuery("SELECT * FROM circo",null);

		if (c.moveToFirst()) {
			do {
				circoId=c.getString(c.getColumnIndex("CircoId"));
				removePref(info, circoId);

			} while(c.moveToNext());
		}
		c.close();
	}


	/**
	 * Removes five keys per circle. For id "42" they are timer_42, timer_42_set_time, sim_42,
	 * sim_42_set_time and LastSyncId42. Only keys that are present are removed, each with its own
	 * commit.
	 */
	public static void removePref(SharedPreferences info,String circoId){
		String[] key_suffixs={"timer_"+circoId,"timer_"+circoId+"_set_time","sim_"+circoId,
				"sim_"+circoId+"_set_time","LastSyncId"+circoId};

		for (String k:key_suffixs){
			if(info.contains(k)==true){
				info.edit().remove(k).commit();
			}
		}
	}
}
