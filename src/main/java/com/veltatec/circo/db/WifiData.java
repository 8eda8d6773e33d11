/*
 * Holds one JSON string as a row for the wifi table.
 */
package com.veltatec.circo.db;

public class WifiData {	
	public static final String tableName = "wifi";
    public static final String[][] columns = {
    		{ "_id",      "INTEGER PRIMARY KEY AUTOINCREMENT" },
    		{ "JSON",  "CHAR" }
    };
    
	private String json;
	public WifiData(String j) {
		json = j;
	}
	
	/**
	 * Returns name and value pairs matching the columns, without _id.
	 */
	public String[][] getColumnValues() {
		return new String[][] {
				{"JSON", json}
		};
	}
}
