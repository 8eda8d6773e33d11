/*
 * Maps a notification tag to its localized string resource through one if-else chain and returns
 * an empty string for any tag that isn't listed. Several tags share a resource, and a tag's name
 * need not match its resource's name.
 */
package com.veltatec.circo.utils;

import android.content.Context;

import com.veltatec.circo.main.R;

public class ResUtil {

	/**
	 * tag must not be null, since every branch calls tag.equals, and matching is exact and
	 * case-sensitive. Examples: notif_welcome gives notif_welcome_host; notif_sim_changefail and
	 * notif_change_sim_fail both give notif_sim_fail; notif_sim_success and notif_change_sim_ok
	 * both give notif_sim_success; powerOffCheetah is the only tag without the notif_ prefix.
	 */
	public static String getResString(Context ctx, String tag) {
		// 0 marks no match; generated resource ids are never 0, so it cannot collide with a real
		// string.
		int iRes = 0;
		
		if (tag.equals("notif_answer_where")) 				iRes = R.string.notif_answer_where;
		else if (tag.equals("notif_answer_last")) 			iRes = R.string.notif_answer_last;
		else if (tag.equals("notif_answer_suspend")) 		iRes = R.string.notif_answer_suspend;
		else if (tag.equals("notif_answer_offline")) 		iRes = R.string.notif_answer_offline;
		
		else if (tag.equals("notif_answer_poweroff")) 		iRes = R.string.notif_answer_poweroff;
		
		else if (tag.equals("notif_welcome")) 				iRes = R.string.notif_welcome_host;
		else if (tag.equals("notif_follower_delete"))  		iRes = R.string.notif_follower_delete;
		else if (tag.equals("notif_new_follower")) 			iRes = R.string.notif_new_follower;
		
		else if (tag.equals("notif_battery"))  				iRes = R.string.notif_battery;
		else if (tag.equals("notif_power")) 				iRes = R.string.notif_power;
		else if (tag.equals("notif_sim")) 					iRes = R.string.notif_sim;
		
		// safezone
		else if (tag.equals("notif_safezone_enter")) 		iRes = R.string.notif_safezone_enter;
		else if (tag.equals("notif_safezone_leave"))  		iRes = R.string.notif_safezone_leave;
		else if (tag.equals("notif_safezone_switch")) 		iRes = R.string.notif_safezone_switch;
		
		else if (tag.equals("notif_where_failed"))			iRes = R.string.notif_where_failed;
		else if (tag.equals("notif_offline")) 				iRes = R.string.notif_offline;
		else if (tag.equals("notif_suspend")) 				iRes = R.string.notif_suspend;
		else if (tag.equals("notif_wakeup")) 				iRes = R.string.notif_wakeup;
		
		// tracking
		else if (tag.equals("notif_answer_tracking"))  		iRes = R.string.notif_answer_tracking;
		
		// timer
		else if (tag.equals("notif_timer_success"))    		iRes = R.string.notif_timer_success;
		else if (tag.equals("notif_timer_fail"))       		iRes = R.string.notif_timer_fail;
		
		// changesim
		else if (tag.equals("notif_sim_success"))      		iRes = R.string.notif_sim_success;
		else if (tag.equals("notif_sim_changefail")) 		iRes = R.string.notif_sim_fail;
		
		else if (tag.equals("notif_change_sim_fail"))       iRes = R.string.notif_sim_fail;
		else if (tag.equals("notif_track_fail"))  			iRes = R.string.notif_track_fail;
		else if (tag.equals("notif_vxp_fail"))  			iRes = R.string.notif_vxp_fail;
		else if (tag.equals("notif_merge_ssz"))  			iRes = R.string.smart_merge;
		else if (tag.equals("notif_action_timeout"))  		iRes = R.string.notif_action_timeout;
		else if (tag.equals("notif_sos"))  					iRes = R.string.notif_sos;
		else if (tag.equals("notif_dismiss_sos"))  			iRes = R.string.notif_sos_dismiss;
		else if (tag.equals("notif_need_charge"))  			iRes = R.string.notif_need_charge;
		else if (tag.equals("notif_past_sos")) 				iRes = R.string.notif_past_sos_action;
		
		// cheetah
		else if (tag.equals("notif_cheetah_ble_connected"))    		    iRes = R.string.follow_Connection_fail;
		else if (tag.equals("notif_cheetah_ble_disconnected"))      	iRes = R.string.follow_Connection_fail2;

		// power off
		else if (tag.equals("notif_powerOff_fail")) 				    iRes = R.string.CircoProfilePage_chat_msg2;
		else if (tag.equals("powerOffCheetah")) 							iRes = R.string.CircoProfilePage_chat_msg;

		else if (tag.equals("notif_change_sim_ok")) 						iRes = R.string.notif_sim_success;
		
		// An unknown tag yields an empty string instead of an exception, so a caller that needs
		// text must check for it.
		return ( (iRes==0)? "": ctx.getString(iRes) );
	}
	
}
