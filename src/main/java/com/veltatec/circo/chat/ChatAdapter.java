/*
 * Binds rows of a chat cursor to a message bubble layout. The user's own messages sit on the right
 * and everyone else's on the left, and a date header appears whenever the day part of Time differs
 * from the previous row's. Rows whose sender equals circoId are device notifications: bindView
 * appends the two BLE columns to the comma-separated message, and handleCircoMessage picks the
 * text, bubble tint and optional map thumbnail from its fields. Map thumbnails come from a stored
 * combined image, else a stored raw map plus a marker, else a background download; a per-bind
 * timestamp tag drops results that arrive after the row was reused. Thumbnail taps open a screen
 * only after enableEnter has set a shared static flag, and each accepted tap clears it again.
 */
package com.veltatec.circo.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.UserSafeZoneData;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.MapPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.SmartSafeZoneLocation;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.utils.BitmapPool;
import com.veltatec.circo.utils.FileUtil;
import com.veltatec.circo.utils.ResUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;

import java.io.IOException;

/**
 * newView only inflates an empty row; bindView fills recycled rows, so every bind must reset any
 * visibility, text, rule or tint that an earlier bind may have changed.
 */
public class ChatAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    /**
     * Id of the conversation's device; a row whose MobileNo equals it is rendered as a device
     * notification instead of a plain chat message.
     */
    private String circoId;
    /**
     * Opened once in the constructor. It serves the CircoData and UserSafeZoneData lookups and the
     * safe zone flag writes made while binding.
     */
    private SQLiteDatabase db;

    /**
     * Screen size passed in by the caller; getMapThumbnail downloads maps at half the width and a
     * sixth of the height, so 1080 by 1920 asks for 540 by 320.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Pixels in one dp for this display; with a density of 3, the 27dp header offset becomes 81
     * pixels.
     */
    private final float pxPerDp;

    /**
     * Static, so every adapter instance shares one pool; the constructor creates it with 64 as its
     * argument only when none exists yet.
     */
    private static BitmapPool bitmapPool = null;

    // Views
    private TextView timeTextView;
    /**
     * These view fields are reassigned at the start of every bindView, so they refer only to the
     * row being bound; handleCircoMessage relies on gotoTextView pointing at that row.
     */
    private TextView dateTextView;
    private TextView dateHeaderView;
    private TextView speakerNameView;

    private RelativeLayout topLayout;
    private RelativeLayout msgLayout;
    private ImageView mapImgView;
    private ImageView avatarImgView;
    private TextView msgTextView;
    private TextView gotoTextView;

    private Context context;
    /**
     * Pattern used when utcToLocalTime converts the time stored for offline or power-off answers.
     */
    private TimeUtil timeUtil = new TimeUtil("yyyy-MM-dd HH:mm:ss");
    private String TAG = "ChatAdapter";
    private static String ChatAdapterLOG = "ChatAdapterLOG";
    /**
     * These four offsets are raw pixels, not scaled by pxPerDp; OTHERSIDE_PADDING is the margin on
     * the side away from the avatar.
     */
    final int AVATAR_MARGIN = 10;
    final int AVATAR_BUBBLE_GAP = 15;
    /**
     * The time label gets a margin of minus 120 plus 10, that is minus 110 pixels, which pulls it
     * back into the bubble's empty side padding.
     */
    final int OTHERSIDE_PADDING = 120;
    final int TIME_MARGIN = 10;
    /**
     * Shared gate for thumbnail taps: enableEnter sets it, and each accepted tap clears it, so a
     * second tap does nothing until enableEnter runs again.
     */
    private static boolean canEnterMap = false;
    // the time of the newest safe zone row bound so far
    private String safeZoneTime = "";

    /**
     * Width and height are only kept for sizing map downloads; the database handle and the shared
     * bitmap pool are prepared here before any row is bound.
     */
    public ChatAdapter(Context context, Cursor c, String circoId, int width, int height) {
        super(context, c);
        // Converting 1 dp with the display metrics yields the pixel factor used for every dp
        // margin in bindView.
        pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        this.context = context;
        this.screenWidth = width;
        this.screenHeight = height;
        this.circoId = circoId;
        inflater = LayoutInflater.from(context);
        db = Database.getHelper(context).getReadableDatabase();
        initBitmapPool();
    }

    /**
     * Initializes the BitmapPool instance if it was not initialized before.
     */
    private static void initBitmapPool() {
        // A pool is built only on the first construction, so later adapters reuse the same
        // instance.
        if (ChatAdapter.bitmapPool == null) {
            ChatAdapter.bitmapPool = new BitmapPool(64);
        }
    }

    /**
     * Releases the BitmapPool instance if it exists.
     */
    public static void clearBitmapPool() {
        // Calls release on the shared pool but keeps the reference, so the field stays non-null
        // afterwards.
        if (ChatAdapter.bitmapPool != null) {
            ChatAdapter.bitmapPool.release();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the returned row itself.
        return inflater.inflate(R.layout.chat_message_row, parent, false);
    }

    /**
     * Reads one message row, decides whether it opens a new day, lays the bubble out for the
     * sender's side, then fills the text, avatar and, for device rows, the notification content.
     */
    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // This value tags the map view of this bind; asynchronous thumbnail results compare
        // against it to tell whether the row still shows the same message.
        final long nowTimeStamp = System.currentTimeMillis();
        String mobileId = cursor.getString(cursor.getColumnIndex("MobileNo"));
        String message = cursor.getString(cursor.getColumnIndex("Message"));
        String datetime = cursor.getString(cursor.getColumnIndex("Time"));
        String type = cursor.getString(cursor.getColumnIndex("Type"));
        String msgId = cursor.getString(cursor.getColumnIndex("MessageId"));

        // These two columns are only used for device rows, where they are appended as two extra
        // comma fields of the notification text.
        String BLEstatus = cursor.getString(cursor.getColumnIndex("BLE_status"));
        String BLEuserPhone = cursor.getString(cursor.getColumnIndex("BLE_userPhone"));

        boolean showHeader = false;
        // The cursor is moved back to read the previous row's Time; if there is no previous row,
        // this is the first message and always gets a header.
        if (cursor.moveToPrevious()) {
            String prevDatetime = cursor.getString(cursor.getColumnIndex("Time"));
            String[] tmp = datetime.split(" ");
            String[] tmpPrev = prevDatetime.split(" ");

            // Only values with exactly one space, a day part and a time part, are compared; any
            // other shape leaves showHeader false.
            if (tmp.length == 2 && tmpPrev.length == 2) {
                if (!tmp[0].equals(tmpPrev[0])) {
                    showHeader = true;
                } else {
                    showHeader = false;
                }
            }
            // Restores the cursor to the row being bound so the caller's position is unchanged.
            cursor.moveToNext();
        } else {
            showHeader = true;
        }

        topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
        msgLayout = (RelativeLayout) view.findViewById(R.id.msgLayout);
        avatarImgView = (ImageView) view.findViewById(R.id.imgAvatar);
        mapImgView = (ImageView) view.findViewById(R.id.imgMap);
        msgTextView = (TextView) view.findViewById(R.id.textMsg);
        gotoTextView = (TextView) view.findViewById(R.id.gotoMsg);
        timeTextView = (TextView) view.findViewById(R.id.textTime);
        dateTextView = (TextView) view.findViewById(R.id.textDate);
        dateHeaderView = (TextView) view.findViewById(R.id.chat_date_header);
        speakerNameView = (TextView) view.findViewById(R.id.speaker_name);

        // Clears text left over from the row this view showed before.
        dateTextView.setText("");
        timeTextView.setText("");

        // INVISIBLE rather than GONE keeps the icon's space in the layout for every row.
        if (type.equals("WhereIs")) {
            view.findViewById(R.id.imgWhereIs).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.imgWhereIs).setVisibility(View.INVISIBLE);
        }

        // These params are the views' own objects, so the changes below apply to them directly and
        // are pushed with setLayoutParams afterwards.
        RelativeLayout.LayoutParams msgParams = (RelativeLayout.LayoutParams) msgLayout.getLayoutParams();
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) (avatarImgView.getLayoutParams());
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) (timeTextView.getLayoutParams());
        RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams)(dateTextView.getLayoutParams());
        RelativeLayout.LayoutParams imgWhereIsParams = (RelativeLayout.LayoutParams)(view.findViewById(R.id.imgWhereIs).getLayoutParams());


        // A header adds 24dp to both offsets: the avatar goes from 3 to 27dp and the where-is icon
        // from 28 to 52dp.
        if (!showHeader) {
            dateHeaderView.setVisibility(View.INVISIBLE);
            imgParams.topMargin = (int)(3 * pxPerDp);
            imgWhereIsParams.topMargin = (int)(28 * pxPerDp);
        } else {
            dateHeaderView.setVisibility(View.VISIBLE);
            imgParams.topMargin = (int)(27 * pxPerDp);
            imgWhereIsParams.topMargin = (int)(52 * pxPerDp);
            // The shape of the formatted time picks the header text: two parts with a dash in the
            // first give "first / second (weekday)", two parts without a dash give just the first
            // part, and anything else gives the first part plus the weekday.
            String[] tmp = TimeUtil.timeFormat(context, datetime, false, true, false).split(" ");
            if (tmp.length == 2) {
                if (tmp[0].contains("-")) {
                    String[] date = tmp[0].split("-");
                    // A second piece equal to "32" shows the sending text instead of a date.
                    if (date[1].equals("32")) {
                        dateHeaderView.setText(R.string.ChatPage_sending);
                    } else {
                        dateHeaderView.setText(date[0] + " / " + date[1] + " (" + TimeUtil.getWeek(datetime) + ")");
                    }
                } else {
                    dateHeaderView.setText(tmp[0]);
                }
            } else {
                dateHeaderView.setText(tmp[0] + " (" + TimeUtil.getWeek(datetime) + ")");
            }
        }

        // Recycled params still hold the rules of the previous row's side; clearing them first
        // keeps a bubble from carrying LEFT_OF and RIGHT_OF together.
        cleanMessageRule(msgParams, dateParams, timeParams, imgParams);
        // Own messages show no speaker name. Other senders get a 14dp top margin that leaves room
        // for the name above the bubble.
        if (mobileId.equals(UserInfo.getUserMobileNo(context))) {
            // setMineMessageRule then sets this same params object's top margin to 15dp, so own
            // bubbles end up 15dp down.
            msgParams.topMargin = (int)(0 * pxPerDp);
            speakerNameView.setVisibility(View.GONE);
            setMineMessageRule(msgLayout, msgParams, dateParams, timeParams, imgParams, msgTextView);

        } else {
            msgParams.topMargin = (int)(14 * pxPerDp);
            speakerNameView.setVisibility(View.VISIBLE);
            setOtherMessageRule(msgLayout, msgParams, dateParams, timeParams, imgParams, msgTextView);
            // The device's name comes from its stored data; other senders are named from the
            // phone's contacts.
            if (circoId.equals(mobileId)) {
                speakerNameView.setText(CircoData.getName(Database.getDatabase(context), circoId));
            } else {
                speakerNameView.setText(UI.getContactName(context, mobileId));
            }

        }

        // Rules shared by both sides: the bubble aligns with the avatar's top, the date sits at
        // the bubble's bottom, and the time sits just above the date.
        msgParams.addRule(RelativeLayout.ALIGN_TOP, R.id.imgAvatar);
        timeParams.addRule(RelativeLayout.ABOVE, R.id.textDate);
        dateParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.msgLayout);

        avatarImgView.setLayoutParams(imgParams);
        msgLayout.requestLayout();
        msgLayout.setLayoutParams(msgParams);
        timeTextView.setLayoutParams(timeParams);
        dateTextView.setLayoutParams(dateParams);

        // An empty MessageId shows the sending text; otherwise the label is hours and minutes from
        // the time part, so 12:34:56 becomes 12:34.
        if (!msgId.equals("")) {
            String[] tmp = datetime.split(" ");
            if (tmp.length == 2) {
                tmp[0].split("-");
                String[] time = tmp[1].split(":");
                dateTextView.setText(time[0] + ":" + time[1]);
            }

        } else {
            dateTextView.setText(context.getString(R.string.sending));
        }

        // The click casts the adapter's context to ChatPage and opens the profile page for the
        // SETTING_CIRCLE result; the link is hidden just below and only the notif_sim branch shows
        // it.
        gotoTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChatPage cp = (ChatPage)context;
                    Intent intent = new Intent(context, CircoProfilePage.class);
                    intent.putExtra("CircoId", circoId);
                    intent.putExtra("CircoName", cp.circoName);
                    intent.putExtra("isHost", true);
                    intent.putExtra("InitId", cp.initId);
                    cp.startActivityForResult(intent, ChatPage.SETTING_CIRCLE);
                }
            });

        // Defaults for every row, set before handleCircoMessage so that its branches can override
        // them: link hidden, map invisible, plain text and a white tint.
        gotoTextView.setVisibility(View.GONE);
        msgTextView.setText(message);
        mapImgView.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        // MULTIPLY with white leaves the bubble's colors unchanged; the sos branch later tints the
        // bubble red instead.
        msgLayout.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // Tag set before any thumbnail work, so even a synchronous cache hit passes the check in
        // setToImageView.
        mapImgView.setTag(R.id.imgMap, nowTimeStamp);
        Bitmap avatar;
        // The two BLE columns go after the existing fields; a notification with eight fields thus
        // gets BLE status at index 8 and the BLE phone at index 9, the layout the ten-field
        // CircoLastLocation branch expects.
        if (circoId.equals(mobileId)) {
            avatar = FileUtil.getImage2(context, circoId + "_avatar_circle");
            message = message+","+BLEstatus+","+BLEuserPhone;
            handleCircoMessage(topLayout, msgLayout, msgTextView, mapImgView, message, datetime, nowTimeStamp);
        } else {
            // Avatar file keys use an underscore in place of each plus sign, so "+123" looks up
            // "_123_avatar_circle".
            avatar = FileUtil.getImage2(context, mobileId.replace("+","_") + "_avatar_circle");
            mapImgView.setVisibility(View.GONE);
        }
        // Without a stored avatar image the row falls back to the bundled device icon.
        if (avatar != null) {
            avatarImgView.setImageBitmap(avatar);
        } else {
            avatarImgView.setImageResource(R.drawable.icn_setting_circo);
        }
    }

    /**
     * Fills a chat row from a Circo notification.
     *
     * @param msg comma-separated fields:
     *          [0]: notification type, see CircoNotification.NotificationType
     *          [1]: message resource key
     *          [2]: time or follower phone, depending on the type
     *          [3]: latitude
     *          [4]: longitude
     *          [5]: power string (status and power)
     *          [6]: safe zone flag
     *          [7]: accuracy range
     */
    private void handleCircoMessage(RelativeLayout topLayout, RelativeLayout msgLayout, TextView message,
            ImageView map, String msg, String time, long timestamp) {
        // Each branch reads fixed indices, so the text must carry at least as many comma fields as
        // the branch it takes reads.
        String[] circoInfo = msg.split(",");
        String circoMsg = "" ;
        // If the key at index 1 has no string resource, circoMsg stays empty, and branches that
        // show it display nothing.
        try {
        	circoMsg = ResUtil.getResString(context, circoInfo[1]);	
        } catch (Exception e) {
        	Log.e("devlogs", "error= "+e);
        }


        // Checked on the message key before the type, so a past sos is handled here whatever its
        // type field says.
        if (circoInfo[1].equals("notif_past_sos")) {
            message.setText(circoMsg.replace("{{circoName}}", TimeUtil.timeFormat(context, circoInfo[2])));
            setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4], 1, 3, "0", 0, timestamp, "-1");
        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoLocation.toString())) {

            // Connection status and battery level are both parsed from the single power field at
            // index 5 and choose the map marker.
            int status = CircoData.getStatusFromPowerStr(circoInfo[5]);
            int power = CircoData.getPowerFromPowerStr(circoInfo[5]);
            // Both coordinates equal to "0" or an accuracy of "null" mean there is no position:
            // the row shows the no-position text and no map.
            if ((circoInfo[3].equals("0") && circoInfo[4].equals("0")) || (circoInfo[7] == null || circoInfo[7].equals("null"))) {
                message.setText(context.getString(R.string.ChatPage_position_null));
                map.setVisibility(View.GONE);
                Log.e("devlog", "map 隱藏 222");
            } else {
                int range ;
                // The accuracy at index 7 becomes the map range; a value that is not an integer,
                // such as "12.5", makes valueOf throw and the range falls back to 15.
                try {
                    if (circoInfo.length > 7 ) {
                        range = Integer.valueOf(circoInfo[7]);
                    } else {
                        range = 0 ;
                    }
                }catch (Exception e) {
                    Log.e("devlog", "exception = "+e);
                    range = 15;
                }

                setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4],
                        status, power, circoInfo[6], range, timestamp, "-1");
                message.setText(circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, circoInfo[2])));
            }

        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoLastLocation.toString())
        		   && circoInfo.length == 10 && circoInfo[8].equals("1")) {
        	int status = CircoData.getStatusFromPowerStr(circoInfo[5]);
            int power = CircoData.getPowerFromPowerStr(circoInfo[5]);
            if ((circoInfo[3].equals("0") && circoInfo[4].equals("0")) || (circoInfo[7] == null || circoInfo[7].equals("null"))) {
                message.setText(context.getString(R.string.ChatPage_position_null));
                map.setVisibility(View.GONE);
                Log.e("devlog", "map 隱藏 333");
            } else {
                int range ;
                try {
                    if (circoInfo.length > 7 ) {
                        range = Integer.valueOf(circoInfo[7]);
                    } else {
                        range = 0 ;
                    }
                }catch (Exception e) {
                    Log.e("devlog", "exception = "+e);
                    range = 15;
                }
                // The marker's safe zone look comes from the device's stored coordinates through
                // getCircoInSafeZone2, not from the flag at index 6.
                String Latitude = CircoData.getLatitude(db, circoId);
                String Longitude = CircoData.getLongitude(db, circoId);
                boolean inSafeZone = MainPage.getCircoInSafeZone2(circoId, Latitude, Longitude);
                
                if (inSafeZone) {
                	setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4],
                    		status, power, "1", range, timestamp, "-1");
                } else {
                	setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4],
                    		status, power, "0", range, timestamp, "-1");
                }
                
                // Status 0 shows the last-seen time from index 2; any other status shows a
                // connection answer, worded for the host when the BLE phone is this user's own
                // number and naming the follower otherwise.
                if (status == 0) { // last time message if offline
                    message.setText(circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, circoInfo[2])));

                } else {  // get answer from follow
                    if(ChatPage.Myphone.equals(circoInfo[9])) {
                        message.setText(context.getString(R.string.follow_Connection_answer_host));

                    } else {
                        message.setText(context.getString(R.string.follow_Connection_answer_follow, UI.getContactName(context, circoInfo[9])));
                    }
                }
            }
        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoLastLocation.toString())) {
            int status = CircoData.getStatusFromPowerStr(circoInfo[5]);
            int power = CircoData.getPowerFromPowerStr(circoInfo[5]);
            if ((circoInfo[3].equals("0") && circoInfo[4].equals("0")) || (circoInfo[7] == null || circoInfo[7].equals("null"))) {
                message.setText(context.getString(R.string.ChatPage_position_null));
                map.setVisibility(View.GONE);
                Log.e("devlog", "map 隱藏 ");
            } else {
                int range ;
                try {
                    if (circoInfo.length > 7 ) {
                        range = Integer.valueOf(circoInfo[7]);
                    } else {
                        range = 0 ;
                    }
                }catch (Exception e) {
                    Log.e("devlog", "exception = "+e);
                    range = 15;
                }
                // As in the BLE branch, the safe zone look of the marker is taken from the
                // device's stored position.
                String Latitude = CircoData.getLatitude(db, circoId);
                String Longitude = CircoData.getLongitude(db, circoId);
                boolean inSafeZone = MainPage.getCircoInSafeZone2(circoId, Latitude, Longitude);
                
                if (inSafeZone) {
                	setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4],
                    		status, power, "1", range, timestamp, "-1");
                } else {
                	setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4],
                    		status, power, "0", range, timestamp, "-1");
                }
            	// Offline and power-off answers take their time from the device's stored time,
            	// converted from UTC to local, instead of the time at index 2.
            	if ( circoInfo[1].equals("notif_answer_offline") || circoInfo[1].equals("notif_answer_poweroff")) {
                	String storedTime = CircoData.getTimes(db, circoId);
                    message.setText(circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, timeUtil.utcToLocalTime(storedTime),
                    false, true, false)));
                } else {
                    message.setText(circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, circoInfo[2])));
                }
            }
        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoUnfollow.toString())) {
            // For unfollow and new-follower notices, index 2 holds the follower's phone, which is
            // shown as a contact name.
            String name = UI.getContactName(context, circoInfo[2]);
            message.setText(circoMsg.replace("{{follower}}", name));
            map.setVisibility(View.GONE);
        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoNewFollower.toString())) {
            String name = UI.getContactName(context, circoInfo[2]);
            // When the new follower is the user, the placeholder is removed entirely; any other
            // follower's name is inserted with a trailing space.
            if (circoInfo[2].equals(UserInfo.getUserMobileNo(context))) {
                message.setText(circoMsg.replace("{{follower}}", ""));

            } else {
                message.setText(circoMsg.replace("{{follower}}", name + " "));
            }
            map.setVisibility(View.GONE);
        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoInfo.toString())) {
            // Info notices hide the map first; only the sos and safe zone recommendation branches
            // load a thumbnail, which setToImageView makes visible again.
            map.setVisibility(View.GONE);
            if (circoInfo[1].equals("notif_safezone_enter")
                || circoInfo[1].equals("notif_safezone_leave")) {
                message.setText(circoMsg.replace("{{safezone}}", circoInfo[2]));

                // Binding this row writes the safe zone flag to the database, unless a newer safe
                // zone row bound before has written it: rows scrolled back to are older.
                if (time.compareTo(safeZoneTime) >= 0) {
                    // The check compares strings, which matches time order only while all Time
                    // values share one zero-padded layout; an equal time passes, so binding the
                    // same row again writes the same flag again.
                    safeZoneTime = time;
                    if (circoInfo[1].equals("notif_safezone_enter")) {
                    	CircoData.setBLEisSafeZone(db, circoId, "1");
                    }
                    if (circoInfo[1].equals("notif_safezone_leave")) {
                    	CircoData.setBLEisSafeZone(db, circoId, "0");
                    }
                }

            } else if (circoInfo[1].equals("notif_safezone_switch")) {
                // A safe zone switch names the previous zone from index 2 and the new one from
                // index 3.
                message.setText(circoMsg.replace("{{prevSafezone}}", circoInfo[2]).
                                replace("{{safezone}}", circoInfo[3]));
            } else if (circoInfo[1].equals("notif_battery")
                       || circoInfo[1].equals("notif_power")) {

                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_sim")) {
                // Only this branch shows the link whose click handler was set in bindView, leading
                // to the profile page.
                gotoTextView.setText(context.getString(R.string.notif_sim_goto));
                gotoTextView.setVisibility(View.VISIBLE);
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_offline")) {
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_suspend")) {
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_wakeup")) {
                message.setText(circoMsg);
            }  else if (circoInfo[2].equals("notif_change_sim_ok")){
                message.setText(ResUtil.getResString(context, circoInfo[2]));
                
            } else if (circoInfo[2].equals("notif_change_sim_fail")){
                message.setText(ResUtil.getResString(context, circoInfo[2]));
                
            } else if (circoInfo[1].equals("notif_timer_success")) {
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_action_fail")) {
                // The text comes from the resource named at index 2, with the {{name}} placeholder
                // removed.
                message.setText(ResUtil.getResString(context, circoInfo[2]).replace("{{name}}", ""));
            } else if (circoInfo[1].equals("notif_modify_ssz") || circoInfo[1].equals("notif_merge_ssz")) {
                // these keep the text already set on the row
            } else if (circoInfo[1].equals("notif_action_timeout")) {
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_sos")) {
                message.setText(circoMsg);
                
                message.setTextColor(Color.WHITE);
                // mutate gives this bubble its own drawable state, so the red tint applies to this
                // row's background only.
                msgLayout.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                // set image to wheremap thumbnail
                setMapThumbnail(map, circoInfo[2], circoInfo[3], circoInfo[4], 1, 3, "0", 0, timestamp, circoInfo[5]);
            } else if (circoInfo[1].equals("notif_dismiss_sos")) {
                String name = UI.getContactName(context, circoInfo[2]);

                message.setText(circoMsg.replace("{{follower}}", name));
            } else if (circoInfo[1].equals("notif_need_charge")) {
                String name = CircoData.getName(db, circoId);
                message.setText(circoMsg.replace("{{circoName}}", name));
            } else if (circoInfo[1].equals("notif_recommend_safezone")) {
                // Index 2 is the suggested safe zone id and indexes 3 and 4 its coordinates; the
                // row time keys the cached thumbnail.
                String sid = circoInfo[2];
                String lat = circoInfo[3];
                String lng = circoInfo[4];
                message.setText(context.getString(R.string.smart_chat_confirm_3day));
                setSafezoneThumbnail(map, sid, lat, lng, time, timestamp);
            } else if (circoInfo[1].equals("notif_recommend_safezone2")) {
                String sid = circoInfo[2];
                String lat = circoInfo[3];
                String lng = circoInfo[4];
                message.setText(context.getString(R.string.smart_chat_confirm));
                setSafezoneThumbnail(map, sid, lat, lng, time, timestamp);
            } else if (circoInfo[1].equals("notif_action_timeout")) {
                message.setText(circoMsg);
            } else if (circoInfo[1].equals("notif_cheetah_ble_connected")) {
                String name = CircoData.getName(db, circoId);
                String phone = circoInfo[2];
               // The wording depends on whether the reported BLE phone is this user's own number.
               if(ChatPage.Myphone.equals(phone)) {
                    message.setText(context.getString(R.string.follow_Connection_chat_host, name));
                } else {
                    message.setText(context.getString(R.string.follow_Connection_chat_follow, name, UI.getContactName(context, phone)));
                }
            } else if (circoInfo[1].equals("notif_cheetah_ble_disconnected")) {
                String name = CircoData.getName(db, circoId);
                String phone = circoInfo[2];
                if(ChatPage.Myphone.equals(phone)) {
                    message.setText(context.getString(R.string.follow_disConnection_host, name));
                } else {
                    message.setText(context.getString(R.string.follow_disConnection_follow, name, UI.getContactName(context, phone)));
                }
            } else if (circoInfo[1].equals("powerOffCheetah")) {
                   String phone = circoInfo[2];
                   // The second setText replaces the first, so the row shows the profile page text
                   // naming the contact at index 2.
                   message.setText(circoMsg);
                   message.setText(context.getString(R.string.CircoProfilePage_chat_msg, UI.getContactName(context, phone)));
            }

        } else if (circoInfo[0].equals(CircoNotification.NotificationType.CircoRefreshFailed.toString())) {
        	// The text comes from the message key and no map is shown.
        	message.setText(circoMsg);
            map.setVisibility(View.GONE);
            Log.e("devlogs", "CircoRefreshFailed");
        } 
    }

    /**
     * The bitmap is applied only while the view's tag still equals this bind's timestamp; once the
     * row is rebound with a new tag, a late result for the old row is dropped.
     */
    private void setToImageView(ImageView view, Bitmap bitmap, long timestamp) {
        Object obj = view.getTag(R.id.imgMap);
        if (obj != null && ((Long)obj) == timestamp) {
            Log.d("Map", timestamp +" map");
            big(bitmap);
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns a new bitmap scaled by 1.7 in both directions, so 200 by 100 pixels becomes 340 by
     * 170.
     */
    private static Bitmap big(Bitmap bitmap) {
        Matrix matrix=new Matrix();
        matrix.postScale(1.7f,1.7f); //长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }

    /**
     * The stored file name includes the row time, so each recommendation row keeps its own
     * thumbnail; without it, one is built from the safe zone marker.
     */
    private void setSafezoneThumbnail(ImageView mapView, final String safezoneId, final String lat, final String lng, String time, long timestamp) {
        String fileName = circoId + "_safemap_" + lat + "," +lng + "_" + time;
        Bitmap mapWithMarker = FileUtil.getImage(context, fileName);
        if (mapWithMarker != null) {
            setToImageView(mapView, mapWithMarker, timestamp);
        } else {
            Bitmap marker = Map.getSafezoneMarker(context, -1, false);
            getMapThumbnail(mapView, marker, fileName, lat, lng, timestamp);
        }

        mapView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (canEnterMap) {
                        canEnterMap = false;
                        // An unconfirmed zone opens the confirmation screen with its id and
                        // coordinates; a confirmed one hands over to ChatPage, which requires the
                        // context to be a ChatPage.
                        if (!UserSafeZoneData.isConfirmed(db, circoId, safezoneId)) {
                            Intent intent = new Intent(context, SmartSafeZoneLocation.class);
                            intent.putExtra("CircoId", circoId);
                            intent.putExtra("SafeZoneId", safezoneId);
                            // Double.valueOf throws on coordinates that are not numeric, so the
                            // row must carry parseable values.
                            intent.putExtra("Latitude", Double.valueOf(lat));
                            intent.putExtra("Longitude", Double.valueOf(lng));
                            intent.putExtra("From", "chat");
                            // The context given to the adapter is not guaranteed to be an
                            // Activity, so a new-task flag is added before starting the screen
                            // from it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            ((ChatPage)context).goToSafezone();
                        }
                    }
                }
            });
    }

    /**
     * With an empty or "null" coordinate the map stays invisible and no click handler is set;
     * otherwise the thumbnail is keyed by device, position and time, so the same position at
     * different times is cached separately.
     */
    private void setMapThumbnail(ImageView map, final String time, final String lat, final String lng,
                                 final int status, final int power, final String isSafe, final int range, long timestamp, final String sosId) {

        if (lat.equals("") || lng.equals("") || lat.equals("null") || lng.equals("null")) {
            map.setVisibility(View.INVISIBLE);
        } else {
            String fileName = circoId + "_wheremap_" + lat + "," + lng + "_" + time;
            Bitmap mapWithMarker = FileUtil.getImage(context, fileName);

            if (mapWithMarker != null) {
                setToImageView(map, mapWithMarker, timestamp);
            } else {
                // The marker reflects connection status, battery level and whether the safe flag
                // is "1".
                Bitmap marker = Map.getMarkerIcon(context, circoId, status, power, Boolean.valueOf(isSafe.equals("1")));
                getMapThumbnail(map, marker, fileName, lat, lng, timestamp);
            }

            map.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (canEnterMap) {
                            canEnterMap = false;
                            if (!lat.equals("") && !lng.equals("") ) {
                            
                            // The map screen receives everything needed to redraw the marker, plus
                            // the accuracy range and the sos id, which is "-1" for every caller
                            // except the sos branch.
                            Intent intent = new Intent(context, MapPage.class);
                            intent.putExtra("CircoId", circoId);
                            intent.putExtra("Status", Integer.valueOf(status));
                            intent.putExtra("Power", Integer.valueOf(power));
                            intent.putExtra("Latitude", Double.valueOf(lat));
                            intent.putExtra("Longitude", Double.valueOf(lng));
                            intent.putExtra("Safe", isSafe.equals("1"));
                            intent.putExtra("Time", time);
                            intent.putExtra("Range", range);
                            intent.putExtra("SOSId", sosId);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);   
                            }
                        }
                    }
                });
        }
    }

    /**
     * Nothing in this class sets the flag to true, so thumbnail taps do nothing until this is
     * called.
     */
    public static void enableEnter() {
        canEnterMap = true;
    }

    /**
     * Passing 0 as a rule's anchor removes that rule in RelativeLayout, resetting every
     * side-specific rule a recycled row might still hold.
     */
    private void cleanMessageRule(RelativeLayout.LayoutParams msgParams, RelativeLayout.LayoutParams dateParams, 
                                  RelativeLayout.LayoutParams timeParams, RelativeLayout.LayoutParams imgParams) {
        msgParams.addRule(RelativeLayout.LEFT_OF, 0);
        msgParams.addRule(RelativeLayout.RIGHT_OF, 0);
        msgParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        timeParams.addRule(RelativeLayout.LEFT_OF, 0);
        timeParams.addRule(RelativeLayout.RIGHT_OF, 0);
        timeParams.addRule(RelativeLayout.ABOVE, 0);

        dateParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        dateParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
        dateParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);

    }

    // this message was sent by me so it will be aligned to right
    private void setMineMessageRule(RelativeLayout msgLayout, RelativeLayout.LayoutParams msgParams,
    		RelativeLayout.LayoutParams dateParams, RelativeLayout.LayoutParams timeParams,
    		RelativeLayout.LayoutParams imgParams, TextView message) {
        msgLayout.setBackgroundResource(R.drawable.bg_bubble_blue);
        
        // This is the same params object bindView holds as msgParams, so the 15dp top margin set
        // here is the one used below.
        RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams)msgLayout.getLayoutParams();
        float d = context.getResources().getDisplayMetrics().density;
        params.setMargins(0, (int)(15*d), 0, 0);
        msgLayout.setLayoutParams(params);
        
        // The avatar sits at the right edge, 10 pixels in.
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgParams.rightMargin = AVATAR_MARGIN;

        msgParams.addRule(RelativeLayout.LEFT_OF, R.id.imgAvatar);
        // 120 pixels stay free on the left, and a 15 pixel gap separates the bubble from the
        // avatar.
        msgParams.setMargins(OTHERSIDE_PADDING, msgParams.topMargin, AVATAR_BUBBLE_GAP, 0);

        timeParams.addRule(RelativeLayout.LEFT_OF, R.id.msgLayout);
        // The time sits left of the bubble, pulled 110 pixels back into the empty left margin.
        timeParams.rightMargin = -OTHERSIDE_PADDING + TIME_MARGIN;

        // The date lines up on the right with the time above it.
        dateParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.textTime);
        message.setTextColor(context.getResources().getColor(R.color.white));
    }

    private void setOtherMessageRule(RelativeLayout msgLayout, RelativeLayout.LayoutParams msgParams, 
    		RelativeLayout.LayoutParams dateParams, RelativeLayout.LayoutParams timeParams, 
    		RelativeLayout.LayoutParams imgParams, TextView message) {
        msgLayout.setBackgroundResource(R.drawable.bg_bubble_white);

        // The mirror of setMineMessageRule: avatar on the left, 120 pixels free on the right, time
        // to the right of the bubble.
        imgParams.leftMargin = AVATAR_MARGIN;
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        msgParams.addRule(RelativeLayout.RIGHT_OF, R.id.imgAvatar);
        msgParams.setMargins(AVATAR_BUBBLE_GAP, msgParams.topMargin, OTHERSIDE_PADDING, 0);

        timeParams.addRule(RelativeLayout.RIGHT_OF, R.id.msgLayout);
        timeParams.leftMargin = -OTHERSIDE_PADDING + TIME_MARGIN;

        // The date lines up on the left with the time above it.
        dateParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.textTime);
        message.setTextColor(context.getResources().getColor(R.color.dark_blue));
    }

    /**
     * Returns the pooled bitmap for the key, reading the file and adding it to the shared pool on
     * a miss.
     */
    private Bitmap getAvatar(String imageKey) {
        Bitmap avatar = ChatAdapter.bitmapPool.get(imageKey);
        if (avatar == null) {
            avatar = FileUtil.getImage(context, imageKey);
            ChatAdapter.bitmapPool.add(imageKey, avatar);
        }
        return avatar;
    }

    /**
     * Builds a thumbnail by laying center over a map image, then stores it under imgName, so later
     * binds find it through the cached-file check in the callers.
     */
    private void getMapThumbnail(final ImageView mapView, final Bitmap center, final String imgName,
                                 final String lat, final String lng, final long timestamp) {
        // A raw map stored under the coordinates alone can serve any time, avoiding a download.
        Bitmap mapImg = FileUtil.getImage(context, "map_" + lat + "," + lng);
        if (mapImg != null) {
            Bitmap thumbnail = Map.mapCombineBitmap(context, mapImg, center);
            // The raw map is recycled once combined, so it must not be used after this line.
            mapImg.recycle();
            setToImageView(mapView, thumbnail, timestamp);
            FileUtil.storeImage(context, thumbnail, imgName);
        } else {
            // Without a stored raw map, the download runs off the main thread and the result is
            // combined and shown in onPostExecute, on the main thread.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... arg) {
                    Bitmap mapImage = null;
                    try {
                        // A failed download returns null, which hides the map below.
                        mapImage = Map.downloadMapImage(context, circoId, lat, lng, screenWidth/2, screenHeight/6);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return mapImage;
                }

                @Override
                protected void onPostExecute(Bitmap mapImage) {
                    // The visibility change here does not check the timestamp tag, unlike
                    // setToImageView.
                    if (mapImage == null) {
                        Log.i(ChatAdapterLOG, "map image is null");
                        mapView.setVisibility(View.INVISIBLE);
                    } else {
                        Bitmap thumbnail =
                            Map.mapCombineBitmap(context, mapImage, center);
                        mapImage.recycle();
                        // Storing before display means a row bound later finds the combined file
                        // instead of downloading again.
                        FileUtil.storeImage(context, thumbnail, imgName);
                        setToImageView(mapView, thumbnail, timestamp);
                    }
                }
            }.execute();
        }
    }
}
