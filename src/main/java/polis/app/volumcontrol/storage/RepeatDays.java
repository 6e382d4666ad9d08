/*
 * Keeps a set of repeat weekdays in two forms at once, an EnumSet of Day and an int bitmask, and
 * the constructor, addDays and removeDays update both together. Monday takes the lowest bit and
 * Sunday 0x40, so Monday plus Wednesday is 0x05. Static helpers name a Calendar weekday and map
 * today to the matching Day.
 */
package polis.app.volumcontrol.storage;

import android.os.Build;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

public class RepeatDays {
	private EnumSet<Day> enabledDays = EnumSet.noneOf(Day.class);
	private int bitmask = 0;

	public enum Day {
		/**
		 * None is 0 and so can never be taken out of a mask; All is its own bit 0x80, not the
		 * union of the seven days.
		 */
		None(0x00), Monday(0x01), Tuesday(0x02), Wednesday(0x04), Thursday(
				0x08), Friday(0x010), Saturday(0x20), Sunday(0x40), All(0x80);

		private final int bitValue;

		private Day(int value) {
			this.bitValue = value;
		}
	}

	/**
	 * On newer platforms dayNumber is read as a Calendar DAY_OF_WEEK value, so 1 is Sunday. The
	 * fallback switch returns an empty string for any number outside 1 to 7.
	 */
	public static String getDayName(int dayNumber) {
		String day = "";
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_WEEK, dayNumber);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
					Locale.getDefault());
		} else {
			switch (dayNumber) {
			case 1:
				day = "Mon";
				break;
			case 2:
				day = "Tue";
				break;
			case 3:
				day = "Wed";
				break;
			case 4:
				day = "Thu";
				break;
			case 5:
				day = "Fri";
				break;
			case 6:
				day = "Sat";
				break;
			case 7:
				day = "Sun";
				break;
			}
		}
		return day;
	}

	public int getBitmask() {
		return this.bitmask;
	}

	public RepeatDays(int bitmask) {
		this.bitmask = bitmask;
		Day[] days = Day.values();
		for (Day day : days) {
			// A bitmask of 0x85 yields Monday, Wednesday and All; None is never added because its
			// zero bit always gives 0.
			if ((day.bitValue & bitmask) > 0) {
				this.enabledDays.add(day);
			}
		}
	}

	public void addDays(EnumSet<Day> days) {
		for (Day day : days) {
			// OR leaves the bit set when the day is already present, so adding the same day again
			// changes nothing.
			bitmask |= day.bitValue;
			enabledDays.add(day);
		}
	}

	public EnumSet<Day> getDays() {
		// Returns the live set itself, so adding or removing through it leaves bitmask unchanged.
		return this.enabledDays;
	}

	public void removeDays(EnumSet<Day> days) {
		for (Day day : days) {
			// Clears the bit, so removing a day that is not set leaves bitmask as it is.
			bitmask &= ~day.bitValue;
			enabledDays.remove(day);
		}
	}

	/**
	 * Maps Calendar's Sunday-first numbering onto Day using the device's current date and default
	 * time zone.
	 */
	public Day getCurrentDay() {
		Day result = Day.None;
		// Android:
		// [SUN(1), MON(2), TUE(3), WED(4), THU(5), FRI(6), SAT(7)]
		switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			result = Day.Monday;
			break;
		case Calendar.TUESDAY:
			result = Day.Tuesday;
			break;
		case Calendar.WEDNESDAY:
			result = Day.Wednesday;
			break;
		case Calendar.THURSDAY:
			result = Day.Thursday;
			break;
		case Calendar.FRIDAY:
			result = Day.Friday;
			break;
		case Calendar.SATURDAY:
			result = Day.Saturday;
			break;
		case Calendar.SUNDAY:
			result = Day.Sunday;
			break;
		}
		return result;
	}
}
