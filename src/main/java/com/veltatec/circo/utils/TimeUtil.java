package com.veltatec.circo.utils;

import android.content.Context;
import android.util.Log;

import com.veltatec.circo.main.R;
import com.veltatec.circo.settings.AddCircoDevicePage3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time text helpers. Server, database and preference times are UTC "yyyy-MM-dd HH:mm:ss"; the
 * screens show local time. Text that cannot be parsed is handed back unchanged.
 */
public class TimeUtil {

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String pattern;

	public TimeUtil(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * UTC text in this instance's pattern to local text in the same pattern.
	 */
	public String utcToLocalTime(String utc) {
		return parseTime(utc, pattern);
	}

	private static SimpleDateFormat format(String pattern, boolean utc) {
		// Locale.US keeps digits in ASCII whatever the device language. A new instance per call
		// means no formatter is shared between threads.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		if (utc)
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/**
	 * Epoch milliseconds to UTC "yyyy-MM-dd HH:mm:ss".
	 */
	public static String parseStamp(long ms) {
		return format(FORMAT, true).format(new Date(ms));
	}

	/**
	 * UTC text to local text, both in pattern.
	 */
	public static String parseTime(String utc, String pattern) {
		return parseTime(utc, pattern, true);
	}

	/**
	 * Reads time in pattern as UTC and writes it in pattern, in local time when toLocal is true,
	 * else unchanged in UTC.
	 */
	public static String parseTime(String time, String pattern, boolean toLocal) {
		try {
			// The input is always read as UTC. With pattern "HH:mm" in a +08:00 zone, "12:00"
			// gives "20:00", or "12:00" when toLocal is false.
			Date d = format(pattern, true).parse(time);
			return format(pattern, !toLocal).format(d);
		} catch (ParseException e) {
			Log.e("TimeUtil", "parseTime " + time);
			return time;
		}
	}

	public static String localToUtcTime(Date local) {
		return localToUtcTime(local, FORMAT);
	}

	public static String localToUtcTime(Date local, String pattern) {
		// The Date is an instant, and only the output is put in UTC: local 20:00 in a +08:00 zone
		// gives "12:00".
		return format(pattern, true).format(local);
	}

	/**
	 * The current time in UTC, in pattern.
	 */
	public static String getUTC(String pattern) {
		return format(pattern, true).format(new Date());
	}

	public static String getNowTimeString() {
		return getUTC(FORMAT);
	}

	/**
	 * Milliseconds from a to b, both "yyyy-MM-dd HH:mm:ss" in the same zone; 0 when either cannot
	 * be read.
	 */
	public static long timeDiff(String a, String b) {
		// Both texts are read in one zone, so any shared zone gives the same difference.
		// "10:00:00" to "10:01:30" on one day gives 90000; a negative result means b is earlier.
		SimpleDateFormat f = format(FORMAT, true);
		try {
			return f.parse(b).getTime() - f.parse(a).getTime();
		} catch (ParseException e) {
			Log.e("TimeUtil", "timeDiff " + a + " " + b);
			return 0;
		}
	}

	/**
	 * The device's zone offset as "+hh:mm".
	 */
	public static String getTimeZone() {
		return AddCircoDevicePage3.getTimeZone();
	}

	public static String timeFormat(Context context, String local) {
		return timeFormat(context, local, false, true, false);
	}

	/**
	 * Local "yyyy-MM-dd HH:mm:ss" text to "<day> <HH:mm>". The day is today / yesterday when
	 * useWords is set and the date matches, else "MM-dd" ("yyyy-MM-dd" with showYear) cut from the
	 * text, so the unsent placeholder "9999-12-32 23:59:59" gives "12-32 23:59". showSeconds keeps
	 * the seconds. Text of another shape is handed back unchanged.
	 */
	public static String timeFormat(Context context, String local, boolean showYear, boolean useWords,
			boolean showSeconds) {
		String[] parts = local.split(" ");
		// Accepted shape: a 10-character date, one space, then at least "HH:mm". Anything else,
		// including a second space, comes back unchanged.
		if (parts.length != 2 || parts[0].length() != 10 || parts[1].length() < 5)
			return local;
		// substring(5) drops "yyyy-", leaving "MM-dd".
		String day = showYear ? parts[0] : parts[0].substring(5);
		if (useWords) {
			Calendar cal = Calendar.getInstance();
			// Today and yesterday are taken in the device zone, the same zone as the local input.
			SimpleDateFormat f = format("yyyy-MM-dd", false);
			if (parts[0].equals(f.format(cal.getTime()))) {
				day = context.getString(R.string.today);
			} else {
				// The Calendar handles month and year turns when stepping back a day.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				if (parts[0].equals(f.format(cal.getTime())))
					day = context.getString(R.string.yesterday);
			}
		}
		String time = showSeconds ? parts[1] : parts[1].substring(0, 5);
		return day + " " + time;
	}

	/**
	 * Weekday name of the date in local "yyyy-MM-dd ..." text; "" when it cannot be read.
	 */
	public static String getWeek(String local) {
		SimpleDateFormat f = format("yyyy-MM-dd", false);
		// Strict parsing refuses day 32, so the unsent placeholder gives "". Text after the date
		// part is ignored.
		f.setLenient(false);
		try {
			Date d = f.parse(local);
			// The weekday name follows the device language, unlike the Locale.US formats above.
			return new SimpleDateFormat("EEE", Locale.getDefault()).format(d);
		} catch (ParseException e) {
			return "";
		}
	}
}
