/*
 * Static helper that turns stored push times back into Date objects.
 */
package com.app.fallguard.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UIHelpers {

    /**
     * Parses a stored push time, written as "yyyy-MM-dd HH:mm:ss".
     */
    public static Date getDateFromUIString(String date) throws ParseException {
        // Uses the default time zone and locale. Text that does not begin in this pattern throws
        // ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
    }
}
