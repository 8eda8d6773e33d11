/*
 * Static helpers shared by the app's screens: action-bar setup, phone-number parsing and
 * formatting through libphonenumber, contact-name lookup, input validation, progress overlays,
 * dialogs and a warning banner. Every method is static, and the class keeps a small amount of
 * shared static state. Two character sets are built on first use. The warning flag and its message
 * live in static fields, so a warning marked to keep can be shown again by showKeepedWarning on
 * any later activity that has the warning views. The phone parsers return either null or a string
 * that callers must interpret.
 */
package com.veltatec.circo.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.chat.AvatarListView;
import com.veltatec.circo.chat.ChatAdapter;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.LoadingFragment;
import com.veltatec.circo.main.MainCircoAdapter;
import com.veltatec.circo.main.MapPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UI {
	/**
	 * One shared libphonenumber instance used by every parsing, formatting and country-listing
	 * method below.
	 */
	private static PhoneNumberUtil pnUtil = PhoneNumberUtil.getInstance();
	/**
	 * Every character a password may contain; the space character is not in it, so a space makes
	 * checkValidPassword reject the password.
	 */
	private static String charset_arr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ`~!@#$%^&*()-={}[]\\|:;\"'<>,.?/";
    /**
     * Built from charset_arr the first time checkValidPassword runs, then reused.
     */
    private static HashSet<Character> validcharset;
    /**
     * When true, showKeepedWarning shows keepedWarningMessage again; showWarning with keep sets
     * it, and hideWarning or the banner's close button clears it.
     */
    private static boolean keepWarning = false;
    private static String keepedWarningMessage = "";
    /**
     * Characters that make a display name invalid in checkNameValid, including full-width
     * punctuation.
     */
    private static String name_invalid_arr = ".~!@#$%^&*()_+、（）『』＊＆＾％＄＃＠！～“？。，?,';:-/：；\"「」" ;
    private static HashSet<Character> name_invalidcharset;
	public static void hideActionBar(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.hide();	
	}
	
	public static void enableUpButton(Activity activity) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public static void setCustomActionBar(Activity activity, int customBar) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customBar);
	}
	
	public static void setCustomActionBar(Activity activity, int customBar, String title) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customBar);
		// The custom layout must contain R.id.barText, or the lookup returns null and setText
		// fails.
		TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.barText); 
		text.setText(title);
	}
	
	public static void setTitle(Activity activity, int id, String title) {
		ActionBar actionBar = activity.getActionBar();
		// Needs a custom view already installed, for example by setCustomActionBar, that contains
		// the given id.
		TextView text = (TextView) actionBar.getCustomView().findViewById(id); 
		text.setText(title);
	}
	
	/**
	 * Picks a battery icon from status first, then from power. While charging, status 5 gives
	 * icn_battery_8 and any other status maps power 0–4 to icons 12, 12, 11, 10 and 9. When not
	 * charging, statuses 0, 2, 3 and 5 have fixed icons, and otherwise power 0–4 maps to icons
	 * 1–4. Example: not charging, status 1, power 3 gives icn_battery_3. A power outside 0–4 keeps
	 * the default icn_battery_0.
	 */
	public static int getPowerImageId(int status, int power, boolean charging) {
		int id = R.drawable.icn_battery_0;
		if (charging) {
			if(status == 5)
			{
				id=R.drawable.icn_battery_8;
			}
			
			else{
				switch (power) {
				case 0: id = R.drawable.icn_battery_12; break;
				case 1: id = R.drawable.icn_battery_12; break;
				case 2: id = R.drawable.icn_battery_11; break;
				case 3: id = R.drawable.icn_battery_10; break;
				case 4: id = R.drawable.icn_battery_9; break;
				}
			}
		} else {
			if (status == 0) id = R.drawable.icn_battery_0;
			else if (status == 2) id = R.drawable.icn_battery_5;
			else if (status == 3) id = R.drawable.icn_battery_6;
			else if (status == 5) id = R.drawable.icn_battery_8;
			else {
				switch (power) {
				case 0: id = R.drawable.icn_battery_1; break;
				case 1: id = R.drawable.icn_battery_1; break;
				case 2: id = R.drawable.icn_battery_2; break;
				case 3: id = R.drawable.icn_battery_3; break;
				case 4: id = R.drawable.icn_battery_4; break;				
				}
			}
		}
		return id;
	}
	
	/**
	 * Lists every supported region as an English name plus dialing code, such as "United States
	 * (+1)", in the set's iteration order.
	 */
	public static String[] getCountries() {
		Set<String> regions = pnUtil.getSupportedRegions();
		ArrayList<String> list = new ArrayList<String>();
		for (String region : regions) {
			String tmp = getRegionDisplayName(region, Locale.ENGLISH);
			tmp = tmp + " (+" + pnUtil.getCountryCodeForRegion(region) + ")";
			list.add(tmp);
		}
	    String[] arrs = new String[list.size()]; 
	    list.toArray(arrs);
	    return arrs;
	}	
	
	
	/**
	 * Same label format as above, but uses the device's default locale and keeps the order of the
	 * given region codes.
	 */
	public static String[] getCountries(String[] countries) {
		ArrayList<String> list = new ArrayList<String>();
		for (String country : countries) {
			String tmp = getRegionDisplayName(country, Locale.getDefault());
			tmp = tmp + " (+" + pnUtil.getCountryCodeForRegion(country) + ")";
			list.add(tmp);
		}
	    String[] arrs = new String[list.size()]; 
	    list.toArray(arrs);
	    return arrs;
	}
	
	
	/**
	 * Returns the dialing code with a plus sign, e.g. "US" gives "+1"; this is the prefix form
	 * that parsePhoneNumberForLogin expects as its region.
	 */
	public static String getCountryCode(String country) {
		return "+" + pnUtil.getCountryCodeForRegion(country);
		
	}
	
	
	public static String getPhoneNumberExample(String country) {
		return pnUtil.format(pnUtil.getExampleNumberForType(country, PhoneNumberUtil.PhoneNumberType.MOBILE), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);					
	}
	
	/**
	 * The unknown region "ZZ", the non-geographic code "001" and null all give an empty name
	 * rather than a locale lookup.
	 */
	private static String getRegionDisplayName(String regionCode, Locale language) {
	    return (regionCode == null || regionCode.equals("ZZ") || regionCode.equals("001"))
	            ? ""
	            : new Locale("", regionCode).getDisplayCountry(language);
	}
	
	/**
	 * Returns "countryCode;nationalNumber" or null. Example: phone "0912345678" with region "TW"
	 * passes the TW pattern and gives "886;912345678". Any parse failure returns null.
	 */
	public static String parsePhoneNumber(String phone, String countriesCode) {
		String s = null;
		Phonenumber.PhoneNumber phoneNumber;
		Log.e("hemlys", "countriesCode = " + countriesCode + " phone=  " + phone);
		try {
			phoneNumber = pnUtil.parse(phone, countriesCode);
			Log.e("hemlys", "phoneNumber = " + phoneNumber);
			// Numbers the library rejects are still accepted when their country code is 882 or 883
			// and the national number has exactly 12 digits, returned in the same semicolon form.
			if (!pnUtil.isValidNumber(phoneNumber)) {
				int countryCode = phoneNumber.getCountryCode();
				long number = phoneNumber.getNationalNumber();
				if ((countryCode == 882 || countryCode == 883) && Long.toString(number).length() == 12) {
					return countryCode + ";" + number;
				} else return s;
			}
			if (countriesCode.equals("TW")) {  //檢查台灣電話號碼中的Region_Code 以及 手機呼號中Area_Code有沒有被填對
				// The pattern needs one or more "09" pairs followed by exactly eight digits,
				// matched against the whole raw input, so a number with a leading "+886" fails
				// here.
				Pattern pattern = Pattern.compile("(09)+[\\d]{8}");
				Matcher matcher  = pattern.matcher(phone);
				if (!matcher.matches()) {
					return s;
				}
				Log.e("hemlys", " matcher.matches() = " + matcher.matches());
			} 
			// Splits off the first four characters so that a number entered with an empty region
			// can be checked for a "+886" prefix and have its remainder tested with the same
			// pattern.
			String prefix  = phone.substring(0, 4);
			String checkphone = phone.substring(4, phone.length());
			Log.e("hemlys", "stringtest= " + prefix);
			if (countriesCode.equals("") && prefix.equals("+886")) {  //檢查台灣電話號碼中的Region_Code 以及 手機呼號中Area_Code有沒有被填對
				Pattern pattern = Pattern.compile("(09)+[\\d]{8}");
				Matcher matcher  = pattern.matcher(checkphone);
				if (!matcher.matches()) {
					return s;
				}
				Log.e("hemlys", "other  matcher.matches() = " + matcher.matches());
			} 
		} catch (NumberParseException e) {
	    Log.e("hemlys", "error = " + e.toString());
			return s;
		}
		// Reached only after the number passed validation and any Taiwan-specific checks.
		s = phoneNumber.getCountryCode() + ";" + phoneNumber.getNationalNumber();
		return s;				
	}
	
	/**
	 * Prepends the region prefix unless the phone already starts with "+", then parses with an
	 * empty default region. This makes the leading plus sign necessary. Example: region "+886" and
	 * phone "912345678" become "+886912345678" in E.164. The 882/883 fallback returns the
	 * semicolon form instead of E.164.
	 */
	public static String parsePhoneNumberForLogin(String region, String phone) {
		String s = null;
		if (!phone.startsWith("+")) {
			phone = region + phone;
		}
		Log.e("hemly", "parsePhoneNumberForLogin= " +  region + "  phone= " + phone);
		Phonenumber.PhoneNumber phoneNumber;
		try {
			phoneNumber = pnUtil.parse(phone, "");
			Log.e("hemly", "phoneNumber= " +  phoneNumber);
			if (!pnUtil.isValidNumber(phoneNumber)) {
				int countryCode = phoneNumber.getCountryCode();
				long number = phoneNumber.getNationalNumber();
				if ((countryCode == 882 || countryCode == 883) && Long.toString(number).length() == 12) {
					return countryCode + ";" + number;
				} else return s;
			}
		} catch (NumberParseException e) {
			return s;
		}
		s = pnUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		return s;		
	}
	
	/**
	 * Returns null for a blank number or a null cursor. Otherwise it returns the first matching
	 * contact's display name. With no match, it returns the number in national format, or the raw
	 * number if it cannot be parsed.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		String contactName = null;
		if (phoneNumber == null || phoneNumber.trim().equals("")) return contactName;
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[]{
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			// The raw number is the fallback result when neither the lookup nor the reformatting
			// succeeds.
			contactName = phoneNumber;
		    if (cursor.moveToFirst()) {
		        contactName = cursor.getString(cursor.
		                    getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    } else {
		    	try {
		    		Phonenumber.PhoneNumber pn = pnUtil.parse(phoneNumber, "");
		    		contactName = pnUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		    	} catch (NumberParseException ex) {
		    		
		    	}
		    }
		} 
		if (cursor != null) {
	        if (!cursor.isClosed()) {
	            cursor.close();
	        }
	    }		
		return contactName;
	}
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so nothing is hidden.
		if(activity.getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);		
	}
	
	public static void clearAllBitmapPools() {
		MainCircoAdapter.clearBitmapPool();
		AvatarListView.clearBitmapPool();
		ChatAdapter.clearBitmapPool();		
	}
	
	/**
	 * Returns the first character not in charset_arr, or (char) 0 when every character is allowed,
	 * which includes an empty password.
	 */
	public static char checkValidPassword(String password) {	
		if (validcharset == null) {
			validcharset = new HashSet<Character>();
			for (int i = 0 ; i< charset_arr.length() ; i++) {
				validcharset.add(charset_arr.charAt(i));
			}
		}
		
		for (int i = 0 ; i< password.length() ; i++) {
			if (!validcharset.contains(password.charAt(i))) {
				return password.charAt(i);
			}
		}		
		return (char) 0;
	}
	/**
	 * Adds a LoadingFragment to R.id.fragment_container and returns it. The caller must pass the
	 * same fragment to removeProgressOverlay. The back button, if present, stays unclickable until
	 * then.
	 */
	public static LoadingFragment putProgressOverlay(Activity activity, int overlayId) {
		View view = activity.findViewById(R.id.btnBack);
		if (view != null)
			view.setClickable(false);
		LoadingFragment f = new LoadingFragment(overlayId);
		FragmentManager fm = activity.getFragmentManager();
		// commit schedules the transaction, so the overlay appears after the current main-thread
		// work finishes.
		fm.beginTransaction().add(R.id.fragment_container, f).commit();		
		return f;
	}
	/**
	 * Removes the overlay added by putProgressOverlay and makes the back button clickable again.
	 */
	public static void removeProgressOverlay(Activity activity, LoadingFragment lf) {		
		FragmentManager fm = activity.getFragmentManager();
		fm.beginTransaction().remove(lf).commit();	
		View view = activity.findViewById(R.id.btnBack); 
		if (view != null)
			view.setClickable(true);
		
	}

	public static void messageBoxShow(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.gotit),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Any exception from show is dropped, so in that case the message simply does not appear.
        try {
        	builder.show();
        } catch(Exception ex) {}
	}	
	
	/**
	 * Shows a dialog when offline mode is on and returns true, so callers can stop the action.
	 * checkOfflineToast does the same with a long toast.
	 */
	public static boolean checkOffline(Activity activity) {
		boolean isOfflineMode = UserInfo.getOfflineMode(activity);
		if (isOfflineMode) {
			messageBoxShow(activity, activity.getString(R.string.app_offline_mode));
			return true;
		} else return false;		
	}
	
	public static boolean checkOfflineToast(Activity activity) {
		boolean isOfflineMode = UserInfo.getOfflineMode(activity);
		if (isOfflineMode) {
			Toast.makeText(activity, activity.getString(R.string.app_offline_mode), Toast.LENGTH_LONG).show();
			return true;
		} else return false;		
	}	
	
	/**
	 * Inflates the given layout into the warning wrapper and brings the warning banner to the
	 * front so it draws over that content. Closing the banner hides it and clears the kept
	 * warning.
	 */
	public static View getWaringView(Context context, int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.warning_layout, null);
		inflater.inflate(layoutId, vg);
		final LinearLayout ll = (LinearLayout) vg.findViewById(R.id.warningLayout);
		ImageButton btn = (ImageButton) vg.findViewById(R.id.btnWarning);
		vg.bringChildToFront(ll);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btnWarning) {
					ll.setVisibility(View.INVISIBLE);
					keepWarning = false;
				}
			}
		});
		return vg;	
	}
	
	/**
	 * Restores the banner to match the static keep flag, which lets a warning carry over when
	 * another screen with the warning views is shown.
	 */
	public static void showKeepedWarning(Activity activity) {
		if (keepWarning)
			showWarning(activity, keepedWarningMessage, true);
		else 
			hideWarning(activity);
	}
	
	public static void showWarning(Activity activity, String text, boolean keep) {
		LinearLayout layout = null;
		if (activity != null)
			layout = (LinearLayout) activity.findViewById(R.id.warningLayout);
		// Text is updated only when the banner is hidden. If it is already visible, the old text
		// stays, although a keep request still records the new message.
		if ((layout != null) && (layout.getVisibility() == View.INVISIBLE)) {
			TextView tv = (TextView) activity.findViewById(R.id.textWarning);
			tv.setText(text);
			layout.setVisibility(View.VISIBLE);
		}
		if (keep) {
			keepWarning = true;
			keepedWarningMessage = text;
		}
	}
	
	public static void hideWarning(Activity activity) {
		LinearLayout layout = null;
		if (activity != null)
			layout = (LinearLayout) activity.findViewById(R.id.warningLayout);
		if (layout != null)
			layout.setVisibility(View.INVISIBLE);
		// Clears the kept warning even when the activity or layout is missing.
		keepWarning = false;
	}
	
	/**
	 * A name is valid when its trimmed length is between 1 and 20 and it contains no character
	 * from name_invalid_arr. Example: "Amy!" fails on '!'. On failure a message box is shown if an
	 * activity is given, and any exception counts as invalid.
	 */
	public static boolean checkNameValid(String name, Activity activity) {
		boolean isOK = true;
		if (name_invalidcharset == null) {
			name_invalidcharset = new HashSet<Character>();
			for (int i = 0 ; i< name_invalid_arr.length() ; i++) {
				name_invalidcharset.add(name_invalid_arr.charAt(i));
			}
		}
		try {
			if ((name == null) || (name.trim().length() > 20) || (name.trim().equals(""))) {isOK = false;}
			else {
				// Scans the untrimmed name, so leading or trailing spaces are allowed, since space
				// is not in the invalid set.
				for (int i = 0; i < name.length(); i++) {
					if (name_invalidcharset.contains(name.charAt(i))) {
						isOK = false;
						break;
					}
				}
			}		
			if (!isOK && activity != null) {
				messageBoxShow(activity, activity.getString(R.string.name_invalid));		
			} 
		} catch (Exception ex) {
			isOK = false;
		}
		return isOK;
	}
	
	/**
	 * Opens the fixed store URL with ACTION_VIEW and relies on some installed app to handle it.
	 */
	public static void goToUpdate(Context context) {
		  String url = "https://play.google.com/store/apps/details?id=com.veltatec.circo.main";
		  Intent i = new Intent(Intent.ACTION_VIEW);
		  i.setData(Uri.parse(url));
		  context.startActivity(i);		
	}
	
	/**
	 * Builds, but does not show, a dialog with the member's saved circular avatar, or a default
	 * icon, and name. Its track button opens MapPage for that position and then dismisses the
	 * dialog.
	 */
	public static AlertDialog getSOSDialog(final Context context, final String circoId, final String lat, final String lng, final String time, final String sosId) {
		LayoutInflater layoutInflater
		  = (LayoutInflater)context
		  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.sos_dialog, null);
		final TextView btnTrack = (TextView) view.findViewById(R.id.btnTrack);
		final ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
		Bitmap tmp = FileUtil.getImage(context, circoId + "_avatar_circle");
		if (tmp != null) {
			imgAvatar.setImageBitmap(tmp);
		} else {
			imgAvatar.setImageResource(R.drawable.icn_setting_circo);
		}
		String name = CircoData.getName(Database.getDatabase(context), circoId);
		TextView messageText = (TextView) view.findViewById(R.id.message);
		messageText.setText(name + "\n" + context.getString(R.string.sos_dialog_message));
		btnTrack.setText(context.getString(R.string.sos_dialog_next));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		dialogBuilder.setView(view);
		final AlertDialog dialog = dialogBuilder.create();
		btnTrack.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MapPage.class);
				intent.putExtra("CircoId", circoId);
				intent.putExtra("Status", 1);
				intent.putExtra("Power", 4);
				// Double.valueOf throws NumberFormatException if the latitude or longitude string
				// is not numeric.
				intent.putExtra("Latitude", Double.valueOf(lat));
				intent.putExtra("Longitude", Double.valueOf(lng));
				intent.putExtra("Safe", false);
				// Passes only the second space-separated token of time, e.g. "a b" gives "b", so
				// time must contain a space.
				intent.putExtra("Time", time.split(" ")[1]);
				intent.putExtra("Range", 0);
				intent.putExtra("SOSId", sosId);
				// NEW_TASK is needed because the context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});		
		return dialog;
	}
	
	/**
	 * Hides the cursor until the first click on the field; it is not hidden again afterwards.
	 */
	public static void handleEditCursor(EditText edit) {
		edit.setCursorVisible(false);
		edit.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				((EditText)v).setCursorVisible(true);
			}
		});	
	}
}
