/*
 * Declares the schema of a redata table and a holder for one of its rows, but every static helper
 * runs raw SQL against the sns table and selects rows by CircoId. getMsgId joins Message values
 * and getMsgIdtag joins the MessageId of rows whose SyncTag is '1'. setMsgTag sets SyncTag to '1'
 * and clearMsgTag sets it to '0', each on every row of the given CircoId. getmobileId looks up a
 * MobileNo and falls back to the id itself.
 */
package com.veltatec.circo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RESNSData {
	
	public final static String tableName = "redata";
	/**
	 * Each entry pairs a column name with its SQL type, and all values are stored as CHAR text.
	 */
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
											{ "CircoId", "CHAR" },
											{ "Message", "CHAR" },
											{  "SyncTag", "CHAR" } };
	
	private String circoId;
	private String message;
	private String SyncTag;

	private int read;
	
	
	public RESNSData(String circoId, String message, String SyncTag) {
		this.circoId = circoId;
		this.message = message;
		this.SyncTag = SyncTag;
	}
	
	
	/**
	 * Returns name and value pairs for every column except _id.
	 */
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "Message", message },
				{ "SyncTag", SyncTag },
				
				
		};
	}
	
	
	/**
	 * Each Message is followed by a comma: rows "a" and "b" give "a,b,", and no rows give "".
	 * String.valueOf turns a null id into the text "null", which is then matched literally.
	 */
	public static String getMsgId(SQLiteDatabase db, String circoId) {
		
		Cursor c = db.rawQuery("SELECT "+"Message"+ " FROM sns WHERE CircoId=?", new String[] { String.valueOf(circoId) });
		
		String MsgId = "";
		while (c.moveToNext()) {
			MsgId +=  c.getString(c.getColumnIndex("Message")) + ",";
			
		}
		c.close();
		
		
		return MsgId;
	}
	
	/**
	 * Every "[" and "]" is removed before splitting on commas, so "[1,2,3]" gives {"1","2","3"}.
	 * split drops trailing empty strings, so "1,2," gives two elements, while "" gives one empty
	 * element. Spaces are kept, so "[1, 2]" gives "1" and " 2". The elements are Strings, copied
	 * one by one into a new array of the same length.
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
	 * Splits like arrayStringToIntArray but keeps any brackets, so "[1,2]" gives "[1" and "2]".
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
	 * Flags every sns row of circoId at once. SQL errors are caught and logged but not rethrown,
	 * so the caller gets no signal when an update fails.
	 */
	public static void setMsgTag(SQLiteDatabase db, String circoId,String msgids)
    {
                //set as readed sms status
                String updateSQL2 = "UPDATE sns SET SyncTag='1' WHERE CircoId=?";
              
                try
                {
                        db.execSQL(updateSQL2, new Object[] { circoId });
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                        Log.e("hrmly", "error = " + " " + e);
                }
    }		                                                                                     
	
	/**
	 * Resets the flag on all rows of circoId, so getMsgIdtag returns "" until setMsgTag runs
	 * again.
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
	 * With several matching rows, the first row returned is used, since the query has no ORDER BY.
	 * With none, circoId itself is returned.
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
