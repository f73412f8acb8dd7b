/*
 * Current-calendar helpers that use the device's default time zone.
 */
package jp.evvetix.shizuku.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UtCalendar {
	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	// 1..12
	public static int getMonth() {
		// Calendar.MONTH counts from 0, so January comes back as 0 and is returned as 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	// "yyyy/MM/dd HH:mm" が今より後か
	public static boolean isFuture(String date) {
		try {
			// Text that does not parse is printed and treated as not in the future.
			return new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(date).after(new Date());
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}
}
