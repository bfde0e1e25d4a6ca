/*
 * Reads and sets the hour and minute fields of Date values and maps weekdays to the numbers 0
 * (Monday) to 6 (Sunday). All of this goes through one static Calendar in the JVM's default zone
 * and locale.
 */
package cattura.scheduling.scheduler.utils;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class TimeManagement {
	/**
	 * One shared Calendar is mutated by every method, so those methods are synchronized to keep
	 * calls from several threads at once apart.
	 */
	private static Calendar _calendar = Calendar.getInstance();
	
	private static final String[] DAY_ABBREVIATIONS = { "m", "tu", "w", "th", "f", "sa", "su" };
	private static final int MONDAY = 0;
	private static final int SUNDAY = 6;

	
	/**
	 * This overload holds no lock itself; it passes the current time to the synchronized overload.
	 */
	public static int getHours() {
		return TimeManagement.getHours(new Date());
	}
	
	public static synchronized int getHours(Date date) {
		_calendar.setTime(date);
		return _calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * Only the hour changes; minutes, seconds and the date are kept from the input. With
	 * Calendar's default lenient mode, an hour of 25 rolls over to 1 o'clock on the next day.
	 */
	public static synchronized Date setHours(Date date, int hours) {
		_calendar.setTime(date);
		_calendar.set(Calendar.HOUR_OF_DAY, hours);
		return _calendar.getTime();
	}
	
	public static int getMinutes() {
		return TimeManagement.getMinutes(new Date());
	}
	
	public static synchronized int getMinutes(Date date) {
		_calendar.setTime(date);
		return _calendar.get(Calendar.MINUTE);
	}
	
	public static synchronized Date setMinutes(Date date, int minutes) {
		_calendar.setTime(date);
		_calendar.set(Calendar.MINUTE, minutes);
		return _calendar.getTime();
	}
	
	public static synchronized int getDay(Date date) {
		_calendar.setTime(date);
		// Calendar counts Sunday as 1; shift so that Monday is 0 and Sunday is 6.
		int calVal = _calendar.get(Calendar.DAY_OF_WEEK);
		if (calVal == Calendar.SUNDAY) {
			return SUNDAY;
		}
		// Calendar.MONDAY is 2, so Monday (2) gives 0 and Wednesday (4) gives 2.
		return calVal - Calendar.MONDAY;
	}

	/**
	 * A number from 0 to 6 is returned as is, and any other number gives -1. Text is matched by
	 * prefix ignoring case, so "Sunday" gives 6 through "su", while "s" or "t" alone match nothing
	 * and give -1.
	 */
	public static int getDay(String day) {
		try {
			int daynum = Integer.parseInt(day);
			if (daynum < MONDAY || daynum > SUNDAY) {
				return -1;
			}
			return daynum;

		} catch (NumberFormatException ex) {
			for (int i = 0; i < DAY_ABBREVIATIONS.length; i++) {
				if (day.toLowerCase().startsWith(DAY_ABBREVIATIONS[i])) {
					return i;
				}
			}
		}
		return -1;
	}
}
