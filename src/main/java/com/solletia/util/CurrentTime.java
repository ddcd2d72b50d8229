package com.solletia.util;

import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers to get the current time
 */
public class CurrentTime {

	private static final String TAG = "CurrentTime";

	/**
	 * truncate the current time to an int.
	 * @return the time in milliseconds
	 */
	public static int currentTimeMillis () {
		// Keeps the last nine digits so the value fits in an int. It wraps every 1,000,000,000 ms
		// (about 11.6 days), e.g. 1700000123456 gives 123456.
		return (int) (System.currentTimeMillis() % 1000000000);
	}

	/**
	 * Gets the time duration since a past time
	 * @param then is the time to compare to now
	 * @return the time span from then to now
	 */
	public static int getElapsed(int then) {
		int elapsedMillis = (int) (currentTimeMillis() - then);
		// A wrap between the two readings is taken into account,
		// e.g. then 999999000 and now 500 gives 1500.
		if (elapsedMillis < 0) {
			elapsedMillis += 1000000000;
		}
		return elapsedMillis;
	}

	/**
	 * Represent the current time as a String
	 * @return the time in String representation
	 */
	public static String getCurrentTimeStamp(){
		// Uses the default locale and zone, e.g. "2024-Jan-05 14:03:09".
		return new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date());
	}

	public static long currentTimeMillisInLondonWithDTC () {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		// Epoch milliseconds do not depend on the Calendar's zone; the zone only changes field
		// values such as the hour.
		return calendar.getTimeInMillis();
	}

	public static int intCurrentTimeMillisInLondonWithDTC () {
		return (int) (currentTimeMillisInLondonWithDTC() % 1000000000);
	}

	public static void main (String [] args) {
		Timestamp timestamp = new Timestamp(currentTimeMillisInLondonWithDTC());
		Log.i(TAG, String.valueOf(timestamp));
	}
}
