/*
 * Holds one follower row and supplies the follower schema and its column/value pairs;
 * getColumnValues leaves out _id, so an insert built from it gets the id from AUTOINCREMENT.
 */
package com.veltatec.circo.db;

public class FollowerData {
	public static final String tableName = "follower";
	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY AUTOINCREMENT" }, { "CircoId", "CHAR" },
		{ "FollowerId", "CHAR" }, { "Name", "CHAR" } };

	private String circoId;
	private String followerId;
	private String name;
	
	public FollowerData(String circoId, String followerId, String name)
	{
		this.circoId = circoId;
		this.followerId = followerId;
		this.name = name;
	}
	
	public String[][] getColumnValues()
	{
		return new String[][] { { "CircoId", circoId }, { "FollowerId", followerId }, { "Name", name } };
	}
}
