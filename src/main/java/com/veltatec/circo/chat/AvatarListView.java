/*
 * Keeps a fixed array of avatar image views. layout(number) shows the first number of them (at
 * most 6) and sets their margins, then setBitmap or setBitmapAsync fills the shown views with
 * avatars for a list of phone numbers. Both fill methods read number from the last layout call, so
 * layout must come first. Bitmaps come from a static pool shared by every instance and are loaded
 * from files on a miss, with a default icon when none is found. The host takes the last shown
 * view, and the current user's own follower avatar takes view 0.
 */
package com.veltatec.circo.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.utils.BitmapPool;
import com.veltatec.circo.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is used to handle a list of avatar images.
 *
 * These avatar views are used as ImageViews (setImageBitmap() and setImageResource()).
 */
public class AvatarListView {

	private Context context;
	private View[] views;
	/**
	 * Equals views.length; layout does nothing when it is 0.
	 */
	private int count;
	private int width;
	private int viewWidth;
	/**
	 * Visible count from the last layout call, used by both fill methods; it is 0 until layout
	 * runs.
	 */
	private int number;

	/**
	 * Static, so every instance shares one 16-entry pool; the first constructor creates it.
	 */
	private static BitmapPool bitmapPool = null;

	public AvatarListView(Context context, View[] views, int width, int viewWidth)
	{
		this.context = context;
		this.views = views;
		this.width = width;
		this.count = views.length;
		this.viewWidth = viewWidth;
		initPool();
	}

	private static void initPool() {
		if (bitmapPool == null) {
			bitmapPool = new BitmapPool(16); // max bitmap count : 16
		}
	}

	/**
	 * Calls release on the pool but keeps the field set, so initPool never creates a new pool
	 * afterwards.
	 */
	public static void clearBitmapPool() {
		if (bitmapPool != null) {
			bitmapPool.release();
		}
	}

