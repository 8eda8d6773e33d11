package com.veltatec.circo.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.AvatarListView;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.utils.BitmapPool;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.LocationUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;
import com.veltatec.circo.widget.StableArrayAdapter;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class MainCircoAdapter extends StableArrayAdapter<CircoElement> {
	private static APIClient client;
	public static String MainCursorAdapterLOG = "MainCursorAdapterLOG";
	private Context context;
	private int screenWidth;
	/**
	 * Created once and shared by every adapter instance; holds up to 10 bitmaps keyed by image
	 * name.
	 */
	private static BitmapPool bitmapPool = null;
	private SQLiteDatabase db;
	private LayoutInflater inflater;
	private TimeUtil timeUtil = new TimeUtil("yyyy-MM-dd HH:mm:ss");
	private View toastView;
	private Toast toast = null;

	public MainCircoAdapter(Context ctx, int textViewResourceId, List<CircoElement> data, int screenWidth) {
		super(ctx, textViewResourceId, data);
		this.context = ctx;
		this.screenWidth = screenWidth;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One inflated toast layout is reused for every toast this adapter shows.
		this.toastView = inflater.inflate(R.layout.password_toast, null);

		initBitmapPool();

		notifyDataSetChanged();
	}

	private void setToImageView(ImageView img, Bitmap bmp) {
		if (bmp != null)
			img.setImageBitmap(bmp);
		else
			img.setImageResource(R.drawable.icn_avatar_default);
	}

	private View.OnClickListener clickShowToast = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView textV = (TextView) toastView.findViewById(R.id.text);
			textV.setText(context.getString(R.string.home_wait_approve));
			ImageView v_img = (ImageView) toastView.findViewById(R.id.img);
			v_img.setImageResource(R.drawable.icn_toast_wait);
			// A single Toast is created on the first tap and reused on later taps.
			if (toast == null) {
				toast = new Toast(context);
			}
			toast.setGravity(Gravity.BOTTOM, 0, 60);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(toastView);
			toast.show();
		}
	};

	public View.OnClickListener clickGoToChatroom = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only on views tagged with a ViewHolder. Any status other than "1" shows the
			// waiting toast instead of opening the chat room.
			if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) v.getTag();
				if (!vh.status.equals("1")) {
					clickShowToast.onClick(v);
				} else {
					MainPage.goToChatroom(context, vh.initId, vh.circoId, vh.circoName);
				}
			}
		}

	};

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.circo_list, parent, false);
			// The holder is created once per inflated row and overwritten on every bind.
			convertView.setTag(new ViewHolder());
		}

		CircoElement values = getItem(position);
		TextView textName, textPosi, textTime, textMsg;
		ImageView powerImage;
		RelativeLayout avatars;
		ViewGroup.LayoutParams avatars_params;
		AvatarListView alv;
		ImageView circoImage;
		TextView msgCircoId, msgCircoName, msgInitId;
		String[] followers;
		RelativeLayout msgLayout;
		ViewHolder vh = (ViewHolder) convertView.getTag();
		vh.circoId = values.CircoId;
		vh.circoName = values.Name;
		vh.initId = values.InitId;
		vh.status = values.Status;
		vh.BLEstatus = values.BLEstatus;
		vh.BLEuserPhone = values.BLEuserPhone;
		textName = (TextView) convertView.findViewById(R.id.circoName);
		textPosi = (TextView) convertView.findViewById(R.id.lastPosition);
		textTime = (TextView) convertView.findViewById(R.id.lastTime);
		textMsg = (TextView) convertView.findViewById(R.id.newMsg);
		powerImage = (ImageView) convertView.findViewById(R.id.powerImage);
		circoImage = (ImageView) convertView.findViewById(R.id.circoImage);
		msgCircoId = (TextView) convertView.findViewById(R.id.msgCircoId);
		msgCircoName = (TextView) convertView.findViewById(R.id.msgCircoName);
		msgInitId = (TextView) convertView.findViewById(R.id.msgInitId);
		followers = values.Followers;
		msgLayout = (RelativeLayout) convertView.findViewById(R.id.msgLayout);
		if (values.Sos) {
			// mutate() keeps the red tint from reaching other rows that share this background
			// drawable. The white MULTIPLY in the other branch leaves colours unchanged.
			convertView.getBackground().mutate().setColorFilter(Color.RED, Mode.MULTIPLY);
			textPosi.setTextColor(Color.WHITE);
			textTime.setTextColor(Color.WHITE);
		} else {
			convertView.getBackground().setColorFilter(Color.WHITE, Mode.MULTIPLY);
			textPosi.setTextColor(context.getResources().getColor(R.color.dark_blue));
			textTime.setTextColor(context.getResources().getColor(R.color.dark_blue));
		}

		avatars = (RelativeLayout) convertView.findViewById(R.id.followerAvatars);
		avatars_params = avatars.getLayoutParams();
		// The avatar strip takes two fifths of the screen, for example 1080 px gives 432 px.
		avatars_params.width = screenWidth * 2 / 5;
		avatars.setLayoutParams(avatars_params);
		int[] resIds = { R.id.followerAvatar1, R.id.followerAvatar2, R.id.followerAvatar3, R.id.followerAvatar4, R.id.followerAvatar5, R.id.followerAvatar6 };
		View v = convertView.findViewById(resIds[0]);
		alv = AvatarListView.create(context, convertView, resIds, screenWidth * 2 / 5, v.getLayoutParams().width);
		textName.setText(values.Name);
		if (!values.Status.equals("1")) {
			((RelativeLayout) convertView.findViewById(R.id.infoLayout)).setVisibility(View.INVISIBLE);
			((TextView) convertView.findViewById(R.id.textWait)).setVisibility(View.VISIBLE);
			// While waiting, only one avatar slot is shown. It is filled with the user's own
			// follower avatar from the pool.
			alv.layout(1);
			powerImage.setVisibility(View.INVISIBLE);
			// a load still pending for this recycled image view would put another circo's avatar here
			if (circoImage.getTag() != null) {
				((AsyncTask<Void, Void, Bitmap>) circoImage.getTag()).cancel(true);
			}
			circoImage.setImageResource(R.drawable.icn_avatar_default);
			// The "+" of the phone number is replaced by "_", so "+123" gives
			// "_123_avatar_circle_follower".
			Bitmap bm = getBitmap(UserInfo.getUserMobileNo(context).replace("+", "_") + "_avatar_circle_follower");
			if (bm != null) {
				((ImageView) convertView.findViewById(R.id.followerAvatar1)).setImageBitmap(bm);
			}
		} else {
			((RelativeLayout) convertView.findViewById(R.id.infoLayout)).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.textWait)).setVisibility(View.INVISIBLE);
			powerImage.setVisibility(View.VISIBLE);

			// At most six slots, matching the six view ids above.
			alv.layout(followers.length > 6 ? 6 : followers.length);
			alv.setBitmapAsync(followers);
			// Shows the square image at once when it exists. The task below loads it again and
			// falls back to the default avatar.
			Bitmap circoImage2 = FileUtil.getImage2(context, vh.circoId + "_avatar_square");
			if (circoImage2 != null) {
				circoImage.setImageBitmap(circoImage2);
			}
			// These hidden views carry the row's ids for the message click listener.
			msgCircoName.setText(values.Name);
			msgCircoId.setText(values.CircoId);
			msgInitId.setText(values.InitId);

			String pos = values.Position;
			// An empty position shows the loading text. A non-null safe zone name replaces the raw
			// position.
			if (!pos.equals("")) {
				String poi = LocationUtil.getCircoInSafeZone(context, values.CircoId, values.Latitude, values.Longitude);
				if (poi != null)
					pos = poi;
				textPosi.setText(pos);
			} else {
				textPosi.setText(context.getString(R.string.data_loading));
			}
			// When BLEstatus is "1", the position text is replaced. The host wording is used when
			// the BLE phone is the user's own number.
			if (vh.BLEstatus.equals("1")) {
				db = Database.getHelper(context).getReadableDatabase();
				String circoIds = values.CircoId;
				String name = CircoData.getName(db, circoIds);
				String BLEuserPhone = CircoData.getBLEuserPhone(db, circoIds);
				if (MainPage.Myphone.equals(BLEuserPhone)) {
					textPosi.setText(context.getString(R.string.follow_Connection_chat_host, name));
				} else {
					textPosi.setText(context.getString(R.string.follow_Connection_chat_follow, name, UI.getContactName(context, BLEuserPhone)));
				}
			}
			// Cuts from the start, so the end of a long position stays visible.
			textPosi.setEllipsize(TruncateAt.START);
			String timeStr = values.Time;
			// Time may hold the literal string "null" as well as "".
			if (!timeStr.equals("null") && !timeStr.equals("")) {
				textTime.setText(TimeUtil.timeFormat(context, timeUtil.utcToLocalTime(values.Time), false, true, false));
			}
			textMsg.setText(values.NewMsg);
			String powerStr = values.Power;
			int status = CircoData.getStatusFromPowerStr(powerStr);
			int power = CircoData.getPowerFromPowerStr(powerStr);
			// A literal "null" power always shows status 3 with power 0, whatever the parsers
			// returned.
			if (values.Power.equals("null")) {
				status = 3;
				power = 0;
			}
			powerImage.setImageResource(UI.getPowerImageId(status, power, values.Charging));

			final String circoId = values.CircoId;
			// The task is kept in the image view's tag so a recycled row can cancel it.
			AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... arg) {
					Bitmap square = null;
					try {
						square = FileUtil.getImage2(context, circoId + "_avatar_square");
					} catch (Exception e) {
					}
					return square;
				}

				@Override
				protected void onPostExecute(Bitmap square) {
					setToImageView(circoImage, square);
					circoImage.setTag(null);
				}

				@Override
				protected void onCancelled() {
					// the view may already hold the task of its next row
					if (circoImage.getTag() == this)
						circoImage.setTag(null);
				}
			};
			// cancel any load still pending for this recycled image view
			if (circoImage.getTag() != null) {
				((AsyncTask<Void, Void, Bitmap>) circoImage.getTag()).cancel(true);
			}
			circoImage.setTag(task);
			// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets row
			// loads run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			// Reads the ids from the hidden views inside v rather than capturing this row's
			// values.
			msgLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String circoId = ((TextView) v.findViewById(R.id.msgCircoId)).getText().toString();
					String circoName = ((TextView) v.findViewById(R.id.msgCircoName)).getText().toString();
					String initId = ((TextView) v.findViewById(R.id.msgInitId)).getText().toString();
					MainPage.goToChatroom(context, initId, circoId, circoName);
				}
			});

			// NewMsg must be a decimal integer string, otherwise this throws
			// NumberFormatException.
			if (Integer.valueOf(values.NewMsg) == 0)
				msgLayout.setVisibility(RelativeLayout.INVISIBLE);
			else
				msgLayout.setVisibility(RelativeLayout.VISIBLE);
		}
		return convertView;
	}

	/**
	 * On a pool miss, the image is read from file and stored under the same key.
	 */
	private Bitmap getBitmap(String imageKey) {
		Bitmap tmp = bitmapPool.get(imageKey);
		if (tmp == null) {
			tmp = FileUtil.getImage_de(context, imageKey);
			bitmapPool.add(imageKey, tmp);
		}
		return tmp;
	}

	/**
	 * Returns 0 when no item has the id, which is the same as the first row.
	 */
	public int getItemPosition(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id)
				return i;
		}
		return 0;
	}

	private static void initBitmapPool() {
		if (bitmapPool == null)
			bitmapPool = new BitmapPool(10);
	}

	public static void clearBitmapPool() {
		if (bitmapPool != null)
			bitmapPool.release();
	}

	/**
	 * Holds row data only, not view references. clickGoToChatroom reads it from the view tag.
	 */
	private class ViewHolder {
		public String circoId, circoName, initId, BLEstatus, BLEuserPhone;
		public String status;
	}

}
