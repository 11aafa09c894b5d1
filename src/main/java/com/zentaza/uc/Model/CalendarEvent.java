package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zentaza.uc.Others.Global;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Databases created before the "local" column existed get it from DBMantainer with default 0.
 */
@Table(name = "CalendarEvents")
public class CalendarEvent extends Model {


    @Column(name = "ActivityId")
    public String  activityId;
    @Column(name = "Color")
    public String  color;
    @Column(name = "Date")
    public String  date;
    @Column(name = "Title")
    public String  title;
    @Column(name = "PublishedAt")
    public String  publishedAt;
    @Column(name = "Text")
    public String  text;
    @Column(name = "Address")
    public String  address;
    @Column(name = "ImageUrl")
    public String  imageUrl;
    @Column(name = "local")
    public boolean local;


    public CalendarEvent() {
        super();
    }


    public CalendarEvent(String activityId, String color, String date, String title, String publishedAt, String text, String address, String imageUrl, boolean local) {
        super();
        this.activityId =activityId;
        this.color=color;
        this.date=date;
        this.title=title;
        this.publishedAt=publishedAt;
        this.text=text;
        this.address=address;
        this.imageUrl=imageUrl;
        this.local = local;
    }

    public static List<CalendarEvent> getAll() {
        return new Select().from(CalendarEvent.class).orderBy("Date DESC").execute();
    }

    public static CalendarEvent getSingleEvent(String activityId) {
        return new Select().from(CalendarEvent.class).where("ActivityId = ?", activityId ).executeSingle();
    }

    /**
     * Returns only events strictly after the current instant, soonest first.
     */
    public static List<CalendarEvent> getAllFromNow() {
        // Dates are stored as UTC text, so the bound is written the same way.
        String now = Global.getDateStringOnUTC(new DateTime());

        return new Select()
                .from(CalendarEvent.class)
                .where("`Date` > ?", now)
                .orderBy("Date ASC")
                .execute();
    }


    // Returns the events between the start of the given day and the start of the next one; empty list on error.
    public static List<CalendarEvent> getAllOnDay(int year, int month, int day) {
        List<CalendarEvent> resList;
        try {
            // Starts from now and replaces year, month and day. The month is 1-based in Joda, so 3
            // means March. A day the month lacks, such as 31 with month 4, throws and ends in the
            // empty list below.
            DateTime date = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(day);
            DateTime todayStart = date.withTimeAtStartOfDay();
            DateTime tomorrowStart = date.plusDays(1).withTimeAtStartOfDay();

            // The bounds are the local day's start and end as UTC text, the form the dates are
            // stored in. Both are exclusive, so an event stored exactly at midnight of that day is
            // not returned.
            resList = new Select()
                    .from(CalendarEvent.class)
                    .where(" `Date` > ? ", Global.getDateStringOnUTC(todayStart))
                    .where("`Date` < ? ", Global.getDateStringOnUTC(tomorrowStart))
                    .orderBy("Date DESC")
                    .execute();
            
        }catch (Exception e){
            resList = new ArrayList<>();
        }

        return resList;
    }


    // Saves the current event into db. Replaces one with same activity id if it's present.
    public void saveCalendarEvent() {
        CalendarEvent existing = new Select().from(CalendarEvent.class).where("ActivityId = ?", activityId).executeSingle();
        // Keeps at most one row per activity id. The old row is removed before this object is
        // inserted.
        if(existing != null) {
            existing.delete();
        }
        super.save();
    }

}
