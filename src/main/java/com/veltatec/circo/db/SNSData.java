/*
 * Defines the sns table, one message per row keyed by CircoId and MessageId with a SyncTag text
 * flag, and static helpers over it. getMsgId lists all MessageIds of a circo, and setMsgTag flags
 * a single message with SyncTag '1'. getMsgIdtag then returns the flagged ids and clearMsgTag
 * resets every row of the circo to '0'. getmobileId reads the MobileNo stored for a circo. The
 * instance form carries one message's values for insertion.
 */
package com.veltatec.circo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SNSData {
	
	public final static String tableName = "sns";
	/**
	 * Each entry pairs a column name with its SQL type, and every value, Time included, is stored
	 * as text.
	 */
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
											{ "CircoId", "CHAR" },
											{ "MobileNo", "CHAR" },
											{ "Message", "CHAR" },
											{ "MessageId", "CHAR" },
											{ "Time", "CHAR" },
											{ "Type", "CHAR" },
											{ "BLE_status", "CHAR" },
											{ "BLE_userPhone", "CHAR" },
											{ "SyncTag", "CHAR" } };
	
	
	private String circoId;
	private String mobileNo;
	private String message;
	private String time;
	private String type;
	private int read;
	private String msgId;
	private String BLEstatus;
	private String BLEuserPhone;
	private String SyncTag;

	
	/**
	 * The argument order differs from the column order: msgId comes second, before mobileNo, so
	 * callers must pass arguments in this order.
	 */
	public SNSData(String circoId, String msgId, String mobileNo,String message, String time, String type, String BLEstatus, String BLEuserPhone, String SyncTag) {
		this.circoId = circoId;
		this.mobileNo = mobileNo;
		this.message = message;
		this.time = time;
		this.type = type;
		this.msgId = msgId;
		this.BLEstatus = BLEstatus;
		this.BLEuserPhone = BLEuserPhone;
		this.SyncTag = SyncTag;
	}
	
	/**
	 * The nine pairs name their columns explicitly and leave out _id. The read field is not among
	 * them.
	 */
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "MobileNo", mobileNo },
				{ "Message", message },
				{ "Time", time },
				{ "Type", type },
				{ "MessageId", msgId },
				{ "BLE_status", BLEstatus },
				{ "BLE_userPhone", BLEuserPhone },
				{ "SyncTag", SyncTag },
				
		};
	}
	
	/**
	 * Each MessageId is followed by a comma: rows "a" and "b" give "a,b,", and no rows give "". A
	 * null id is bound as the text "null".
	 */
	public static String getMsgId(SQLiteDatabase db, String circoId) {
		
		Cursor c = db.rawQuery("SELECT "+"MessageId"+ " FROM sns WHERE CircoId=?", new String[] { String.valueOf(circoId) });
		
		String MsgId = "";
		while (c.moveToNext()) {
			MsgId +=  c.getString(c.getColumnIndex("MessageId")) + ",";
			
		}
		c.close();
		
		
		return MsgId;
	}
	/**
	 * Strips "[" and "]" and splits on commas: "[1,2]" gives {"1","2"}, and a trailing comma adds
	 * no empty element.
	 */
	public static String[] arrayStringToIntArray(String arrayString) {
        String temp = arrayString.replaceAll("\\[", "");
        String temp2 = temp.replaceAll("\\]", "");
        String[] stringArray = temp2.split(",");
        String[] ints = new String[stringArray.length];
         
        for (int i =0; i<stringArray.length; i++) {
            ints[i] =  stringArray[i] ;
        }
        return ints;
    }
	/**
	 * The same split without removing brackets, suited to the comma-ended text built by getMsgId.
	 */
	public static String[] arrayStringToIntArray2(String arrayString) {
        String[] stringArray = arrayString.split(",");
        String[] ints = new String[stringArray.length];
         
        for (int i =0; i<stringArray.length; i++) {
            ints[i] =  stringArray[i] ;
        }
        return ints;
    }
	
	
	/**
	 * Both CircoId and MessageId must match, so msgids must hold one id. Text such as "a,b,"
	 * matches only a row whose MessageId is exactly that text.
	 */
	public static void setMsgTag(SQLiteDatabase db, String circoId,String msgids)
    {
                //set as readed sms status
                String updateSQL2 = "UPDATE sns SET SyncTag='1' WHERE CircoId=?"  + " and MessageId=?" ;
              
                try
                {
                        db.execSQL(updateSQL2, new Object[] { circoId, msgids });
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                        Log.e("hrmly", "error = " + " " + e);
                }
    }
	/**
	 * Clears the flag on every message of circoId, not only on those set by setMsgTag.
	 */
	public static void clearMsgTag(SQLiteDatabase db, String circoId)
    {
            String updateSQL = "UPDATE sns SET SyncTag='0' WHERE CircoId=?";
            try
            {
                    db.execSQL(updateSQL, new Object[] { circoId });
            }
            catch(Exception e)
            {
                    e.printStackTrace();
                    Log.e("hrmly", "error = " + " " + e);
            }
    }
	/**
	 * Together with setMsgTag, this gives back the ids flagged since the last clearMsgTag.
	 */
	public static String getMsgIdtag(SQLiteDatabase db, String circoId) {
		
		Cursor c = db.rawQuery("SELECT "+"MessageId"+ " FROM sns WHERE CircoId=? and SyncTag='1'", new String[] { String.valueOf(circoId) });
		
		String MsgId = "";
		while (c.moveToNext()) {
			// Each id is followed by a comma, as in getMsgId.
			MsgId +=  c.getString(c.getColumnIndex("MessageId")) + ",";
			
		}
		c.close();
		
		
		return MsgId;
	}
	
	/**
	 * Falls back to circoId when no row exists, and with no ORDER BY it uses whichever matching
	 * row comes first.
	 */
	public static String getmobileId(SQLiteDatabase db, String circoId) {
		
		Cursor c = db.rawQuery("SELECT "+"MobileNo"+ " FROM sns WHERE CircoId=?", new String[] { String.valueOf(circoId) });
		
		String mobileId = circoId;
		if (c.moveToFirst()) {
			mobileId=c.getString(c.getColumnIndex("MobileNo"));
		}
		c.close();
		
		
		return mobileId;
	}
}
