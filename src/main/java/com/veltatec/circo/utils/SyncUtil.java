package com.veltatec.circo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.sns.CircoNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the user's data from the server into the local database after login, then opens the
 * target screen.
 */
public class SyncUtil {

	public static String SYNCLOG = "SyncUtil";

	/**
	 * Fetches the circo list, then for each circo in turn its info, last location, safe zones,
	 * waiting followers (host only) and messages. The calls run one after another; once the last
	 * answer is stored, target starts as a new task and ACTION_LOGIN is sent. A failed call only
	 * skips its data, except an invalid session (55), which the error handling logs out.
	 */
	public static void loadUserData(final Context context, final Class<?> target) {
		final Loader loader = new Loader();
		loader.context = context;
		loader.target = target;
		loader.db = Database.getDatabase(context);
		loader.client = UserInfo.getAPIClient(context);
		loader.client.getCheetahList(new APICallback(context) {
			@Override
			public void frontend() {
				if (getSucceeded()) {
					// The list is stored before its ids are read. If a JSON error occurs, ids keep
					// only the entries read up to that point, and only those circos are loaded.
					DBUtil.syncWithDB(context, loader.db, content);
					try {
						JSONArray circos = new JSONArray(content);
						for (int i = 0; i < circos.length(); i++)
							loader.ids.add(circos.getJSONObject(i).getString("cheetahID"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log();
					showErrorMsg(context);
					// On 55 the chain stops here. No further call is made, the target screen is
					// not opened and ACTION_LOGIN is not sent.
					if (errorCode == 55)
						return;
				}
				// This also runs after other failures; with no ids, next goes straight to done.
				loader.next();
			}
		});
	}

	private static class Loader {
		Context context;
		Class<?> target;
		SQLiteDatabase db;
		APIClient client;
		ArrayList<String> ids = new ArrayList<String>();
		/**
		 * index picks the circo and step the call for it: 0 info, 1 last location, 2 safe zones, 3
		 * waiting followers, 4 or more messages.
		 */
		int index = 0;
		int step = 0;

		void next() {
			if (index >= ids.size()) {
				done();
				return;
			}
			final String cid = ids.get(index);
			// The step is captured here because the field moves on before the answer arrives;
			// store must use the step that made the request.
			final int s = step++;
			APICallback cb = new APICallback(context) {
				@Override
				public void frontend() {
					if (getSucceeded())
						store(s, cid, content);
					else
						Log.i(SYNCLOG, "step " + s + " of " + cid + " failed: " + errorCode);
					// next also runs after a failed step, so a failure only skips that step's
					// data.
					next();
				}
			};
			switch (s) {
			case 0:
				client.getCheetahInfo(cid, cb);
				break;
			case 1:
				client.getLastLocation(cid, cb);
				break;
			case 2:
				client.getSafeZone(cid, cb);
				break;
			case 3:
				// Only the host asks for waiting followers. For anyone else, next runs at once
				// with step already at 4, so messages follow directly.
				if (DBUtil.getCircoHost(db, cid).equals(UserInfo.getUserMobileNo(context)))
					client.getFollowerWaiting(cid, cb);
				else
					next();
				break;
			default:
				// Step and index move before the request, so the next call after the message
				// answer starts with the following circo.
				step = 0;
				index++;
				String after = DBUtil.getLastMsgId(db, cid);
				// With no stored last id, the list is asked from "0".
				client.getMsgList(cid, after.equals("") ? "0" : after, cb);
			}
		}

		void store(int s, String cid, String content) {
			switch (s) {
			case 0:
				DBUtil.updateCircoToDB(context, db, content);
				break;
			case 1:
				DBUtil.updateCircoStatusToDB(context, db, content);
				break;
			case 2:
				DBUtil.updatePOIToDB(context, db, cid, content);
				break;
			case 3:
				DBUtil.updateRequestToDB(db, cid, content);
				break;
			default:
				long[] countNlast = syncMessages(db, context, content);
				SharedPreferences info = context.getSharedPreferences(
						context.getString(R.string.app_preference), Context.MODE_PRIVATE);
				// countNlast[1] is the highest msgID in the answer, kept as the start point for
				// the next message fetch of this circo.
				updateSyncId(info, cid, countNlast[1], context);
			}
		}

		void done() {
			Intent intent = new Intent(context, target);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			context.sendBroadcast(new Intent("com.veltatec.circo.main.ACTION_LOGIN"));
		}
	}

	/**
	 * Stores every record of a getMsgList answer ([{msgID, sendTime, message}]) as a chat row.
	 * Returns {rows newly stored, highest msgID seen}.
	 */
	public static long[] syncMessages(SQLiteDatabase db, Context context, String content) {
		return syncMessages(db, context, content, null, null);
	}

	/**
	 * As above; with circoId and myMobile the count holds only new rows of that circo sent by
	 * someone else.
	 */
	public static long[] syncMessages(SQLiteDatabase db, Context context, String content, String circoId,
			String myMobile) {
		long count = 0;
		long last = 0;
		// A JSON error stops at the failing record; the count and last id reached so far are still
		// returned.
		try {
			JSONArray records = new JSONArray(content);
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				try {
					// A msgID that is not a number is logged and leaves last unchanged, and the
					// record is still handled.
					last = Math.max(last, Long.parseLong(record.getString("msgID")));
				} catch (NumberFormatException e) {
					Log.e(SYNCLOG, "msgID " + record.getString("msgID"));
				}
				CircoNotification notif = new CircoNotification(record);
				// With circoId given, myMobile must not be null, since it is compared against the
				// sender.
				if (notif.handleNotification(context, db, true) != -1
						&& (circoId == null || (circoId.equals(notif.to) && !myMobile.equals(notif.from))))
					count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new long[] { count, last };
	}

	/**
	 * Keeps lastId as the message id the next getMsgList of this circo starts after.
	 */
	public static void updateSyncId(SharedPreferences info, String circoId, long lastId, Context context) {
		// Zero means no message id was read, for example from an empty list, so the kept id is
		// left as it was.
		if (lastId > 0)
			info.edit().putString("LastSyncId" + circoId, String.valueOf(lastId)).commit();
	}
}
