/*
 * Logs an API result as a Mint event, prefixed api:error: unless errorcode is "0", then flushes.
 */
package com.veltatec.circo.utils;

import com.splunk.mint.Mint;

public class MintUtil {
	public static void APICallEvent( String api, String errorcode, String errormessage ) {
		String s = api + ":" + errorcode + "("+ (errorcode.equals("0") ? "OK": errormessage) +")";
		
		if (errorcode.equals("0"))
			Mint.logEvent("api:" + s);
		else
			Mint.logEvent("api:error:" + s);
			
		Mint.flush();
	}
}
