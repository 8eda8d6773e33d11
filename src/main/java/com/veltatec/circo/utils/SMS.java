/*
 * Sends one text message through the default SmsManager, with sm as the sent-status intent; any
 * failure is printed and swallowed, not thrown.
 */
package com.veltatec.circo.utils;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.util.Log;

public class SMS {
	public static void sendMessage(String phoneNumber,  String message, PendingIntent sm) {
		 
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, sm, null);
            Log.d("sms", "sent to " + phoneNumber + " : " + message);
        } catch (Exception ex) {
                ex.printStackTrace();
        }
	}
}
