package unnamed;

import java.util.Calendar;

public final class DateUtil {

	/**
	 * @return the current year as an integer
	 */
	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
}
