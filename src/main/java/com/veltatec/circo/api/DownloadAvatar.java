/*
 * Reads an avatar's URL and upload time from a successful response, taking the cheetahAvatar
 * fields when isCirco is set and the accountAvatar fields otherwise.
 */
package com.veltatec.circo.api;

import com.veltatec.circo.utils.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAvatar extends APICallback {
	public String url = null;
	public long uploadTime  = 0;
	public boolean isCirco = false;
	
	public DownloadAvatar(boolean isCirco) {
		this.isCirco = isCirco;
	}
	
	@Override
	public void frontend() {
		try {
			Log();
			if (getSucceeded()) {
				JSONObject jobj=new JSONObject(content);
				String datetime;
				if(isCirco)
				{
					url=jobj.getString("cheetahAvatarUrl");
					datetime = jobj.getString("cheetahAvatarDate");
				}
				else
				{
					url=jobj.getString("accountAvatarUrl");
					datetime = jobj.getString("accountAvatarDate");
				}
				// Empty, "null" and all-zero dates leave uploadTime at 0; other dates are
				// normalized by TimeUtil and then parsed in the default time zone into epoch
				// milliseconds.
				if(datetime != null && !datetime.equals("") && !datetime.equals("null") && !datetime.equals("0000-00-00 00:00:00"))
				{
					datetime = TimeUtil.parseTime(datetime, "yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        Date d=f.parse(datetime);
			        uploadTime = d.getTime();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}


}
