/*
 * Holds one row of the request table, a CircoId, FollowerId and Type, with Accept always starting
 * as "0". The columns array gives each column's SQL type, and getColumnValues returns the matching
 * name and value pairs, leaving _id to SQLite.
 */
package com.veltatec.circo.db;

public class RequestData {
	
	public final static String tableName = "request";
	public final static String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
											{ "CircoId", "CHAR" },
											{ "FollowerId", "CHAR" },
											{ "Type", "CHAR" },
											{ "Accept", "CHAR" } };
	
	private String circoId;
	private String fid;
	private String type;
	private String accept;
	

	
	public RequestData(String circoId, String fid, String type) {
		this.circoId = circoId;
		this.fid = fid;
		this.type = type;
		accept = "0";
	}
	
	public String[][] getColumnValues() {
		
		return new String[][] {
				{ "CircoId", circoId },
				{ "FollowerId", fid },
				{ "Type", type },
				{ "Accept", accept },
		};
	}
}
