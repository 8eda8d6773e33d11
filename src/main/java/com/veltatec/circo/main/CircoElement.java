/*
 * A flat record for one entry, filled from database rows and refreshed in place.
 * loadListFromCursor walks a cursor and maps named columns into string fields. It turns two flag
 * columns into booleans and fetches each row's followers through DBUtil, using the same database.
 * update copies another element's values into this object, and getStableId gives CircoId as the
 * element's identity.
 */
package com.veltatec.circo.main;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltatec.circo.utils.DBUtil;
import com.veltatec.circo.widget.StableElement;

import java.util.ArrayList;

public class CircoElement implements StableElement {

	public String CircoId;
	public String Status;
	public String Name;
	public String InitId;
	public String Position;
	public String Latitude;
	public String Longitude;
	public String Time;
	public String NewMsg;
	public String Power;
	public boolean Charging;
	public boolean Sos;
	public String BLEstatus;
	public String BLEuserPhone;
	public String[] Followers;
	
	@Override
	public String getStableId() {
		return CircoId;
	}
	
	public static ArrayList<CircoElement> loadListFromCursor(Cursor cursor,SQLiteDatabase db){
		
		ArrayList<CircoElement> circos = new ArrayList<CircoElement>();
		// moveToNext starts from the cursor's current position, so rows before it are skipped. An
		// empty cursor gives an empty list, and the cursor is left open for the caller.
		while(cursor.moveToNext()){
			CircoElement e = new CircoElement();
			// Columns are looked up by name, so the query behind the cursor must select every
			// column named here, including SOSStatus, BLE_status and BLE_userPhone.
			e.CircoId        = cursor.getString(cursor.getColumnIndex("CircoId"));
			e.Status         = cursor.getString(cursor.getColumnIndex("Status"));
			e.Name           = cursor.getString(cursor.getColumnIndex("Name"));
			e.InitId         = cursor.getString(cursor.getColumnIndex("InitId"));
			e.Position       = cursor.getString(cursor.getColumnIndex("Position"));
			e.Latitude       = cursor.getString(cursor.getColumnIndex("Latitude"));
			e.Longitude      = cursor.getString(cursor.getColumnIndex("Longitude"));
			e.Time           = cursor.getString(cursor.getColumnIndex("Time"));
			e.NewMsg         = cursor.getString(cursor.getColumnIndex("NewMsg"));
			e.Power          = cursor.getString(cursor.getColumnIndex("Power"));
			String _charging = cursor.getString(cursor.getColumnIndex("Charging"));
			// Only the exact string "1" counts as true. A null, "0", "true" or any other value
			// gives false. The Sos flag below follows the same rule.
			e.Charging       = _charging != null && _charging.equals("1");
			String _sos      = cursor.getString(cursor.getColumnIndex("SOSStatus"));
			e.Sos            = _sos != null && _sos.equals("1");
			e.BLEstatus      = cursor.getString(cursor.getColumnIndex("BLE_status"));
			e.BLEuserPhone   = cursor.getString(cursor.getColumnIndex("BLE_userPhone"));
			// Runs one follower lookup per row, so a cursor of 20 rows makes 20 extra database
			// calls.
			e.Followers      = DBUtil.getFollowers(db, e.CircoId);
			
			circos.add(e);
		}
				
		return circos;
	}

	/**
	 * Overwrites every field, CircoId included, so anything holding this object keeps the same
	 * reference while it takes on the new values. The Followers array reference is shared with
	 * newElement, not copied.
	 */
	public void update(CircoElement newElement) {
		CircoId      = newElement.CircoId;
		Status       = newElement.Status;
		Name         = newElement.Name;
		InitId       = newElement.InitId;
		Position     = newElement.Position;
		Latitude     = newElement.Latitude;
		Longitude    = newElement.Longitude;
		Time         = newElement.Time;
		NewMsg       = newElement.NewMsg;
		Power        = newElement.Power;
		Charging     = newElement.Charging;
		Sos          = newElement.Sos;
		Followers    = newElement.Followers;
		BLEstatus    = newElement.BLEstatus;
		BLEuserPhone = newElement.BLEuserPhone;
	}

}
