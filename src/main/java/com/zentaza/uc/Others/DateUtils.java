package com.zentaza.uc.Others;

import android.content.res.Resources;

import com.zentaza.uc.R;

public class DateUtils {
    /**
     * Maps day numbers 1 to 7 to the sidebar_day1 through sidebar_day7 strings; any other number
     * returns an empty string.
     */
    public static String getDayString(int calendarDayNumber, Resources res){
        String day = "";
        switch (calendarDayNumber) {
            case 1:
                day = res.getString(R.string.sidebar_day1);
                break;
            case 2:
                day = res.getString(R.string.sidebar_day2);
                break;
            case 3:
                day = res.getString(R.string.sidebar_day3);
                break;
            case 4:
                day = res.getString(R.string.sidebar_day4);
                break;
            case 5:
                day = res.getString(R.string.sidebar_day5);
                break;
            case 6:
                day = res.getString(R.string.sidebar_day6);
                break;
            case 7:
                day = res.getString(R.string.sidebar_day7);
                break;
        }

        return day;
    }
}
