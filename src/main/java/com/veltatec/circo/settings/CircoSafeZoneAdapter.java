/*
 * Fills a list of safe-zone entries in which some items are section dividers. Dividers and normal
 * entries use different layouts. getItemViewType keeps them apart so that a recycled row always
 * has the right layout. A normal row shows the name, range, background and icon. An unconfirmed
 * entry (confirm 0) shows its name turned into a local time instead. Tapping a row or its edit
 * button opens the POI editor for confirmed entries and the smart safe-zone location page for the
 * rest. canModify hides the edit button and is passed on to the editor.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.db.SafeZoneData;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.SmartSafeZoneLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CircoSafeZoneAdapter extends ArrayAdapter<SafeZoneData> {

	public static String CircoPOIAdapterLog = "CircoPOIAdapterLog";
	private Context context;
	private String circoName;
	private boolean canModify;

	public CircoSafeZoneAdapter(Context context, ArrayList<SafeZoneData> items,
			String circoName, boolean canModify) {
		super(context, R.layout.circo_poi_row, items);
		this.context = context;
		this.canModify = canModify;
		this.circoName = circoName;
	}

	@Override
	public int getViewTypeCount() {
		// There are two view types, so ListView only hands divider views back for dividers (type
		// 1) and row views back for entries (type 0).
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position).isDivider()) ? 1 : 0;
	}

	/**
	 * These views are looked up again for every row in bindComponent. They only refer to the row
	 * that getView is filling at that moment.
	 */
	private TextView poiName;
	private TextView poiRange;
	private ImageView safezoneBack;
	private ImageView safezoneIcon;
	private ImageButton btnEdit;
	private ImageView alertIcon;

	private void bindComponent(View v) {
		poiName = (TextView) v.findViewById(R.id.poiName);
		poiRange = (TextView) v.findViewById(R.id.poiRange);
		safezoneBack = (ImageView) v.findViewById(R.id.safezoneBackground);
		safezoneIcon = (ImageView) v.findViewById(R.id.safezoneIcon);
		btnEdit = (ImageButton) v.findViewById(R.id.btnEdit);
		alertIcon = (ImageView) v.findViewById(R.id.imgAlert);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		SafeZoneData szd = getItem(position);
		SimpleDateFormat sdf2 = null;
		Date dates=null;
		// A layout is inflated only when no recycled view is given. The view types make sure a
		// recycled view already has the matching layout.
		if (null == v) {
			if (szd.isDivider()) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				v = inflater
						.inflate(R.layout.circo_safezone_divider, parent, false);
			} else {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				v = inflater.inflate(R.layout.circo_poi_row, parent, false);
			}
		}

		if (szd.isDivider()) {
			String title;

			// The divider names "wait" and "safezone" are swapped for localized titles. Any other
			// name is shown as it is.
			if (szd.name.equals("wait")) {
				title = context.getString(R.string.smart_wait);
			} else if (szd.name.equals("safezone")) {
				title = context.getString(R.string.circo_poi);
			}else {
				title = szd.name;
			}

			((TextView) v.findViewById(R.id.safezone_divider)).setText(title);

		}

		if (!szd.isDivider()) {

			bindComponent(v);

			LinearLayout poiLayout = (LinearLayout) v.findViewById(R.id.poiRow);

			poiName.setText(szd.name);

			poiRange.setText(String.valueOf(szd.range) + " m");

			alertIcon.setVisibility(View.INVISIBLE);

			// The background is red for a smart entry with status 0 and green otherwise. An
			// unconfirmed entry is set to red again further down.
			if (szd.isSmart() && (szd.status == 0)) {
				safezoneBack.setImageResource(R.drawable.icn_smartsafezone_red);
			} else {
				safezoneBack
						.setImageResource(R.drawable.icn_smartsafezone_green);
			}

			// The icon index is parsed from a string. Text that is not a number leaves 0, and
			// negative numbers become 0. getIcon indexes arrays of eleven entries, so values 0 to
			// 10 are the ones it can show.
			int iconPosition = 0;
			try {
				iconPosition = Integer.valueOf(szd.icon);
				if (iconPosition < 0)
					iconPosition = 0;
			} catch (Exception e) {
			}
			safezoneIcon.setImageResource(IconChooserFragment.getIcon(
					iconPosition, szd.isSmart()));

			v.setTag(szd);

			poiLayout.setOnClickListener(onClickListener);
			
			if (szd.confirm == 0) {
				// A name with exactly two space-separated parts is read as "MM:dd HH:mm" in UTC
				// and shown in Asia/Taipei time. A name of that shape that does not read so keeps
				// the name itself.
				String[] timestamp=szd.name.split(" ");
				// Example: the name "03:15 22:40" becomes "03-15 22:40" in UTC and is shown as
				// "03-16 06:40", eight hours ahead.
				if(timestamp.length==2){
					String[] date=timestamp[0].split(":");
					String[] time=timestamp[1].split(":");
					safezoneBack.setImageResource(R.drawable.icn_smartsafezone_red);
					
					try {
					  String utctime= date[0]+"-"+date[1]+" "+time[0]+":"+time[1];
					  SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
					  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					  dates=sdf.parse(utctime);
					  sdf2=new SimpleDateFormat("MM-dd HH:mm");
					  sdf2.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
					  poiName.setText(sdf2.format(dates));
					} catch (Exception e) {
					  e.printStackTrace();
					}
					
				}
				else
				{
					// A name without exactly two parts gets this fixed text instead.
					poiName.setText("12-31 11:59");
				}
				// An unconfirmed entry has no range text and uses the generic smart icon.
				poiRange.setText("");
				safezoneIcon.setImageResource(R.drawable.icn_smartsafezone_0);
			}

			// The tag lets the shared listener find the entry that was tapped.
			btnEdit.setTag(szd);
			btnEdit.setOnClickListener(onClickListener);

			// canModify is fixed for the adapter, so a hidden button never needs to be made
			// visible again.
			if (!this.canModify) {
				btnEdit.setVisibility(View.GONE);
			}

		}
		return v;
	}

	/**
	 * Acts only on views whose tag is a SafeZoneData. Confirmed entries go to the POI editor with
	 * their fields as strings. All others start SmartSafeZoneLocation with the raw numbers and
	 * "From" set to "setting".
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object data = v.getTag();

			if (null == data || !(data instanceof SafeZoneData)) {
				return;
			}

			SafeZoneData szd = (SafeZoneData) data;

			if (szd.confirm == 1) {

				CircoPOISettingPage.goToEditPOI(context, szd.circoId,
						circoName, szd.safeZoneId, szd.name,
						String.valueOf(szd.lat), String.valueOf(szd.lng),
						szd.location, String.valueOf(szd.range),
						szd.icon, szd.type, canModify);
			} else {
				Intent intent = new Intent(context,
						SmartSafeZoneLocation.class);
				intent.putExtra("CircoId", szd.circoId);
				intent.putExtra("SafeZoneId", szd.safeZoneId);
				intent.putExtra("Latitude", szd.lat);
				intent.putExtra("Longitude", szd.lng);
				intent.putExtra("Range", szd.range);
				intent.putExtra("From", "setting");
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when it is called from a
				// Context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};
}
