/*
 * Turns a Joda-Time day-of-week number into the matching sidebar label loaded from the app's
 * resources.
 */
package com.zentaza.uc.Others;

import android.content.res.Resources;

import com.zentaza.uc.R;

import org.joda.time.DateTimeConstants;

public class DateUtils {
    /**
     * Maps an ISO day of week (1 = Monday to 7 = Sunday) to the sidebar_day1 through sidebar_day7
     * strings; any other number returns an empty string.
     */
    public static String getDayString(int dayOfWeek, Resources res){
        // This default stays when no case matches, for example with 0 or 8.
        String day = "";
        // Cases use DateTimeConstants, so for example 3 (WEDNESDAY) resolves to sidebar_day3.
        switch (dayOfWeek) {
            case DateTimeConstants.MONDAY:
                // Each label is read from resources at call time, so it follows the device's
                // current locale.
                day = res.getString(R.string.sidebar_day1);
                break;
            case DateTimeConstants.TUESDAY:
                day = res.getString(R.string.sidebar_day2);
                break;
            case DateTimeConstants.WEDNESDAY:
                day = res.getString(R.string.sidebar_day3);
                break;
            case DateTimeConstants.THURSDAY:
                day = res.getString(R.string.sidebar_day4);
                break;
            case DateTimeConstants.FRIDAY:
                day = res.getString(R.string.sidebar_day5);
                break;
            case DateTimeConstants.SATURDAY:
                day = res.getString(R.string.sidebar_day6);
                break;
            case DateTimeConstants.SUNDAY:
                day = res.getString(R.string.sidebar_day7);
                break;
        }

        return day;
    }
}
