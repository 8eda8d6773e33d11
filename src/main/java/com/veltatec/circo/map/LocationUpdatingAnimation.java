/*
 * Shows a looping "updating" indicator inside a layout and disables a refresh button while it
 * runs. start() reveals the layout, greys out the button and schedules refreshAnimation on the
 * given handler. Each run of refreshAnimation draws one frame and reposts itself every updateTime
 * ms. end() clears the running state and removes any pending frame. refreshAvailable is the only
 * state flag: true means idle, false means animating.
 */
package com.veltatec.circo.map;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltatec.circo.main.R;

public class LocationUpdatingAnimation {
	private Handler handler;
	private RelativeLayout layout;
	private ImageView imageView;
	private TextView textView;
	private ImageButton button;

	//button images set
	private int[] btnImg;

	//refreshing animation data
	private boolean refreshAvailable = true;
	/**
	 * Frame counter, cycled from 0 to modStep-1 and reset to 0 by start().
	 */
	private int refreshStep = 0;
	private int refreshAnimationIcons[];
	private String refreshAnimationText[];
	/**
	 * 12 is a multiple of both the 6 default icons and the 4 dot texts, so wrapping here keeps the
	 * icon and text sequences in step.
	 */
	private int modStep = 12;
	private int updateTime = 500;
	
	//for refresh 
	final Runnable refreshAnimation = new Runnable() {
		public void run() {
			if(!refreshAvailable) {
				// With step 7 this shows icon 7 % 6 = 1 and text 7 % 4 = 3, which is " ...".
				imageView.setImageResource(refreshAnimationIcons[refreshStep % refreshAnimationIcons.length]);
				textView.setText(refreshAnimationText[refreshStep % refreshAnimationText.length]);
				refreshStep = ++refreshStep % modStep;
				// The repost happens only inside the running check, so the chain stops by itself
				// once end() flips the flag, even if a run was already queued.
				handler.postDelayed(this, updateTime);
			}
		}
	};


	/**
	 * img holds the button image pair: index 0 for the busy state and index 1 for the idle state.
	 * refreshAnimImg must be non-empty, because frame 0 is shown at once.
	 */
	public LocationUpdatingAnimation(Handler h, RelativeLayout l, ImageButton b, int[] img, int[] refreshAnimImg) {
		handler = h;
		layout = l;
		layout.setVisibility(View.INVISIBLE);

		button = b;
		btnImg = img;

		//find views: image view and text view
		imageView = (ImageView)layout.findViewById(R.id.imgRefresh);
		textView = (TextView)layout.findViewById(R.id.txtRefresh);
		
		//set animation images and texts
		refreshAnimationIcons = new int[refreshAnimImg.length];
		for(int i=0; i<refreshAnimImg.length; i++)
			refreshAnimationIcons[i] = refreshAnimImg[i];
		refreshAnimationText = new String[] {"", " .", " ..", " ..."};

		//initial set
		imageView.setImageResource(refreshAnimationIcons[0]);
		textView.setText(refreshAnimationText[0]);
		
		//set width
		textView.setWidth((int)convertDpToPixel(25, l.getContext()));
	}
	
	public LocationUpdatingAnimation(Handler h, RelativeLayout l, ImageButton b) {
		this(h, l, b, new int[]{R.drawable.icn_map_refresh_disabled, R.drawable.icn_map_refresh_normal},
				new int[]{R.drawable.icn_refresh_1, R.drawable.icn_refresh_2, R.drawable.icn_refresh_3,
				R.drawable.icn_refresh_4, R.drawable.icn_refresh_5, R.drawable.icn_refresh_6});
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public boolean valid() {
		return handler != null && layout != null && imageView != null && textView != null;
	}
	
	
	public boolean running() {
		return !refreshAvailable;
	}
	
	//start animation
	public void start() {
		// Ignored while already running or when any view lookup failed, so a second start() does
		// not restart the counter.
		if(refreshAvailable && valid()) {
			layout.setVisibility(View.VISIBLE);
			refreshAvailable = false;
			refreshStep = 0;
			
			if(button != null) {
				button.setClickable(false);
				button.setImageResource(btnImg[0]);
				button.setBackgroundResource(R.drawable.btn_map_disabled);
			}
			
			// Drops any queued frame so that only one repost chain exists; the first new frame
			// appears after one updateTime delay.
			handler.removeCallbacks(refreshAnimation);
			handler.postDelayed(refreshAnimation, updateTime);
		}
	}
	
	//end animation
	public void end() {
		if(!refreshAvailable && valid()) {
			handler.removeCallbacks(refreshAnimation);
			refreshAvailable = true;
			layout.setVisibility(View.INVISIBLE);

			//show button and set states
			if(button != null) {
				button.setClickable(true);
				button.setImageResource(btnImg[1]);
				button.setBackgroundResource(R.drawable.btn_map_normal);
			}
		}
	}
	
	//clear states and animations
	public void clear() {
		// Forces the running state so that end() always performs its reset, restoring the button
		// and hiding the layout even when already idle.
		refreshAvailable = false;
		end();
	}
}
