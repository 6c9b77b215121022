/*
 * Small date helpers: a lenient SimpleDateFormat built fresh on each call for the given pattern,
 * and a Date from milliseconds.
 */
package CROSS.global;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FmtUtils {

    private FmtUtils() {
    }

    public static SimpleDateFormat getLenientDateFormatter(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(true);
        return f;
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }
}
