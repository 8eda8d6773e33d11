/*
 * An overlay where the user picks one of eleven safe-zone icons. onCreateView builds one row per
 * icon, marks the currently chosen index in green and shows that icon as a large preview. A touch
 * that no row takes closes the overlay. Tapping a row works only when the host is AddPOIPage: it
 * updates the preview and the page's icon, then removes the fragment. The static getIcon maps an
 * index to a drawable for list rows elsewhere.
 */
package com.veltatec.circo.settings;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.main.R;

public class IconChooserFragment extends Fragment {

	/**
	 * resIds, resSmartIds and nameStrings are used as parallel arrays: the same index gives the
	 * plain icon, the smart icon and the name.
	 */
	private static final int[] resIds = { 
				R.drawable.icn_safezone_1,
				R.drawable.icn_safezone_2, 
				R.drawable.icn_safezone_3,
				R.drawable.icn_safezone_4, 
				R.drawable.icn_safezone_5,
				R.drawable.icn_safezone_6,
				R.drawable.icn_safezone_7,
				R.drawable.icn_safezone_8,
				R.drawable.icn_safezone_9,
				R.drawable.icn_safezone_10,
				R.drawable.icn_safezone_11};

	private static final int[] resSmartIds = {
				R.drawable.icn_smartsafezone_1,
				R.drawable.icn_smartsafezone_2,
				R.drawable.icn_smartsafezone_3,
				R.drawable.icn_smartsafezone_4,
				R.drawable.icn_smartsafezone_5,
				R.drawable.icn_smartsafezone_6,
				R.drawable.icn_smartsafezone_7,
				R.drawable.icn_smartsafezone_8,
				R.drawable.icn_smartsafezone_9,
				R.drawable.icn_smartsafezone_10,
				R.drawable.icn_smartsafezone_11};
	
	private static int counter=0;
	public static final int[] nameStrings={R.string.smart_icn_name_1,R.string.smart_icn_name_2,R.string.smart_icn_name_3
		,R.string.smart_icn_name_4,R.string.smart_icn_name_5,R.string.smart_icn_name_6,R.string.smart_icn_name_7
		,R.string.smart_icn_name_8,R.string.smart_icn_name_9,R.string.smart_icn_name_10,R.string.smart_icn_name_11};
	
	private LinearLayout LinearLayout_choose;
	private int iconIndex = 0;
	private ImageView iconView;
	/**
	 * Looks up the drawable without a bounds check, so the index must be 0 to 10. Example:
	 * getIcon(2, true) gives icn_smartsafezone_3.
	 */
	public static int getIcon(int index,boolean isSmartUI){
		
		return (isSmartUI) ? resSmartIds[index] : resIds[index];
	}

	/**
	 * Calling this before onCreateView only stores the index, which onCreateView then previews and
	 * marks. The preview always uses the plain icon set.
	 */
	public void setIcon(int index) {
		if (null != iconView) {
			iconView.setImageResource(resIds[index]);
		}
		
		this.iconIndex = index;
	}

	/**
	 * Removes this fragment through the host activity's FragmentManager.
	 */
	private void close() {
		getActivity().getFragmentManager().beginTransaction().remove(this)
				.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.icon_chooser, container, false);

		// Returning true takes the touch. Rows that have click listeners get their taps first, so
		// only touches outside the rows close the overlay.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				close();
				return true;
			}

		});

		iconView = (ImageView)v.findViewById(R.id.imgCircle);

		iconView.setImageResource(resIds[iconIndex]);

		LinearLayout linear = (LinearLayout) v.findViewById(R.id.smarticonList);
		for (int i = 0; i < resIds.length; ++i) {
			View row = inflater.inflate(R.layout.icon_chooser_entry, linear,
					false);
			ImageView img = (ImageView) row.findViewById(R.id.icn_img);
			TextView text = (TextView) row.findViewById(R.id.icn_name);
	        // The field is replaced on each pass and ends up holding the last row's layout.
	        LinearLayout_choose = (LinearLayout) row.findViewById(R.id.LinearLayout_choose);
	        if(iconIndex == i){
	        	LinearLayout_choose.setBackgroundColor(Color.parseColor("#00AA00"));
	        }else{
	        	
	        	LinearLayout_choose.setBackgroundColor(Color.TRANSPARENT);
	        }
	        
	        
			img.setImageResource(resIds[i]);
			text.setText(nameStrings[i]);
			// The index is stored as a string and parsed back in onClick.
			row.setTag(String.valueOf(i));
			row.setOnClickListener(onClickListener);
			linear.addView(row);

		}

		return v;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			// This local value hides the field of the same name. setIcon updates the field.
			int iconIndex = Integer.valueOf(v.getTag().toString());

			// Under any other host a tap does nothing and the overlay stays open.
			if (activity instanceof AddPOIPage) {
				IconChooserFragment.this.setIcon(iconIndex);
				((AddPOIPage) activity).setIcon(iconIndex);
				close();
			}
		}

	};
}