	/**
	 * Shows the given number of avatar views (at most 6) and spaces them evenly.
	 *
	 * @param number	how many images (visibility set as VISIBLE) you want to show
	 */
	public void layout(int number) {

		if (count <=0 )
			return;

		if (number > 6) {
			number = 6;
		}
		this.number = number;

		// How many items in one line?
		int w = viewWidth;		// Suppose that the avatar has fixed sizes.
		// Number of avatars that fit across the full width.
		int fullNumber = width / w;

		int i;

		// VISIBLE / GONE
		for (i=0; i<number; ++i) {
			views[i].setVisibility(View.VISIBLE);
		}
		for (i=number; i<count; ++i) {
			views[i].setVisibility(View.GONE);
		}

		int gap = 0;
		// Spacing normally follows a full row, so fewer avatars keep the positions they would have
		// in a full row; only when fewer fit than are shown is the gap spread over the shown ones.
		// Width 320 and w 50 give fullNumber 6 and gap (320-300)/5 = 4, so with number 3 the right
		// margins are 0, 54 and 108. With width 200 and number 6, fullNumber is 4 and the gap is
		// (200-300)/5 = -20, so the avatars overlap.
		if (fullNumber <= 1 || fullNumber < number) {
	        if (number > 1) {
	        	gap = (width-w*number) / (number-1);
	        }
		}
		else {
			gap = (width-w*fullNumber) / (fullNumber-1);
		}
		for (i=0; i<number; ++i) {
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) views[i].getLayoutParams();
			// Only the right margin is set, to i*(w+gap); the top and bottom margins are kept.
			param.setMargins(0, param.topMargin, i*w+i*gap, param.bottomMargin);
			views[i].setLayoutParams(param);
		}

	}

	/**
	 * @param phones : the phone at index number-1 is the host
	 */
	public void setBitmap(String[] phones) {

		// Needs at least number phones; phones past number are ignored.
		if (phones.length < number)
			return;
		
		String myPhone = MainPage.Myphone;
		int i = number - 1;
		int hostIsMe = 0;
		int shiftOthers = 0;
		// Cache keys replace "+" with "_" and add a host or follower suffix.
		Bitmap bitmap = getAvatar(phones[i].replace("+", "_") + "_avatar_circle_host");
		if (bitmap != null) {
			((ImageView) views[i]).setImageBitmap(bitmap);					
		}
		else {
			((ImageView) views[i]).setImageResource(R.drawable.icn_setting_circo);
		}

		if (myPhone != null && myPhone.equals(phones[i]))
		{
			hostIsMe = 1;
		}
		// a follower user's own avatar takes view 0, so the followers listed before the user move one view on
		if (hostIsMe == 0 && Arrays.asList(phones).subList(0, i).contains(myPhone))
			shiftOthers = 1;
		// For phones {A, ME, C, H} with number 4, where ME is the user and not the host,
		// shiftOthers is set: A goes to view 1, ME to view 0 (which clears the shift), C to view 2
		// and H to view 3. When the user is the host, each follower stays at its own index.
		for (int j=0; j< i; j++) {
			
			bitmap = getAvatar(phones[j].replace("+", "_") + "_avatar_circle_follower");

			if (phones[j].equals(myPhone) && !phones[j].equals(phones[i]))  {
				if (bitmap != null) {
					((ImageView) views[0]).setImageBitmap(bitmap);					
				}
				else {
					((ImageView) views[0]).setImageResource(R.drawable.icn_setting_circo);
				}
				shiftOthers = 0;
			} else {  
				if (hostIsMe == 1) {
					if (bitmap != null) {
						((ImageView) views[j]).setImageBitmap(bitmap);					
					}
					else {
						((ImageView) views[j]).setImageResource(R.drawable.icn_setting_circo);
					}
				}
				else {
					if (bitmap != null) {
						if (shiftOthers==1) {
							((ImageView) views[j + 1]).setImageBitmap(bitmap);	
						}
						else {
							((ImageView) views[j]).setImageBitmap(bitmap);	
						}
						
					}
					else {
						if (shiftOthers==1) {
							((ImageView) views[j + 1]).setImageResource(R.drawable.icn_setting_circo);
						}
						else {
							((ImageView) views[j]).setImageResource(R.drawable.icn_setting_circo);
						}
						
					}
				}
			
			}
		}
		

	}

	public void setBitmapAsync(final String[] phones) {

		if (phones.length < number)
			return;

		// Loads bitmaps off the UI thread and publishes each as an (index, bitmap) pair;
		// onProgressUpdate then sets that view on the UI thread.
		AsyncTask<Void, Object, Void> task = new AsyncTask<Void, Object, Void>() {

			@Override
			protected Void doInBackground(Void... arg) {
				ArrayList<String> otherPhones = new ArrayList<String>();
				String myPhone = MainPage.Myphone;
				int i = number - 1;
				int hostIsMe = 0;
				boolean mine = false;
				Bitmap bitmap = getAvatar(phones[i].replace("+", "_") + "_avatar_circle_host");
				publishProgress(i, bitmap);

				if (myPhone != null && myPhone.equals(phones[i]))
				{
					hostIsMe = 1;
				}
				for (int j=0; j< i; j++) {
					if (phones[j].equals(myPhone) && !phones[j].equals(phones[i])) {
						bitmap = getAvatar(phones[j].replace("+", "_") + "_avatar_circle_follower");
						publishProgress(0, bitmap);
						mine = true;

					} else {  
						otherPhones.add(phones[j]);
					}
				}

				// For phones {A, ME, C, H} with ME a follower, otherPhones is {A, C} and they go
				// to views 1 and 2, the same placement as setBitmap.
				for (int k=0; k< otherPhones.size();k++) {
					// the others follow the user's own avatar at view 0, or start there when the user is not among them
					if (hostIsMe == 1 || !mine) {
						String phone = otherPhones.get(k);
						bitmap = getAvatar(phone.replace("+", "_") + "_avatar_circle_follower");
						publishProgress(k, bitmap);

					}
					else {
						String phone = otherPhones.get(k);
						bitmap = getAvatar(phone.replace("+", "_") + "_avatar_circle_follower");
						publishProgress(k+1, bitmap);

					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Object... data) {

				if (data[1] != null) {
					((ImageView) views[(Integer) data[0]]).setImageBitmap((Bitmap)data[1]);
				}
				else {
					((ImageView) views[(Integer) data[0]]).setImageResource(R.drawable.icn_setting_circo);
				}              
			}

			private void end() {
				// Clears the tag only while it still holds this task, so a newer task stored there
				// is not lost.
				if (views.length > 0 && views[0] != null && views[0].getTag() == this)
					views[0].setTag(null);
			}

			@Override
			protected void onPostExecute(Void empty) {
				end();

			}

			@Override
			protected void onCancelled() {
				end();
			}

		};

		// the running task is kept in the first view's tag so a new call cancels it
		if (views.length > 0 && views[0] != null) {
			if (views[0].getTag() != null) {
				AsyncTask<Void, Object, Void> lastTask = (AsyncTask<Void, Object, Void>)views[0].getTag();
				// A cancelled task stops changing views, because AsyncTask does not deliver
				// progress published after cancellation.
				lastTask.cancel(true);
			}
			views[0].setTag(task);
		}

		// From Honeycomb on, execute() runs tasks one after another, so the thread pool lets
		// several lists load at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			task.execute(new Void[] {});
		}
	}

	/**
	 * On a pool miss the bitmap is read with FileUtil.getImage_de and stored under the same key; a
	 * null result makes the callers show the default icon.
	 */
	public Bitmap getAvatar(String imageKey) {
		Bitmap bitmap = bitmapPool.get(imageKey);
		if (bitmap == null) {
			bitmap = FileUtil.getImage_de(context, imageKey);
			bitmapPool.add(imageKey, bitmap);
		}
		return bitmap;
	}

	/**
	 * Looks the ids up in order, so the order of resIds decides which view is view 0 and which
	 * ends up as the host.
	 */
	public static AvatarListView create(Activity activity, int[] resIds, int width, int viewWidth) {
		View[] views = new View[resIds.length];
		for (int i=0; i<views.length; ++i) {
			views[i] = activity.findViewById(resIds[i]);
		}
		return new AvatarListView(activity, views, width, viewWidth);
	}

	public static AvatarListView create(Context context, View rootView, int[] resIds, int width, int viewWidth) {
		View[] views = new View[resIds.length];
		for (int i=0; i<views.length; ++i) {
			views[i] = rootView.findViewById(resIds[i]);
		}
		return new AvatarListView(context, views, width, viewWidth);
	}

}
